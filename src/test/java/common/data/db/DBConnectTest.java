/*
 * Exercises DBConnect on yos_test. It checks the Java types that query columns come back as, row
 * numbering and the single-row overload, and that an update list is applied all or nothing with
 * messages naming the broken index. It also checks that a datakey registered in sys_datasource
 * reaches its own database.
 */
package common.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import common.YosException;
import common.data.Row;
import common.data.Rows;
import common.data.TestDB;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class DBConnectTest {
    private static final DBConnect dbConnect = new DBConnect();

    @BeforeClass
    public static void setUp() throws Exception {
        TestDB.reset();
        dbConnect.runSqlUpdate("create table t_kind(id bigint primary key,code varchar(20) unique,n int,s smallint,d decimal(8,2),dt datetime,dd date,j json,b boolean)");
        dbConnect.runSqlUpdate("insert into t_kind values (1,'a',2,3,4.50,'2024-01-02 03:04:05','2024-01-02','{\"k\":1}',true),(2,'b',5,6,7.00,null,null,null,false)");
    }

    @Test
    public void queryTypesRowindexAndSingleRow() throws Exception {
        Rows rows = dbConnect.runSqlQuery("select * from t_kind order by id");
        Row row = rows.get(0);
        // bigint maps to Long, while int and smallint both map to Integer.
        assertEquals(Long.class, row.get("id").getClass());
        assertEquals(Integer.class, row.get("n").getClass());
        assertEquals(Integer.class, row.get("s").getClass());
        assertEquals(new BigDecimal("4.50"), row.get("d"));
        // Datetime and date values come back as formatted strings, though the field metadata still
        // reports Date.
        assertEquals("2024-01-02 03:04:05", row.get("dt"));
        assertEquals("2024-01-02", row.get("dd"));
        assertEquals(Date.class, rows.getFieldMeta("dt").getFieldtype());
        assertEquals(1, row.getJSONObject("j").getIntValue("k"));
        assertEquals(true, row.getBoolean("b"));
        assertEquals("t_kind", rows.getFieldMeta("code").getTable_alias());
        // rowindex counts from 1, so the second row holds 2.
        assertEquals(2, rows.get(1).getInteger("rowindex"));
        assertEquals(2, rows.totalRows);
        // The int overload returns one Row by zero-based position: 1 selects code b.
        assertEquals("b", dbConnect.runSqlQuery(1, "select code from t_kind order by id").getString("code"));
        assertEquals("yos_test", dbConnect.getDBName());
        assertEquals("MySQL", dbConnect.getDBProduct());
        // After these queries, neither the default pool entry nor its in-use key map holds
        // anything.
        assertTrue(DBConnectPool.POOLS_MAP.get("default").isEmpty());
        assertTrue(DBConnectPool.useingConnectionkeyMap.get("default").isEmpty());
    }

    @Test
    public void updateListIsOneTransactionWithReadableErrors() throws Exception {
        // Row 1 already exists, so the second insert fails; the check that follows shows the first
        // insert (id 10) was rolled back with it.
        assertError(new ArrayList<>(Arrays.asList("insert into t_kind(id,code) values (10,'x')", "insert into t_kind(id,code) values (1,'y')")), "触发了唯一索引PRIMARY");
        assertTrue(dbConnect.runSqlQuery("select * from t_kind where id=10").isEmpty());
        // Code a is taken by row 1; the message quotes the value and names the unique index code.
        assertError(new ArrayList<>(Arrays.asList("insert into t_kind(id,code) values (11,'a')")), "数据【a】触发了唯一索引code");
        assertError(new ArrayList<>(Arrays.asList("update t_kind set nothing=1")), "更新语句执行错误");
        try {
            dbConnect.runSqlQuery("select nothing from t_kind");
            fail();
        } catch (YosException e) {
            // Query errors are prefixed with the datakey, here default.
            assertTrue(e.getMessage().startsWith("default查询语句执行错误"));
        }
    }

    private void assertError(ArrayList<String> sqlList, String message) {
        try {
            dbConnect.runSqlUpdate(sqlList);
            fail();
        } catch (YosException e) {
            // The actual message is used as the failure text, so a mismatch shows what was thrown.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void otherDatabaseFromDataSource() throws Exception {
        TestDB.create("yos_test2");
        // Registers datakey other against the freshly built yos_test2.
        dbConnect.runSqlUpdate("insert into sys_datasource(sys_datasourceid,datakey,dbname,url,username,password) values (1,'other','yos_test2','jdbc:mysql://127.0.0.1:3306/yos_test2','root','')");
        DBConnect other = new DBConnect("other");
        other.runSqlUpdate("update sys_parameter set paramvalue='other' where paramname='system_topic_log'");
        assertEquals("other", other.runSqlQuery(0, "select paramvalue from sys_parameter where paramname='system_topic_log'").getString("paramvalue"));
        // The default database keeps the script's value, which shows that the two keys reach
        // separate databases.
        assertEquals("false", dbConnect.runSqlQuery(0, "select paramvalue from sys_parameter where paramname='system_topic_log'").getString("paramvalue"));
        assertEquals("yos_test2", other.getDBName());
        try {
            // An unregistered datakey ends in a YosException that names the key.
            new DBConnect("nosuch").runSqlQuery("select 1");
            fail();
        } catch (YosException e) {
            assertTrue(e.getMessage().contains("nosuch"));
        }
    }
}
