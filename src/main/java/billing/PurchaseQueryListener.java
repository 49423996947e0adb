/*
 * Gathers purchases in two steps. This listener gets the first queryPurchasesAsync result and
 * appends it to the shared purchases list. If subscriptions are supported, it then queries "subs"
 * and appends those purchases too. Each path calls endAsync once. The combined list and the stored
 * BillingError reach the QueryPurchasesListener through a PurchaseResultRunnable posted to the
 * main thread.
 */
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import core.MainThread;

import java.util.List;

public class PurchaseQueryListener implements PurchasesResponseListener {
    public final BillingHelper manager;
    public final BillingHelper.QueryPurchasesListener listener;
    public final List purchases;
    public final BillingError result;

    public PurchaseQueryListener(BillingHelper manager,
                                 BillingHelper.QueryPurchasesListener queryPurchasesListener,
                                 List purchaseList, BillingError error) {
        this.manager = manager;
        this.listener = queryPurchasesListener;
        this.purchases = purchaseList;
        this.result = error;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
        // When handleQueryPurchases returns false, this class ends the operation here and posts no
        // result.
        if (!BillingHelper.handleQueryPurchases(
                manager, result, listener)) {
            manager.endAsync();
            return;
        }

        BillingHelper.addPurchases(manager, this.purchases, purchases);
        // Without subscription support, the first query's purchases alone are delivered.
        if (!BillingHelper.isSubscriptionSupported(manager)) {
            manager.endAsync();
            MainThread.runOnMain(new PurchaseResultRunnable(manager, listener, this.result,
                    this.purchases));
            return;
        }

        // Subscriptions are supported: query them too before reporting
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("subs").build();
        manager.billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                // endAsync runs before the response is checked, so the operation ends whether this
                // second query succeeds or fails.
                manager.endAsync();

                if (!BillingHelper.handleQueryPurchases(
                        manager, billingResult, listener)) {
                    return;
                }

                // Subscription purchases go into the same list as the first query's purchases, so
                // the listener receives both together.
                BillingHelper.addPurchases(PurchaseQueryListener.this.manager, PurchaseQueryListener.this.purchases, purchaseList);
                MainThread.runOnMain(new PurchaseResultRunnable(manager, listener,
                        PurchaseQueryListener.this.result, PurchaseQueryListener.this.purchases));
            }
        });
    }
}
