/*
 * Uses an XUidFetchCallback, built with a null callback, only for its parse, so x_uid and x_app_id
 * are stored and logged exactly as there while this callback reports success with no value.
 */
package auth;

import core.Callback;
import core.MigrationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the x_uid and x_app_id that the server registered.
 */
public class XUidCallback extends ApiCallback<Void> {

    public final XUidFetchCallback store;

    public XUidCallback(MigrationManager manager, String tag, Callback<Void> callback) {
        super(callback);
        store = new XUidFetchCallback(manager, tag, null);
    }

    @Override
    protected Void parse(JSONObject json) throws JSONException {
        store.parse(json);
        return null;
    }
}
