/*
 * Runs InitService once after adding a service row whose class does not exist, and checks that
 * this row is marked unsuccessful yet given a run time while service.CacheMonitoring still runs
 * and is marked successful, so one failure does not stop the rest.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import common.data.Row;
import common.data.TestDB;
import common.data.db.DBConnect;

import org.junit.Test;

public class InitServiceTest {
    @Test
    public void eachServiceRunsAndIsRecordedEvenAfterAFailure() throws Exception {
        TestDB.reset();
        DBConnect dbConnect = new DBConnect();
        dbConnect.runSqlUpdate("insert into sys_services(serviceid,classname) values (0,'service.Missing')");
        new InitService().run();
        Row missing = dbConnect.runSqlQuery(0, "select * from sys_services where serviceid=0");
        assertEquals(0, missing.getInteger("successed"));
        assertNotEquals("", missing.getString("lastruntime"));
        Row cacheMonitoring = dbConnect.runSqlQuery(0, "select * from sys_services where classname='service.CacheMonitoring'");
        assertEquals(1, cacheMonitoring.getInteger("successed"));
        assertNotEquals("", cacheMonitoring.getString("lastruntime"));
    }
}
