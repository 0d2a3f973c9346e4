/*
 * Dumps the configured MySQL schema, or one table of it, into a UTF-8 SQL script and then zips it,
 * but only when the system_db_backupswitch parameter is on. export opens a pooled connection and
 * stores a scrollable statement in stmt, which every query helper reuses, so the helpers work only
 * after export has set it. The script holds a header, then each base table's DROP, CREATE and
 * INSERT rows, then views, then triggers, with foreign-key checks off before them and back on
 * after.
 */
package utility.mysql;

import beans.parameter.Parameter;

import common.data.Row;
import common.data.Rows;
import common.data.db.DBConnect;
import common.data.db.DBConnectPool;
import common.parameter.properties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

import utility.zip.ZipUtil;

public class MysqlExport {

    /**
     * The helpers run one query after another on this statement, and under JDBC each new
     * executeQuery closes the statement's previous ResultSet, so each result must be fully read
     * before the next call.
     */
    private Statement stmt;
    private String database;  // 数据库名
    /**
     * Empty means the whole database; otherwise only the table of this name is dumped, and its
     * name is added to the file name.
     */
    private String tablename = "";  // 表名

    public MysqlExport() {
        this.database = getDBname();
    }
    public MysqlExport(String tablename) {
        this.database = getDBname();
        this.tablename = tablename;
    }

    public boolean export() {

        try {

            // The switch counts as on for "true" in any letter case or for "1"; any other value
            // skips everything and still returns true.
            if (Parameter.get("system_db_backupswitch").equalsIgnoreCase("true") || Parameter.get("system_db_backupswitch").equalsIgnoreCase("1")) {

                DBConnectPool dbConnectPool = new DBConnectPool();
                DBConnectPool.YosConnection connection = dbConnectPool.getConnect("default");
                // A scroll-insensitive cursor is required because getDataInsertStatement jumps to
                // the last row to count records and then rewinds with beforeFirst.
                stmt = connection.getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);

                String path = Parameter.get("system_db_backuppath");

                File file = new File(path);

                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        throw new IOException("创建备份文件路径失败 "+file.getAbsolutePath());
                    }
                }

                // The script goes directly under the backup path as a timestamp, an underscore and
                // the database name, with ".<table>" before ".sql" for a single-table export.
                String filepath = path + "/" + getSqlFilename();

                OutputStreamWriter oStreamWriter = new OutputStreamWriter(
                        new FileOutputStream(filepath), StandardCharsets.UTF_8);

                // The finally block closes the writer and returns the connection to the pool even
                // when writing throws; the exception then reaches the outer catch, so no zip is
                // made.
                try {
                    exportToSql(oStreamWriter);  // 写入sql
                } finally {
                    oStreamWriter.close();

                    dbConnectPool.close(connection);
                }

                File sqlfile = new File(filepath);
                if (sqlfile.exists()) {
                    // String.replace swaps each ".sql" in the path for ".zip", which gives the
                    // archive name next to the script.
                    ZipUtil.zip(new File[]{sqlfile}, filepath.replace(".sql",".zip"));
                    sqlfile.delete();
                }

                System.gc();
            }
        } catch (Exception e) {
            // Any exception along the way is printed and reported as false instead of being
            // thrown; a script already written before the failure stays on disk.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // 核心方法
    private void exportToSql(OutputStreamWriter sqlWriter)
            throws SQLException, IOException {

        sqlWriter.append("/*");
        sqlWriter.append("\n Navicat Premium Data Transfer");
        sqlWriter.append("\n");
        sqlWriter.append("\n Source Server         : yos");
        sqlWriter.append("\n Source Server Type    : MySQL");
        sqlWriter.append("\n Source Server Version : 80028");
        sqlWriter.append("\n Source Host           : localhost:3306");
        sqlWriter.append("\n Source Schema         : ").append(getDBname());
        sqlWriter.append("\n");
        sqlWriter.append("\n Target Server Type    : MySQL");
        sqlWriter.append("\n Target Server Version : 80028");
        sqlWriter.append("\n File Encoding         : 65001");
        sqlWriter.append("\n");
        sqlWriter.append("\n Date: 29/03/2023 08:43:12");
        sqlWriter.append("\n*/");
        sqlWriter.append("\n");
        // With foreign-key checks off, tables can be dropped, created and filled in list order
        // regardless of references between them; the last statement turns the checks back on.
        sqlWriter.append("\nSET NAMES utf8mb4;");
        sqlWriter.append("\nSET FOREIGN_KEY_CHECKS = 0;");

        // 给出所有表名
        List<String> tables = getAllTables(this.database, this.stmt);

        // Names are trimmed first; each table's CREATE statement is written before its rows, so
        // the INSERTs target the freshly created table.
        for (String table : tables) {
            table = table.trim();
            // 取TABLE表结构
            sqlWriter.append(getTableInsertStatement(table));
            // 取TABLE所有数据INSERT语句
            getDataInsertStatement(sqlWriter, table);
        }

        // 持久化View表结构到文件
        sqlWriter.append(getViewInsertStatement(this.stmt));

        // 持久化Trigger表结构到文件
        sqlWriter.append(getTriggersInsertStatement(this.stmt));

        sqlWriter.append("\n\nSET FOREIGN_KEY_CHECKS = 1;\n");
    }

    /**
     * 拼写MYSQL的创建表脚本create table (...),同Navicat生成的sql脚本
     *
     * @param table
     *            : table name 表名
     * @throws SQLException
     */
    private String getTableInsertStatement(String table) throws SQLException {
        ResultSet rs;

        /* 拼接数据表结构数据定义语句 */
        // 给出指定表的数据表结构定义语句
        StringBuilder sql = new StringBuilder();
        if (!(table == null || table.isEmpty())) {
            // SHOW CREATE TABLE returns the name in column 1 and the full CREATE TABLE text in
            // column 2; ROW_FORMAT = Dynamic is then appended to that text.
            rs = this.stmt.executeQuery("SHOW CREATE TABLE `" + table + "`;");
            while (rs.next()) {
                String tablename = rs.getString(1);  // 表名
                String createtablesql = rs.getString(2);  // 建表语句

                sql.append("\n\n-- ----------------------------");
                sql.append("\n").append("-- Table structure for ").append(tablename);
                sql.append("\n-- ----------------------------");
                sql.append("\nDROP TABLE IF EXISTS `").append(tablename).append("`;");
                sql.append("\n").append(createtablesql).append(" ROW_FORMAT = Dynamic;");
            }
        }

        return sql.toString();
    }

    /**
     * 拼接表所有的数据脚本
     *
     * @param table
     *            ： table name 表
     * @throws SQLException
     */
    private void getDataInsertStatement(OutputStreamWriter sqlWriter, String table) throws SQLException, IOException {
        ResultSet rs;
        rs = this.stmt.executeQuery("SELECT * FROM `" + table + "`;");

        // 解析表结构
        ResultSetMetaData metaData = null;

        rs.last();  // 将游标移到最后一行
        // After last(), getRow gives the row count; an empty table returns here and gets neither
        // the Records header nor a closing semicolon.
        int rowCount = rs.getRow();  // 得到当前行号，也就是记录数
        if (rowCount <= 0){
            return;
        }

        sqlWriter.append("\n\n-- ----------------------------")
                .append("\n-- Records of ").append(table)
                .append("\n-- ----------------------------\n");
        metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();

        rs.beforeFirst();  // 将游标移到头部

        while (rs.next()) {
            StringBuilder insertsql = new StringBuilder();

            insertsql.append("INSERT INTO `").append(table).append("` VALUES");

            insertsql.append("(");
            for (int i = 0; i < columnCount; ++i) {
                int columnType = metaData.getColumnType(i+1);
                int columnIndex = i + 1;

                // NULL is checked through getObject first because getLong and getInt return 0 for
                // SQL NULL, which would write 0 instead of NULL.
                if(Objects.isNull(rs.getObject(columnIndex))){

                    insertsql.append("NULL").append(", ");

                } else {

                    // Integer types, BIT and TINYINT included, are written bare as numbers; binary
                    // types become hex literals, e.g. the bytes 0x0A and 0xFF give X'0aff'.
                    if (columnType == Types.BIGINT) {
                        insertsql.append(rs.getLong(columnIndex)).append(", ");
                    } else if (columnType == Types.INTEGER || columnType == Types.TINYINT
                            || columnType == Types.BIT || columnType == Types.SMALLINT) {
                        insertsql.append(rs.getInt(columnIndex)).append(", ");
                    } else if (columnType == Types.BINARY || columnType == Types.VARBINARY
                            || columnType == Types.LONGVARBINARY || columnType == Types.BLOB) {
                        // 二进制数据按十六进制写出
                        insertsql.append("X'").append(HexFormat.of().formatHex(rs.getBytes(columnIndex))).append("', ");
                    } else {
                        String val = rs.getString(i + 1);

                        // Backslashes are doubled first so that the backslashes added for quotes
                        // and line breaks are not doubled again; e.g. it's becomes it\'s.
                        val = val.replace("\\", "\\\\").replace("'", "\\'").
                                replace("\n", "\\n").
                                replace("\r", "\\r");

                        insertsql.append("'").append(val).append("'").append(", ");
                    }
                }
            }

            // 删除最后一个", "
            insertsql.deleteCharAt(insertsql.length() - 1).deleteCharAt(insertsql.length() - 1);

            // Each row is its own INSERT; every row but the last ends with ");" and a newline, and
            // the last one is closed by the semicolon written after the loop, e.g. two rows give
            // INSERT ... VALUES(1, 'a'); and INSERT ... VALUES(2, 'b');.
            if (rs.isLast()) {
                insertsql.append(")");
            } else {
                insertsql.append(");\n");
            }

            sqlWriter.append(insertsql.toString());
        }

        sqlWriter.append(";");  // 最后一条规则追加分号
    }


    private String getViewInsertStatement(Statement stmt) throws SQLException {

        StringBuilder sql = new StringBuilder();

        List<String> viewList = getAllViews(this.database, stmt);

        for (String viewname : viewList) {
            sql.append("\n\n-- ----------------------------");
            sql.append("\n-- View structure for ").append(viewname);
            sql.append("\n-- ----------------------------");
            sql.append("\nDROP VIEW IF EXISTS `").append(viewname).append("`;");

            try {
                DBConnect db = new DBConnect();

                Rows rows = db.runSqlQuery("SHOW CREATE VIEW `" + viewname + "`;");
                for(Row row:rows){
                    String viewsql=row.getString("Create View");
                    // Only this exact DEFINER clause is removed; a view with any other definer
                    // keeps its clause in the script.
                    viewsql = viewsql.replace("DEFINER=`root`@`localhost` ","");

                    sql.append("\n").append(viewsql);
                }

            }catch (Exception e){
                // Any failure is rethrown as an SQLException that carries only the message, which
                // ends the whole export.
                throw new SQLException(e.getMessage());
            }

            sql.append(";");
        }

        return sql.toString();
    }

    private String getTriggersInsertStatement(Statement stmt) throws SQLException {

        String sql = "";
        ResultSet rs;
        rs = stmt.executeQuery("SHOW TRIGGERS;");

        while (rs.next()) {
            String triggername = rs.getString("Trigger");
            String table = rs.getString("Table");

            sql += "\n\n-- ----------------------------";
            sql += "\n-- Triggers structure for table "+table;
            sql += "\n-- ----------------------------";
            sql += "\nDROP TRIGGER IF EXISTS `"+triggername+"`;";
            // The delimiter is switched to ;; so that semicolons inside the trigger body do not
            // end the statement in a client that honours delimiter, and it is restored after the
            // body.
            sql += "\ndelimiter ;;";

            try {
                DBConnect db = new DBConnect();

                Rows rows = db.runSqlQuery("SHOW CREATE TRIGGER `" + triggername + "`;");
                for(Row row:rows){
                    // This column holds the full CREATE TRIGGER text; the same DEFINER clause as
                    // for views is stripped.
                    String triggersql=row.getString("SQL Original Statement");
                    triggersql = triggersql.replace("DEFINER=`root`@`localhost` ","");

                    sql += "\n" + triggersql;
                }

            }catch (Exception e){
                throw new SQLException(e.getMessage());
            }

            sql += "\n" + ";;";
            sql += "\ndelimiter ;";
        }

        return sql;
    }

    /**
     * 按时间日期创建文件名，如：20081010105030_数据库名.sql
     *
     * @return sql file name
     */
    public String getSqlFilename() {

        if (this.tablename.equals("")) {
            return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_" + this.database + ".sql";
        } else {
            return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_" + this.database + "." + this.tablename + ".sql";
        }
    }

    /**
     * 取所有表名 Get all table names
     *
     * @param database
     *            : database 数据库名
     * @throws SQLException
     */
    private List<String> getAllTables(String database, Statement stmt) throws SQLException {
        List<String> table = new ArrayList<>();
        ResultSet rs;

        // SHOW TABLE STATUS also lists views, which are removed after the loop so that only base
        // tables get CREATE TABLE and INSERT output.
        if (this.tablename.equals("")) {
            rs = stmt.executeQuery("SHOW TABLE STATUS FROM `" + database + "`;");
        } else {
            // 转义表名中的反斜杠和单引号
            String escapedTablename = this.tablename.replace("\\", "\\\\").replace("'", "''");
            // The name sits in a single-quoted literal, with backslashes doubled and quotes
            // doubled, e.g. a'b becomes a''b.
            rs = stmt.executeQuery("SHOW TABLE STATUS FROM `" + database + "` where Name='" + escapedTablename + "';");
        }
        // All names are copied out before getAllViews runs its own query on the same statement,
        // because that query closes this result set.
        while (rs.next()) {
            table.add(rs.getString("Name"));
        }

        for (String view : getAllViews(database, stmt)) {
            table.remove(view);
        }

        return table;
    }

    /**
     * 取所有视图名 Get all view names
     *
     * @param database
     *            : database 数据库名
     * @throws SQLException
     */
    private List<String> getAllViews(String database, Statement stmt) throws SQLException {
        List<String> view = new ArrayList<>();
        ResultSet rs;

        rs = stmt
                .executeQuery("SHOW FULL TABLES from `" + database + "` WHERE TABLE_TYPE='VIEW';");

        while (rs.next()) {
            // SHOW FULL TABLES names its column Tables_in_ plus the schema name, so the name
            // parsed from the URL must match it exactly.
            view.add(rs.getString("Tables_in_" + database));
        }
        return view;
    }

    private String getDBname() {
        String url = properties.getYosProperties().getProperty("system.db.url");

        String urlsplit[] = url.split("/");

        // Takes the text after the last slash and cuts it at the first ?, so a URL ending in
        // /shop?useSSL=false gives shop.
        return urlsplit[urlsplit.length - 1].split("\\?")[0];
    }

}
