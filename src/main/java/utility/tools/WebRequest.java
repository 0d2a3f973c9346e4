/*
 * Sends a JSON body as UTF-8 by HTTP POST and returns the response body decoded as UTF-8. A status
 * of 400 or above is not treated as an error: the server's error body is returned as the result.
 * An IOException, including a malformed URL or a timeout, is rethrown as YosException naming the
 * URL.
 */
package utility.tools;

import common.YosException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class WebRequest {
    //POST JSON请求，返回响应内容
    public String doPost(String body, String url) throws YosException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Waits 10 seconds to connect and 60 seconds for each read; exceeding either throws an
            // IOException that is caught below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode completes the request and reads the status; for example, 200 reads
            // the normal stream and 404 reads the error stream.
            try (InputStream is = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                // getErrorStream can return null when there is no body, and the null check then
                // makes the result an empty string.
                while (is != null && (len = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                return new String(bos.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new YosException("请求" + url + "失败：" + e.getMessage());
        }
    }
}
