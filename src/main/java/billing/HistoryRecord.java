/*
 * Immutable value for one saved order, built by HistoryDb.saveOrder; userId may be null.
 */
package billing;

/**
 * One order saved in the local history.
 */
public class HistoryRecord {
    public final String orderId;
    public final String productId;
    public final String userId;

    public HistoryRecord(String orderId, String productId, String userId) {
        this.orderId = orderId;
        this.productId = productId;
        this.userId = userId;
    }
}
