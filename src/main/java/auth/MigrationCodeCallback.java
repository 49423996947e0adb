/*
 * Returns a successful reply's migration_code string as the callback value; a reply without that
 * key ends as error 1001 through ApiCallback.
 */
package auth;

import core.Callback;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrationCodeCallback extends ApiCallback<String> {

    public MigrationCodeCallback(String clientKey, Callback<String> callback) {
        super(callback);
    }

    @Override
    protected String parse(JSONObject json) throws JSONException {
        return json.getString("migration_code");
    }
}
