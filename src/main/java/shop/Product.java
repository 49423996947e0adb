/*
 * Holds a product's JSON and reads its id and payload with optString, so a missing key gives an
 * empty string.
 */
package shop;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the game server's list (product_id, gems, payload), with the store's details
 * merged in.
 */
public class Product {
    public final JSONObject json;

    public Product(JSONObject json) {
        this.json = json;
    }

    public String getProductId() {
        return json.optString("product_id");
    }

    public String getPayload() {
        return json.optString("payload");
    }

    public void updateFromJson(JSONObject data) throws JSONException {
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Example: merging {a:2} into {a:1, b:1} gives {a:2, b:1}; keys of json that data
            // lacks are kept.
            json.put(key, data.get(key));
        }
    }
}
