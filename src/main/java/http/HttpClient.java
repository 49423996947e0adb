/*
 * Blocking HttpURLConnection client. The header map and optional JSON body are set first; request
 * then sends them and reports the result through the callback.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One plain request, run on the calling thread; the callback is called on that thread too.
 */
public class HttpClient {

    public static final String TIMEOUT = "timeout";

    public final Map<String, String> headers = new LinkedHashMap<>();
    public String body = null;

    public void setBody(String body) {
        this.body = body;
    }

    public void request(String method, String url, HttpCallback callback, int timeoutMs) {
        HttpResponse response = null;
        String error = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The same limit applies separately to connecting and to each read, so a slow reply
            // can take longer than timeoutMs in total.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                // Set after the custom headers, so it replaces any Content-Type put in the map.
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // Statuses of 400 and up are read from the error stream, which can be null.
            // Try-with-resources skips a null resource, and the loop's null check then yields an
            // empty body.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            response = new HttpResponse(status, answer.toString("UTF-8"));
        } catch (SocketTimeoutException e) {
            error = TIMEOUT;
        } catch (IOException e) {
            error = e.toString();
        }
        // Exactly one of response and error is non-null here.
        callback.onResponse(response, error);
    }
}
