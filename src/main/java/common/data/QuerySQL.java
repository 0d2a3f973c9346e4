/*
 * Builds a SELECT statement from a main table, chosen columns, joins to tables or nested queries,
 * formula columns, where conditions, group by and order by, then runs it and returns rows. The
 * setters only record state in lists and maps; getSQL turns that state into text, adding default
 * main-table columns, a deleted=0 filter, role-based row limits and, when a page is set, a count
 * query and a paging clause. Request content on the controller can add column filters and a sort
 * while getSQL runs. Static maps shared by all instances cache field metadata, per-token role
 * limits, large row counts and paged query instances.
 */
package common.data;

import com.alibaba.fastjson.JSONObject;

import common.BaseClass;
import common.Controller;
import common.YosException;
import common.data.db.DBConnect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import restcontroller.sysmanage.develop.appregistry.appregistry_table;

import utility.tools.Encryption;

/**
 * Fluent builder: each setter returns this so calls chain, and nothing touches the database until
 * getSQL or query, except the column lookups made when a join is added.
 */
public class QuerySQL extends BaseSQL<QuerySQL> implements Cloneable {
    /**
     * When false and the main table has a "deleted" column, getSQL appends alias.deleted=0 to the
     * where clause.
     */
    private boolean withdeletedata = false;

    /**
     * Paging is active only when both pageSize and pageNumber are above zero; that same test also
     * gates client filtering, the count query and the recording of a listqueryid.
     */
    private int pageSize = 0;
    private int pageNumber = 0;
    /**
     * Public copy of the last size given to setPage.
     */
    public int pageSize_s = 0;//记录setPage时传入的pageSize值

    protected QuerySQL(Controller controller, String tablename) throws YosException {
        super(controller, tablename);
        // An empty list under the main alias must exist before any bare field name is added, since
        // addQueryFields looks it up directly; if it is still empty at getSQL time it is filled
        // with every main-table column.
        queryfieldnames.put(table_alias, new ArrayList<String>());
    }

    protected QuerySQL(Controller controller, String tablename, String... fieldnames) throws YosException {
        super(controller, tablename);
        queryfieldnames.put(table_alias, new ArrayList<String>());
        // The alias entry is created first because addQueryFields needs it for bare names.
        addQueryFields(fieldnames);
    }

    protected QuerySQL(DBConnect dbConnect, String tablename) throws YosException {
        super(dbConnect, tablename);
        queryfieldnames.put(table_alias, new ArrayList<String>());
    }

    protected QuerySQL(DBConnect dbConnect, String tablename, String... fieldnames) throws YosException {
        super(dbConnect, tablename);
        queryfieldnames.put(table_alias, new ArrayList<String>());
        addQueryFields(fieldnames);
    }

    //设置查询语句是否包含已删除的数据(默认不包含)
    public QuerySQL withDeleteData(boolean withdeletedata) {
        this.withdeletedata = withdeletedata;
        return this;
    }


    //设置主表别名
    public QuerySQL setTableAlias(String table_alias) {
        // Moves the already collected main-table field list from the old alias key to the new one,
        // so fields added before the rename still belong to the main table.
        ArrayList<String> list = queryfieldnames.get(this.table_alias);
        queryfieldnames.remove(this.table_alias);
        queryfieldnames.put(table_alias, list);
        this.table_alias = table_alias;
        return this;
    }

    //设置是否使用角色数据权限限制(默认使用)
    public QuerySQL setRoleDataLimit(boolean withroledatalimit) {
        // When true and the controller has a non-empty access token, getSQL selects from the
        // role-limited subquery built by addRoleDataLimit instead of the bare table.
        this.withroledatalimit = withroledatalimit;
        return this;
    }

    //查询主表字段字符串列表
    private HashMap<String, ArrayList<String>> queryfieldnames = new HashMap<String, ArrayList<String>>();

    // 查询字段(未指定查询字段默认为主表所有字段)
// 主表字段:  "field1"  或  "maintablealias.field1"
// 其它表字段: "tablealias.colname"
    public QuerySQL addQueryFields(String... fieldnames) {
        // A name with a dot is split into alias and column, so "t2.name" goes under key t2 as
        // "name"; a bare name goes under the main alias. Repeating a name for the same alias adds
        // nothing.
        for (String fieldname : fieldnames) {
            if (fieldname.contains(".")) {
                String[] c = fieldname.split("\\.");
                String t = c[0];
                String f = c[1];

                // The alias is not checked against the joined tables; a list is simply created for
                // it.
                if (!queryfieldnames.containsKey(t)) queryfieldnames.put(t, new ArrayList<String>());

                if (!queryfieldnames.get(t).contains(f)) {
                    queryfieldnames.get(t).add(f);
                }

            } else {
                if (!queryfieldnames.get(table_alias).contains(fieldname)) {
                    queryfieldnames.get(table_alias).add(fieldname);
                }
            }
        }
        return this;
    }

    public QuerySQL addQueryFields(ArrayList<String> fieldnames) {
        return addQueryFields(fieldnames.toArray(new String[0]));
    }

    /**
     * column_name to formula; getSQL emits "(formula) as column_name", and adding the same column
     * name again replaces the formula.
     */
    private HashMap<String, String> formulafieldMap = new HashMap<>(); //column_name,formula

    public QuerySQL addQueryFields(String column_name, String formula) {  //动态列
        formulafieldMap.put(column_name, formula);
        return this;
    }

    /**
     * Join aliases in the order they were added, which is the order the join clauses are written;
     * the maps below hold each alias's details.
     */
    private ArrayList<String> joinlist = new ArrayList<String>();                  //关联的表名标识
    private HashMap<String, BaseClass.JOINTYPE> linkjointypeMap = new HashMap<String, BaseClass.JOINTYPE>();  //关联表的jointype
    private HashMap<String, String> linktablenameMap = new HashMap<String, String>();  //关联表的表名
    private HashMap<String, String> linkconditionMap = new HashMap<String, String>();  //关联表的关联条件

    /**
     * The condition is normalised by conditionHander when recorded; the joined table's column
     * names are loaded once per table name so getSQL can prefix bare column names in the condition
     * with this join's alias.
     */
    public QuerySQL addJoinTable(BaseClass.JOINTYPE jointype, String tablename, String linkname, String condition) throws YosException {
        joinlist.add(linkname);
        linkjointypeMap.put(linkname, jointype);
        linktablenameMap.put(linkname, tablename);
        linkconditionMap.put(linkname, conditionHander(condition));

        if (!tableColumnNames.containsKey(tablename)) {
            tableColumnNames.put(tablename, getTableColumnNames(tablename));
        }
        return this;
    }

    public QuerySQL addJoinTable(BaseClass.JOINTYPE jointype, String tablename, String linkname, String condition, String... fieldnames) throws YosException {
        joinlist.add(linkname);
        linkjointypeMap.put(linkname, jointype);
        linktablenameMap.put(linkname, tablename);
        linkconditionMap.put(linkname, conditionHander(condition));

        ArrayList<String> linkfieldnames = new ArrayList<String>();
        for (String fieldname : fieldnames) {
            // Bare names get the join alias, so "name" on alias t2 becomes "t2.name" and lands
            // under t2 in the selected fields.
            if (!fieldname.contains(".")) fieldname = linkname + "." + fieldname;

            if (!linkfieldnames.contains(fieldname)) linkfieldnames.add(fieldname);
        }
        addQueryFields(linkfieldnames);

        if (!tableColumnNames.containsKey(tablename)) {
            tableColumnNames.put(tablename, getTableColumnNames(tablename));
        }
        return this;
    }

    public QuerySQL addJoinTable(BaseClass.JOINTYPE jointype, QuerySQL querySQL, String linkname, String condition) throws YosException {
        // The nested query is switched to no order by, which also skips its paging, and wrapped in
        // parentheses; that text becomes both the join's table name and its key in
        // tableColumnNames.
        String tablename = "(" + querySQL.setWithOutOrderBy().getSQL() + ")";
        joinlist.add(linkname);
        linkjointypeMap.put(linkname, jointype);
        linktablenameMap.put(linkname, tablename);
        linkconditionMap.put(linkname, conditionHander(condition));

        try {
            if (!tableColumnNames.containsKey(tablename)) { //添加子句表字段
                // A clone with the condition 1=2 is run to learn the nested query's column names
                // without fetching rows; any failure, including cloning, is rethrown as a
                // YosException carrying only the message.
                tableColumnNames.put(tablename, querySQL.clone().setWhere(" 1=2 ").query().getFieldList());
            }

        } catch (Exception e) {
            throw new YosException(e.getMessage());
        }
        return this;
    }

    public QuerySQL addJoinTable(BaseClass.JOINTYPE jointype, QuerySQL querySQL, String linkname, String condition, String... fieldnames) throws YosException {
        // Same as the overload above, plus the listed fields, with bare names prefixed by the join
        // alias.
        String tablename = "(" + querySQL.setWithOutOrderBy().getSQL() + ")";
        joinlist.add(linkname);
        linkjointypeMap.put(linkname, jointype);
        linktablenameMap.put(linkname, tablename);
        linkconditionMap.put(linkname, conditionHander(condition));

        ArrayList<String> linkfieldnames = new ArrayList<String>();
        for (String fieldname : fieldnames) {
            if (!fieldname.contains(".")) fieldname = linkname + "." + fieldname;

            if (!linkfieldnames.contains(fieldname)) linkfieldnames.add(fieldname);
        }
        addQueryFields(linkfieldnames);

        try {
            if (!tableColumnNames.containsKey(tablename)) { //添加子句表字段
                tableColumnNames.put(tablename, querySQL.clone().setWhere(" 1=2 ").query().getFieldList());
            }

        } catch (Exception e) {
            throw new YosException(e.getMessage());
        }

        return this;
    }

    private ArrayList<String> groupbyList = new ArrayList<String>();
    private boolean isgroupby = false;

    public QuerySQL addGroupBy(String... groupformulas) {
        // Once grouped, getSQL adds neither default main-table columns nor the dataversion column,
        // and an unpaged query gets no order by.
        isgroupby = true;
        groupbyList.addAll(Arrays.asList(groupformulas));
        return this;
    }

    private ArrayList<String> orderbylist = new ArrayList<String>();

    public QuerySQL setOrderBy(String... orderbys) {
        // Default orders are kept only when the client sent no sort; an empty pageSorting or one
        // holding just two single quotes counts as none.
        if (controller == null || controller.pageSorting == null || controller.pageSorting.equals("") || controller.pageSorting.equals("''")) { // 有前端自定义排序时，不使用默认排序
            orderbylist.addAll(Arrays.asList(orderbys));
        }
        return this;
    }

    public QuerySQL setPage(int pageSize, int pageNumber) {
        // A client sort replaces every order given so far, including ones from setOrderBy.
        if (controller != null && controller.pageSorting != null && !controller.pageSorting.equals("") && !controller.pageSorting.equals("''")) { // 前端自定义排序
            orderbylist.clear();
            orderbylist.add(controller.pageSorting);
        }

        this.pageSize = pageSize;
        pageSize_s = pageSize;
        this.pageNumber = pageNumber;
        return this;
    }

    /**
     * Written by getSQL and read by addPageSQLStr; left empty for grouped queries, which sends
     * MySQL paging down the SQL_CALC_FOUND_ROWS path.
     */
    private String rowcountsql = "";

    public String getSQL() throws YosException {
        // Reset so a repeated call never reuses the count query of an earlier build.
        rowcountsql = "";

        String fields_str = "";
        StringBuilder jointable_str = new StringBuilder();
        StringBuilder where_str = new StringBuilder(" where (1=1) ");

        if (!isgroupby && queryfieldnames.containsKey(table_alias) && queryfieldnames.get(table_alias).isEmpty()) {
            addQueryFields(tableColumnNames.get(tablename)); //未指定查询字段,默认主表字段
        }
        // The dataversion column is added whenever the main table has one, even when explicit
        // fields were chosen.
        if (!isgroupby && tableColumnNames.get(tablename).contains(getdataversioncolumnname(tablename))) { //主表有dataversion字段需要返回前端更新使用
            addQueryFields(getdataversioncolumnname(tablename));
        }

        // Fields are rendered as alias.field joined by commas; their order follows HashMap key
        // iteration, not the order they were added.
        for (String tablekey : queryfieldnames.keySet()) {
            for (String fieldname : queryfieldnames.get(tablekey)) {
                fields_str = fields_str.equals("") ? tablekey + "." + fieldname : fields_str + "," + tablekey + "." + fieldname;
            }
        }

        // 关联表
        for (String linkname : joinlist) {
            String linktablename = linktablenameMap.get(linkname);
            // Parameters are substituted first so that the alias rewrites below also apply to the
            // substituted text.
            String linkcondition = parameterDo(linkconditionMap.getOrDefault(linkname, "")); //提前参数替换，便于后续字段别名转换

            BaseClass.JOINTYPE jointype = linkjointypeMap.get(linkname);

            // 主表字段别名解析(":字段名"视为主表字段)
            for (String tablefield : tableColumnNames.get(tablename)) {
                // Every ":column" naming a main-table column becomes mainalias.column, e.g.
                // ":userid" with alias t1 becomes "t1.userid".
                linkcondition = linkcondition.replaceAll(":" + tablefield, table_alias + "." + tablefield);
            }

            // 关联表字段别名解析
            for (String linktablefield : tableColumnNames.get(linktablename)) {
                // A bare joined-table column padded by spaces gets the join alias. Example with
                // main alias t1 and join t2: "userid=:userid" was stored as " userid = :userid ",
                // the step above makes " userid = t1.userid ", and this one makes " t2.userid =
                // t1.userid ".
                if (linkcondition.contains(" " + linktablefield + " ")) {
                    linkcondition = linkcondition.replaceAll(" " + linktablefield + " ", " " + linkname + "." + linktablefield + " ");
                }
            }

            // Writes the join type's name, "join", the table or parenthesised subquery, its alias
            // and the rewritten condition.
            jointable_str.append(" ").append(jointype.toString()).append(" join ").append(linktablename).append(" as ").append(linkname).append(" on ").append(linkcondition);
        }

        // 动态列
        for (String column_name : formulafieldMap.keySet()) {
            // Formula columns follow the plain fields.
            fields_str = fields_str.equals("") ? "(" + formulafieldMap.get(column_name) + ") as " + column_name : fields_str + ",(" + formulafieldMap.get(column_name) + ") as " + column_name;
        }

        if (fields_str.equals("")) fields_str = "*";

        // Must run before the where list is rendered, because it appends client filters through
        // setWhere, and before paging, because it may replace the order list.
        clientFieldFilterAndSort(fields_str, jointable_str.toString()); //客户端字段过滤和排序

        // Each stored condition is joined after " where (1=1) " with " and ", so an empty list
        // still yields a valid clause.
        for (String where : wherelist) where_str.append(" and ").append(parameterDo(where));

        if (tableColumnNames.get(tablename).contains("deleted") && !withdeletedata) where_str.append(" and " + table_alias + ".deleted=0 ");

        // group by字段拼接
        StringBuilder groupby_str = new StringBuilder();
        if (isgroupby) {
            // With no explicit group list, every selected field is grouped on; the list is stored,
            // so later builds reuse it.
            if (groupbyList.isEmpty()) {
                for (String tkey : queryfieldnames.keySet()) {
                    for (String f : queryfieldnames.get(tkey)) {
                        groupbyList.add(tkey + "." + f);
                    }
                }
            }

            // The first entry is preceded by " group by " and the rest by commas.
            for (String groupby : groupbyList) {
                (groupby_str.toString().equals("") ? groupby_str.append(" group by ") : groupby_str.append(", ")).append(groupby);
            }

        }

        String sql_str = "";
        if (withroledatalimit && controller != null && !controller.getAccesstoken().equals("")) {
            sql_str = "select " + fields_str + " from " + addRoleDataLimit() + jointable_str + where_str + groupby_str;

            // A count query is prepared only for ungrouped statements; pagecount is the row count
            // over pageSize rounded up, e.g. 25 rows at size 10 gives 3.
            if (groupby_str.toString().equals(""))
                rowcountsql = "select count(0) as rowscount, CEILING(count(0)/(" + pageSize + "*1.0)) pagecount from " + addRoleDataLimit() + jointable_str + where_str;

        } else {
            sql_str = "select " + fields_str + " from " + tablename + " as " + table_alias + jointable_str + where_str + groupby_str;

            if (groupby_str.toString().equals(""))
                rowcountsql = "select count(0) as rowscount, CEILING(count(0)/(" + pageSize + "*1.0)) pagecount from " + tablename + " as " + table_alias + jointable_str + where_str + groupby_str;
        }

        return addPageSQLStr(sql_str);
    }


    /**
     * Field metadata per API id and version, computed once from a where 1=2 query and shared by
     * every request to that API.
     */
    private static ConcurrentHashMap<String, HashMap<String, FieldMeta>> FieldsMetaMap = new ConcurrentHashMap<>();

    // 字段过滤和排序
    private void clientFieldFilterAndSort(String fields_str, String jointable_str) throws YosException {
        // Runs only for paged queries with a controller and a positive tableid in the request
        // content.
        if (pageNumber > 0 && pageSize > 0 && controller != null) {  //获取表信息
            long tableid = controller.content.getLongValue("tableid");
            if (tableid > 0) {
                String FieldsMetaMapKey = controller.requestAPI.getId() + "-" + controller.requestAPI.getVersion();
                if (!FieldsMetaMap.containsKey(FieldsMetaMapKey)) {
                    FieldsMetaMap.put(FieldsMetaMapKey, controller.dbConnect.runSqlQuery("select " + fields_str + " from " + tablename + " as " + table_alias + jointable_str + " where 1=2").getFieldMetaMap());
                }

                // tablefilter maps column name to filter text; a column is used only when the text
                // is non-empty, the column appears in the metadata and its configured filter code
                // is above zero.
                if (controller.content.containsKey("where") && controller.content.getJSONObject("where").containsKey("tablefilter")) {
                    JSONObject tablefilter = controller.content.getJSONObject("where").getJSONObject("tablefilter");
                    for (String columnname : tablefilter.keySet()) {
                        String filtervalue = tablefilter.getString(columnname);
                        if (!filtervalue.equals("") && FieldsMetaMap.get(FieldsMetaMapKey).containsKey(columnname)) {
                            // Code 1 builds an equality test; code 2 builds an operator comparison
                            // for numbers and dates and a contains match for text; other codes add
                            // nothing.
                            int filter = appregistry_table.getTableColFilter(controller, tableid, columnname);
                            if (filter > 0) {
                                // The metadata's table alias is used, so a filter on a joined
                                // column targets that join.
                                String table_alias = FieldsMetaMap.get(FieldsMetaMapKey).get(columnname).getTable_alias();
                                Class fieldclazztype = FieldsMetaMap.get(FieldsMetaMapKey).get(columnname).getFieldtype();

                                if (fieldclazztype == Integer.class || fieldclazztype == Long.class || fieldclazztype == Float.class || fieldclazztype == Double.class) { //数字比较操作符
                                    if (filter == 1) {
                                        // The first "=" is removed, then the value goes through
                                        // the configured column mapping before being escaped and
                                        // quoted.
                                        setWhere(table_alias + "." + columnname + "='" + escapeSqlValue(appregistry_table.getTableColMapping(controller, tableid, columnname, filtervalue.replaceFirst("=", ""))) + "'");
                                    } else if (filter == 2) {
                                        // Two-character operators are tested before one-character
                                        // ones; otherwise ">=5" would match ">" and leave "=5".
                                        // ">=5" becomes alias.col>='5'.
                                        if (filtervalue.startsWith(">=")) {
                                            setWhere(table_alias + "." + columnname + ">='" + escapeSqlValue(filtervalue.replaceFirst(">=", "")) + "'");
                                        } else if (filtervalue.startsWith("<=")) {
                                            setWhere(table_alias + "." + columnname + "<='" + escapeSqlValue(filtervalue.replaceFirst("<=", "")) + "'");
                                        } else if (filtervalue.startsWith(">")) {
                                            setWhere(table_alias + "." + columnname + ">'" + escapeSqlValue(filtervalue.replaceFirst(">", "")) + "'");
                                        } else if (filtervalue.startsWith("<")) {
                                            setWhere(table_alias + "." + columnname + "<'" + escapeSqlValue(filtervalue.replaceFirst("<", "")) + "'");
                                        } else {
                                            // Without a leading operator this is an equality; the
                                            // first "=" found is removed.
                                            setWhere(table_alias + "." + columnname + "='" + escapeSqlValue(filtervalue.replaceFirst("=", "")) + "'"); //默认equal
                                        }
                                    }
                                } else if (fieldclazztype == Date.class) { //日期比较操作符
                                    if (filter == 1) {
                                        setWhere(table_alias + "." + columnname + "='" + escapeSqlValue(filtervalue.replaceFirst("=", "")) + "'");
                                    } else if (filter == 2) {
                                        if (filtervalue.startsWith(">=")) {
                                            setWhere(table_alias + "." + columnname + ">='" + escapeSqlValue(filtervalue.replaceFirst(">=", "")) + "'");
                                        } else if (filtervalue.startsWith("<=")) {
                                            setWhere(table_alias + "." + columnname + "<='" + escapeSqlValue(filtervalue.replaceFirst("<=", "")) + "'");
                                        } else if (filtervalue.startsWith(">")) {
                                            setWhere(table_alias + "." + columnname + ">'" + escapeSqlValue(filtervalue.replaceFirst(">", "")) + "'");
                                        } else if (filtervalue.startsWith("<")) {
                                            setWhere(table_alias + "." + columnname + "<'" + escapeSqlValue(filtervalue.replaceFirst("<", "")) + "'");
                                        } else if (filtervalue.equalsIgnoreCase("td")) {  //today
                                            setWhere("convert(" + table_alias + "." + columnname + ",date)=convert(now(),date)");
                                        } else if (filtervalue.equalsIgnoreCase("tw")) {  //thisweek
                                            setWhere(table_alias + "." + columnname + ">='" + getWeekFirstDay() + "' and " + table_alias + "." + columnname + "<='" + getWeekLastDay() + "'");
                                        } else if (filtervalue.equalsIgnoreCase("tm")) {  //thismonth
                                            setWhere(table_alias + "." + columnname + ">='" + getMonthFirstDay() + "' and " + table_alias + "." + columnname + "<='" + getMonthLastDay() + "'");
                                        } else if (filtervalue.equalsIgnoreCase("ty")) {  //thisyear
                                            setWhere("convert(" + table_alias + "." + columnname + ",year)=convert(now(),year)");
                                        } else {
                                            setWhere(table_alias + "." + columnname + "='" + escapeSqlValue(filtervalue.replaceFirst("=", "")) + "'");
                                        }
                                    }
                                } else {   // 字符串比较操作符
                                    if (filter == 1) {
                                        setWhere(table_alias + "." + columnname + "='" + escapeSqlValue(appregistry_table.getTableColMapping(controller, tableid, columnname, filtervalue.replaceFirst("=", ""))) + "'");
                                    } else if (filter == 2) {
                                        // Text filters with code 2 match anywhere in the value;
                                        // operators are not stripped here.
                                        setWhere(table_alias + "." + columnname + " like '%" + escapeSqlValue(filtervalue) + "%'");
                                    }
                                }
                            }
                        }
                    }
                }

                // simplesort maps field name to true for ascending or false for descending; each
                // accepted field clears the list first, so only the last accepted field in key
                // order sets the sort.
                if (controller.content.containsKey("simplesort")) {
                    JSONObject simplesortObject = controller.content.getJSONObject("simplesort");
                    for (String fieldname : simplesortObject.keySet()) {
                        if (FieldsMetaMap.get(FieldsMetaMapKey).containsKey(fieldname) && appregistry_table.getTableColSortable(controller, tableid, fieldname)) {
                            orderbylist.clear();
                            String table_alias = FieldsMetaMap.get(FieldsMetaMapKey).get(fieldname).getTable_alias();
                            orderbylist.add(table_alias + "." + fieldname + (simplesortObject.getBooleanValue(fieldname) ? " asc" : " desc"));
                        }
                    }
                }
            }
        }
    }


    //角色数据权限限制
    private String addRoleDataLimit() throws YosException {
        // Starts as 1=2 so each role condition can be ORed in; if none is found it stays 1=2 and
        // the plain table is returned instead of a filter matching nothing.
        String where_str = "1=2";
        // Limits are loaded once per access token and shared across instances;
        // cleanDataLimitRowsMapPool drops a token's entry so the next query reloads it.
        if (!tokendatalimitRowsMap.containsKey(controller.getAccesstoken())) {
            RowsMap rowsMap = controller.dbConnect.runSqlQuery("select distinct t2.sqlstr,t2.table_name from sys_userrole t1" +
                    " inner join sys_role_datalimit t2 on t1.roleid=t2.roleid" +
                    " where t1.siteid='" + controller.siteid + "' and t1.userid='" + controller.userid + "'").toRowsMap("table_name");

            tokendatalimitRowsMap.put(controller.getAccesstoken(), rowsMap);
        }

        // Only limit rows stored for the main table's name apply.
        Rows limitSqlRows = tokendatalimitRowsMap.get(controller.getAccesstoken()).get(tablename);
        for (Row limitSqlRow : limitSqlRows) {
            String sqlstr = limitSqlRow.getString("sqlstr").trim();
            if (!sqlstr.equals("")) {
                // The controller expands system parameters inside the stored condition.
                sqlstr = controller.SQLSystemParamHandle(sqlstr);

                where_str += " or (" + sqlstr + ")";
            }
        }

        if (where_str.equals("1=2")) {
            if (tablename.equals(table_alias)) return tablename;
            else return tablename + " as " + table_alias;
        } else {
            // Conditions a and b give "(select * from table where 1=2 or (a) or (b)) as alias".
            return "(select * from " + tablename + " where " + where_str + ") as " + table_alias;
        }
    }


    /**
     * Row counts keyed by access token plus count SQL, shared by all instances and emptied when
     * the hour of day changes.
     */
    private static ConcurrentHashMap<String, Row> queryCountMap = new ConcurrentHashMap<>();
    private static int queryCountHour = 0;

    // 拼接分页查询语句
    private String addPageSQLStr(String sql_str) throws YosException {
        // Set only on queries used as join subqueries; they get neither order by nor paging.
        if (!withoutorderby) {
            String orderby_str = "";
            for (String orderby : orderbylist) orderby_str = orderby_str.equals("") ? orderby : orderby_str + "," + orderby;

            // With no order given, rows are ordered by the main table's unique column.
            orderby_str = orderby_str.equals("") ? table_alias + "." + uniquecolumnname : orderby_str;

            if (pageNumber > 0 && pageSize > 0) {
                if (dbConnect.getDBProduct().equals("MySQL")) {
                    if (!rowcountsql.equals("")) {
                        // The cache is emptied at the first paged query after the hour of day
                        // changes.
                        if (queryCountHour != Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                            queryCountHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                            queryCountMap.clear();
                        }

                        Row countrow = null;
                        String queryCountKey = (controller != null ? controller.getAccesstoken() : "") + rowcountsql;
                        // The cache is read and written only when a controller is present, because
                        // the key uses its access token.
                        if (controller != null && queryCountMap.containsKey(queryCountKey)) {
                            countrow = queryCountMap.get(queryCountKey);
                        } else {
                            countrow = dbConnect.runSqlQuery(0, rowcountsql);
                        }

                        long rowscount = countrow.getLong("rowscount");
                        // pagecount comes from CEILING over a decimal division, so it is read as a
                        // BigDecimal.
                        long pagecount = countrow.getBigDecimal("pagecount").longValue();

                        // Only counts above 10000 are cached; smaller ones are recounted each
                        // time, and a cached count is reused until the hourly reset.
                        if (rowscount > 10000L && controller != null && !queryCountMap.containsKey(queryCountKey)) {
                            queryCountMap.put(queryCountKey, countrow);
                        }

                        // The totals are written into every row as extra leading columns; the
                        // limit offset is (pageNumber-1)*pageSize, so page 3 of size 20 gives
                        // "limit 40,20".
                        sql_str = sql_str.replaceFirst("(?i)select", "select " + rowscount + " as total," + pagecount + " as pageTotal," + pageNumber + " as pageNumber," + pageSize + " as pageSize,");
                        sql_str += " order by " + orderby_str + " limit " + ((pageNumber - 1) * pageSize) + "," + pageSize;
                    } else {
                        // Grouped MySQL queries have no count query, so they use
                        // SQL_CALC_FOUND_ROWS and carry no total columns.
                        sql_str = sql_str.replaceFirst("(?i)select", "select SQL_CALC_FOUND_ROWS " + pageNumber + " as pageNumber," + pageSize + " as pageSize,");
                        sql_str += " order by " + orderby_str + " limit " + ((pageNumber - 1) * pageSize) + "," + pageSize;
                    }

                } else {
                    // Other databases wrap the statement in a CTE numbering rows by the order; the
                    // outer query joins the total count and keeps rowindex in ((n-1)*size,
                    // n*size], so page 2 of size 10 returns rows 11 to 20.
                    sql_str = sql_str.replaceFirst("(?i)select", "with p2dbconnectstring as (select ROW_NUMBER()over(order by " + orderby_str + " )rowindex,");
                    sql_str += " )select * from p2dbconnectstring t1 inner join (select count(0)total,CEILING(count(0)/(" + pageSize + "*1.0)) pageTotal from p2dbconnectstring) t2 on 1=1 where rowindex>(" + pageNumber + "-1)*" + pageSize + " and rowindex<=" + pageNumber + "*" + pageSize;
                }

            } else {
                // An unpaged query is ordered unless it is grouped.
                if (!isgroupby) sql_str += " order by " + orderby_str;
            }
        }

        return sql_str;
    }

    private boolean withroledatalimit = true;
    /**
     * Day of month seen at the last paged query; a change empties QuerySQLMap.
     */
    private static int day = 0;

    public Rows query() throws YosException {
        Rows rows = dbConnect.runSqlQuery(this.getSQL());

        if (controller != null && pageSize > 0 && pageNumber > 0) { // 记录列表查询实例(每天清空)
            // The assignment inside the comparison reads the old day, stores the new one and
            // clears the map when they differ.
            if (day != (day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH))) QuerySQLMap.clear();

            // The id is the MD5 of token, API version name and current milliseconds; the instance
            // is stored under it so a later request can rerun the same query, for example through
            // query(rowindex).
            String listqueryid = Encryption.Encode_MD5(controller.getAccesstoken() + "_" + controller.requestAPI.getApi().apiversion().getName() + "-" + Calendar.getInstance().getTimeInMillis());
            QuerySQLMap.put(listqueryid, this);
            rows.listqueryid = listqueryid;
        }
        return rows;
    }

    //根据序号查询具体行
    public Rows query(int rowindex) throws YosException {
        // Without a controller an empty Rows is returned and nothing is run.
        Rows rows = new Rows();
        if (controller != null) {
            // With page size 1 the page number equals the 1-based row position, so row 5 gives
            // "limit 4,1"; this changes the instance's paging and query() records a new
            // listqueryid.
            pageSize = 1;
            pageNumber = rowindex;
            rows = query();
            if (rows.isNotEmpty()) {
                rows.get(0).put("rowindex", rowindex);
            }
        }
        return rows;
    }


    public static ConcurrentHashMap<String, QuerySQL> QuerySQLMap = new ConcurrentHashMap<>(); // listqueryid -> 列表查询实例
    private static ConcurrentHashMap<String, RowsMap> tokendatalimitRowsMap = new ConcurrentHashMap<>();

    public static void cleanDataLimitRowsMapPool(String accesstoken) throws YosException { //清理角色数据权限限制
        tokendatalimitRowsMap.remove(accesstoken);
    }

    private String conditionHander(String condition) { //运算符补全空格处理
        // Pads each of - + = > < ( ) with single spaces unless it is preceded by "." or ":" or
        // followed by "."; "a.id=b.id" becomes "a.id = b.id", and the outer spaces let getSQL
        // match bare columns as " name ".
        condition = condition.replaceAll("(?<![.:])\\s*([-+=><()])\\s*(?![.])", " $1 ");
        return " " + condition + " ";
    }

    private boolean withoutorderby = false; //不使用orderby

    private QuerySQL setWithOutOrderBy() { //不使用orderby
        // Changes this instance and returns it; the join overloads call it on the query passed in.
        withoutorderby = true;
        return this;
    }

    @Override
    public QuerySQL clone() throws CloneNotSupportedException {
        // Used for the where 1=2 column lookup so the nested query's own where list is not changed
        // by that lookup.
        return (QuerySQL) super.clone();
    }
}
