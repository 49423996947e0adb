/*
 * Wraps the server's device JSON; SdkClient's device calls build one from each answer with
 * DeviceInfo::new.
 */
package sdk;

import org.json.JSONObject;

/**
 * The account's active device as the game server records it; toString gives its JSON.
 */
public class DeviceInfo {
    public final JSONObject json;

    public DeviceInfo(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
