/*
 * Adds account_id to the authorize body on top of the base device fields, so the request names the
 * account given at construction.
 */
package auth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authorizes a device whose key pair is new: the server registers the key for a new account.
 */
public class RemoteAuthenticator extends Authenticator {

    public final String accountId;

    public RemoteAuthenticator(AuthConfig config, String accountId) {
        super(config);
        this.accountId = accountId;
    }

    @Override
    protected void addFields(JSONObject body) throws JSONException {
        // With org.json, putting a null value removes the key, so a null accountId leaves the
        // field out.
        body.put("account_id", accountId);
    }
}
