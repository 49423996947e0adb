/*
 * Works like the product-details purchase path, but with the SkuDetails API. It checks the SKU
 * query result and starts the billing flow for the first SKU in a runnable posted through
 * MainThread.runOnMain. Every failure calls manager.endAsync() and gives the callback, if any, a
 * BillingError with a null purchase. The callback is stored in manager.listener only after a
 * successful launch.
 */
package billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import core.Logger;
import core.MainThread;

import java.util.List;

public class SkuDetailsPurchaseListener implements SkuDetailsResponseListener {
    public final BillingHelper manager;
    public final BillingHelper.PurchaseListener callback;
    public final Activity activity;

    public SkuDetailsPurchaseListener(BillingHelper manager, BillingHelper.PurchaseListener callback, Activity activity) {
        this.manager = manager;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
        // A null result has no code to forward, so the generic ERROR code is used with a fixed
        // message.
        if (billingResult == null) {
            Logger.info(BillingHelper.TAG, "querySkuDetailsAsync result is null in launchPurchaseFlow.");
            manager.endAsync();
            final BillingHelper.PurchaseListener tempListener = callback;
            if (tempListener != null) {
                final BillingError error = new BillingError(
                        BillingClient.BillingResponseCode.ERROR, "BillingResult is null in launchPurchaseFlow.");
                tempListener.onPurchaseFinished(error, null);
            }
            return;
        }

        // A non-OK query response is reported with the library's own code and debug message.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Logger.info(BillingHelper.TAG, "querySkuDetailsAsync result error in launchPurchaseFlow.");
            manager.endAsync();
            final BillingHelper.PurchaseListener tempListener = callback;
            if (tempListener != null) {
                final BillingError error = new BillingError(billingResult.getResponseCode(), billingResult.getDebugMessage());
                tempListener.onPurchaseFinished(error, null);
            }
            return;
        }

        // Even an OK result fails here when no SKU came back, since there is nothing to buy.
        if (skuDetails == null || skuDetails.size() == 0) {
            Logger.info(BillingHelper.TAG, "querySkuDetailsAsync success but return empty sku list.");
            manager.endAsync();
            final BillingHelper.PurchaseListener tempListener = callback;
            if (tempListener != null) {
                final BillingError error = new BillingError(
                        BillingClient.BillingResponseCode.ERROR,
                        "Cannot get sku detail in launchPurchaseFlow");
                tempListener.onPurchaseFinished(error, null);
            }
            return;
        }

        // The launch and its possible failure report happen inside the runnable, after this method
        // has returned.
        MainThread.runOnMain(new Runnable() {
            @Override
            public void run() {
                Logger.info(BillingHelper.TAG, "Start launchBillingFlow.");
                final BillingFlowParams billingParam =
                        BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails.get(0))
                                .setObfuscatedAccountId(manager.accountId)
                                .build();
                final BillingResult result = manager.billingClient.launchBillingFlow(activity, billingParam);
                // A failed launch ends the async operation and is reported like the query
                // failures.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Logger.info(BillingHelper.TAG, "launchBillingFlow result error.");
                    manager.endAsync();
                    final BillingHelper.PurchaseListener tempListener = callback;
                    if (tempListener != null) {
                        final BillingError error = new BillingError(result.getResponseCode(), result.getDebugMessage());
                        tempListener.onPurchaseFinished(error, null);
                    }
                    return;
                }

                // Kept only after a successful launch; failure paths leave manager.listener
                // unchanged and end the operation themselves.
                manager.listener = callback;
            }
        });
    }
}
