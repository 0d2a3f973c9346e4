/*
 * Drives SQLFactory over the items that DataTestBase creates. It covers named templates with
 * plain, null, list and raw-SQL parameters, a template found beside the test class, inline "sql:"
 * statements with paging, and the data limit that a controller's role adds to a query.
 */
package common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.YosException;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class SQLFactoryTest extends DataTestBase {
    @BeforeClass
    public static void setUp() throws Exception {
        createItems();
    }

    @Test
    public void classpathTemplateWithParameters() throws Exception {
        SQLFactory sqlFactory = new SQLFactory("测试查询");
        sqlFactory.addParameter("siteid", "S1");
        sqlFactory.addParameter("name", (Object) null);
        sqlFactory.addParameter_in("itemids", new ArrayList<>(Arrays.asList(1L, 2L, 3L)));
        sqlFactory.addParameter_SQL("where", "qty>=3");
        String sql = sqlFactory.getSQL();
        assertFalse(sql.contains("示例"));
        // With name still null, the result is items 1, 2 and 3.
        assertEquals("[1, 2, 3]", dbConnect.runSqlQuery(sql).toArrayList("itemid").toString());

        sqlFactory.addParameter("name", "乙");
        // The same factory is reused; changing name alone narrows the result to item 2.
        assertEquals("[2]", dbConnect.runSqlQuery(sqlFactory).toArrayList("itemid").toString());

        // A single quote in a value runs without a SQL error and matches nothing.
        sqlFactory.addParameter("name", "乙's");
        assertTrue(dbConnect.runSqlQuery(sqlFactory).isEmpty());
    }

    @Test
    public void templateBesideClassAndPaging() throws Exception {
        Rows rows = dbConnect.runSqlQuery(new SQLFactory(this, "分类汇总"));
        assertEquals("[S1, S2]", rows.toArrayList("siteid").toString());
        assertEquals("[3, 1]", rows.toArrayList("cnt").toString());

        // Page size 3, page 2, ordered by itemid: the four S1 rows make two pages, and the second
        // page holds only item 4.
        Rows page = dbConnect.runSqlQuery(new SQLFactory("sql:select itemid from t_item where siteid='S1'", 3, 2, "itemid"));
        assertEquals("[4]", page.toArrayList("itemid").toString());
        assertEquals(4, page.totalRows);
        assertEquals(2, page.totalPage);
    }

    @Test
    public void controllerRoleDataLimit() throws Exception {
        dbConnect.runSqlUpdate("insert into sys_userrole(sys_userroleid,siteid,userid,roleid) values (11,'S1',9,13)");
        // The role's limit for t_item refers to $userid$; with controller.userid set to 9, the
        // query below returns only item 3.
        dbConnect.runSqlUpdate("insert into sys_role_datalimit(sys_role_datalimitid,roleid,table_name,sqlstr) values (11,13,'t_item','qty>=$userid$')");
        Controller controller = controller("token-factory", new JSONObject());
        controller.userid = 9;
        SQLFactory sqlFactory = new SQLFactory(controller, "物品查询");
        sqlFactory.addParameter("siteid", "S1");
        assertEquals("[3]", dbConnect.runSqlQuery(sqlFactory).toArrayList("itemid").toString());

        //数据权限读取失败时不执行未加限制的语句
        dbConnect.runSqlUpdate("rename table sys_role_datalimit to sys_role_datalimit_off");
        try {
            SQLFactory failing = new SQLFactory(controller, "物品查询");
            failing.addParameter("siteid", "S1");
            dbConnect.runSqlQuery(failing);
            fail();
        } catch (YosException e) {
            assertTrue(e.getMessage().contains("sys_role_datalimit"));
        } finally {
            dbConnect.runSqlUpdate("rename table sys_role_datalimit_off to sys_role_datalimit");
        }
    }
}
