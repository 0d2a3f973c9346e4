/*
 * Base class for database work. It holds a per-instance DBConnect, reserves blocks of primary-key
 * ids, resolves key column names and table columns, and formats dates. createTableID reads the
 * current maximum of the key column and raises sys_object.uniquecolumnmaxid to at least that value
 * plus count. It then re-reads the counter and commits on one pooled connection. The returned ids
 * are the consecutive values that end at the new counter.
 */
package common;

import common.data.Row;
import common.data.Rows;
import common.data.RowsMap;
import common.data.db.DBConnect;
import common.data.db.DBConnectPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BaseClass implements YosLogger {
    /**
     * The databasekey of this connection chooses which pool connection createTableID uses.
     */
    public DBConnect dbConnect = new DBConnect();

    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public enum JOINTYPE {
        inner
    }

    //Excel单元格数据类型
    public enum FieldType {
        Smallint, Int, BigInt, Decimal, JSON
    }

    /**
     * 获取表的下一个ID
     */
    public long createTableID(String tablename) throws YosException {
        // Reserves a block of one id and returns it.
        return createTableID(tablename, 1)[0];
    }

    /**
     * 获取表的下count个ID，最大ID记录在sys_object.uniquecolumnmaxid中
     */
    public long[] createTableID(String tablename, int count) throws YosException {
        // A negative count fails here with NegativeArraySizeException. Zero returns an empty array
        // without any database access.
        long[] ids = new long[count];
        if (count <= 0) {
            return ids;
        }
        // ifnull makes an empty table count as maximum 0.
        String maxidsql = "select ifnull(max(" + getuniquecolumnname(tablename) + "),0) from " + tablename;
        DBConnectPool dbConnectPool = new DBConnectPool();
        // Using the raw connection keeps the max query, the counter update, the re-read and the
        // commit on one connection.
        DBConnectPool.YosConnection yosConnection = dbConnectPool.getConnect(dbConnect.databasekey);
        Connection conn = yosConnection.getConnection();
        try (Statement statement = conn.createStatement()) {
            long maxid = getLong(statement.executeQuery(maxidsql));
            //同一事务中更新并读取，行锁保证多个调用方不重复
            int updated = statement.executeUpdate("update sys_object set uniquecolumnmaxid=greatest(ifnull(uniquecolumnmaxid,0)," + maxid + ")+" + count + " where table_name='" + tablename + "'");
            // Example: table max 100, counter 90, count 5 gives greatest(90,100)+5 = 105. A
            // counter of 120 would give 125 instead, so ids already handed out are never issued
            // again.
            if (updated > 0) {
                maxid = getLong(statement.executeQuery("select uniquecolumnmaxid from sys_object where table_name='" + tablename + "'"));
            } else {
                // If the table has no sys_object row, ids come only from the table maximum. For
                // example, max 100 with count 5 gives 105.
                maxid = maxid + count;
            }
            conn.commit();
            for (int i = 0; i < count; i++) {
                // With maxid 105 and count 5, this fills 101, 102, 103, 104, 105.
                ids[i] = maxid - count + 1 + i;
            }
        } catch (SQLException e) {
            try {
                // If rollback itself fails, it is only printed. The original SQL error is still
                // rethrown as a YosException.
                conn.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            throw new YosException("表" + tablename + "ID生成失败：" + e.getMessage());
        } finally {
            // The pooled connection is returned on success and on failure.
            dbConnectPool.close(yosConnection);
        }
        return ids;
    }

    /**
     * Returns 0 when the result has no row, and closes the result set before the statement runs
     * its next query.
     */
    private static long getLong(ResultSet resultSet) throws SQLException {
        long value = 0;
        if (resultSet.next()) {
            value = resultSet.getLong(1);
        }
        resultSet.close();
        return value;
    }

    /**
     * 获取表的主键字段名
     */
    public String getuniquecolumnname(String tablename) throws YosException {
        Rows rows = dbConnect.runSqlQuery("select uniquecolumnname from sys_object where table_name='" + tablename + "'");
        // With no sys_object row or an empty column name, the key falls back to tablename plus
        // "id", so "sa_order" gives "sa_orderid".
        if (rows.isEmpty() || rows.get(0).getString("uniquecolumnname").equals("")) {
            return tablename + "id";
        }
        return rows.get(0).getString("uniquecolumnname");
    }

    /**
     * 获取表的字段信息，以字段名为key
     */
    public RowsMap getTableColumns(String tablename) throws YosException {
        // Column names are unique within a table, so each key maps to a Rows with a single row.
        return getTableColumnRows(tablename).toRowsMap("column_name");
    }

    /**
     * 表的字段（column_name、data_type），按字段顺序
     */
    protected Rows getTableColumnRows(String tablename) throws YosException {
        // database() limits the lookup to the current schema, and ORDINAL_POSITION keeps the order
        // in which the columns are defined.
        return dbConnect.runSqlQuery("select COLUMN_NAME as column_name,DATA_TYPE as data_type from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA=database() and TABLE_NAME='" + tablename + "' order by ORDINAL_POSITION");
    }

    /**
     * 字段是否为某个表的主键
     */
    public static boolean isTableUniqueColumnName(String columnname) throws YosException {
        // True when any table in sys_object uses this name as its key column.
        return new DBConnect().runSqlQuery("select table_name from sys_object where uniquecolumnname='" + columnname + "'").isNotEmpty();
    }

    public static String getDate_Str() {
        return getDate_Str(Calendar.getInstance().getTime());
    }

    public static String getDateTime_Str() {
        return getDateTime_Str(Calendar.getInstance().getTime());
    }

    public static String getDate_Str(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String getDateTime_Str(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
