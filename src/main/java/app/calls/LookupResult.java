/* What the caller-ID lookup found for one number, as the notification and card show it. */
package app.calls;

public final class LookupResult {
    public final String name;
    public final String phone;
    public final String stage;
    public final String detail;
    public final boolean found;

    public LookupResult(String name, String phone, String stage, String detail, boolean found) {
        this.name = name;
        this.phone = phone;
        this.stage = stage;
        this.detail = detail;
        this.found = found;
    }
}
