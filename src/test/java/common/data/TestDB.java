/*
 * Builds MySQL test databases from the db/yos.sql script and gives the tests some helpers. They
 * clear per-process caches after a rebuild, collect YosLogger messages and compile a Java source
 * into a temporary directory.
 */
package common.data;

import common.YosLogger;
import common.data.db.initialization.DBInitialization;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;

import javax.tools.ToolProvider;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 测试库：按 db/yos.sql 重建 yos_test（surefire 以 -Dsystem.db.url 指向它）
 */
public class TestDB {
    public static void reset() throws Exception {
        create("yos_test");
        // Cached column lists would otherwise still describe tables from the dropped database.
        BaseSQL.tableColumnNames.clear();
        //结构同步按进程缓存已注册的表
        Field sys_tableMap = DBInitialization.class.getDeclaredField("sys_tableMap");
        // The map is a private static field, so it is read with get(null) after lifting the access
        // check.
        sys_tableMap.setAccessible(true);
        ((Map<?, ?>) sys_tableMap.get(null)).clear();
    }

    public static void create(String dbname) throws Exception {
        // The script path is resolved against the working directory.
        String sql = new String(Files.readAllBytes(Paths.get("db/yos.sql")), StandardCharsets.UTF_8);
        // Connects with no default schema; allowMultiQueries lets the whole script run in a single
        // execute call.
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?allowMultiQueries=true", "root", "");
             Statement statement = conn.createStatement()) {
            statement.execute("drop database if exists " + dbname);
            statement.execute("create database " + dbname + " default character set utf8mb4");
            statement.execute("use " + dbname);
            statement.execute(sql);
        }
    }

    //收集yos日志
    public static ArrayList<String> captureLog() {
        ArrayList<String> messages = new ArrayList<>();
        // The appender is never removed, so the returned list keeps growing for the rest of the
        // process.
        YosLogger.logger.addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                // Events may arrive on other threads, so each addition locks the list.
                synchronized (messages) {
                    messages.add(String.valueOf(event.getMessage()));
                }
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        return messages;
    }

    //编译一个类到新的临时目录，返回该目录
    public static File compile(String classname, String source) throws Exception {
        File dir = Files.createTempDirectory("yos").toFile();
        File file = new File(dir, classname + ".java");
        Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
        // The test classpath is passed so that the source can import project classes; the class
        // file goes into the same directory.
        int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-encoding", "UTF-8",
                "-cp", System.getProperty("java.class.path"), "-d", dir.getPath(), file.getPath());
        if (result != 0) {
            throw new IllegalStateException("编译失败：" + classname);
        }
        return dir;
    }
}
