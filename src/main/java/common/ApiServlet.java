/*
 * Handles POST calls. It reads the whole body as UTF-8 text and parses it as one JSON object. The
 * /dbcontrast path returns comparison data only after a token check. Every other path looks up a
 * YOSAPI by id and version, builds its Controller subclass from the request object through
 * reflection, and returns the string the API method gives back. Any exception along the way
 * becomes a code-0 ReturnObject, and every reply is sent as UTF-8 JSON.
 */
package common;

import beans.parameter.Parameter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.api.YOSAPI;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import restcontroller.sysmanage.develop.hotupdate.database_contrast;

/**
 * 接口请求：POST {"id":..,"version":..,"content":{..}}，按接口id及版本调用对应方法；
 * /dbcontrast：数据库差异对比的数据提供端，令牌与本库system_db_contrast_token一致时返回参与对比的表数据
 */
public class ApiServlet extends HttpServlet implements YosLogger {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String result;
        try {
            // The body is read in 4096-char chunks until read returns -1, so large bodies are
            // handled the same way as small ones.
            StringBuilder body = new StringBuilder();
            Reader reader = new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8);
            char[] buffer = new char[4096];
            int len;
            while ((len = reader.read(buffer)) != -1) {
                body.append(buffer, 0, len);
            }
            // A body that is not a JSON object makes fastjson throw, and the catch below turns
            // that into an error reply.
            JSONObject requestObject = JSONObject.parseObject(body.toString());
            if (request.getServletPath().equals("/dbcontrast")) {
                String token = Parameter.get("system_db_contrast_token");
                // If no token is configured, the result is always invalid. A request without
                // contrast_token gives null here, and that never equals the token.
                boolean valid = !token.equals("") && token.equals(requestObject.getString("contrast_token"));
                // A wrong token returns an empty JSON array rather than an error object.
                result = valid ? new database_contrast(requestObject).queryDBContrast().toJSONString() : new JSONArray().toJSONString();
            } else {
                result = invoke(requestObject);
            }
        } catch (Exception e) {
            logger.error("接口请求失败", e);
            // String.valueOf turns a null exception message into the text "null", so msg is always
            // present.
            result = new Controller.ReturnObject(0, String.valueOf(e.getMessage())).toString();
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(result);
    }

    private String invoke(JSONObject requestObject) throws Exception {
        // getLongValue and getIntValue give 0 when id or version is missing, so a request without
        // them looks up id 0, version 0.
        YOSAPI yosapi = YOSAPI.getApi(requestObject.getLongValue("id"), requestObject.getIntValue("version"));
        if (yosapi == null) {
            return new Controller.ReturnObject(0, "接口不存在").toString();
        }
        // The API class must have a public constructor that takes one JSONObject. If this lookup
        // or the constructor fails, the exception reaches doPost's catch.
        Controller controller = (Controller) yosapi.getClazz().getConstructor(JSONObject.class).newInstance(requestObject);
        try {
            // The API method takes no arguments and must return a String. Any other return type
            // fails the cast, and doPost's catch handles that.
            return (String) yosapi.getMethod().invoke(controller);
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps what the API method threw. Its cause's message
            // replaces msg in the controller's own error object, so a subclass's
            // getErrReturnObject shapes the reply.
            return controller.getErrReturnObject().setErrMsg(e.getCause().getMessage()).toString();
        }
    }
}
