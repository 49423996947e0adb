/*
 * Builds a MigrationToken from the reply's token and src_uuid; both keys are required, and a
 * missing one becomes error 1001 through ApiCallback.
 */
package auth;

import core.Callback;

import model.MigrationToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the migration token that the server answers: {token, src_uuid}.
 */
public class ThirdPartyVerifyCallback extends ApiCallback<MigrationToken> {

    public ThirdPartyVerifyCallback(String clientKey, Callback<MigrationToken> callback) {
        super(callback);
    }

    @Override
    protected MigrationToken parse(JSONObject json) throws JSONException {
        return new MigrationToken(json.getString("token"), json.getString("src_uuid"));
    }
}
