/*
 * Handles an authorize reply: parse stores the answered uuid through MigrationManager.saveUuid,
 * and finish releases migrationLock whether the call succeeded, failed or timed out.
 */
package auth;

import core.Callback;
import core.MigrationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the uuid that the server answers to an authorize, and releases the migration lock.
 */
public class AuthCallback extends ApiCallback<Void> {

    public final MigrationManager manager;

    public AuthCallback(MigrationManager manager, Callback<Void> callback) {
        super(callback);
        this.manager = manager;
    }

    @Override
    protected Void parse(JSONObject json) throws JSONException {
        // A reply without uuid throws, which ApiCallback reports as error 1001 with nothing saved.
        MigrationManager.saveUuid(manager, json.getString("uuid"));
        return null;
    }

    @Override
    protected void finish() {
        manager.migrationLock.release();
    }
}
