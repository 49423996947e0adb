/*
 * Counts any 200 reply as success with no value and ignores its body; other statuses and failed
 * requests still become errors through ApiCallback.
 */
package auth;

import core.Callback;

import org.json.JSONObject;

public class PasswordRegisterCallback extends ApiCallback<Void> {

    public PasswordRegisterCallback(String clientKey, Callback<Void> callback) {
        super(callback);
    }

    @Override
    protected Void parse(JSONObject json) {
        return null;
    }
}
