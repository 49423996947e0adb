/*
 * Base for the authorize flows. newRequest builds a request signed with the config's key pair,
 * carrying app, device, uuid and user-agent headers. authenticate adds any extra headers from
 * params and a JSON body of device facts plus the fields from addFields, then posts it with an
 * AuthCallback handling the answer. Subclasses change only addFields.
 */
package auth;

import http.AuthorizedHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds requests signed with the device key, and authorizes this device at the game server.
 */
public abstract class Authenticator {

    public final AuthConfig config;

    protected Authenticator(AuthConfig config) {
        this.config = config;
    }

    public AuthorizedHttpRequest newRequest() {
        AuthorizedHttpRequest request = new AuthorizedHttpRequest(config.primaryKey, config.secondaryKey);
        request.addHeader("X-App-Id", config.appId);
        request.addHeader("X-App-Key", config.appKey);
        request.addHeader("X-Device-Id", config.deviceId);
        request.addHeader("X-Uuid", config.storedAccountId);
        request.addHeader("User-Agent", config.params.userAgent);
        return request;
    }

    /**
     * Sends the device facts to the authorize path; the answer's uuid goes to the callback.
     */
    public void authenticate(AuthCallback callback) {
        AuthorizedHttpRequest request = newRequest();
        if (config.params.headers != null) {
            // Extra headers are added after the fixed ones.
            config.params.headers.forEach(request::addHeader);
        }
        JSONObject body = new JSONObject();
        try {
            body.put("app_id", config.appId);
            body.put("device_id", config.deviceId);
            body.put("platform", config.params.platformName);
            body.put("app_version", config.params.appVersion);
            body.put("package_name", config.params.packageName);
            body.put("rooted", config.params.rooted);
            body.put("manufacturer", config.params.manufacturer);
            body.put("brand", config.params.brand);
            body.put("model", config.params.model);
            addFields(body);
        } catch (JSONException e) {
            // If a put throws, the trace is printed and the partly filled body is still sent.
            e.printStackTrace();
        }
        request.setBody(body.toString());
        // The path is appended to baseUrl as it stands, so a baseUrl ending in a slash gives a
        // double slash before v1.0.
        request.send("POST", config.params.baseUrl + "/v1.0/auth/authorize", callback);
    }

    protected void addFields(JSONObject body) throws JSONException {
    }
}
