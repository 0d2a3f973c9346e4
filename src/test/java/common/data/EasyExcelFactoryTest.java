/*
 * Points the Excel export path parameter at a temporary folder, writes query Rows to a sheet with
 * one title mapped, and reads the file back both as typed data and with its title row. It then
 * writes JSON records with field labels, this time with an export path lacking a trailing slash,
 * and reads those back.
 */
package common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.BaseClass;
import common.data.db.DBConnect;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class EasyExcelFactoryTest {
    @Test
    public void rowsAndJsonToXlsxAndBack() throws Exception {
        TestDB.reset();
        DBConnect dbConnect = new DBConnect();
        File dir = Files.createTempDirectory("excel").toFile();
        dbConnect.runSqlUpdate("update sys_parameter set paramvalue='" + dir.getPath() + "/' where paramname='system_excelexport_path'");
        dbConnect.runSqlUpdate("create table t_sheet(id bigint primary key,name varchar(20),price decimal(8,2),info varchar(100))");
        dbConnect.runSqlUpdate("insert into t_sheet values (1,'甲',1.50,'{\"a\":1}'),(2,'乙',20.25,'{\"a\":2}')");

        EasyExcelFactory excel = new EasyExcelFactory("物品");
        HashMap<String, String> titlemap = new HashMap<>();
        titlemap.put("name", "名称");
        // Only name gets a mapped title; the other columns keep their field names as titles, as
        // the later read of row 0 shows.
        excel.write("物品", dbConnect.runSqlQuery("select id,name,price,info from t_sheet order by id"), titlemap);
        File file = new File(dir, excel.getFilename());
        assertTrue(file.exists());

        HashMap<String, BaseClass.FieldType> celltypemap = new HashMap<>();
        celltypemap.put("id", BaseClass.FieldType.BigInt);
        celltypemap.put("price", BaseClass.FieldType.Decimal);
        celltypemap.put("info", BaseClass.FieldType.JSON);
        ArrayList<String> fields = new ArrayList<>(Arrays.asList("id", "name", "price", "info"));
        // Starting at row 1 skips the title row; the type map turns id into Long, price into
        // Double and info into a JSONObject.
        Rows rows = new EasyExcelFactory("物品", file).read(fields, celltypemap, 1);
        assertEquals(2, rows.size());
        assertEquals(2L, rows.get(1).get("id"));
        assertEquals(20.25, rows.get(1).get("price"));
        assertEquals(2, ((JSONObject) rows.get(1).get("info")).getIntValue("a"));
        Rows titles = new EasyExcelFactory("物品", file).read(fields, 0);
        assertEquals("名称", titles.get(0).getString("name"));
        assertEquals("price", titles.get(0).getString("price"));

        //导出路径不以/结尾
        dbConnect.runSqlUpdate("update sys_parameter set paramvalue='" + dir.getPath() + "' where paramname='system_excelexport_path'");
        // The file still lands inside the folder, so a missing trailing slash is handled.
        EasyExcelFactory json = new EasyExcelFactory("数据");
        JSONArray exportFields = JSONArray.parseArray("[{\"fieldname\":\"code\",\"fieldlabel\":\"编码\"},{\"fieldname\":\"qty\",\"fieldlabel\":\"数量\"}]");
        // The second record has no qty; it reads back as an empty string.
        json.write("数据", exportFields, JSONArray.parseArray("[{\"code\":\"A1\",\"qty\":3},{\"code\":\"B2\"}]"));
        assertTrue(new File(json.getFilepath()).exists());
        Rows data = new EasyExcelFactory("数据", new File(dir, json.getFilename())).read(new ArrayList<>(Arrays.asList("code", "qty")), 0);
        // Reading from row 0 returns the labels as the first row.
        assertEquals("[编码, A1, B2]", data.toArrayList("code").toString());
        assertEquals("[数量, 3, ]", data.toArrayList("qty").toString());
    }
}
