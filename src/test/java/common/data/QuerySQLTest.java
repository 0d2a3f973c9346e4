/*
 * Checks QuerySQL on the t_item data: joins written with a :field placeholder, site filtering,
 * ordering, paging totals, leaving out deleted rows unless asked, grouping, joining a subquery and
 * fetching one row by position. Further tests drive filters and sorting from
 * sys_systemapp_tablecols settings passed in the request content, and check that a role's data
 * limit narrows what its user sees.
 */
package common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import common.BaseClass;
import common.Controller;

import org.junit.BeforeClass;
import org.junit.Test;

public class QuerySQLTest extends DataTestBase {
    @BeforeClass
    public static void setUp() throws Exception {
        createItems();
    }

    @Test
    public void queryWithJoinGroupOrderAndPage() throws Exception {
        Controller controller = controller("", new JSONObject());
        // Item 3, of type 2, comes back with typename 阀门, so :t_typeid is filled from t_item's
        // column.
        QuerySQL querySQL = SQLFactory.createQuerySQL(controller, "t_item", "itemid", "name")
                .addJoinTable(BaseClass.JOINTYPE.inner, "t_type", "t", "t_typeid = :t_typeid", "typename")
                .setSiteid("S1").setOrderBy("t_item.itemid desc");
        Rows rows = querySQL.query();
        // Site S1 leaves out item 5, and the deleted item 4 is dropped by default.
        assertEquals("[3, 2, 1]", rows.toArrayList("itemid").toString());
        assertEquals("阀门", rows.get(0).getString("typename"));

        // Page size 2, page 1: items 3 and 2, with 3 matching rows over 2 pages.
        querySQL.setPage(2, 1);
        rows = querySQL.query();
        assertEquals("[3, 2]", rows.toArrayList("itemid").toString());
        assertEquals(3, rows.totalRows);
        assertEquals(2, rows.totalPage);

        // withDeleteData(true) brings item 4 back, giving four S1 rows.
        assertEquals(4, SQLFactory.createQuerySQL(dbConnect, "t_item").setSiteid("S1").withDeleteData(true).query().size());

        // No site filter here: type 1 sums 5+3=8 and type 2 sums 9+2=11, with item 5 counted and
        // deleted item 4 not.
        Rows grouped = SQLFactory.createQuerySQL(dbConnect, "t_item", "t_typeid").addQueryFields("qtysum", "sum(t_item.qty)")
                .addGroupBy("t_item.t_typeid").setOrderBy("t_item.t_typeid").query();
        assertEquals("[8, 11]", grouped.toArrayList("qtysum").toString());

        QuerySQL sub = SQLFactory.createQuerySQL(dbConnect, "t_item", "t_typeid").addQueryFields("cnt", "count(0)").addGroupBy("t_item.t_typeid");
        // The grouped subquery counts two live items per type and joins in under alias s.
        Rows joined = SQLFactory.createQuerySQL(dbConnect, "t_type", "typename")
                .addJoinTable(BaseClass.JOINTYPE.inner, sub, "s", "t_typeid = :t_typeid", "cnt").setOrderBy("t_type.t_typeid").query();
        assertEquals("[2, 2]", joined.toArrayList("cnt").toString());

        // query(2) returns the second row in order, item 2, and reports its position in rowindex.
        Rows one = SQLFactory.createQuerySQL(controller, "t_item", "itemid").setSiteid("S1").setOrderBy("t_item.itemid").query(2);
        assertEquals(2, one.get(0).getLong("itemid"));
        assertEquals(2, one.get(0).getLong("rowindex"));
    }

    @Test
    public void tableFilterAndSimpleSort() throws Exception {
        dbConnect.runSqlUpdate("insert into sys_systemapp_tablecols(tablecolid,tableid,columnname,filter,sortable) values "
                + "(101,9,'status',1,0),(102,9,'name',2,0),(103,9,'qty',2,1),(104,9,'createdate',2,0)");
        // Adds dataformat only when the column is missing, so the test runs on either schema.
        if (new BaseClass().getTableColumns("sys_systemapp_tablecols").get("dataformat").isEmpty()) {
            dbConnect.runSqlUpdate("alter table sys_systemapp_tablecols add dataformat longtext");
        }
        // The status column's dataformat maps stored 1 to 启用 and 0 to 停用.
        dbConnect.runSqlUpdate("update sys_systemapp_tablecols set dataformat='{\"1\":\"启用\",\"0\":\"停用\"}' where tablecolid=101");

        Rows rows = SQLFactory.createQuerySQL(filterController("{\"status\":\"启用\",\"qty\":\">=5\"}", "{\"qty\":false}"), "t_item", FIELDS)
                .setSiteid("S1").setPage(10, 1).query();
        // 启用 selects status 1 and >=5 keeps qty 5 and 9, items 1 and 3; simplesort qty false
        // orders them 9 then 5.
        assertEquals("[3, 1]", rows.toArrayList("itemid").toString());

        rows = SQLFactory.createQuerySQL(filterController("{\"name\":\"乙\",\"createdate\":\"<2021-01-01\"}", "{}"), "t_item", FIELDS)
                .setPage(10, 1).query();
        // Without a site filter, name 乙 and a create date before 2021 match only item 2.
        assertEquals("[2]", rows.toArrayList("itemid").toString());

        rows = SQLFactory.createQuerySQL(filterController("{\"createdate\":\"td\"}", "{}"), "t_item", FIELDS)
                .setSiteid("S1").setPage(10, 1).query();
        // td matches rows created today: items 1 and 3, with item 5 cut by site.
        assertEquals("[1, 3]", rows.toArrayList("itemid").toString());

        rows = SQLFactory.createQuerySQL(filterController("{\"name\":\"乙's\"}", "{}"), "t_item", FIELDS).setPage(10, 1).query();
        // A quote inside a filter value gives no rows rather than an error.
        assertTrue(rows.isEmpty());
    }

    private static final String[] FIELDS = {"itemid", "name", "status", "qty", "createdate"};

    private Controller filterController(String tablefilter, String simplesort) throws Exception {
        JSONObject content = new JSONObject();
        content.put("tableid", 9);
        content.put("where", JSONObject.parseObject("{\"tablefilter\":" + tablefilter + "}"));
        content.put("simplesort", JSONObject.parseObject(simplesort));
        return controller("token-filter-" + tablefilter.hashCode(), content);
    }

    @Test
    public void roleDataLimitLeavesOutOtherRows() throws Exception {
        dbConnect.runSqlUpdate("insert into sys_userrole(sys_userroleid,siteid,userid,roleid) values (1,'S1',8,3)");
        // User 8 gets role 3, whose limit on t_item keeps rows whose createuserid equals the
        // user's id.
        dbConnect.runSqlUpdate("insert into sys_role_datalimit(sys_role_datalimitid,roleid,table_name,sqlstr) values (1,3,'t_item','createuserid=$userid$')");
        Controller controller = controller("token-limit", new JSONObject());
        controller.userid = 8;
        Rows rows = SQLFactory.createQuerySQL(controller, "t_item", "itemid").setSiteid("S1").query();
        // Items 2 and 4 were created by user 8, but 4 is deleted, leaving 2.
        assertEquals("[2]", rows.toArrayList("itemid").toString());
        rows = SQLFactory.createQuerySQL(controller("", new JSONObject()), "t_item", "itemid").setSiteid("S1").query();
        // User 7 has no role row and sees all three live S1 items.
        assertEquals(3, rows.size());
        // The limit is tied to t_item, so t_type still returns both rows.
        assertTrue(SQLFactory.createQuerySQL(controller("token-limit2", new JSONObject()), "t_type").query().size() == 2);
    }
}
