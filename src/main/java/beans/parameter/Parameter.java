/*
 * Reads one system setting from sys_parameter by name and returns an empty string when no row
 * matches.
 */
package beans.parameter;

import common.YosException;
import common.data.Rows;
import common.data.db.DBConnect;

/**
 * 系统参数 sys_parameter
 */
public class Parameter {
    public static String get(String paramname) throws YosException {
        // Each single quote in the name is doubled, so a quote inside the name stays inside the
        // SQL string literal.
        Rows rows = new DBConnect().runSqlQuery("select paramvalue from sys_parameter where paramname='" + paramname.replace("'", "''") + "'");
        return rows.isEmpty() ? "" : rows.get(0).getString("paramvalue");
    }
}
