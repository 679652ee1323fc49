/* Stand-in for a library's SQL query: sql the statement, arguments its arguments. */
package support;

import java.util.List;

public final class SqlQuery {
    public final String sql;
    public final List arguments;

    public SqlQuery(String sql, List arguments) {
        this.sql = sql;
        this.arguments = arguments;
    }
}
