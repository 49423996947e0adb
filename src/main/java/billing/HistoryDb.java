/*
 * Saves each order as a JSON string under its order id in a private SharedPreferences file.
 */
package billing;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Map;

/**
 * The local order history, kept in SharedPreferences by order id.
 */
public class HistoryDb {
    public final SharedPreferences prefs;

    public HistoryDb(Context context) {
        prefs = context.getSharedPreferences("gamelib_history", Context.MODE_PRIVATE);
    }

    /**
     * null when the order could not be written.
     */
    public HistoryRecord saveOrder(String orderId, String productId, String userId) {
        // Map.of rejects null values, so a null user id is stored as an empty string. The returned
        // record still holds the null.
        String row = new JSONObject(Map.of("product_id", productId, "user_id", userId == null ? "" : userId)).toString();
        // commit writes synchronously, and its boolean chooses between the record and null. A
        // second save under the same id overwrites the row.
        return prefs.edit().putString(orderId, row).commit() ? new HistoryRecord(orderId, productId, userId) : null;
    }
}
