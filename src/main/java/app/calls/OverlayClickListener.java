/*
 * Clicks on the caller-ID card: mode 0 is the close button, which removes the card; mode 1 is the
 * card itself, which opens MainActivity and removes the card.
 */
package app.calls;

import android.content.Intent;
import android.view.View;

import com.mivolix.callingcrm.flutter_companion.CallerIdOverlayService;
import com.mivolix.callingcrm.flutter_companion.MainActivity;

public final class OverlayClickListener implements View.OnClickListener {
    public final CallerIdOverlayService service;
    public final int mode;

    public OverlayClickListener(CallerIdOverlayService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        if (mode == 1) {
            Intent intent = new Intent(service, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            service.startActivity(intent);
        }
        service.removeOverlay();
    }
}
