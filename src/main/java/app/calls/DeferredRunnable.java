/* Work posted for later on the overlay service: the card's timeout, which removes the card. */
package app.calls;

import com.mivolix.callingcrm.flutter_companion.CallerIdOverlayService;

public final class DeferredRunnable implements Runnable {
    public final CallerIdOverlayService service;

    public DeferredRunnable(CallerIdOverlayService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.removeOverlay();
    }
}
