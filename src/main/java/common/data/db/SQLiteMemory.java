/*
 * Keeps one lazily opened connection to an in-memory SQLite database for the whole process. Every
 * method is static and synchronized on the class, so queries and update batches run one at a time
 * on that single connection. Queries are copied into Rows keyed by column label, and update lists
 * run as one transaction.
 */
package common.data.db;

import common.YosException;
import common.data.Row;
import common.data.Rows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * 进程内共享的SQLite内存库
 */
public class SQLiteMemory {
    private static Connection connection;

    private static synchronized Connection getConnection() throws SQLException {
        if (connection == null) {
            // An in-memory SQLite database lives only as long as its connection, so this one
            // connection is reused and never replaced.
            connection = DriverManager.getConnection("jdbc:sqlite::memory:");
        }
        return connection;
    }

    public static synchronized Rows runSqlQuery(String sql) throws YosException {
        Rows rows = new Rows();
        try (Statement statement = getConnection().createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            ResultSetMetaData rsmd = resultSet.getMetaData();
            ArrayList<String> colNameList = new ArrayList<>();
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                colNameList.add(rsmd.getColumnLabel(i));
            }
            while (resultSet.next()) {
                Row row = new Row();
                for (String colName : colNameList) {
                    Object value = resultSet.getObject(colName);
                    // SQL nulls are stored as empty strings, so callers cannot tell null from ''.
                    row.put(colName, value == null ? "" : value);
                }
                rows.add(row);
            }
            rows.setFieldList(colNameList);
        } catch (SQLException e) {
            throw new YosException("内存库查询语句执行错误：" + sql + System.lineSeparator() + e.getMessage());
        }
        return rows;
    }

    public static synchronized void runSqlUpdate(ArrayList<String> sqlList) throws YosException {
        try (Statement statement = getConnection().createStatement()) {
            // Auto-commit is switched off before the batch so all its statements commit together;
            // it is not switched back on.
            getConnection().setAutoCommit(false);
            for (String sql : sqlList) {
                statement.executeUpdate(sql);
            }
            getConnection().commit();
        } catch (SQLException e) {
            try {
                // Rolls back the statements already run in this batch before reporting the
                // failure.
                getConnection().rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            throw new YosException("内存库更新语句执行错误：" + e.getMessage());
        }
    }
}
