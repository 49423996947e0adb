/*
 * Routes the server's reply to fetchOrder. It builds an Order from the nested order object.
 * Depending on the existing flag, it either reports the order straight to the listener or hands it
 * to a new OrderHistoryCallback. Errors pass through unchanged.
 */
package billing;

import common.ResultCallback;

import org.json.JSONObject;

import shop.Order;
import shop.OrderListener;
import shop.Product;
import shop.ShopClient;

/**
 * The server's answer to fetchOrder: {"order": {...}, "existing": bool}. A new order goes
 * through the order history (pending check, save); an existing one was saved when it was created.
 */
public class OrderStatusCallback implements ResultCallback<JSONObject> {
    public final ShopClient client;
    public final Product product;
    public final OrderListener listener;

    public OrderStatusCallback(ShopClient client, Product product, OrderListener listener) {
        this.client = client;
        this.product = product;
        this.listener = listener;
    }

    @Override
    public void onSuccess(JSONObject json) {
        Order order = new Order(json.optJSONObject("order"));
        // optBoolean returns false when the flag is absent, so a reply without it is handled as a
        // new order.
        if (json.optBoolean("existing")) {
            listener.onOrderQueried(order);
        } else {
            new OrderHistoryCallback(client, product, listener).onOrderCreated(order);
        }
    }

    @Override
    public void onError(int code, String message) {
        listener.onError(code, message);
    }
}
