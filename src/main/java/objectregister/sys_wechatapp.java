/*
 * Describes a table through the YosObject interface: its comment, wechatappid as the unique
 * column, and one JSON column named pages. DataInit is empty and adds no rows.
 */
package objectregister;

import common.YosException;
import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

public final class sys_wechatapp  implements YosObject {

    @Override
    public String table_comment() {
        return "微信应用注册";
    }

    @Override
    public UniqueCol uniquecolumn(){
        return new UniqueCol("wechatappid","数据ID");
    }


    @Override
    public ArrayList<YosObjectCol> table_cols(){
        ArrayList<YosObjectCol> cols=new ArrayList<YosObjectCol>();
        // JsonCol takes a name, a label and an empty string, with no length argument, unlike
        // VarcharCol.
        cols.add(new JsonCol("pages","微信页面列表",""));
        return cols;
    }

    @Override
    public void DataInit() throws YosException {

    }
}
