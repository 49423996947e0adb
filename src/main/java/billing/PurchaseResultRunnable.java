/*
 * Delivers the outcome of a finished purchase query, an error value plus a purchase list, to a
 * QueryPurchasesListener, and does nothing when the listener is null.
 */
package billing;

import java.util.List;

public class PurchaseResultRunnable implements Runnable {
    public final BillingHelper.QueryPurchasesListener listener;
    public final BillingError result;
    public final List purchases;

    public PurchaseResultRunnable(BillingHelper manager, BillingHelper.QueryPurchasesListener queryPurchasesListener,
                                  BillingError error, List purchaseRecord) {
        this.listener = queryPurchasesListener;
        this.result = error;
        this.purchases = purchaseRecord;
    }

    @Override
    public void run() {
        if (listener != null) {
            // The error and the list are passed exactly as given, whether or not either is null.
            listener.onQueryPurchasesFinished(result, purchases);
        }
    }
}
