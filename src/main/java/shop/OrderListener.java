/*
 * Only onError must be implemented. By default, onOrderCreated leads to onSuccess(Order), and
 * onOrderQueried leads to onExistingOrder and then onSuccess(Order). onSuccess(Order) leads to
 * onSuccess(Object), which does nothing.
 */
package shop;

/**
 * Result of an order request. A created order ends in onSuccess(Order), an order that the server
 * already had in onExistingOrder; implementations override the steps they handle.
 */
public interface OrderListener {
    void onError(int code, String message);

    default void onSuccess(Object result) {
    }

    default void onSuccess(Order order) {
        onSuccess((Object) order);
    }

    default void onOrderCreated(Order order) {
        onSuccess(order);
    }

    default void onOrderQueried(Order order) {
        onExistingOrder(order);
    }

    default void onExistingOrder(Order order) {
        onSuccess(order);
    }
}
