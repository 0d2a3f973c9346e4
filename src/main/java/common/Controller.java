/*
 * Base for API controllers. The constructor reads content (an empty object when absent),
 * pageSorting, accesstoken (an empty string when absent) and the YOSAPI matching the request's id
 * and version. userid, username, siteid and departmentid keep their defaults until they are
 * assigned. SQLSystemParamHandle replaces these values into SQL templates. ReturnObject builds the
 * {code,msg,data} reply.
 */
package common;

import com.alibaba.fastjson.JSONObject;

import common.api.YOSAPI;

/**
 * 接口控制器基类，请求体：{"id":..,"version":..,"content":{..},"accesstoken":..}
 * 用户、站点、部门由创建控制器的调用方设置
 */
public class Controller extends BaseClass {
    public JSONObject content;
    public long userid = 0;
    public String username = "";
    public String siteid = "";
    public long departmentid = 0;
    public String pageSorting;
    public YOSAPI requestAPI;
    private String accesstoken;

    public Controller(JSONObject request) throws YosException {
        JSONObject content = request.getJSONObject("content");
        this.content = content == null ? new JSONObject() : content;
        // pageSorting is null when content has no such key.
        this.pageSorting = this.content.getString("pageSorting");
        this.accesstoken = request.getString("accesstoken") == null ? "" : request.getString("accesstoken");
        // This lookup is null when no API matches; ApiServlet checks the same lookup before
        // constructing.
        this.requestAPI = YOSAPI.getApi(request.getLongValue("id"), request.getIntValue("version"));
    }

    public String getAccesstoken() {
        return accesstoken;
    }

    /**
     * 替换SQL中的系统参数
     */
    public String SQLSystemParamHandle(String sql) {
        // Every occurrence of each placeholder is replaced, with the value in single quotes. For
        // example, "siteid=$siteid$" with siteid S1 becomes "siteid='S1'", and userid 12 becomes
        // '12'.
        return sql.replace("$siteid$", "'" + siteid + "'")
                .replace("$userid$", "'" + userid + "'")
                .replace("$username$", "'" + username + "'")
                .replace("$departmentid$", "'" + departmentid + "'");
    }

    public ReturnObject getErrReturnObject() {
        return new ReturnObject(0, "失败");
    }

    public ReturnObject getSucReturnObject() {
        return new ReturnObject(1, "成功");
    }

    /**
     * 接口返回对象
     */
    public static class ReturnObject {
        /**
         * The ordered fastjson object keeps insertion order, so the JSON always lists code, msg
         * and data in that order.
         */
        private final JSONObject object = new JSONObject(true);

        /**
         * The package-private constructor lets ApiServlet build replies directly, and data starts
         * as an empty object.
         */
        ReturnObject(int code, String msg) {
            object.put("code", code);
            object.put("msg", msg);
            object.put("data", new JSONObject());
        }

        /**
         * Returns the same object, so calls can be chained, as in ApiServlet.
         */
        public ReturnObject setErrMsg(String msg) {
            object.put("msg", msg);
            return this;
        }

        public ReturnObject setData(Object data) {
            object.put("data", data);
            return this;
        }

        @Override
        public String toString() {
            return object.toJSONString();
        }
    }
}
