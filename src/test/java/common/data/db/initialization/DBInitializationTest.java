/*
 * Runs DBInitialization.main against a rebuilt database, then reads INFORMATION_SCHEMA and the
 * sys_object and sys_objectcols registry to see what it produced. It checks new tables, columns
 * added to an existing table, indexes and registry rows. setUp runs it once for all tests after
 * seeding one registry row and one data row. The last test runs it twice more after changing data
 * and a live column.
 */
package common.data.db.initialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.data.Row;
import common.data.Rows;
import common.data.TestDB;
import common.data.db.DBConnect;

import org.junit.BeforeClass;
import org.junit.Test;

public class DBInitializationTest {
    private static final DBConnect dbConnect = new DBConnect();

    @BeforeClass
    public static void setUp() throws Exception {
        TestDB.reset();
        // sys_systemapp_forms is registered by hand beforehand, with formid as its unique column.
        dbConnect.runSqlUpdate("insert into sys_object(table_name,table_comment,uniquecolumnname) values ('sys_systemapp_forms','系统应用表单','formid')");
        // An existing data row; a later check confirms it keeps its columnname once the table
        // gains columns.
        dbConnect.runSqlUpdate("insert into sys_systemapp_tablecols(tablecolid,tableid,columnname) values (1,9,'name')");
        DBInitialization.main(null);
    }

    private Row column(String table, String column) throws Exception {
        // Lower-case aliases match the keys the asserts read; the zero-based overload returns the
        // single matching row.
        return dbConnect.runSqlQuery(0, "select COLUMN_TYPE as column_type,COLUMN_DEFAULT as column_default,IS_NULLABLE as is_nullable,COLUMN_COMMENT as column_comment,COLUMN_KEY as column_key"
                + " from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA=database() and TABLE_NAME='" + table + "' and COLUMN_NAME='" + column + "'");
    }

    private String indexes(String table) throws Exception {
        // Distinct index names in alphabetical order, printed as a list.
        return dbConnect.runSqlQuery("select distinct INDEX_NAME as index_name from INFORMATION_SCHEMA.STATISTICS where TABLE_SCHEMA=database() and TABLE_NAME='" + table + "' order by INDEX_NAME")
                .toArrayList("index_name").toString();
    }

    @Test
    public void newTablesFollowTheirClasses() throws Exception {
        Row reporttype = column("sys_report", "reporttype");
        assertEquals("varchar(50)", reporttype.getString("column_type"));
        // The server reports a string default with its quotes, while sys_objectcols stores it
        // without them.
        assertEquals("'积木报表'", reporttype.getString("column_default"));
        assertEquals("报表类型", reporttype.getString("column_comment"));
        Row type = column("sys_resources", "type");
        assertEquals("NO", type.getString("is_nullable"));
        assertEquals("网址、附件", type.getString("column_comment"));
        assertEquals("PRI", column("sys_report", "sys_reportid").getString("column_key"));
        assertEquals("bigint(20)", column("sys_report", "sys_reportid").getString("column_type"));

        // The names are sorted, so the expected strings follow alphabetical order, not creation
        // order.
        assertEquals("[PRIMARY, siteid_index, sys_resourcesid_uindex]", indexes("sys_resources"));
        assertEquals("[PRIMARY, sys_payswitch_index, sys_site_parameterid_uindex]", indexes("sys_site_parameter"));
        assertTrue(indexes("sys_systemapp_formcols").contains("formid_index_foreign"));

        // All eight tables must be registered with a status other than A or C; ifnull keeps null
        // statuses in the count, which NOT IN alone would drop.
        Rows objects = dbConnect.runSqlQuery("select * from sys_object where table_name in ('sys_attachment','sys_report','sys_resources','sys_site_parameter',"
                + "'sys_systemapp_formcols','sys_systemapp_formcols_site','sys_systemapp_tablecols_site','sys_wechatapp') and ifnull(status,'') not in ('A','C')");
        assertEquals(8, objects.size());
        assertEquals(8, dbConnect.runSqlQuery("select * from sys_objectcols where table_name='sys_report' and ifnull(status,'') not in ('A','C')").size());
        // sys_attachment is registered with attachmentid as its unique column.
        assertEquals("attachmentid", dbConnect.runSqlQuery(0, "select uniquecolumnname from sys_object where table_name='sys_attachment'").getString("uniquecolumnname"));
    }

    @Test
    public void existingTableGainsColumnsAndKeepsRows() throws Exception {
        assertEquals("'left'", column("sys_systemapp_tablecols", "align").getString("column_default"));
        assertEquals("longtext", column("sys_systemapp_tablecols", "script").getString("column_type"));
        assertEquals("数据转换", column("sys_systemapp_tablecols", "dataformat").getString("column_comment"));
        assertEquals("varchar(50)", column("sys_systemapp_tablecols", "freezetype").getString("column_type"));
        // Row 1 from setUp keeps its value after the table gained columns.
        assertEquals("name", dbConnect.runSqlQuery(0, "select columnname from sys_systemapp_tablecols where tablecolid=1").getString("columnname"));
    }

    @Test
    public void secondRunChangesNothingAndChangedColumnIsAlteredBack() throws Exception {
        // After every row is marked X, the rerun must leave no row with a null status.
        dbConnect.runSqlUpdate("update sys_object set status='X'");
        DBInitialization.main(null);
        assertEquals(0, dbConnect.runSqlQuery("select * from sys_object where status is null").size());

        // The registry row and the live column are set to the same old default and comment, so the
        // rerun must restore the definition from something other than either of them.
        dbConnect.runSqlUpdate("update sys_objectcols set column_comment='旧说明',column_default='旧' where table_name='sys_report' and column_name='reporttype'");
        dbConnect.runSqlUpdate("alter table sys_report modify reporttype varchar(50) default '旧' null comment '旧说明'");
        DBInitialization.main(null);
        assertEquals("报表类型", column("sys_report", "reporttype").getString("column_comment"));
        assertEquals("'积木报表'", column("sys_report", "reporttype").getString("column_default"));
        Row col = dbConnect.runSqlQuery(0, "select * from sys_objectcols where table_name='sys_report' and column_name='reporttype'");
        // The registry keeps the default without quotes, and both the column's status and its
        // table's status read empty, although the table's was X before.
        assertEquals("积木报表", col.getString("column_default"));
        assertEquals("", col.getString("status"));
        assertEquals("", dbConnect.runSqlQuery(0, "select status from sys_object where table_name='sys_report'").getString("status"));
    }
}
