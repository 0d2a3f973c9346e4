/*
 * Describes one memory-database table: getTable returns a fresh descriptor with no columns,
 * addColumn collects names and types in insertion order, and create sends a single create table
 * statement through SQLiteMemory, while dosNotExist checks sqlite_master for the name.
 */
package common.data.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import common.YosException;

/**
 * 内存库数据表
 */
public class SQLiteTable {
    public enum FieldType {
        DATETIME, DATE, BIGINT, INT, VARCHAR
    }

    private final String table_name;
    private final LinkedHashMap<String, FieldType> columns = new LinkedHashMap<>();

    private SQLiteTable(String table_name) {
        this.table_name = table_name;
    }

    public static SQLiteTable getTable(String table_name) {
        return new SQLiteTable(table_name);
    }

    public boolean dosNotExist() throws YosException {
        return SQLiteMemory.runSqlQuery("select name from sqlite_master where type='table' and name='" + table_name + "'").isEmpty();
    }

    public void addColumn(String column_name, FieldType fieldType) {
        // Adding an existing name again replaces its type but keeps its first position.
        columns.put(column_name, fieldType);
    }

    public void create() throws YosException {
        StringBuilder sql = new StringBuilder("create table ").append(table_name).append("(");
        for (String column_name : columns.keySet()) {
            sql.append(column_name).append(" ").append(columns.get(column_name).name().toLowerCase()).append(",");
        }
        // Turns the trailing comma into the closing bracket: id BIGINT and name VARCHAR on t give
        // create table t(id bigint,name varchar).
        sql.setCharAt(sql.length() - 1, ')');
        ArrayList<String> sqlList = new ArrayList<>();
        sqlList.add(sql.toString());
        SQLiteMemory.runSqlUpdate(sqlList);
    }
}
