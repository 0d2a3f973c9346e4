/*
 * Applies role data limits to a SQL text. When the controller has an access token, it loads the
 * limit conditions for the user's roles and joins the conditions for each table with OR. It then
 * rewrites each from or join reference to that table into a filtered subquery that keeps the
 * original alias. Tables whose conditions are all blank are left as written. Without a token the
 * SQL is returned unchanged.
 */
package common.data;

import common.Controller;
import common.YosException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL模板的角色数据权限限制：有限制的表替换为按限制条件过滤的子查询
 */
public class SQLProcess {
    private static final String KEYWORDS = "where|on|inner|left|right|cross|join|order|group|limit|having|union";

    private final Controller controller;
    private final String sql;

    /**
     * o must be a Controller, or this cast throws ClassCastException.
     */
    public SQLProcess(Object o, String key, String sql) {
        this.controller = (Controller) o;
        this.sql = sql;
    }

    public String getSQL() throws YosException {
        // Requests without an access token get no data limits.
        if (controller.getAccesstoken().equals("")) {
            return sql;
        }
        // Conditions are grouped by table_name, and distinct drops duplicate conditions that come
        // from several roles.
        RowsMap limitRowsMap = controller.dbConnect.runSqlQuery("select distinct t2.sqlstr,t2.table_name from sys_userrole t1" +
                " inner join sys_role_datalimit t2 on t1.roleid=t2.roleid" +
                " where t1.siteid='" + controller.siteid + "' and t1.userid='" + controller.userid + "'").toRowsMap("table_name");
        String str = sql;
        for (String table_name : limitRowsMap.keySet()) {
            // The false seed "1=2" lets conditions be added with OR. "a=1" and "b=2" give "1=2 or
            // (a=1) or (b=2)".
            String where_str = "1=2";
            for (Row limitRow : limitRowsMap.get(table_name)) {
                String sqlstr = limitRow.getString("sqlstr").trim();
                if (!sqlstr.equals("")) {
                    // Placeholders such as $userid$ are filled with the controller's values before
                    // the condition is added.
                    where_str += " or (" + controller.SQLSystemParamHandle(sqlstr) + ")";
                }
            }
            if (where_str.equals("1=2")) {
                continue;
            }
            //from/join 表名 [as] [别名]
            Matcher matcher = Pattern.compile("(?i)\\b(from|join)\\s+`?" + Pattern.quote(table_name) + "`?(\\s+as)?(\\s+(?!(?:" + KEYWORDS + ")\\b)([a-z_]\\w*))?(?![\\w.])").matcher(str);
            StringBuffer sb = new StringBuffer();
            // The match is case-insensitive and allows backticks, an optional "as" and an alias
            // that is not a keyword. (?![\w.]) rejects names that continue with letters or a dot.
            // With table t1, "from t1 a where" becomes "from (select * from t1 where ...) as a
            // where".
            while (matcher.find()) {
                // When no alias follows, as in "join t1 on", the table name itself becomes the
                // alias, so column references such as t1.x still resolve.
                String alias = matcher.group(4) == null ? table_name : matcher.group(4);
                // quoteReplacement stops $ and backslash in conditions from being read as group
                // references.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(1) + " (select * from " + table_name + " where " + where_str + ") as " + alias));
            }
            matcher.appendTail(sb);
            // Each table's pass works on the output of the previous table's pass.
            str = sb.toString();
        }
        return str;
    }
}
