/*
 * Wraps an OrderListener. Each order that arrives through onOrderCreated or onSuccess gets the
 * product's payload and is saved to the session's history database before it is forwarded. A
 * failed save is reported as an error instead of the order. Errors pass straight through, and with
 * a null wrapped listener every outcome is dropped.
 */
package billing;

import shop.Order;
import shop.OrderListener;
import shop.Product;
import shop.ShopClient;

public class OrderHistoryCallback implements OrderListener {
    public final ShopClient session;
    public final Product request;
    public final OrderListener listener;

    public OrderHistoryCallback(ShopClient session, Product product, OrderListener callback) {
        this.session = session;
        this.request = product;
        this.listener = callback;
    }

    @Override
    public void onOrderCreated(Order order) {
        // While the session still has a pending order, the new order is rejected before any
        // payload is set or any history is written.
        if (session.hasPendingOrder) {
            if (listener != null) {
                listener.onError(16010,
                        "Exist Unfinished Pending Order");
            }
            return;
        }

        order.setPayload(request.getPayload());
        // Record the order in the local history database
        HistoryRecord history = session.historyDb.saveOrder(
                order.getOrderId(), order.getProductId(), session.account.getUserId());
        if (listener != null) {
            // A null record from saveOrder counts as a missing history database, so the created
            // order is reported as an error.
            if (history != null) {
                listener.onOrderCreated(order);
            } else {
                listener.onError(17217, "Local History DB is not found");
            }
        }
    }

    @Override
    public void onError(int code, String message) {
        if (listener != null) {
            listener.onError(code, message);
        }
    }

    @Override
    public void onSuccess(Object result) {
        Order order = (Order) result;
        order.setPayload(request.getPayload());
        HistoryRecord history = session.historyDb.saveOrder(
                order.getOrderId(), order.getProductId(), session.account.getUserId());
        if (listener != null) {
            if (history != null) {
                listener.onSuccess(order);
            } else {
                listener.onError(17217, "Local History DB is not found");
            }
        }
    }
}
