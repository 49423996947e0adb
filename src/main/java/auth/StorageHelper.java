/*
 * Wraps one private SharedPreferences file. The getters read the keys _devid, _uuid, _pkey, _skey,
 * _xuid and _xappid, each returning null when the key is absent or prefs is null. cachedUuid
 * mirrors the uuid after loadFromPrefs, restoreKeys or clearAll.
 */
package auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the device id, the uuid with its key pair, and the x_uid in SharedPreferences.
 */
public class StorageHelper {

    public String cachedUuid = null;
    public SharedPreferences prefs;

    public StorageHelper(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean isPrefsMissing() {
        return prefs == null;
    }

    /**
     * True while no key pair is stored: the device's own fresh key pair is then used, until an
     * authorize or migration stores it with a uuid.
     */
    public boolean usesPreferences() {
        // Only the primary key is checked, so a stored secondary key alone does not change the
        // answer.
        return getPrimaryKey() == null;
    }

    private String get(String key) {
        return prefs == null ? null : prefs.getString(key, null);
    }

    public String getDeviceId() {
        return get("_devid");
    }

    public String getXUid() {
        return get("_xuid");
    }

    public String getXAppId() {
        return get("_xappid");
    }

    public String getUuid() {
        return get("_uuid");
    }

    public String getPrimaryKey() {
        return get("_pkey");
    }

    public String getSecondaryKey() {
        return get("_skey");
    }

    public void loadFromPrefs() {
        cachedUuid = getUuid();
    }

    public boolean restoreKeys(String key, String secret, String uuid) {
        cachedUuid = uuid;
        // cachedUuid is updated before the write, so it holds the new uuid even when prefs is null
        // or commit returns false. The key pair and uuid go in one synchronous commit.
        return prefs != null && prefs.edit().putString("_pkey", key).putString("_skey", secret).putString("_uuid", uuid).commit();
    }

    public void restoreXUid(String xuid, String xAppId) {
        if (prefs != null) {
            // The commit result is not reported, so a failed write goes unnoticed.
            prefs.edit().putString("_xuid", xuid).putString("_xappid", xAppId).commit();
        }
    }

    public boolean clearAll() {
        cachedUuid = null;
        // clear removes every key in this file, the device id and x_uid included.
        return prefs != null && prefs.edit().clear().commit();
    }
}
