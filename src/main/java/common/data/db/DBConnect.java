/*
 * Runs SQL against the pooled database connection chosen by databasekey. runSqlQuery turns a
 * ResultSet into Rows: it types each value, records a FieldMeta per column, adds a rowindex, and
 * works out total-row and page counts from FOUND_ROWS or from special columns. runSqlUpdate runs a
 * list of statements on one connection, commits them together, rolls all of them back on any
 * SQLException, and rewrites duplicate-key and version errors. Each call borrows a connection from
 * DBConnectPool and hands it back in a finally block. When createsqllog is on, each query or
 * update is recorded in this instance's SQLLog list.
 */
package common.data.db;

import com.alibaba.fastjson.JSON;
import com.mysql.cj.result.Field;

import common.BaseClass;
import common.YosException;
import common.YosLogger;
import common.data.FieldMeta;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class DBConnect implements YosLogger {

    /**
     * Off by default. When on, each query or update adds a SQLLog entry with either its elapsed
     * milliseconds and row count or its error text.
     */
    private boolean createsqllog = false;

    /**
     * Selects the pool entry and also serves as the cache key in dbprodnamemap. The no-argument
     * constructor uses "default".
     */
    public final String databasekey;

    /**
     * Kept per instance and grows until clearSqlLogList is called; getSqlLogList returns this same
     * list, not a copy.
     */
    private ArrayList<SQLLog> sqlLogList = new ArrayList<>();

    public DBConnect() {
        this.databasekey = "default";
    }

    public DBConnect(String databasekey) {
        this.databasekey = databasekey;
    }

    /**
     * 获取当前数据库名
     */
    public String getDBName() throws YosException {
        // The "default" key asks its own connection for the current schema. Any other key looks up
        // dbname in sys_datasource through a new default connection.
        if (databasekey.equals("default")) {
            return runSqlQuery(0, "select database() as dbname").getString("dbname");
        } else {
            return new DBConnect().runSqlQuery(0, "select dbname from sys_datasource where datakey='" + databasekey + "'").getString("dbname");
        }
    }

    /**
     * 获取当前数据库产品名称
     */
    public String getDBProduct() throws YosException {
        // Returns an empty string when the metadata call fails. The error is printed rather than
        // thrown, and the connection is returned to the pool either way.
        String name = "";
        DBConnectPool.YosConnection yosConnection = new DBConnectPool().getConnect(databasekey);
        try {
            name = yosConnection.getConnection().getMetaData().getDatabaseProductName();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            new DBConnectPool().close(yosConnection);
        }
        return name;
    }

    public void setCreatesqllog(boolean createsqllog) {
        this.createsqllog = createsqllog;
    }

    public ArrayList<SQLLog> getSqlLogList() {
        return sqlLogList;
    }

    public void clearSqlLogList() {
        sqlLogList.clear();
    }

    /**
     * 获取查询结果中指定序号的行
     * 查询语句
     */
    public Row runSqlQuery(int index, SQLFactory sqlFactory) throws YosException {
        // The index is zero-based within the query result.
        return runSqlQuery(sqlFactory).get(index);
    }

    /**
     * 获取查询结果中指定序号的行
     * 查询语句
     */
    public Row runSqlQuery(int index, String SQL) throws YosException {
        return runSqlQuery(SQL).get(index);
    }

    /**
     * 直接执行查询语句SQL
     * 查询语句
     */
    public Rows runSqlQuery(SQLFactory sqlFactory) throws YosException {
        return runSqlQuery(sqlFactory.getSQL(this));
    }

    /**
     * Static and shared by all instances, so each key's product name is fetched from metadata only
     * once per process.
     */
    public static ConcurrentHashMap<String, String> dbprodnamemap = new ConcurrentHashMap<>();

    private String getDBProdName(Connection conn) {
        try {
            if (!dbprodnamemap.containsKey(databasekey)) {
                dbprodnamemap.put(databasekey, conn.getMetaData().getDatabaseProductName());
            }
            return dbprodnamemap.get(databasekey);
        } catch (Exception e) {
            e.printStackTrace();
            // An empty name makes every MySQL-only branch below be skipped.
            return "";
        }
    }

    /**
     * 直接执行查询语句SQL
     * 查询语句
     */
    public Rows runSqlQuery(String SQL) throws YosException {
        long starttimes = Calendar.getInstance().getTimeInMillis();
        DBConnectPool.YosConnection yosConnection = new DBConnectPool().getConnect(databasekey);
        Connection conn = yosConnection.getConnection();
        //连接获取失败
        if (conn == null) {
            // When the pool returns no connection, the failure is logged if enabled and the method
            // throws before preparing any statement.
            if (createsqllog) {
                sqlLogList.add(new SQLLog(SQL, databasekey + "数据库连接失败"));
            }
            throw new YosException(databasekey + "数据库连接失败");
        }
        String DBProdName = getDBProdName(conn);
        //初始化返回对象
        Rows rows = new Rows();
        ResultSet resultSet = null;
        ResultSet found_rowsResultSet = null;
        PreparedStatement statement = null;
        PreparedStatement found_rowsStatement = null;
        // A value of -1 means the count is unknown. Either FOUND_ROWS or a total or pageTotal
        // column can set it.
        long total = -1;
        long pageTotal = -1;
        try {
            //开始执行语句SQL
            statement = conn.prepareStatement(SQL);
            resultSet = statement.executeQuery();

            ResultSetMetaData rsmd = resultSet.getMetaData();
            int colCount = rsmd.getColumnCount();

            //查询获取总记录条数
            if (DBProdName.equals("MySQL") && SQL.contains("SQL_CALC_FOUND_ROWS")) {
                found_rowsStatement = conn.prepareStatement("SELECT FOUND_ROWS()");
                found_rowsResultSet = found_rowsStatement.executeQuery();
                while (found_rowsResultSet.next()) {
                    total = found_rowsResultSet.getLong(1);
                }
            }
            ArrayList<String> colNameList = new ArrayList<>();
            HashMap<String, FieldMeta> getFieldMetaMap = new HashMap<>();
            //获取字段字典数据
            for (int i = 0; i < colCount; i++) {
                FieldMeta fieldmeta = new FieldMeta();
                fieldmeta.setTable_name(rsmd.getTableName(i + 1));
                fieldmeta.setColumn_name(rsmd.getColumnName(i + 1));
                fieldmeta.setPrecision(rsmd.getPrecision(i + 1));
                fieldmeta.setScale(rsmd.getScale(i + 1));


                if (DBProdName.equals("MySQL")) {
                    // The MySQL driver's Field list is read to get each column's table name as
                    // written in the query, which is stored as table_alias. The length check
                    // guards against a shorter list.
                    Field[] fields = ((com.mysql.cj.jdbc.result.ResultSetMetaData) rsmd).getFields();
                    if (fields.length > i) {
                        fieldmeta.setTable_alias(fields[i].getTableName());
                    }
                }

                // Columns are keyed by label, that is, the AS name. Two columns with the same
                // label share one map entry, and the later one wins.
                String Columnlabel = rsmd.getColumnLabel(i + 1);
                fieldmeta.setColumn_label(Columnlabel);
                colNameList.add(Columnlabel);
                // Type names are compared in lower case. Any type not listed, such as varchar or
                // text, is treated as String and read with getObject.
                switch (rsmd.getColumnTypeName(i + 1).toLowerCase()) {
                    case "int":
                    case "smallint":
                        fieldmeta.setFieldtype(Integer.class);
                        break;
                    case "bigint":
                        fieldmeta.setFieldtype(Long.class);
                        break;
                    case "float":
                    case "numeric":
                    case "decimal":
                        fieldmeta.setFieldtype(BigDecimal.class);
                        break;
                    case "date":
                    case "datetime":
                        fieldmeta.setFieldtype(Date.class);
                        break;
                    case "boolean":
                        fieldmeta.setFieldtype(Boolean.class);
                        break;
                    case "json":
                        fieldmeta.setFieldtype(JSON.class);
                        break;
                    default:
                        fieldmeta.setFieldtype(String.class);
                }
                getFieldMetaMap.put(Columnlabel, fieldmeta);
            }

            //是否添加rowindex
            boolean addrowindex = !colNameList.contains("rowindex");
            int rowindex = 1;
            long pageNumber = -1;
            long pageSize = -1;
            //获取数据结果集
            while (resultSet.next()) {
                Row row = new Row();
                //循环行中的每一列数据
                for (int i = 0; i < colCount; i++) {
                    String key = colNameList.get(i);
                    Object value;
                    Class clazz = getFieldMetaMap.get(key).getFieldtype();
                    // In JDBC, getInt, getLong and getBoolean return 0 or false for SQL NULL,
                    // while the BigDecimal and JSON paths can yield null.
                    if (clazz == Integer.class) {
                        value = resultSet.getInt(colNameList.get(i));
                    } else if (clazz == Long.class) {
                        value = resultSet.getLong(colNameList.get(i));
                    } else if (clazz == BigDecimal.class) {
                        value = resultSet.getBigDecimal(colNameList.get(i));
                    } else if (clazz == Boolean.class) {
                        value = resultSet.getBoolean(colNameList.get(i));
                    } else if (clazz == JSON.class) {
                        value = JSON.parse(resultSet.getString(colNameList.get(i)));
                    } else if (clazz == Date.class) {
                        // Date columns are kept as strings. A value at exactly midnight has its "
                        // 00:00:00.0" suffix removed, leaving only the date.
                        value = resultSet.getString(colNameList.get(i));
                        if (value != null) {
                            value = ((String) value).replace(" 00:00:00.0", "");
                        }
                    } else {
                        Object objvalue = resultSet.getObject(colNameList.get(i));
                        // In String-typed columns, SQL NULL becomes an empty string.
                        value = objvalue == null ? "" : objvalue;
                    }
                    // The columns total, pageTotal, pageNumber and pageSize are consumed here and
                    // never placed in the row. total and pageTotal are taken only when not already
                    // known, while pageNumber and pageSize are refreshed on every row.
                    if ("total".equals(key)) {
                        total = (total < 0) ? ((Number) value).longValue() : total;
                    } else if ("pageTotal".equals(key)) {
                        if (value instanceof Long) {
                            pageTotal = (pageTotal < 0) ? (long) value : pageTotal;
                        } else if (value instanceof BigDecimal) {
                            pageTotal = (pageTotal < 0) ? ((BigDecimal) value).longValue() : pageTotal;
                        } else {
                            if (value != null)
                                pageTotal = (pageTotal < 0) ? Long.parseLong(value.toString()) : pageTotal;
                        }
                    } else if ("pageNumber".equals(key)) {
                        pageNumber = ((Number) value).longValue();
                    } else if ("pageSize".equals(key)) {
                        pageSize = ((Number) value).longValue();
                    } else {
                        row.put(key, value);
                    }
                }
                if (addrowindex) {
                    if (pageNumber > 0 && pageSize > 0) {
                        // A paged query continues numbering from the page offset. For example,
                        // with pageNumber 3 and pageSize 20, the first row gets rowindex 41.
                        row.put("rowindex", ((pageNumber - 1) * pageSize + rowindex++));
                    } else {
                        row.put("rowindex", rowindex++);
                    }
                }
                rows.add(row);
            }
            //设置总记录数
            if (total > 0) {
                rows.totalRows = total;
            }

            // An explicit pageTotal column takes priority. Otherwise the page count is ceil(total
            // / pageSize); for example, a total of 45 with a pageSize of 20 gives 3.
            if (pageTotal > 0) {
                //设置总页数
                rows.totalPage = pageTotal;
            } else if (pageSize > 0) {
                rows.totalPage = (long) Math.ceil((double) total / pageSize);
            }

            // If no positive total was found, the row count fetched here becomes the total and the
            // page count is forced to 1, replacing any value set just above.
            if (rows.totalRows == 0) {
                rows.totalRows = rows.size();
                rows.totalPage = 1;
            }

            //设置字段列表
            rows.setFieldList(colNameList);
            //设置字段字典对象
            rows.setFieldMetaMap(getFieldMetaMap);
        } catch (SQLException e) {
            if (createsqllog) {
                sqlLogList.add(new SQLLog(SQL, databasekey + "查询语句执行错误：" + e.getMessage()));
            }
            throw new YosException(databasekey + "查询语句执行错误：" + SQL + System.lineSeparator() + e.getMessage());
        } finally {
            // Result sets are closed first, then the FOUND_ROWS statement, and finally the main
            // statement and the pooled connection through close.
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    throw new YosException(e.getMessage());
                }
            }
            if (found_rowsResultSet != null) {
                try {
                    found_rowsResultSet.close();
                    found_rowsStatement.close();
                } catch (SQLException e) {
                    throw new YosException(e.getMessage());
                }
            }
            close(yosConnection, statement);
        }
        // Success is logged only after cleanup, with elapsed milliseconds and the number of rows
        // fetched.
        if (createsqllog) {
            sqlLogList.add(new SQLLog(SQL, Calendar.getInstance().getTimeInMillis() - starttimes, rows.size()));
        }
        return rows;
    }

    /**
     * Renders the factory's SQL and discards the affected-row count.
     */
    public void runSqlUpdate(SQLFactory sqlFactory) throws YosException {
        runSqlUpdate(sqlFactory.getSQL());
    }

    /**
     * 直接执行更新语句SQL
     * 更新语句
     */
    public int runSqlUpdate(String SQL) throws YosException {
        // A single statement is wrapped in a list so it goes through the same commit and rollback
        // path.
        ArrayList<String> list = new ArrayList<>();
        list.add(SQL);
        return runSqlUpdate(list);
    }

    /**
     * 直接执行更新语句集合SQLlist
     * 更新语句集合
     */
    public int runSqlUpdate(ArrayList<String> SQLlist) throws YosException {
        // The total sums the affected rows of every statement in the list. An empty list commits
        // nothing and returns 0.
        int affectedrows = 0;
        boolean success = true;
        long starttimes = Calendar.getInstance().getTimeInMillis();
        DBConnectPool.YosConnection yosConnection = new DBConnectPool().getConnect(databasekey);
        Connection conn = yosConnection.getConnection();
        //连接获取失败
        if (conn == null) {
            if (createsqllog) {
                for (String SQL : SQLlist) {
                    sqlLogList.add(new SQLLog(SQL, databasekey + "数据库连接失败"));
                }
            }
            throw new YosException(databasekey + "数据库连接失败");
        }
        PreparedStatement statement = null;
        try {
            for (String sql : SQLlist) {
                // Only one statement is open at a time; the previous one is closed before the next
                // is prepared, and the last is closed in finally.
                if (statement != null) {
                    statement.close();
                }
                statement = conn.prepareStatement(sql);
                //开始执行语句SQL
                affectedrows += statement.executeUpdate();
            }
            //提交事务
            conn.commit();
        } catch (SQLException e) {
            success = false;
            String errmsg = e.getMessage();
            try {
                //执行失败，直接回滚
                conn.rollback();
            } catch (SQLException e1) {
                throw new YosException(e1.getMessage());
            }

            if (createsqllog) {
                if (SQLlist.size() == 1) {
                    sqlLogList.add(new SQLLog(SQLlist.get(0), databasekey + "更新语句执行错误：" + e.getMessage()));
                } else if (SQLlist.size() > 1) {
                    sqlLogList.add(new SQLLog(JSON.toJSON(SQLlist).toString(), databasekey + "更新语句执行错误：" + e.getMessage()));
                }
            }
            // For example, "Duplicate entry '7' for key 't.PRIMARY'" is reduced to "7,t", which
            // yields id 7 and table t.
            if (errmsg.startsWith("Duplicate entry") && errmsg.endsWith(".PRIMARY'")) {
                errmsg = errmsg.replace("Duplicate entry '", "").replace("' for key '", ",").replace(".PRIMARY'", "");
                String[] s = errmsg.split(",");
                throw new YosException("表" + s[1] + "主键 ID【" + s[0] + "】重复！");
            } else if (errmsg.startsWith("Duplicate entry")) {
                // For example, "Duplicate entry 'A1' for key 'idx_code'" becomes "A1,idx_code",
                // which yields the value and the index name.
                errmsg = errmsg.replace("Duplicate entry '", "").replace("' for key '", ",").replace("'", "");
                String[] s = errmsg.split(",");
                throw new YosException("数据【" + s[0] + "】触发了唯一索引" + s[1]);
            } else if (errmsg.startsWith("DataVersion conflict")) {
                // The bare text "DataVersion conflict" is rethrown so callers can match it.
                throw new YosException("DataVersion conflict");
            } else {
                throw new YosException(databasekey + "更新语句执行错误：" + JSON.toJSON(SQLlist) + System.lineSeparator() + errmsg);
            }
        } finally {
            close(yosConnection, statement);
        }
        // Success is logged with the summed affected-row count, and a batch of several statements
        // is logged as one JSON array.
        if (success && createsqllog) {
            if (SQLlist.size() == 1) {
                sqlLogList.add(new SQLLog(SQLlist.get(0), Calendar.getInstance().getTimeInMillis() - starttimes, affectedrows));
            } else if (SQLlist.size() > 1) {
                sqlLogList.add(new SQLLog(JSON.toJSON(SQLlist).toString(), Calendar.getInstance().getTimeInMillis() - starttimes, affectedrows));
            }
        }
        return affectedrows;
    }


    /**
     * Errors from closing the statement are printed rather than thrown, so the connection is
     * handed back to the pool in every case.
     */
    private void close(DBConnectPool.YosConnection yosConnection, PreparedStatement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        new DBConnectPool().close(yosConnection);
    }

    /**
     * 获取系统时间字符串
     */
    public String getDateTime_Str() {
        // Formats the current time with the shared BaseClass.dateTimeFormat.
        return BaseClass.dateTimeFormat.format(Calendar.getInstance().getTime());
    }


}
