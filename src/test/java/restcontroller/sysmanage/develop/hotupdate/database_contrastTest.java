/*
 * Runs the database-difference interface (id 10012301) end to end between two live servers. setUp
 * resets the test database, creates yos_test2 and registers it as datasource 'online'. It flags
 * sys_parameter and sys_services for contrast in both databases, then makes them differ: online
 * gets a renamed service plus an extra service and parameter, and local gets an extra service. A
 * second JVM serves yos_test2 on port 18082 while an in-process server on 18081 takes the request.
 * contrast() points the local parameters at the online server and posts the call.
 */
package restcontroller.sysmanage.develop.hotupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.TestServer;
import common.data.TestDB;
import common.data.db.DBConnect;

import java.io.File;
import java.net.Socket;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import utility.tools.WebRequest;

public class database_contrastTest {
    private static final DBConnect local = new DBConnect();
    private static Server server;
    private static Process online;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDB.reset();
        TestDB.create("yos_test2");
        // The datasource key 'online' is what new DBConnect("online") connects to on the next
        // line, so this row must exist before that call.
        local.runSqlUpdate("insert into sys_datasource(sys_datasourceid,datakey,dbname,url,username,password) values (2,'online','yos_test2','jdbc:mysql://127.0.0.1:3306/yos_test2','root','')");
        DBConnect other = new DBConnect("online");
        for (DBConnect dbConnect : new DBConnect[]{local, other}) {
            dbConnect.runSqlUpdate("update sys_object set contrast=1 where table_name in ('sys_parameter','sys_services')");
        }
        // The online database's token is 'tok'; the difference test sends 'tok' and errorAnswers
        // also sends 'wrong'.
        other.runSqlUpdate("update sys_parameter set paramvalue='tok' where paramname='system_db_contrast_token'");
        other.runSqlUpdate("update sys_services set servicename='内存监控2' where serviceid=1");
        other.runSqlUpdate("insert into sys_services(serviceid,classname,servicename) values (2,'service.Online','线上服务')");
        other.runSqlUpdate("insert into sys_parameter(sys_parameterid,paramname,paramvalue) values (8,'online_only','1')");
        local.runSqlUpdate("insert into sys_services(serviceid,classname,servicename) values (3,'service.Local','本地服务')");

        // The child JVM reuses this test's classpath and overrides system.db.url, so its
        // TestServer on port 18082 works on yos_test2; its output goes to
        // target/online-server.log.
        online = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "-Dsystem.db.url=jdbc:mysql://127.0.0.1:3306/yos_test2", "common.TestServer", "18082")
                .redirectErrorStream(true).redirectOutput(new File("target/online-server.log")).start();
        server = TestServer.start(18081);
        // Polls port 18082 up to 100 times, 200 ms apart (about 20 seconds), until the child
        // server accepts a connection; if it never does, the loop simply ends and the tests run
        // anyway.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 18082)) {
                break;
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.stop();
        // destroy ends the child JVM started in setUp, which would otherwise outlive the test run.
        online.destroy();
    }

    private JSONObject contrast(String url, String token) throws Exception {
        local.runSqlUpdate("update sys_parameter set paramvalue='" + url + "' where paramname='system_db_contrast_url'");
        local.runSqlUpdate("update sys_parameter set paramvalue='" + token + "' where paramname='system_db_contrast_token'");
        // The body selects interface 10012301, version 1, with empty content; the answer's code,
        // msg and data are read by the tests.
        return JSONObject.parseObject(new WebRequest().doPost("{\"id\":10012301,\"version\":1,\"content\":{}}", "http://127.0.0.1:18081/api"));
    }

    @Test
    public void differencesWithTheOtherDatabase() throws Exception {
        JSONObject answer = contrast("http://127.0.0.1:18082", "tok");
        assertEquals(1, answer.getIntValue("code"));
        JSONArray tables = answer.getJSONArray("data");
        // One entry for each table flagged contrast=1, here sys_parameter and sys_services.
        assertEquals(2, tables.size());
        for (Object o : tables) {
            JSONObject table = (JSONObject) o;
            JSONArray data = table.getJSONArray("data");
            if (table.getString("table_name").equals("sys_parameter")) {
                // Only the parameter inserted online shows up, and its localdata is an empty
                // object.
                assertEquals(1, data.size());
                assertTrue(data.getJSONObject(0).getJSONObject("localdata").isEmpty());
                assertEquals("online_only", data.getJSONObject(0).getJSONObject("onlinedata").getString("paramname"));
            } else {
                // Three rows: serviceid 1 renamed online, serviceid 2 only online, serviceid 3
                // only local.
                assertEquals(3, data.size());
                for (Object d : data) {
                    JSONObject local = ((JSONObject) d).getJSONObject("localdata");
                    JSONObject online = ((JSONObject) d).getJSONObject("onlinedata");
                    // The side that lacks a row is an empty object, so classname is taken from
                    // whichever side has it.
                    String classname = online.isEmpty() ? local.getString("classname") : online.getString("classname");
                    if (classname.equals("service.CacheMonitoring")) {
                        assertEquals("内存监控", local.getString("servicename"));
                        assertEquals("内存监控2", online.getString("servicename"));
                    } else if (classname.equals("service.Online")) {
                        assertTrue(local.isEmpty());
                    } else {
                        assertEquals("service.Local", classname);
                        assertTrue(online.isEmpty());
                    }
                }
            }
        }
    }

    @Test
    public void errorAnswers() throws Exception {
        JSONObject answer = contrast("", "tok");
        // An empty url gives code 0 and this message instead of data.
        assertEquals(0, answer.getIntValue("code"));
        assertEquals("数据库差异对比参数设置无效", answer.getString("msg"));

        answer = contrast("http://127.0.0.1:18082", "wrong");
        // A wrong token still gives code 1, but the data array is empty.
        assertEquals(1, answer.getIntValue("code"));
        assertTrue(answer.getJSONArray("data").isEmpty());

        // Id 1 has no interface behind it, so the server answers 接口不存在.
        answer = JSONObject.parseObject(new WebRequest().doPost("{\"id\":1,\"version\":1,\"content\":{}}", "http://127.0.0.1:18081/api"));
        assertEquals("接口不存在", answer.getString("msg"));
    }
}
