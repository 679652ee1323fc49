/* Tells Dart, on the main thread, that the call went off-hook (0) or ended (1). */
package calls;

import app.telephony.CompanionHelper;

public final class UiActionRunnable implements Runnable {
    public final int action;

    public UiActionRunnable(int action) {
        this.action = action;
    }

    @Override
    public void run() {
        if (action == 0) {
            CompanionHelper.notifyCallState(true, "OFFHOOK");
        } else {
            CompanionHelper.notifyCallState(false, "IDLE");
        }
    }
}
