/*
 * Runs the full startup through init(null) and checks its effects: the interface is registered in
 * the memory tables apimethod and apiclass, the listed system tables exist in the current schema,
 * sys_apiapps loses ids with no registered interface, and startup messages are logged. It then
 * waits for the delayed service run and checks that contextDestroyed logs the shutdown message.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.data.Row;
import common.data.Rows;
import common.data.TestDB;
import common.data.db.DBConnect;
import common.data.db.SQLiteMemory;

import java.util.ArrayList;

import org.junit.Test;

public class InitServletTest {
    @Test
    public void startupRegistersApisCreatesTablesAndCleansUnknownApis() throws Exception {
        TestDB.reset();
        DBConnect dbConnect = new DBConnect();
        // 10012301 matches a registered interface, while 99999999 matches none and should be
        // removed by startup.
        dbConnect.runSqlUpdate("insert into sys_apiapps(sys_apiappsid,apiid,apiversion) values (1,'10012301','1'),(2,'99999999','1')");
        // Log capture starts before init so the startup messages are caught.
        ArrayList<String> log = TestDB.captureLog();

        InitServlet initServlet = new InitServlet();
        initServlet.init(null);

        Rows apimethod = SQLiteMemory.runSqlQuery("select classname,method,apiid,apiversion from apimethod where apiid=10012301");
        assertEquals(1, apimethod.size());
        assertEquals("sysmanage.develop.hotupdate.database_contrast", apimethod.get(0).getString("classname"));
        assertEquals("DBContrast", apimethod.get(0).getString("method"));
        assertEquals(1, apimethod.get(0).getInteger("apiversion"));
        assertEquals(1, SQLiteMemory.runSqlQuery("select * from apiclass").size());

        for (String table : new String[]{"sys_attachment", "sys_report", "sys_resources", "sys_site_parameter", "sys_systemapp_formcols",
                "sys_systemapp_formcols_site", "sys_systemapp_tablecols_site", "sys_wechatapp"}) {
            assertFalse(table, dbConnect.runSqlQuery("select * from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA=database() and TABLE_NAME='" + table + "'").isEmpty());
        }
        assertEquals("[10012301]", dbConnect.runSqlQuery("select apiid from sys_apiapps").toArrayList("apiid").toString());
        assertTrue(log.contains("[监控消息] 正在加载..."));
        assertTrue(log.contains("[监控消息] 启动完成!"));
        assertTrue(log.contains("===========YOS Successfully Started============"));
        //InitService在启动5秒后运行sys_services中的服务
        for (int i = 0; i < 100 && dbConnect.runSqlQuery("select * from sys_services where lastruntime is not null").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, dbConnect.runSqlQuery(0, "select successed from sys_services where serviceid=1").getInteger("successed"));

        // Checking absence first proves the message comes from contextDestroyed.
        assertFalse(log.contains("[监控消息] 正在关闭！"));
        initServlet.contextDestroyed(null);
        assertTrue(log.contains("[监控消息] 正在关闭！"));
    }
}
