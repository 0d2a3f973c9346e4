/*
 * Checks Rows helpers on three rows read once from a fresh t_row table: aggregates, column lists,
 * grouping into RowsMap, XML output, sorting by column type and column removal. The rows are a
 * shared static, so the sorting test works on a copy.
 */
package common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.data.db.DBConnect;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class RowsTest {
    private static Rows rows;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDB.reset();
        DBConnect dbConnect = new DBConnect();
        dbConnect.runSqlUpdate("create table t_row(id bigint primary key,grp varchar(10),name varchar(10),n int,d decimal(8,2),x double,dt datetime)");
        dbConnect.runSqlUpdate("insert into t_row values (1,'a','b',10,9.50,2.5,'2024-03-01 00:00:00'),(2,'a','c',9,-2.25,10.25,'2024-01-01 10:00:00'),(3,'b','a',100,15.75,0.5,'2024-02-01 00:00:00')");
        rows = dbConnect.runSqlQuery("select id,grp,name,n,d,x,dt from t_row order by id");
    }

    @Test
    public void aggregatesListsAndMaps() {
        // 9.50 + (-2.25) + 15.75 = 23.00; the decimal scale of 2 stays in the sum.
        assertEquals(new BigDecimal("23.00"), rows.sum("d"));
        assertEquals(new BigDecimal("-2.25"), rows.min("d"));
        // n is an int column, yet max returns a BigDecimal with no fraction.
        assertEquals(new BigDecimal("100"), rows.max("n"));
        assertEquals("[a, a, b]", rows.toArrayList("grp").toString());
        assertEquals(null, new Rows().getLastRow());
        // The true flag drops repeats: a, a, b becomes a, b.
        assertEquals("[a, b]", rows.toArrayList("grp", true).toString());
        ArrayList<Long> ids = rows.toArrayList("id", new ArrayList<Long>());
        assertEquals(Long.valueOf(3), ids.get(2));

        RowsMap byGroup = rows.toRowsMap("grp");
        assertEquals(2, byGroup.get("a").size());
        // A missing key gives an empty Rows rather than null.
        assertTrue(byGroup.get("z").isEmpty());
        // Key values are joined with no separator: grp a plus name c gives "ac", which matches
        // only row 2.
        assertEquals(1, rows.toRowsMap(new String[]{"grp", "name"}).get("ac").size());

        String xml = rows.toXml();
        assertTrue(xml.contains("<rows><row0>"));
        assertTrue(xml.contains("<name>c</name>"));
    }

    @Test
    public void sortByTypeAndRemoveColumn() {
        Rows copy = copy();
        // Numeric order 9, 10, 100; as text it would be 10, 100, 9.
        copy.sortby("n");
        assertEquals("[2, 1, 3]", copy.toArrayList("id").toString());
        // 0.5, 2.5, 10.25 gives ids 3, 1, 2.
        copy.sortby("x");
        assertEquals("[3, 1, 2]", copy.toArrayList("id").toString());
        copy.sortby("d");
        assertEquals("[2, 1, 3]", copy.toArrayList("id").toString());
        // Compared as times, row 2 is earliest, then row 3, then row 1.
        copy.sortby("dt");
        assertEquals("[2, 3, 1]", copy.toArrayList("id").toString());
        copy.sortby("name");
        assertEquals("[3, 1, 2]", copy.toArrayList("id").toString());
        copy.removeColumn(new String[]{"name", "d"});
        assertFalse(copy.get(0).containsKey("name"));
        assertTrue(copy.get(0).containsKey("n"));
    }

    /**
     * Copies each row's entries into a new Row so that sortby and removeColumn leave the shared
     * rows alone; the field metadata is set on the copy as well.
     */
    private Rows copy() {
        Rows copy = new Rows();
        for (Row row : rows) {
            Row r = new Row();
            r.putAll(row);
            copy.add(r);
        }
        copy.setFieldMetaMap(rows.getFieldMetaMap());
        return copy;
    }
}
