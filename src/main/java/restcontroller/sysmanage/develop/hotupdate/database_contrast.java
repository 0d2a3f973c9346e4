/*
 * Compares configuration tables in the local database with the same tables fetched from a remote
 * contrast service and reports the rows that differ. queryDBContrast exports every local table
 * flagged for contrast as JSON, with audit columns removed. DBContrast posts a token to the
 * configured remote URL and reads back an array of per-table objects. For each known table it then
 * hands the local and remote rows to compareData. compareData matches rows by business key fields
 * rather than generated ids, and collects changed, remote-only and local-only rows into one result
 * array per table.
 */
package restcontroller.sysmanage.develop.hotupdate;

import beans.parameter.Parameter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.YosException;
import common.annotation.API;
import common.data.Row;
import common.data.Rows;
import common.data.RowsMap;

import restcontroller.R;

import utility.tools.Encryption;
import utility.tools.WebRequest;

/**
 * Controller whose inherited dbConnect serves all queries here; the static exclusion list is
 * shared by the export and the comparison.
 */
public class database_contrast extends Controller {

    /**
     * Audit and ordering columns that are dropped from every exported and compared row, so that
     * differences in who or when a row was written never count as a data change.
     */
    private static String[] default_exclude_fields = {"createdate", "createuserid", "createby", "changeuserid",
            "changeby", "changedate", "rowindex"};

    public database_contrast(JSONObject content) throws YosException {
        super(content);
    }

    /*
        查询本地参与对比的表数据
     */
    public JSONArray queryDBContrast() throws YosException {
        JSONArray dataArray = new JSONArray();

        String table_name;

        // Only sys_object entries with contrast=1 are exported, and the output array keeps their
        // contrast_sequence order.
        Rows sys_objects = dbConnect.runSqlQuery("select table_name,table_comment,contrast_sequence from sys_object " +
                "where contrast=1 " +
                "order by contrast_sequence");

        for (Row sys_object : sys_objects) {
            JSONObject dataObject = new JSONObject(true);

            // The variable is reused across iterations and is reassigned before every use in the
            // loop.
            table_name = sys_object.getString("table_name");

            String table_comment = sys_object.getString("table_comment");
            int sequence = sys_object.getInteger("contrast_sequence");

            // The column map and unique column name choose the ORDER BY below, so the same table
            // exports in a stable row order.
            RowsMap columnsMap = getTableColumns(table_name);

            String uniquecolumnname = getuniquecolumnname(table_name);

            String sql;

            // The sys_systemapp_* tables are joined to their parent systemapp (and table or form)
            // rows. This adds readable keys such as systemapp, table and form, which compareData
            // later uses in place of the numeric parent ids.
            if (table_name.equalsIgnoreCase("sys_systemapp_options")) {
                sql = "select t1.*,t2.systemapp,t2.systemappname from sys_systemapp_options t1 inner join sys_systemapp t2 on t1.systemappid=t2.systemappid order by optionid";
            } else if (table_name.equalsIgnoreCase("sys_systemapp_tables")) {
                sql = "select t1.*,t2.systemapp,t2.systemappname from sys_systemapp_tables t1 inner join sys_systemapp t2 on t1.systemappid=t2.systemappid order by tableid";
            } else if (table_name.equalsIgnoreCase("sys_systemapp_tablecols")) {
                sql = "select t1.*,t2.table,t3.systemapp,t3.systemappname from sys_systemapp_tablecols t1 inner join sys_systemapp_tables t2 on t1.tableid=t2.tableid inner join sys_systemapp t3 on t2.systemappid=t3.systemappid order by tablecolid";
            } else if (table_name.equalsIgnoreCase("sys_systemapp_forms")) {
                sql = "select t1.*,t2.systemapp,t2.systemappname from sys_systemapp_forms t1 inner join sys_systemapp t2 on t1.systemappid=t2.systemappid order by formid";
            } else if (table_name.equalsIgnoreCase("sys_systemapp_formcols")) {
                sql = "select t1.*,t2.form,t3.systemapp,t3.systemappname from sys_systemapp_formcols t1 inner join sys_systemapp_forms t2 on t1.formid=t2.formid inner join sys_systemapp t3 on t2.systemappid=t3.systemappid order by formcolid";
            } else if (table_name.equalsIgnoreCase("sys_systemapp_hiddenfield")) {
                sql = "select t1.*,t2.systemapp,t2.systemappname from sys_systemapp_hiddenfield t1 inner join sys_systemapp t2 on t1.systemappid=t2.systemappid order by hiddenfieldid";
            } else if (table_name.equalsIgnoreCase("sys_systemapp_wedgits")) {
                // Unlike the other joined queries, the widgets query has no ORDER BY, so its row
                // order is whatever the database returns.
                sql = "select t1.*,t2.systemapp,t2.systemappname from sys_systemapp_wedgits t1 inner join sys_systemapp t2 on t1.systemappid=t2.systemappid";
            } else if (columnsMap.containsKey(uniquecolumnname)) {
                sql = "select * from " + table_name + " order by " + uniquecolumnname;
            } else if (columnsMap.containsKey("createdate")) {
                sql = "select * from " + table_name + " order by createdate";
            } else if (columnsMap.containsKey("changedate")) {
                sql = "select * from " + table_name + " order by changedate";
            } else {
                sql = "select * from " + table_name;
            }

            Rows rows = dbConnect.runSqlQuery(sql);

            // The audit columns are dropped after querying, so they can still be used for ordering
            // above while never appearing in the output.
            rows.removeColumn(default_exclude_fields);

            // sys_remind_config holds wechatservice_content as Base64 text. Spaces are turned back
            // into newlines before decoding, and the result is parsed into a JSON object so it is
            // exported as structured data.
            if (table_name.equalsIgnoreCase("sys_remind_config")) {
                for (Row row : rows) {
                    try {
                        row.put("wechatservice_content",
                                JSONObject.parseObject(Encryption.Decode_Base64(row.getString("wechatservice_content")
                                        .replace(" ", "\n"))));
                    } catch (Exception e) {
                        // If decoding or parsing fails for a row, the put never runs and that row
                        // keeps its original string value; the loop goes on to the next row.
                        e.printStackTrace();
                    }
                }
            }

            // Each table entry carries its name, comment, sequence and rows; DBContrast later
            // reads the remote service's table_name, table_comment and data fields.
            dataObject.put("table_name", table_name);
            dataObject.put("table_comment", table_comment);
            dataObject.put("sequence", sequence);
            dataObject.put("data", rows);

            dataArray.add(dataObject);
        }

        return dataArray;
    }

    /*
        数据库差异对比
     */
    @API(title = "数据库差异对比", apiversion = R.ID10012301.v1.class)
    public String DBContrast() throws YosException {
        // Both the remote service address and its access token come from system parameters, and
        // both must be non-empty before any request is made.
        String system_db_contrast_url = Parameter.get("system_db_contrast_url");
        String system_db_contrast_token = Parameter.get("system_db_contrast_token");

        if (system_db_contrast_url.equals("") || system_db_contrast_token.equals("")) {
            // Returns the framework's error object serialized to a string instead of throwing, so
            // a missing setting reaches the caller as an error message.
            return getErrReturnObject().setErrMsg("数据库差异对比参数设置无效").toString();
        }

        JSONObject requestObject = new JSONObject();
        // The token is the only field sent; the remote side is expected to answer with a JSON
        // array of table objects.
        requestObject.put("contrast_token", system_db_contrast_token);

        WebRequest webRequest = new WebRequest();

        // Posts to the configured base URL with /dbcontrast appended. The whole response body is
        // parsed as a JSON array, so any non-array response fails in parseArray.
        String result = webRequest.doPost(requestObject.toString(), system_db_contrast_url + "/dbcontrast");

        JSONArray resultArray = JSONArray.parseArray(result);
        JSONArray dbContrastArray = new JSONArray();

        // Column definitions grouped by table name. Only their keys are used, to tell whether a
        // remote table is known locally.
        RowsMap table_columnsMap = dbConnect.runSqlQuery("select table_name,column_name from sys_objectcols")
                .toRowsMap("table_name");

        for (Object resultItem : resultArray) {
            // Each array element is cast directly, so the response must contain JSON objects only.
            JSONObject resultObject = (JSONObject) resultItem;
            String table_name = resultObject.getString("table_name");
            String table_comment = resultObject.getString("table_comment");

            JSONObject dbContrastObject = new JSONObject();
            dbContrastObject.put("table_name", table_name);
            dbContrastObject.put("table_comment", table_comment);

            // A remote table with no column definitions in local sys_objectcols gets status 0 and
            // no data. A known table that has no case in the switch below gets an empty data
            // array.
            if (table_columnsMap.containsKey(table_name)) {

                JSONArray dbContrastdataArray = new JSONArray();
                JSONArray onlinedataArray = resultObject.getJSONArray("data");

                // The switch matches table names exactly and case-sensitively, unlike the
                // equalsIgnoreCase checks in queryDBContrast.
                switch (table_name) {
                    // Each case picks the local query, the extra columns to ignore and the key
                    // fields that identify one logical row in both databases. Generated ids are
                    // mostly excluded because they can differ between databases.
                    case "sys_object": {
                        Rows localData = dbConnect.runSqlQuery("select * from " + table_name);
                        String[] exclude_fields = {"uniquecolumnmaxid", "contrast_sequence", "contrast", "sequence",
                                "status", "issystem"};
                        String[] keyfields = {"table_name"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_objectcols": {
                        Rows localData = dbConnect.runSqlQuery("select * from " + table_name);
                        String[] exclude_fields = {"sequence", "status"};
                        String[] keyfields = {"table_name", "column_name"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_cacheobject": {
                        Rows localData = dbConnect.runSqlQuery("select * from " + table_name);
                        String[] exclude_fields = {"sys_cacheobjectid"};
                        String[] keyfields = {"table_name"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_cacheobjectcols": {
                        Rows localData = dbConnect.runSqlQuery("select * from " + table_name);
                        String[] exclude_fields = {"sys_cacheobjectid", "sys_cacheobjectcolsid"};
                        String[] keyfields = {"table_name", "column_name"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    // paramvalue is excluded, so differences in parameter values are not reported;
                    // only the other parameter columns are compared.
                    case "sys_parameter": {
                        Rows localData = dbConnect.runSqlQuery("select * from " + table_name);
                        String[] exclude_fields = {"sys_parameterid", "sequence", "paramvalue"};
                        String[] keyfields = {"paramname"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_datafunction": {
                        Rows localData = dbConnect.runSqlQuery("select * from " + table_name);
                        String[] exclude_fields = {"sys_datafunctionid", "createdate", "isused"};
                        String[] keyfields = {"functionname"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_remind_config": {
                        Rows localData = dbConnect.runSqlQuery("select * from " + table_name);
                        String[] exclude_fields = {"sys_remind_configid", "changeuserid"};
                        String[] keyfields = {"remindname"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    // Runtime status columns such as lastruntime, successed and timelong are
                    // excluded, so normal service runs do not show up as differences.
                    case "sys_services": {
                        Rows localData = dbConnect.runSqlQuery("select * from " + table_name);
                        String[] exclude_fields = {"serviceid", "lastruntime", "successed", "timelong"};
                        String[] keyfields = {"classname"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_adspace": {
                        Rows localData = dbConnect.runSqlQuery("select * from " + table_name);
                        String[] exclude_fields = {"sys_adspaceid"};
                        String[] keyfields = {"location", "systemclient"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_coderule": {
                        Rows localData = dbConnect.runSqlQuery("select * from " + table_name);
                        String[] exclude_fields = {"sys_coderuleid"};
                        String[] keyfields = {"coderuletype"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_optiontype": {
                        Rows localData = dbConnect.runSqlQuery("select * from " + table_name);
                        String[] exclude_fields = {"optiontypeid"};
                        String[] keyfields = {"typename"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_systemtag": {
                        Rows localData = dbConnect.runSqlQuery("select * from " + table_name);
                        String[] exclude_fields = {"sys_systemtagid"};
                        String[] keyfields = {"ownertable"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_system": {
                        Rows localData = dbConnect.runSqlQuery("select * from " + table_name);
                        String[] exclude_fields = {"sequence", "iconurl"};
                        String[] keyfields = {"systemid"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_systemclient": {
                        Rows localData = dbConnect.runSqlQuery("select * from " + table_name);
                        String[] exclude_fields = {"iconurl"};
                        String[] keyfields = {"systemclientid"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_systemmodule": {
                        Rows localData = dbConnect.runSqlQuery("select * from " + table_name);
                        String[] exclude_fields = {"iconurl", "iconurl_mainnav", "sequence"};
                        String[] keyfields = {"systemmoduleid"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_systemapp": {
                        Rows localData = dbConnect.runSqlQuery("select * from " + table_name);
                        // systemappid is excluded and the rows are keyed by systemmoduleid plus
                        // systemapp, so the same app is matched even when its generated id
                        // differs.
                        String[] exclude_fields = {"iconurl", "sequence", "siteids", "systemappid"};
                        String[] keyfields = {"systemmoduleid", "systemapp"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_systemapp_options": {
                        // The local query uses the same join as the export in queryDBContrast, so
                        // local rows carry the systemapp key that the remote rows are matched on.
                        Rows localData = dbConnect.runSqlQuery("select t1.*,t2.systemapp,t2.systemappname from sys_systemapp_options t1 inner join sys_systemapp t2 on t1.systemappid=t2.systemappid");
                        String[] exclude_fields = {"optionid", "siteids", "systemappid"};
                        String[] keyfields = {"systemapp", "option"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_systemapp_tables": {
                        Rows localData = dbConnect.runSqlQuery("select t1.*,t2.systemapp,t2.systemappname from sys_systemapp_tables t1 inner join sys_systemapp t2 on t1.systemappid=t2.systemappid");
                        String[] exclude_fields = {"tableid", "siteids", "systemappid"};
                        String[] keyfields = {"systemapp", "table"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_systemapp_tablecols": {
                        // Column rows are keyed by app, table name and column name through two
                        // joins, because neither tableid nor tablecolid is compared.
                        Rows localData = dbConnect.runSqlQuery("select t1.*,t2.table,t3.systemapp,t3.systemappname from sys_systemapp_tablecols t1 inner join sys_systemapp_tables t2 on t1.tableid=t2.tableid inner join sys_systemapp t3 on t2.systemappid=t3.systemappid");
                        String[] exclude_fields = {"tableid", "tablecolid"};
                        String[] keyfields = {"systemapp", "table", "columnname"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_systemapp_forms": {
                        Rows localData = dbConnect.runSqlQuery("select t1.*,t2.systemapp,t2.systemappname from sys_systemapp_forms t1 inner join sys_systemapp t2 on t1.systemappid=t2.systemappid");
                        String[] exclude_fields = {"formid", "siteids", "systemappid"};
                        String[] keyfields = {"systemapp", "form"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_systemapp_formcols": {
                        // Form column rows are keyed by app, form name and column name; formid and
                        // formcolid are both excluded.
                        Rows localData = dbConnect.runSqlQuery("select t1.*,t2.form,t3.systemapp,t3.systemappname from sys_systemapp_formcols t1 inner join sys_systemapp_forms t2 on t1.formid=t2.formid inner join sys_systemapp t3 on t2.systemappid=t3.systemappid");
                        String[] exclude_fields = {"formid", "formcolid"};
                        String[] keyfields = {"systemapp", "form", "columnname"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_systemapp_hiddenfield": {
                        Rows localData = dbConnect.runSqlQuery("select t1.*,t2.systemapp,t2.systemappname from sys_systemapp_hiddenfield t1 inner join sys_systemapp t2 on t1.systemappid=t2.systemappid");
                        String[] exclude_fields = {"hiddenfieldid", "systemappid"};
                        String[] keyfields = {"systemapp", "field"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                    case "sys_systemapp_wedgits": {
                        Rows localData = dbConnect.runSqlQuery("select t1.*,t2.systemapp,t2.systemappname from sys_systemapp_wedgits t1 inner join sys_systemapp t2 on t1.systemappid=t2.systemappid");
                        String[] exclude_fields = {"wedgitid", "systemappid"};
                        String[] keyfields = {"systemapp", "wedgit"};

                        compareData(localData, onlinedataArray, exclude_fields, keyfields, dbContrastdataArray);
                        break;
                    }
                }

                // The diff array holds one object per differing row, each with localdata and
                // onlinedata.
                dbContrastObject.put("data", dbContrastdataArray);
            } else {
                dbContrastObject.put("status", 0);
            }

            dbContrastArray.add(dbContrastObject);
        }

        // On success the collected per-table results are wrapped in the framework's success object
        // and returned as a string.
        return getSucReturnObject().setData(dbContrastArray).toString();
    }

    /**
     * Fills dbContrastdataArray with one entry per differing row. Each entry has localdata and
     * onlinedata, and an empty object marks the side where the row is absent. It changes its
     * inputs in place: columns are removed from localData and excluded fields are removed from
     * each online object, and those trimmed online objects go into the result.
     */
    public void compareData(Rows localData, JSONArray onlinedataArray, String[] exclude_fields,
                            String[] keyfields, JSONArray dbContrastdataArray) throws YosException {
        // Both the shared audit columns and the table-specific exclusions are stripped from local
        // rows before they are grouped, so excluded fields never enter the comparison.
        localData.removeColumn(default_exclude_fields);
        localData.removeColumn(exclude_fields);

        // Groups local rows by their key fields. The key built for each online row below must
        // match the key this grouping produces for the same values.
        RowsMap localDataRowsMap = localData.toRowsMap(keyfields);

        for (Object onlinedata : onlinedataArray) {
            JSONObject onlinedataObject = (JSONObject) onlinedata;

            // Only the table-specific exclusions are removed from online rows here; the shared
            // audit list is applied to the local side only.
            for (String exclude_field : exclude_fields) {
                onlinedataObject.remove(exclude_field);
            }

            // Builds the lookup key by joining key field values in keyfields order. For example,
            // keyfields {"systemapp","option"} with values "crm" and "status" gives "crmstatus".
            String keyfieldvalue = "";
            for (String keyfield : keyfields) {
                keyfieldvalue += onlinedataObject.getString(keyfield);
            }

            JSONObject localdataObject = new JSONObject();

            boolean isdatachange = false;

            JSONObject dbContrastdataObject = new JSONObject();

            if (localDataRowsMap.containsKey(keyfieldvalue)) {

                // If several local rows share a key, only the first is compared.
                Row localdataRow = localDataRowsMap.get(keyfieldvalue).get(0);

                // Only fields present in the online row are checked. One differing value marks the
                // row as changed, and local-only columns are never examined.
                for (String fieldname : onlinedataObject.keySet()) {
                    if (!localdataRow.getString(fieldname).equals(onlinedataObject.getString(fieldname))) {
                        isdatachange = true;
                    }
                }

                if (isdatachange) {
                    // The local side is filled in only for changed rows; unchanged rows are
                    // dropped from the result entirely.
                    localdataObject = localdataRow.toJsonObject();
                }
            } else {
                // No local row has this key, so the row exists only remotely and is reported with
                // an empty localdata object.
                isdatachange = true;
            }

            if (isdatachange) {
                dbContrastdataObject.put("localdata", localdataObject);
                dbContrastdataObject.put("onlinedata", onlinedataObject);

                dbContrastdataArray.add(dbContrastdataObject);
            }

            // Removing the key after use leaves only unmatched local rows in the map. A second
            // online row with the same key then finds no match and is reported as remote-only.
            localDataRowsMap.remove(keyfieldvalue);
        }

        // 剩余的为仅本地存在的数据
        for (String key : localDataRowsMap.keySet()) {
            JSONObject dbContrastdataObject = new JSONObject();

            // Keys still left in the map exist only locally. Each is reported with its first local
            // row and an empty onlinedata object.
            dbContrastdataObject.put("localdata", localDataRowsMap.get(key).get(0));
            dbContrastdataObject.put("onlinedata", new JSONObject());

            dbContrastdataArray.add(dbContrastdataObject);
        }
    }

}
