/*
 * Exercises the write builders on the t_item data: InsertSQL id reservation, filled-in defaults,
 * escaping, date formatting, conditional insert and copying, then UpdateSQL values and copying,
 * and DeleteSQL on tables with and without a deleted column.
 */
package common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import common.BaseClass;
import common.Controller;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChangeSQLTest extends DataTestBase {
    @BeforeClass
    public static void setUp() throws Exception {
        createItems();
    }

    @Test
    public void insertWithIdsDefaultsConditionAndCopy() throws Exception {
        Controller controller = controller("", new JSONObject());
        // The highest itemid is 5, so the two reserved ids are 6 and 7 and the next insert gets 8:
        // reserved ids are not handed out again.
        long[] ids = controller.createTableID("t_item", 2);
        assertEquals(6, ids[0]);
        assertEquals(7, ids[1]);

        InsertSQL insertSQL = SQLFactory.createInsertSQL(controller, "t_item");
        // The quote and backslash must come back unchanged; true is stored as "1".
        insertSQL.setValue("name", "O'Brien\\").setValue("qty", 4).setValue("status", true);
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MARCH, 5, 10, 20, 30);
        // A Date value is written as yyyy-MM-dd HH:mm:ss.
        insertSQL.setValue("changedate", calendar.getTime());
        Row row = insertSQL.getRow();
        assertEquals(8, insertSQL.getUniqueid());
        assertEquals("O'Brien\\", row.getString("name"));
        // siteid, createby and createuserid are filled from the controller without being set.
        assertEquals("S1", row.getString("siteid"));
        assertEquals("张三", row.getString("createby"));
        assertEquals(7, row.getLong("createuserid"));
        assertEquals("1", row.getString("status"));
        assertEquals("2024-03-05 10:20:30", row.getString("changedate"));
        assertTrue(row.getString("createdate").startsWith(BaseClass.getDate_Str()));

        InsertSQL conditional = SQLFactory.createInsertSQL(dbConnect, "t_item").setValue("name", "乙");
        conditional.setWhere("not exists(select * from t_item where name='乙')");
        // The where clause makes the insert conditional; 乙 already exists, so no row is inserted.
        assertEquals(0, conditional.insert());

        // Copies item 3 under a new id, except qty, which comes back 0.
        Row copy = SQLFactory.createInsertSQL(controller, "t_item").copy(3, "qty").getRow();
        assertEquals("丙", copy.getString("name"));
        assertEquals(0, copy.getInteger("qty"));
        assertNotEquals(3, copy.getLong("itemid"));

        // Copies from another table: typename:name puts source typename into name, and siteid
        // copies under the same name.
        Row copy2 = SQLFactory.createInsertSQL(dbConnect, "t_item").copy("t_type", 2, "typename:name", "siteid").getRow();
        assertEquals("阀门", copy2.getString("name"));
        assertEquals("S1", copy2.getString("siteid"));
    }

    @Test
    public void updateAndDelete() throws Exception {
        Controller controller = controller("", new JSONObject());
        controller.username = "李四";
        UpdateSQL updateSQL = SQLFactory.createUpdateSQL(controller, "t_item").setUniqueid(1, 5);
        // A quote, a backslash and Chinese text must survive the update; changeby comes from the
        // controller's username.
        updateSQL.setValue("qty", 50).setValue("name", "O'Neil 甲\\");
        Rows rows = updateSQL.getRow();
        assertEquals(1, rows.size());
        assertEquals(50, rows.get(0).getInteger("qty"));
        assertEquals(5, rows.get(0).getInteger("dataversion"));
        assertEquals("O'Neil 甲\\", rows.get(0).getString("name"));
        assertEquals("李四", rows.get(0).getString("changeby"));
        assertTrue(rows.get(0).getString("changedate").startsWith(BaseClass.getDate_Str()));

        // Copies item 3's values onto item 2 except name: qty becomes 9 and name stays 乙.
        Row copied = SQLFactory.createUpdateSQL(dbConnect, "t_item").setUniqueid(2).copy(3, "name").getRow().get(0);
        assertEquals(9, copied.getInteger("qty"));
        assertEquals("乙", copied.getString("name"));

        SQLFactory.createDeleteSQL(dbConnect, "t_item").setUniqueid(5).delete();
        // On t_item the delete only sets deleted to 1 and the row remains.
        assertEquals(1, dbConnect.runSqlQuery("select deleted from t_item where itemid=5").get(0).getInteger("deleted"));
        SQLFactory.createDeleteSQL(controller, "t_type").setWhere("t_typeid=1").delete();
        // t_type has no deleted column, and its row is actually removed, leaving one of two.
        assertEquals(1, dbConnect.runSqlQuery("select * from t_type").size());
    }
}
