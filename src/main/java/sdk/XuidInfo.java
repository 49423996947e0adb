/*
 * Wraps the xuid map from SdkClient.queryXuid; toJson builds a new JSONObject from its entries.
 */
package sdk;

import java.util.Map;

import org.json.JSONObject;

public class XuidInfo {
    public final Map<String, String> data;

    public XuidInfo(Map<String, String> data) {
        this.data = data;
    }

    public JSONObject toJson() {
        return new JSONObject(data);
    }
}
