/*
 * Writes one device data point to InfluxDB 1.x as a line-protocol record. The record has
 * measurement w_device, tags for site, product and device, one field per row key, and a timestamp
 * in milliseconds. It is sent by HTTP POST to /write with precision=ms, using the URL and database
 * read from yos.properties. A non-2xx reply or an I/O failure becomes a YosException. An empty row
 * sends nothing.
 */
package common.data.db;

import common.YosException;
import common.data.Row;
import common.parameter.properties;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;

/**
 * InfluxDB 1.x 时序库，按行协议经HTTP写入设备数据
 */
public class InfluxDBConnect {

    /**
     * 写入一个数据点
     * @param row 参数值
     * @param column_type 参数数据类型
     * @param ts 时间戳（毫秒）
     */
    public static void runSqlUpdate(String siteid, long w_productid, long w_deviceid, Row row, HashMap<String, String> column_type, long ts) throws YosException {
        // Line protocol needs at least one field, so an empty row returns before anything is sent.
        if (row.isEmpty()) {
            return;
        }
        // siteid "S 1", product 3, device 7 and row {temp:21.5} give "w_device,siteid=S\
        // 1,w_productid=3,w_deviceid=7 temp=21.5 " followed by ts.
        StringBuilder line = new StringBuilder("w_device,siteid=").append(escapeTag(siteid))
                .append(",w_productid=").append(w_productid).append(",w_deviceid=").append(w_deviceid).append(" ");
        boolean isfirst = true;
        for (String key : row.keySet()) {
            Object value = row.get(key);
            // A key with no declared type gets "", so only the value's Java type decides how it is
            // written.
            String datatype = column_type.getOrDefault(key, "").toLowerCase();
            // Field keys are escaped with the tag rules, so a comma, equals sign or space in a key
            // does not split the record.
            line.append(isfirst ? "" : ",").append(escapeTag(key)).append("=");
            // Boolean columns go through getBoolean, so only "1" or "true" is written as true.
            if (value instanceof Boolean || datatype.startsWith("bool")) {
                line.append(row.getBoolean(key));
            } else if (value instanceof Number || datatype.matches("int|integer|bigint|long|float|double|decimal|number|numeric")) {
                // toPlainString avoids exponent notation, such as 1E+3. Non-numeric text in a
                // numeric column throws NumberFormatException from getBigDecimal.
                line.append(row.getBigDecimal(key).toPlainString());
            } else {
                // Other values are written as quoted strings, with backslashes and double quotes
                // escaped.
                line.append("\"").append(row.getString(key).replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
            }
            isfirst = false;
        }
        line.append(" ").append(ts);

        // The properties file is read again on every write.
        Properties prop = properties.getYosProperties();
        try {
            URL url = new URL(prop.getProperty("system.influxdb.url") + "/write?precision=ms&db=" + URLEncoder.encode(prop.getProperty("system.influxdb.database"), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(line.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode completes the request. Integer division maps 204 to 2, so any 2xx
            // code passes the check.
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code / 100 != 2) {
                throw new YosException("InfluxDB写入失败：" + code + " " + line);
            }
        } catch (IOException e) {
            throw new YosException("InfluxDB写入失败：" + e.getMessage());
        }
    }

    /**
     * Puts a backslash before each comma, equals sign and space, so "a b" becomes "a\ b".
     */
    private static String escapeTag(String value) {
        return value.replace(",", "\\,").replace("=", "\\=").replace(" ", "\\ ");
    }
}
