/*
 * Checks that a log entry built by DataContrlLog.createLog and inserted lands in sys_contrllog
 * with its owner table and id, action and remarks, plus the controller's user id, user name and
 * site, and today's date.
 */
package beans.datacontrllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import common.BaseClass;
import common.Controller;
import common.data.Row;
import common.data.TestDB;
import common.data.db.DBConnect;

import org.junit.Test;

public class DataContrlLogTest {
    @Test
    public void logRowHasTheControllersUserSiteAndTime() throws Exception {
        TestDB.reset();
        Controller controller = new Controller(new JSONObject());
        controller.userid = 7;
        controller.username = "张三";
        controller.siteid = "S1";
        DataContrlLog.createLog(controller, "w_device", 5, "新增", "新建设备").insert();
        // The database was just reset, so the first row of sys_contrllog is the one inserted.
        Row row = new DBConnect().runSqlQuery(0, "select * from sys_contrllog");
        assertEquals("w_device", row.getString("ownertable"));
        assertEquals(5, row.getLong("ownerid"));
        assertEquals("新增", row.getString("action"));
        assertEquals("新建设备", row.getString("remarks"));
        assertEquals(7, row.getLong("actionuserid"));
        assertEquals("张三", row.getString("actionby"));
        assertEquals("S1", row.getString("siteid"));
        // Only the date prefix is compared, since the stored time varies.
        assertTrue(row.getString("actiondate").startsWith(BaseClass.getDate_Str()));
    }
}
