/*
 * Describes a database table through the YosObject interface: a table comment, a unique ID column
 * named sys_systemapp_tablecols_siteid, and one varchar column. DataInit has an empty body, so
 * this class adds no starting rows.
 */
package objectregister;

import common.YosException;
import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

public class sys_systemapp_tablecols_site implements YosObject{

    @Override
    public String table_comment() {
        return "系统应用表格栏位设置站点表";
    }

    @Override
    public UniqueCol uniquecolumn() {
        return new UniqueCol("sys_systemapp_tablecols_siteid","数据ID");
    }
    @Override
    public ArrayList<YosObjectCol> table_cols(){
        ArrayList<YosObjectCol> list=new ArrayList<YosObjectCol>();
        // The only extra column, fielddatatype, is a varchar of length 50 whose last argument is
        // an empty string.
        list.add(new VarcharCol("fielddatatype","数据分类",50,""));
        return list;
    }
    @Override
    public void DataInit() throws YosException {

    }
}
