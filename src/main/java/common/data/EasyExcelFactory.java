/*
 * Exports tabular data to an xlsx file and reads spreadsheet rows back into Rows, using EasyExcel.
 * Each constructor fixes the file path once. It is either a name, often suffixed with the current
 * time in milliseconds, under the directory from the system_excelexport_path parameter, or the
 * path of a given File. Both write methods add a styled title row and write data to the sheet in
 * batches of 5000 rows. The read methods consume the stream passed at construction and map column
 * positions onto a caller-supplied field list, optionally converting cell text to numbers or JSON.
 */
package common.data;

import beans.parameter.Parameter;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.HorizontalCellStyleStrategy;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.BaseClass;
import common.YosException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;

public class EasyExcelFactory extends BaseClass {
    private String filename;
    public static String filetype = "xlsx";
    String filepath = "";
    private InputStream inputStream;


    /**
     * Appends the current epoch milliseconds to the name so repeated exports with the same base
     * name get distinct files, e.g. base "orders" with millis 123456 gives orders123456.xlsx under
     * the export directory.
     */
    public EasyExcelFactory(String filename) throws YosException {

        this.filename = filename + Calendar.getInstance().getTimeInMillis();
        String p = Parameter.get("system_excelexport_path");
        // Adds a trailing slash only when missing, so "/tmp/x" and "/tmp/x/" both lead to
        // "/tmp/x/<name>.xlsx".
        p = p.endsWith("/") ? p : (p + "/");
        this.filepath = p + this.filename + "." + this.filetype;
    }

    /**
     * Read-oriented constructor: the name is only the timestamp, and the stream is later consumed
     * and closed by read.
     */
    public EasyExcelFactory(InputStream inputStream) throws YosException {
        this.filename = String.valueOf(Calendar.getInstance().getTimeInMillis());
        this.inputStream = inputStream;
        String p = Parameter.get("system_excelexport_path");
        p = p.endsWith("/") ? p : (p + "/");
        this.filepath = p + this.filename + "." + this.filetype;
    }

    /**
     * Uses the given name unchanged, without a timestamp suffix.
     */
    public EasyExcelFactory(String filename, InputStream inputStream) throws YosException {
        this.filename = filename;
        this.inputStream = inputStream;
        String p = Parameter.get("system_excelexport_path");
        p = p.endsWith("/") ? p : (p + "/");
        this.filepath = p + this.filename + "." + this.filetype;
    }

    /**
     * Points filepath at the given file itself instead of the export directory and opens a
     * FileInputStream on it that read will close; the export-path parameter is not consulted here.
     */
    public EasyExcelFactory(String filename, File file) throws IOException {
        this.filename = filename;
        this.inputStream = new FileInputStream(file);
        this.filepath = file.getPath();
    }


    /**
     * Writes with column titles equal to the raw field names.
     */
    public void write(String sheetname, Rows datarows) throws YosException {
        write(sheetname, datarows, new HashMap<>());
    }

    /**
     * Creates the parent directory if missing and builds one single-cell head entry per field,
     * labelled from titlemap or else the field name. It then writes the rows to the file; the
     * workbook is finished when try-with-resources closes the writer, so the file is complete only
     * after this returns.
     */
    public void write(String sheetname, Rows datarows, HashMap<String, String> titlemap) throws YosException {
        File parentfile = new File(filepath).getParentFile();
        if (!parentfile.exists()) {
            parentfile.mkdirs();
        }
        List<List<String>> titlelist = new ArrayList<>();
        for (String fieldname : datarows.getFieldList()) {
            List<String> list = new ArrayList<>();
            list.add(titlemap.getOrDefault(fieldname, fieldname));
            titlelist.add(list);
        }
        ArrayList<ArrayList<Object>> datalist = datarows.toListList();
        //每5000行分批写入
        try (ExcelWriter excelWriter = EasyExcel.write(filepath).build()) {
            WriteSheet writeSheet = EasyExcel.writerSheet(sheetname).registerWriteHandler(getStyle()).head(titlelist).build();
            ArrayList<ArrayList<Object>> datalist_cache = new ArrayList<>();
            // count starts at 1 and is set to 0 just before the increment, so every write inside
            // the loop holds exactly 5000 rows; e.g. 12000 rows go out as 5000, 5000, then 2000
            // after the loop.
            int count = 1;
            for (ArrayList<Object> objects : datalist) {
                if (count <= 5000) {
                    datalist_cache.add(objects);
                }
                if (count == 5000) {
                    count = 0;
                    excelWriter.write(datalist_cache, writeSheet);
                    datalist_cache.clear();
                }
                count++;
            }
            // Writes the last partial batch; when the total is a multiple of 5000 the cache is
            // already empty and this is skipped.
            if (!datalist_cache.isEmpty()) {
                excelWriter.write(datalist_cache, writeSheet);
                datalist_cache.clear();
            }
        }
    }

    /**
     * Titles come from each export field's fieldlabel and values from its fieldname, in the order
     * of exportFieldsArray. Each data element must be a JSONObject or the cast fails.
     */
    public void write(String sheetname,JSONArray exportFieldsArray, JSONArray dataArrays) throws YosException{
        File parentfile = new File(filepath).getParentFile();
        if (!parentfile.exists()) {
            parentfile.mkdirs();
        }
        List<List<String>> titlelist = new ArrayList<>();
        ArrayList<String> fieldlist = new ArrayList<>();
        for(int i=0;i<exportFieldsArray.size();i++){
            JSONObject exportFieldObjet = exportFieldsArray.getJSONObject(i);
            List<String> list = new ArrayList<>();
            list.add(exportFieldObjet.getString("fieldlabel"));
            titlelist.add(list);
            fieldlist.add(exportFieldObjet.getString("fieldname"));
        }
        try{
            try (ExcelWriter excelWriter = EasyExcel.write(filepath).build()) {
                WriteSheet writeSheet = EasyExcel.writerSheet(sheetname).registerWriteHandler(getStyle()).head(titlelist).build();
                List<List<Object>> datalist_cache = new ArrayList<>();
                int count = 1;
                for(Object o : dataArrays){
                    JSONObject dataObject = (JSONObject) o;
                    List<Object> datarow = new ArrayList<>();
                    for(String fieldname : fieldlist){
                        // Nested JSON objects or arrays are replaced in the source object by their
                        // JSON text so the cell gets a string; this changes the caller's data
                        // objects.
                        if(dataObject.get(fieldname) instanceof JSON){
                            dataObject.put(fieldname,dataObject.getString(fieldname));
                        }
                        // Fields missing from the data object are written as empty strings.
                        datarow.add(dataObject.getOrDefault(fieldname,""));
                    }
                    datalist_cache.add(datarow);
                    // Same batching as the Rows variant: a write every 5000 rows, with count
                    // restarting from 1.
                    if(count==5000){
                        count=0;
                        excelWriter.write(datalist_cache,writeSheet);
                        datalist_cache.clear();
                    }
                    count++;
                }
                if (!datalist_cache.isEmpty()) {
                    excelWriter.write(datalist_cache, writeSheet);
                    datalist_cache.clear();
                }
            }
        }finally {
            // Empties the caller's array whether or not writing succeeded, so its contents are
            // gone after this call.
            dataArrays.clear();
        }
    }


    /**
     * Reads sheet 0 without type conversion; rowindex is the number of leading header rows
     * skipped.
     */
    public Rows read(ArrayList<String> fieldlist, int rowindex) {
        return this.read(0, fieldlist, new HashMap<>(), rowindex);
    }

    public Rows read(int sheetindex, ArrayList<String> fieldlist, int rowindex) {
        return this.read(sheetindex, fieldlist, new HashMap<>(), rowindex);
    }

    public Rows read(ArrayList<String> fieldlist, HashMap<String, FieldType> celltypemap, int rowindex) {
        return this.read(0, fieldlist, celltypemap, rowindex);
    }

    /**
     * doRead runs synchronously, so rows is fully filled when returned. Each cell's column index
     * selects its field name, so fieldlist needs an entry for every non-empty column or get
     * throws; cell values arrive as strings.
     */
    public Rows read(int sheetindex, ArrayList<String> fieldlist, HashMap<String, FieldType> celltypemap, int rowindex) {
        Rows rows = new Rows();
        EasyExcel.read(inputStream, new AnalysisEventListener<Map<Integer, String>>() {
            @Override
            public void invoke(Map<Integer, String> data, AnalysisContext analysisContext) {
                Row row = new Row();
                for (int index : data.keySet()) {
                    String fieldname = fieldlist.get(index);
                    Object value = data.get(index);
                    // Null cells and fields without a declared type keep their raw value;
                    // unparsable text throws, e.g. "12.5" for an Int field fails in
                    // Long.parseLong.
                    if (celltypemap.containsKey(fieldname) && value != null) {
                        switch (celltypemap.get(fieldname)) {
                            case Smallint:
                            case Int:
                            case BigInt: {
                                value = Long.parseLong((String) value);
                            }
                            break;
                            case Decimal: {
                                value = Double.parseDouble((String) value);
                            }
                            break;
                            case JSON: {
                                value = JSON.parse((String) value);
                            }
                            break;
                        }
                    }
                    row.put(fieldname, value);
                }
                rows.add(row);
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext analysisContext) {
                try {
                    // The stream is closed once the sheet is finished, so a second read on the
                    // same instance has no open stream to use.
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).sheet(sheetindex).headRowNumber(rowindex).doRead();
        return rows;
    }


    /**
     * Builds a new style per sheet: a bold 14-point header with a light cornflower-blue fill,
     * centred both ways, and 12-point body text.
     */
    private HorizontalCellStyleStrategy getStyle() {
        // 头的策略
        WriteCellStyle headWriteCellStyle = new WriteCellStyle();
        // 背景色
        headWriteCellStyle.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
        // 垂直居中
        headWriteCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // 水平居中
        headWriteCellStyle.setHorizontalAlignment(HorizontalAlignment.CENTER);
        WriteFont headWriteFont = new WriteFont();
        // 字体大小
        headWriteFont.setFontHeightInPoints((short) 14);
        headWriteFont.setBold(true);
        headWriteCellStyle.setWriteFont(headWriteFont);

        // 内容策略
        WriteCellStyle contentWriteCellStyle = new WriteCellStyle();
        WriteFont contentWriteFont = new WriteFont();
        // 字体大小
        contentWriteFont.setFontHeightInPoints((short) 12);
        contentWriteCellStyle.setWriteFont(contentWriteFont);
        return new HorizontalCellStyleStrategy(headWriteCellStyle, contentWriteCellStyle);
    }

    /**
     * Returns the name with extension but no directory; for the File constructor this is the given
     * name, which need not match the file's actual name.
     */
    public String getFilename() {
        return this.filename + "." + this.filetype;
    }

    public String getFilepath() throws YosException {
        return this.filepath;
    }

    public File getFile() throws YosException {
        return new File(this.filepath);
    }

    /**
     * The boolean result of delete is ignored, so deleting a missing file does nothing.
     */
    public void deletefile() throws YosException {
        File file = new File(this.filepath);
        file.delete();
    }
}
