/*
 * Reads list-column settings from sys_systemapp_tablecols for one table id and column name. The
 * methods return the filter mode, whether the column is sortable, and the stored value behind a
 * display value. Each call runs one query.
 */
package restcontroller.sysmanage.develop.appregistry;

import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.YosException;
import common.data.Rows;

/**
 * 应用表格栏位设置
 */
public class appregistry_table {
    //栏位筛选方式：1等于，2模糊或比较，0不筛选
    public static int getTableColFilter(Controller controller, long tableid, String columnname) throws YosException {
        // Rows with other filter values are ignored. If distinct still leaves several values, the
        // first row returned decides.
        Rows rows = controller.dbConnect.runSqlQuery("select distinct filter from sys_systemapp_tablecols where filter in (1,2) and tableid=" + tableid + " and columnname='" + columnname + "'");
        return rows.isEmpty() ? 0 : rows.get(0).getInteger("filter");
    }

    //栏位是否可排序
    public static boolean getTableColSortable(Controller controller, long tableid, String columnname) throws YosException {
        // True when any matching row has sortable=1.
        return controller.dbConnect.runSqlQuery("select sortable from sys_systemapp_tablecols where sortable=1 and tableid=" + tableid + " and columnname='" + columnname + "'").isNotEmpty();
    }

    //筛选值按栏位数据转换(dataformat，存储值 -> 显示值)还原为存储值，无对应时不变
    public static String getTableColMapping(Controller controller, long tableid, String columnname, String value) throws YosException {
        Rows rows = controller.dbConnect.runSqlQuery("select dataformat from sys_systemapp_tablecols where tableid=" + tableid + " and columnname='" + columnname + "'");
        // Only a dataformat that starts with "{" is treated as a map. Any other format returns the
        // value unchanged.
        if (rows.isNotEmpty() && rows.get(0).getString("dataformat").trim().startsWith("{")) {
            JSONObject dataformat = rows.get(0).getJSONObject("dataformat");
            for (String key : dataformat.keySet()) {
                // With dataformat {"1":"Yes","0":"No"}, the value "Yes" returns "1". The match is
                // exact and case-sensitive, and the first key in iteration order wins.
                if (value.equals(dataformat.getString(key))) {
                    return key;
                }
            }
        }
        return value;
    }
}
