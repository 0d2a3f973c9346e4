/*
 * Builds and runs one SQL UPDATE for a single table. The setters and both copy methods fill
 * keyvaluemap with column-to-value pairs, and the where conditions come from the inherited
 * wherelist. getSQL first adds the change-audit columns and then renders the statement text.
 * update runs that text once through DBConnect and caches the affected-row count. getRow builds on
 * that count to re-select the rows matched by the same conditions, so it depends on update having
 * run, and it will trigger update itself if needed.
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

public class UpdateSQL extends BaseSQL<UpdateSQL> {

    /**
     * Maps each column name to its new value and is created on the first set call. The Date.class
     * object itself is a marker that getSQL renders as now(). A HashMap keeps no insertion order,
     * so the SET clause lists columns in hash order, and setting a key again replaces the earlier
     * value.
     */
    private HashMap<String, Object> keyvaluemap;

    protected UpdateSQL(Controller controller, String tablename) throws YosException {
        super(controller, tablename);
    }

    protected UpdateSQL(DBConnect dbConnect, String tablename) throws YosException {
        super(dbConnect, tablename);
    }

    public BaseSQL setTableAlias(String table_alias) {
        this.table_alias = table_alias;
        return this;
    }

    @Override
    public UpdateSQL setUniqueid(long uniqueid) throws YosException {
        return super.setUniqueid(uniqueid);
    }

    /**
     * 通过主键设置更新条件，并设置数据版本
     *
     * @param uniqueid 主键
     * @param version  数据版本
     */
    public UpdateSQL setUniqueid(long uniqueid, int version) throws YosException {
        // The primary-key condition goes into the where list, while the version number is only
        // added to the SET values, and only when the table has a version column.
        this.setUniqueid(uniqueid);
        this.setDataVersion(version);
        return this;
    }


    public UpdateSQL setDataVersion(int version) {
        // If the table has no version column, the version is silently ignored and nothing is
        // written.
        if (tableColumnNames.get(tablename).contains(getdataversioncolumnname(tablename))) {
            this.setValue(getdataversioncolumnname(tablename), version);
        }
        return this;
    }

    public UpdateSQL setValue(String key, Object value) {
        if (keyvaluemap == null) {
            keyvaluemap = new HashMap<>();
        }
        // Booleans are stored as 1 or 0 so they render as numeric strings; for example, true is
        // written as '1'.
        if (value instanceof Boolean) {
            value = (boolean) value ? 1 : 0;
        }
        keyvaluemap.put(key, value);
        return this;
    }

    public void setDateValue(String key) {
        if (keyvaluemap == null) {
            keyvaluemap = new HashMap<>();
        }
        // Unlike setValue, this returns nothing, so it cannot be chained.
        keyvaluemap.put(key, Date.class);
    }


    /**
     * 复制一条记录
     *
     * @param sourceid      源记录主键
     * @param excludeFields 排除的字段
     */
    public UpdateSQL copy(long sourceid, String... excludeFields) throws YosException {
        //查询源记录
        QuerySQL querySQL = new QuerySQL(dbConnect, tablename);
        // The source row is read from the same table over the same DBConnect.
        querySQL.setUniqueid(sourceid);
        Rows rows = querySQL.query();
        // If no source row exists, nothing is copied and the builder comes back unchanged.
        if (rows.isNotEmpty()) {
            // On top of the caller's exclusions, the copy skips both primary-key names, the create
            // and change audit columns, the version column, and rowindex, which runSqlQuery adds
            // to every result. setDefaultField can then supply fresh change values.
            ArrayList<String> excludeFieldList = new ArrayList<>(Arrays.asList(excludeFields));
            excludeFieldList.add(uniquecolumnname);
            excludeFieldList.add(getuniquecolumnname(tablename));
            excludeFieldList.add("createby");
            excludeFieldList.add("createdate");
            excludeFieldList.add("createuserid");
            excludeFieldList.add("changeby");
            excludeFieldList.add("changedate");
            excludeFieldList.add("changeuserid");
            excludeFieldList.add("rowindex");
            excludeFieldList.add(getdataversioncolumnname(tablename));
            Row row = rows.getRow(0);
            // Values are written back exactly as runSqlQuery returned them, so date columns arrive
            // as strings and NULLs in untyped columns arrive as empty strings.
            for (String fieldname : row.keySet()) {
                if (!excludeFieldList.contains(fieldname)) {
                    this.setValue(fieldname, row.get(fieldname));
                }
            }
        }
        return this;
    }

    /**
     * 从别的表复制一条记录，fields可以有“:”，那么左为源表字段名，右为目标表字段名
     *
     * @param sourceobject 源表
     * @param sourceid     源记录主键
     * @param copyfields   字段列表，可以指定源表字段名和目标表字段名，以:分割
     * @throws YosException
     */
    public UpdateSQL copy(String sourceobject, long sourceid, String... copyfields) throws YosException {
        //查询源记录
        QuerySQL querySQL = new QuerySQL(dbConnect, sourceobject);
        querySQL.setUniqueid(sourceid);
        Rows sourceRows = querySQL.query();
        if (sourceRows.isNotEmpty()) {
            Row sourceRow = sourceRows.getRow(0);
            Set<String> rowkeySet = sourceRow.keySet();
            for (String fieldname : copyfields) {
                // For a field such as "code:billcode", the source column code is read and written
                // into target column billcode. This form is applied even when the source row lacks
                // that column.
                if (fieldname.contains(":")) {
                    String[] fs = fieldname.split(":");
                    this.setValue(fs[1], sourceRow.get(fs[0]));
                } else if (rowkeySet.contains(fieldname)) {
                    this.setValue(fieldname, sourceRow.get(fieldname));
                }
            }
        }
        return this;
    }

    /**
     * 获取更新语句
     */
    public String getSQL() throws YosException {
        // The audit defaults are added on every call, but the containsKey checks stop them from
        // being added twice or from overriding values the caller set.
        setDefaultField();
        StringBuilder updateSql = new StringBuilder();
        updateSql.append("update ").append(tablename).append(" set \r\n");
        boolean isfirstfield = true;
        for (String fieldname : keyvaluemap.keySet()) {
            Object value = keyvaluemap.get(fieldname);
            // Both Java null and any string equal to "null", ignoring case, become the SQL keyword
            // NULL.
            if (value == null || "null".equalsIgnoreCase(value.toString())) {
                updateSql.append(isfirstfield ? "" : ",\r\n").append(fieldname).append("=").append("NULL");
            } else if (value == Date.class) {
                updateSql.append(isfirstfield ? "" : ",\r\n").append(fieldname).append("=now()");
            } else if (value instanceof Date || value instanceof Calendar) {
                Date date = (value instanceof Date) ? (Date) value : ((Calendar) value).getTime();
                // Columns whose type is reported as "date" get only the date part; every other
                // column gets the full date-time string.
                if ("date".equals(getColumnType(tablename, fieldname))) {
                    updateSql.append(isfirstfield ? "" : ",\r\n").append(fieldname).append("=").append("'").append(getDate_Str(date)).append("'");
                } else {
                    updateSql.append(isfirstfield ? "" : ",\r\n").append(fieldname).append("=").append("'").append(getDateTime_Str(date)).append("'");
                }
            } else {
                // Every other value, numbers included, is passed through escapeSqlValue and
                // quoted; for example, 5 becomes '5'.
                updateSql.append(isfirstfield ? "" : ",\r\n").append(fieldname).append("=").append("'").append(escapeSqlValue(value)).append("'");
            }
            isfirstfield = false;
        }
        // Each condition is wrapped in parentheses and joined with and. When wherelist is empty,
        // no where clause is emitted and the statement applies to every row of the table.
        if (!wherelist.isEmpty()) {
            updateSql.append("\r\nwhere ");
            boolean isfirstwhere = true;
            for (String where : wherelist) {
                updateSql.append(isfirstwhere ? "(" : " and (").append(parameterDo(where)).append(")");
                isfirstwhere = false;
            }
        }
        return updateSql.toString();
    }

    /**
     * The user id and name are filled only when a Controller is present, so builders made from a
     * bare DBConnect skip them. The changedate column is set to now() whenever it exists and the
     * caller has not set it.
     */
    private void setDefaultField() throws YosException {
        ArrayList<String> list = getTableColumnNames(tablename);
        if (controller != null) {
            if (list.contains("changeuserid") && !keyvaluemap.containsKey("changeuserid")) {
                this.setValue("changeuserid", controller.userid);
            }
            if (list.contains("changeby") && !keyvaluemap.containsKey("changeby")) {
                this.setValue("changeby", controller.username);
            }
        }
        if (list.contains("changedate") && !keyvaluemap.containsKey("changedate")) {
            this.setDateValue("changedate");
        }
    }

    /**
     * A value of -1 means the statement has not run yet. After the first run the count is cached,
     * so later calls do not execute the SQL again, even if values have changed since.
     */
    private int effectrows = -1;

    public int update() throws YosException {
        if (effectrows == -1) {
            effectrows = dbConnect.runSqlUpdate(this.getSQL());
        }
        return effectrows;
    }

    /**
     * Holds the cached result of getRow and stays null until the first call.
     */
    private Rows rows = null;

    /**
     * 获取影响行数据
     *
     * @throws YosException
     */
    public Rows getRow() throws YosException {
        // The where clauses are the same ones update used, and "1=1" keeps the text valid when
        // there are none. The rows are read after the update has committed, so they show the new
        // values.
        if (rows == null) {
            if (effectrows == -1) {
                this.update();
            }
            if (effectrows > 0) {
                StringBuilder querySql = new StringBuilder();
                querySql.append("select * from ").append(tablename).append(" where ( 1=1 ) ");
                for (String where : wherelist) {
                    querySql.append(" and (").append(this.parameterDo(where)).append(")");
                }
                rows = dbConnect.runSqlQuery(querySql.toString());
            } else {
                // When no rows were affected, the method returns an empty Rows and does not query.
                rows = new Rows();
            }
        }
        return rows;
    }
}
