/* Stand-in for a library's SQL query: a the statement, b its arguments. */
package h0;

import java.util.List;

public final class r_2 {
    public final String a;
    public final List b;

    public r_2(String sql, List arguments) {
        a = sql;
        b = arguments;
    }
}
