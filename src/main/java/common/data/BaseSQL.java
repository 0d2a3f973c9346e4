/*
 * Shared base of the statement builders, typed on its own subclass so chained setters return that
 * subclass. Construction records the connection, the table, an alias equal to the table name and
 * the table's unique column, and caches the table's column names in a map shared by all builders.
 * Conditions pile up as SQL text in wherelist, and value conditions are qualified with the alias
 * and quoted after escaping. A builder made from a bare DBConnect has no controller, so
 * parameterDo leaves its text untouched.
 */
package common.data;

import common.BaseClass;
import common.Controller;
import common.YosException;
import common.data.db.DBConnect;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 查询、新增、修改、删除语句的基类
 */
public abstract class BaseSQL<T extends BaseSQL<T>> extends BaseClass {
    protected Controller controller;
    protected String tablename;
    protected String table_alias;
    protected String uniquecolumnname;
    protected ArrayList<String> wherelist = new ArrayList<>();

    //表名 -> 字段名列表
    protected static ConcurrentHashMap<String, ArrayList<String>> tableColumnNames = new ConcurrentHashMap<>();

    protected BaseSQL(Controller controller, String tablename) throws YosException {
        // The delegated constructor must run first, so controller is still null while it runs and
        // is set only afterwards.
        this(controller.dbConnect, tablename);
        this.controller = controller;
    }

    protected BaseSQL(DBConnect dbConnect, String tablename) throws YosException {
        this.dbConnect = dbConnect;
        this.tablename = tablename;
        this.table_alias = tablename;
        this.uniquecolumnname = getuniquecolumnname(tablename);
        // Column names are fetched the first time a table is used and reused by later builders on
        // that table.
        if (!tableColumnNames.containsKey(tablename)) {
            tableColumnNames.put(tablename, getTableColumnNames(tablename));
        }
    }

    @SuppressWarnings("unchecked")
    public T setWhere(String where) {
        wherelist.add(where);
        return (T) this;
    }

    public T setWhere(String fieldname, Object value) {
        // Names with a dot are used as given; otherwise setWhere("siteid", "S1") on t_item yields
        // t_item.siteid='S1'.
        String field = fieldname.contains(".") ? fieldname : table_alias + "." + fieldname;
        // A null value becomes an is null test, never a quoted string.
        if (value == null) {
            return setWhere(field + " is null");
        }
        return setWhere(field + "='" + escapeSqlValue(value) + "'");
    }

    public static String escapeSqlValue(Object value) {
        // Backslashes and single quotes are each doubled, so O'Brien\ becomes O''Brien\\.
        return value.toString().replace("\\", "\\\\").replace("'", "''");
    }

    public T setSiteid(String siteid) throws YosException {
        return setWhere("siteid", siteid);
    }

    public T setUniqueid(long uniqueid) throws YosException {
        return setWhere(uniquecolumnname, uniqueid);
    }

    //替换系统参数
    protected String parameterDo(String where) {
        return controller == null ? where : controller.SQLSystemParamHandle(where);
    }

    protected ArrayList<String> getTableColumnNames(String tablename) throws YosException {
        return getTableColumnRows(tablename).toArrayList("column_name");
    }

    //数据版本字段名
    protected String getdataversioncolumnname(String tablename) {
        return "dataversion";
    }

    //字段类型，如 date、datetime
    protected String getColumnType(String tablename, String columnname) throws YosException {
        Rows rows = getTableColumns(tablename).get(columnname.toLowerCase());
        // Lookup is by lowercased column name; an unknown column gives an empty string.
        return rows.isEmpty() ? "" : rows.get(0).getString("data_type").toLowerCase();
    }

    protected String getWeekFirstDay() {
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs Sunday=1 to Saturday=7, so (day+5)%7 counts days since Monday:
        // Wednesday (4) gives 2 and steps back to Monday, Sunday gives 6.
        calendar.add(Calendar.DATE, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return getDate_Str(calendar.getTime()) + " 00:00:00";
    }

    protected String getWeekLastDay() {
        Calendar calendar = Calendar.getInstance();
        // Steps forward to Sunday: Wednesday moves 6-2=4 days, Sunday moves 0.
        calendar.add(Calendar.DATE, 6 - (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        return getDate_Str(calendar.getTime()) + " 23:59:59";
    }

    protected String getMonthFirstDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return getDate_Str(calendar.getTime()) + " 00:00:00";
    }

    protected String getMonthLastDay() {
        Calendar calendar = Calendar.getInstance();
        // getActualMaximum gives this month's length, such as 29 for a leap February.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return getDate_Str(calendar.getTime()) + " 23:59:59";
    }
}
