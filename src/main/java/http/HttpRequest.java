/*
 * Wraps HttpClient.request with logging and threading: the start is logged on the caller, the
 * request runs on a new thread, and the callback is posted to the main thread.
 */
package http;

import core.AsyncRunner;
import core.MainThread;
import core.TransactionLog;

/**
 * A request to the game server, sent off the calling thread; the callback is called on the main
 * thread.
 */
public class HttpRequest extends HttpClient {

    public void send(String method, String url, HttpCallback callback) {
        // Defaults to an empty transaction id and a 30,000 ms timeout.
        sendWithTimeout("", method, url, callback, 30000);
    }

    public void sendWithTimeout(String tranId, String method, String url, HttpCallback callback, int timeoutMs) {
        TransactionLog.startRequest(url, headers.toString(), body, tranId);
        AsyncRunner.runAsync(() -> request(method, url, (response, error) -> {
            // Logged even when no callback is given: "status body" on a response, otherwise the
            // error text.
            TransactionLog.endRequest(url, response != null ? response.status + " " + response.body : error);
            if (callback != null) {
                MainThread.runOnMain(() -> callback.onResponse(response, error));
            }
        }, timeoutMs));
    }
}
