/* Stand-in for a library's insets reader; a.a(activity) gives the activity's insets. */
package d0;

import android.app.Activity;

import o.t_2;

public final class b_2 {
    public static final b_2 a = new b_2();

    public t_2 a(Activity activity) {
        return new t_2();
    }
}
