/*
 * Keeps an order's server JSON. productId is read once, at construction, while the other getters
 * read the JSON each time and give an empty string for a missing key.
 */
package shop;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order of the game server: its JSON (order_id, product_id, gems, status, payload, purchase_id).
 */
public class Order {
    /**
     * Not updated when json is replaced later, and null for an order made with the empty
     * constructor.
     */
    public String productId;
    public JSONObject json = new JSONObject();
    /**
     * Set when restoreUnfinishedOrders submitted this order's purchase.
     */
    public boolean restored = false;

    public Order() {
    }

    public Order(JSONObject json) {
        this.json = json;
        productId = json.optString("product_id");
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return json.optString("order_id");
    }

    public String getPurchaseId() {
        return json.optString("purchase_id");
    }

    public boolean isRestored() {
        return restored;
    }

    public void setPayload(String payload) {
        try {
            json.put("payload", payload);
        } catch (JSONException ignore) {
        }
    }

    public JSONObject toJson() {
        return json;
    }

    /**
     * The order without the store's purchase id.
     */
    public JSONObject toPurchaseJson() {
        try {
            // The toString round trip makes a separate copy, so removing purchase_id leaves this
            // order's JSON intact.
            JSONObject purchase = new JSONObject(json.toString());
            purchase.remove("purchase_id");
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
