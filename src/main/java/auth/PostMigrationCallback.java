/*
 * Handles a migration reply. parse reads the required boolean result, logs it under tag, and on
 * true stores srcUuid through MigrationManager.saveUuid. A false result reaches the callback as a
 * success value, not as an error, and finish releases verifyLock on every outcome.
 */
package auth;

import core.Callback;
import core.Logger;
import core.MigrationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's result of a migration; on true the migrated account's uuid becomes this
 * device's. Releases the verify lock.
 */
public class PostMigrationCallback extends ApiCallback<Boolean> {

    public final MigrationManager manager;
    public final String tag;
    public final String srcUuid;

    public PostMigrationCallback(MigrationManager manager, String tag, Callback<Boolean> callback, String srcUuid) {
        super(callback);
        this.manager = manager;
        this.tag = tag;
        this.srcUuid = srcUuid;
    }

    @Override
    protected Boolean parse(JSONObject json) throws JSONException {
        // A missing or non-boolean result throws, which gives error 1001 and saves no uuid.
        boolean result = json.getBoolean("result");
        Logger.info(tag, "migration result:" + result);
        if (result) {
            MigrationManager.saveUuid(manager, srcUuid);
        }
        return result;
    }

    @Override
    protected void finish() {
        manager.verifyLock.release();
    }
}
