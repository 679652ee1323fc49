/* Work posted for later on the overlay service; mode 1, the card's timeout, removes the card. */
package app.calls;

import com.mivolix.callingcrm.flutter_companion.CallerIdOverlayService;

public final class DeferredRunnable implements Runnable {
    public final int mode;
    public final CallerIdOverlayService service;

    public DeferredRunnable(int mode, CallerIdOverlayService service) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public void run() {
        service.removeOverlay();
    }
}
