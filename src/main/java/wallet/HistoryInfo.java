/*
 * Holds one history page's JSON object and returns that same reference from toJson, without
 * copying or checking any field.
 */
package wallet;

import org.json.JSONObject;

/**
 * A page of the gem history: {"total", "offset", "limit", "history": [...]}.
 */
public class HistoryInfo {
    public final JSONObject json;

    public HistoryInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }
}
