/*
 * Holds the JSON object given at construction and returns that same reference from toJson,
 * unchanged and unchecked.
 */
package wallet;

import org.json.JSONObject;

/**
 * The gem balance: {"gems": n}.
 */
public class BalanceInfo {
    public final JSONObject json;

    public BalanceInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }
}
