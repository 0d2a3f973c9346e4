/*
 * Checks that MysqlExport writes a zipped SQL dump that restores into an empty database. With
 * backups switched off, as in the initial data, export returns true but writes no file. After
 * backups are switched on and a table with awkward values, a view and a trigger are added, the
 * dump is loaded into yos_test_restore with the mysql client, and the data, view and trigger are
 * checked there. Finally, an export with a table name must contain t_note and not sys_parameter.
 */
package utility.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beans.parameter.Parameter;

import common.data.TestDB;
import common.data.db.DBConnect;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class MysqlExportTest {
    private final DBConnect dbConnect = new DBConnect();

    @Test
    public void backupLoadsBackIntoAnEmptyDatabase() throws Exception {
        TestDB.reset();
        //初始数据中的备份路径，先清掉本测试库以前的备份，空目录一并删除
        File dir = new File(Parameter.get("system_db_backuppath"));
        // Old backups are deleted first so the file counts below start from zero; dir.delete
        // succeeds only once the directory is empty.
        for (File old : backups(dir)) {
            old.delete();
        }
        dir.delete();
        assertTrue(new MysqlExport().export());
        assertEquals(0, backups(dir).length);

        dbConnect.runSqlUpdate("update sys_parameter set paramvalue='true' where paramname='system_db_backupswitch'");
        dbConnect.runSqlUpdate("create table t_note(id bigint primary key,txt varchar(100),n int,total int default 0,bin varbinary(4))");
        // The text holds a doubled quote, a literal backslash-n and Chinese characters, and bin
        // holds raw bytes, so the dump's escaping is exercised; row 2 checks nulls.
        dbConnect.runSqlUpdate("insert into t_note(id,txt,n,bin) values (1,'它''s\\\\n第一行',3,0xFF00FE27),(2,null,4,null)");
        dbConnect.runSqlUpdate("create view v_note as select id,txt from t_note");
        // The trigger sets total to n*2 on insert, so the restored check at id 3 expects 5*2 = 10.
        dbConnect.runSqlUpdate("create trigger t_note_total before insert on t_note for each row set new.total=new.n*2");
        //连接地址带参数
        String url = System.getProperty("system.db.url");
        // Adds a query string to the connection url to check that export still works when the url
        // carries parameters; the finally block restores the original value.
        System.setProperty("system.db.url", url + "?useSSL=false");
        try {
            assertTrue(new MysqlExport().export());
        } finally {
            System.setProperty("system.db.url", url);
        }
        File[] files = backups(dir);
        assertEquals(1, files.length);
        String sql = unzip(files[0]);
        assertTrue(sql.contains("DROP TABLE IF EXISTS `t_note`;"));
        assertTrue(sql.contains("DROP VIEW IF EXISTS `v_note`;"));
        assertTrue(sql.contains("DROP TRIGGER IF EXISTS `t_note_total`;"));

        File sqlfile = File.createTempFile("restore", ".sql");
        Files.write(sqlfile.toPath(), sql.getBytes(StandardCharsets.UTF_8));
        dbConnect.runSqlUpdate("drop database if exists yos_test_restore");
        dbConnect.runSqlUpdate("create database yos_test_restore default character set utf8mb4");
        Process process = new ProcessBuilder("mysql", "-uroot", "-h127.0.0.1", "yos_test_restore").redirectInput(sqlfile).redirectErrorStream(true).start();
        assertEquals(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8), 0, process.waitFor());
        assertEquals("它's\\n第一行", dbConnect.runSqlQuery(0, "select txt from yos_test_restore.v_note where id=1").getString("txt"));
        assertEquals("FF00FE27", dbConnect.runSqlQuery(0, "select hex(bin) as bin from yos_test_restore.t_note where id=1").getString("bin"));
        assertEquals(7, dbConnect.runSqlQuery(0, "select count(0) as cnt from yos_test_restore.sys_parameter").getInteger("cnt"));
        dbConnect.runSqlUpdate("insert into yos_test_restore.t_note(id,n) values (3,5)");
        assertEquals(10, dbConnect.runSqlQuery(0, "select total as n2 from yos_test_restore.t_note where id=3").getInteger("n2"));

        // Deleting the full dump leaves the table-named export as the only file backups() finds.
        files[0].delete();
        assertTrue(new MysqlExport("t_note").export());
        String one = unzip(backups(dir)[0]);
        assertTrue(one.contains("CREATE TABLE `t_note`"));
        assertTrue(!one.contains("CREATE TABLE `sys_parameter`"));
    }

    private static File[] backups(File dir) {
        // Matches 14 digits, then _yos_test, then .t_note for single-table exports, then .zip.
        File[] files = dir.listFiles((d, name) -> name.matches("\\d{14}_yos_test(\\.t_note)?\\.zip"));
        // listFiles returns null when the directory is missing, as right after dir.delete above,
        // so an empty array is returned instead.
        return files == null ? new File[0] : files;
    }

    private static String unzip(File zip) throws Exception {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry entry = zis.getNextEntry();
            // Only the first entry is read, and it must be the .sql file.
            assertTrue(entry.getName().endsWith(".sql"));
            return new String(zis.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
