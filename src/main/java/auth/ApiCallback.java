/*
 * Base for the game server reply handlers. onResponse maps the reply to a value or an error code,
 * then runs finish, then calls the callback. Subclasses supply parse and may override finish to
 * release a lock.
 */
package auth;

import common.ResultCallback;

import http.HttpCallback;
import http.HttpClient;
import http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a game server answer into a callback result. A 200 answer's JSON body is parsed; any other
 * status gives that status and the body's "message"; no answer gives 1000 on a timeout, else 1001.
 */
public abstract class ApiCallback<T> implements HttpCallback {

    public final ResultCallback<T> callback;

    protected ApiCallback(ResultCallback<T> callback) {
        this.callback = callback;
    }

    protected abstract T parse(JSONObject json) throws JSONException;

    /**
     * Runs before the callback, whatever the result.
     */
    protected void finish() {
    }

    @Override
    public void onResponse(HttpResponse response, String error) {
        T value = null;
        int code = 0;
        String message = error;
        try {
            if (response == null) {
                code = HttpClient.TIMEOUT.equals(error) ? 1000 : 1001;
            } else if (response.status != 200) {
                code = response.status;
                // A non-JSON error body throws here, so the status is replaced by 1001 and the
                // message by the exception text.
                message = new JSONObject(response.body).optString("message");
            } else {
                value = parse(new JSONObject(response.body));
            }
        } catch (JSONException e) {
            code = 1001;
            message = e.toString();
        }
        // finish runs on every path, including when callback is null, so any lock a subclass
        // releases there is always freed.
        finish();
        if (callback == null) {
            return;
        }
        // Code 0 means success even when parse returned null.
        if (code == 0) {
            callback.onSuccess(value);
        } else {
            callback.onError(code, message);
        }
    }
}
