/*
 * Reads x_uid and x_app_id from a successful reply, saves them to the manager's storage, and puts
 * x_uid into the transaction log context under xuid. It logs the value under tag and returns both
 * in a map for the callback.
 */
package auth;

import core.Callback;
import core.Logger;
import core.MigrationManager;
import core.TransactionLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the x_uid and x_app_id that the server answers, and gives them as a map.
 */
public class XUidFetchCallback extends ApiCallback<Map<String, String>> {

    public final MigrationManager manager;
    public final String tag;

    public XUidFetchCallback(MigrationManager manager, String tag, Callback<Map<String, String>> callback) {
        super(callback);
        this.manager = manager;
        this.tag = tag;
    }

    @Override
    protected Map<String, String> parse(JSONObject json) throws JSONException {
        Map<String, String> data = new HashMap<>();
        data.put("x_uid", json.getString("x_uid"));
        data.put("x_app_id", json.getString("x_app_id"));
        // Both getString calls run before anything is stored, so a reply missing either key stores
        // nothing and ends as error 1001.
        manager.storage.restoreXUid(data.get("x_uid"), data.get("x_app_id"));
        TransactionLog.LogContext.put("xuid", data.get("x_uid"));
        Logger.info(tag, "x_uid:" + data.get("x_uid"));
        return data;
    }
}
