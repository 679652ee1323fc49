/* Told whether CompanionInCallService holds an active call. */
package app.calls;

public interface CallStateListener {
    void setActive(boolean active);
}
