/*
 * Builds and runs a single-row INSERT for one table, collecting column values in a map keyed by
 * lowercase column name. Values arrive through setValue, setDateValue or the copy methods, which
 * take them from an existing row. getSQL then fills audit columns and the unique id, turns the map
 * into an "insert into ... select ..." statement, and appends any where conditions. insert
 * executes that statement once and caches the affected count, and getRow reads the inserted row
 * back by its id.
 */
package common.data;

import common.Controller;
import common.YosException;
import common.data.db.DBConnect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class InsertSQL extends BaseSQL<InsertSQL> {
    /**
     * Column name to value; null until the first setValue or setDateValue, and the value
     * Date.class means the database's current time.
     */
    private HashMap<String, Object> keyvaluemap;

    protected InsertSQL(Controller controller, String tablename) throws YosException {
        super(controller, tablename);
    }

    protected InsertSQL(DBConnect dbConnect, String tablename) throws YosException {
        super(dbConnect, tablename);
    }

    @Override
    public InsertSQL setSiteid(String siteid) throws YosException {
        setValue("siteid", siteid);
        return this;
    }

    @Override
    public InsertSQL setUniqueid(long uniqueid) throws YosException {
        setValue(this.uniquecolumnname, uniqueid);
        return this;
    }

    /**
     * Booleans are stored as 1 or 0. For the unique-id column, matched case-insensitively, a null,
     * empty or non-positive value is replaced by createTableID, e.g. setValue with 0 for that
     * column stores a generated id. A non-numeric string there throws NumberFormatException.
     */
    public InsertSQL setValue(String key, Object value) throws YosException {
        if (this.keyvaluemap == null) {
            this.keyvaluemap = new HashMap<>();
        }
        if (value instanceof Boolean) {
            value = ((boolean) value) ? 1 : 0;
        }
        if (key.equalsIgnoreCase(this.uniquecolumnname) && (value == null || "".equals(value.toString()) || Long.parseLong(value.toString()) <= 0)) {
            value = createTableID(this.tablename);
        }
        this.keyvaluemap.put(key.toLowerCase(), value);
        return this;
    }

    public InsertSQL setDateValue(String key) {
        if (this.keyvaluemap == null) {
            this.keyvaluemap = new HashMap<>();
        }
        // Date.class is a marker, not a value: getSQL emits now() for it.
        this.keyvaluemap.put(key.toLowerCase(), Date.class);
        return this;
    }

    /**
     * 复制数据，不包含需要指定排除字段，默认排除字段包括(主键,创建人，创建时间，修改人，修改时间)，
     *
     * @param sourceid      源数据ID
     * @param excludeFields 需要排除字段
     */
    public InsertSQL copy(long sourceid, String... excludeFields) throws YosException {
        // Reads the source row by id from this same table; if none exists nothing is set. Every
        // other column goes through setValue except the caller's exclusions, the id, audit
        // columns, rowindex and the data-version column, so getSQL later fills in a fresh id and
        // audit values.
        QuerySQL querySQL = new QuerySQL(this.dbConnect, this.tablename);
        querySQL.setUniqueid(sourceid);
        Rows rows = querySQL.query();
        if (rows.isNotEmpty()) {
            ArrayList<String> excludeFieldList = new ArrayList<>(Arrays.asList(excludeFields));
            excludeFieldList.add(this.uniquecolumnname);
            excludeFieldList.add("createby");
            excludeFieldList.add("createdate");
            excludeFieldList.add("createuserid");
            excludeFieldList.add("changeby");
            excludeFieldList.add("changedate");
            excludeFieldList.add("changeuserid");
            excludeFieldList.add("rowindex");
            excludeFieldList.add(getdataversioncolumnname(this.tablename));
            Row row = rows.getRow(0);
            for (String fieldname : row.keySet()) {
                // The match is case-sensitive against the keys of the query result.
                if (excludeFieldList.contains(fieldname) == false) {
                    this.setValue(fieldname, row.get(fieldname));
                }
            }
        }
        return this;
    }

    /**
     * 复制数据
     *
     * @param sourceobject 源数据table或view
     * @param sourceid     源数据ID
     * @param copyfields   指定源对应字段的复制到插入表的字段，也可以相同字段名复制
     */
    public InsertSQL copy(String sourceobject, long sourceid, String... copyfields) throws YosException {
        // Each copyfields entry is either a name present on both sides or "source:target", e.g.
        // "amount:total" sets total from the source row's amount.
        QuerySQL querySQL = new QuerySQL(this.dbConnect, sourceobject);
        querySQL.setUniqueid(sourceid);
        Rows sourceRows = querySQL.query();
        if (sourceRows.isNotEmpty()) {
            Row sourceRow = sourceRows.getRow(0);
            Set<String> rowkeySet = sourceRow.keySet();
            for (String fieldname : copyfields) {
                // Mapped pairs are copied without checking that the source column exists, whereas
                // plain names are skipped when the source row lacks them.
                if (fieldname.contains(":")) {
                    String[] fs = fieldname.split(":");
                    this.setValue(fs[1], sourceRow.get(fs[0]));
                } else {
                    if (rowkeySet.contains(fieldname)) {
                        this.setValue(fieldname, sourceRow.get(fieldname));
                    }
                }
            }
        }
        return this;
    }

    /**
     * Requires keyvaluemap to have been created by an earlier setter, and changes it here through
     * defaults, the id and the version removal. Column names and values are appended in the same
     * loop, so they stay aligned whatever order the HashMap yields.
     */
    public String getSQL() throws YosException {
        addDefaultField();
        StringBuilder headsql = new StringBuilder().append("insert into ").append(this.tablename).append("(");
        StringBuilder valuesql = new StringBuilder().append("select ");
        boolean isfirstfield = true;
        // Guarantees an id, so getUniqueid and getRow work after insert even when the caller set
        // none.
        if(!this.keyvaluemap.containsKey(this.uniquecolumnname)){
            this.keyvaluemap.put(this.uniquecolumnname,createTableID(this.tablename));
        }
        // The data-version column is never inserted, even if it was set explicitly.
        this.keyvaluemap.remove(getdataversioncolumnname(this.tablename));
        for (String fieldname : this.keyvaluemap.keySet()) {
            Object value = this.keyvaluemap.get(fieldname);
            // Both Java null and the text "null" in any letter case become SQL NULL.
            if (value == null || "null".equalsIgnoreCase(value.toString())) {
                headsql.append(isfirstfield ? "" : ",").append(fieldname);
                valuesql.append(isfirstfield ? "" : ",").append("NULL");
            } else {
                headsql.append(isfirstfield ? "" : ",").append(fieldname);
                // Identity check against the marker stored by setDateValue.
                if (value == Date.class) {
                    valuesql.append(isfirstfield ? "" : ",").append("now()");
                } else if (value instanceof Date || value instanceof Calendar) {
                    Date date = value instanceof Date ? (Date) value : ((Calendar) value).getTime();
                    // The column type picks the format: date columns get getDate_Str, all other
                    // columns getDateTime_Str.
                    if ("date".equals(getColumnType(this.tablename, fieldname))) {
                        valuesql.append(isfirstfield ? "" : ",").append("'").append(getDate_Str(date)).append("'");
                    } else {
                        valuesql.append(isfirstfield ? "" : ",").append("'").append(getDateTime_Str(date)).append("'");
                    }
                } else {
                    // Every other value, numbers included, is written as a quoted literal after
                    // escapeSqlValue.
                    valuesql.append(isfirstfield ? "" : ",").append("'").append(escapeSqlValue(value)).append("'");
                }
            }
            isfirstfield = false;
        }
        headsql.append(")\r\n").append(valuesql);
        // Where conditions follow the select, each passed through parameterDo, parenthesised and
        // joined with and.
        if (!this.wherelist.isEmpty()) {
            headsql.append("\r\nwhere ");
            boolean isfirstwhere = true;
            for (String where : this.wherelist) {
                headsql.append(isfirstwhere ? "(" : " and (").append(parameterDo(where)).append(")");
                isfirstwhere = false;
            }
        }
        return headsql.toString();
    }

    /**
     * Fills only columns the table has and the caller has not set. User id, user name and siteid
     * come from the controller, so they are skipped when the object was built from a bare
     * DBConnect; changedate and createdate get the now() marker in either case.
     */
    private void addDefaultField() throws YosException {
        ArrayList<String> list = getTableColumnNames(this.tablename);
        if (this.controller != null) {
            if (list.contains("changeuserid") && !this.keyvaluemap.containsKey("changeuserid")) {
                this.setValue("changeuserid", this.controller.userid);
            }
            if (list.contains("createuserid") && !this.keyvaluemap.containsKey("createuserid")) {
                this.setValue("createuserid", this.controller.userid);
            }
            if (list.contains("createby") && !this.keyvaluemap.containsKey("createby")) {
                this.setValue("createby", this.controller.username);
            }
            if (list.contains("changeby") && !this.keyvaluemap.containsKey("changeby")) {
                this.setValue("changeby", this.controller.username);
            }
            if (list.contains("siteid") && !this.keyvaluemap.containsKey("siteid")) {
                this.setValue("siteid", this.controller.siteid);
            }
        }
        if (list.contains("changedate") && !this.keyvaluemap.containsKey("changedate")) {
            this.setDateValue("changedate");
        }
        if (list.contains("createdate") && !this.keyvaluemap.containsKey("createdate")) {
            this.setDateValue("createdate");
        }
    }

    //成功插入数据数量
    private int effectrows = -1;

    /**
     * effectrows of -1 means not yet executed, so the statement is built and run at most once and
     * later calls return the cached count.
     */
    public int insert() throws YosException {
        if (effectrows == -1) {
            effectrows = this.dbConnect.runSqlUpdate(getSQL());
        }
        return effectrows;
    }

    /**
     * The stored id is cast to long, so it must be held as a Long; this returns 0 while no id is
     * set, and getSQL always sets one.
     */
    public long getUniqueid() {
        return (long) this.keyvaluemap.getOrDefault(this.uniquecolumnname, 0L);
    }

    //返回插入后数据
    private Row row = null;

    /**
     * Inserts first if needed, then selects by the id, unquoted, and by siteid when it was set.
     * The result is cached only when exactly one row matches; otherwise an empty Row is returned
     * and the next call queries again.
     */
    public Row getRow() throws YosException {
        if (row == null) {
            if (effectrows == -1) {
                insert();
            }
            StringBuilder querySql = new StringBuilder().append("select * from ").append(this.tablename).append(" where ( 1=1 ) ");
            if (this.keyvaluemap.containsKey(this.uniquecolumnname)) {
                querySql.append(" and ").append(this.uniquecolumnname).append("=").append(this.keyvaluemap.get(this.uniquecolumnname));
                if (this.keyvaluemap.containsKey("siteid")) {
                    Object siteid = this.keyvaluemap.get("siteid");
                    // A null siteid is compared as the literal text 'null'.
                    querySql.append(" and siteid='").append(siteid == null ? "null" : escapeSqlValue(siteid)).append("'");
                }
                Rows rows = this.dbConnect.runSqlQuery(querySql.toString());
                if (rows.size() == 1) {
                    row = rows.get(0);
                }
            }
        }
        return row == null ? new Row() : row;
    }
}
