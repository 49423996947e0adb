/*
 * Handles the product-details query that comes before a purchase, and starts the Play billing flow
 * for the first product it returns. The billing flow is started from a runnable posted through
 * MainThread.runOnMain. Every failure path calls manager.endAsync() and reports a BillingError
 * with a null purchase to the callback, skipping the report when the callback is null. Only after
 * launchBillingFlow returns OK is the callback stored in manager.listener. On that path this class
 * does not call endAsync.
 */
package billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import core.Logger;
import core.MainThread;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProductDetailsPurchaseListener implements ProductDetailsResponseListener {
    public final BillingHelper manager;
    public final BillingHelper.PurchaseListener callback;
    public final Activity activity;

    public ProductDetailsPurchaseListener(BillingHelper manager, BillingHelper.PurchaseListener callback, Activity activity) {
        this.manager = manager;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails) {
        // A null result carries no response code to forward, so the generic ERROR code is reported
        // with a fixed message.
        if (billingResult == null) {
            Logger.info(BillingHelper.TAG, "queryProductDetailsAsync result is null in launchPurchaseFlow.");
            manager.endAsync();
            final BillingHelper.PurchaseListener tempListener = callback;
            if (tempListener != null) {
                final BillingError error = new BillingError(
                        BillingClient.BillingResponseCode.ERROR, "BillingResult is null in launchPurchaseFlow.");
                tempListener.onPurchaseFinished(error, null);
            }
            return;
        }

        // Any non-OK response is forwarded with the library's own response code and debug message.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Logger.info(BillingHelper.TAG, "queryProductDetailsAsync result error in launchPurchaseFlow.");
            manager.endAsync();
            final BillingHelper.PurchaseListener tempListener = callback;
            if (tempListener != null) {
                final BillingError error = new BillingError(billingResult.getResponseCode(), billingResult.getDebugMessage());
                tempListener.onPurchaseFinished(error, null);
            }
            return;
        }

        // An OK result with no products still fails, because there is nothing to buy; ERROR is
        // reported with a fixed message.
        if (productDetails == null || productDetails.size() == 0) {
            Logger.info(BillingHelper.TAG, "queryProductDetailsAsync success but return empty product list.");
            manager.endAsync();
            final BillingHelper.PurchaseListener tempListener = callback;
            if (tempListener != null) {
                final BillingError error = new BillingError(
                        BillingClient.BillingResponseCode.ERROR,
                        "Cannot get product detail in launchPurchaseFlow");
                tempListener.onPurchaseFinished(error, null);
            }
            return;
        }

        // The launch runs inside the posted runnable, so a failed launch is reported from there
        // and not from this method.
        MainThread.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Only the first returned product is bought; any further entries in the list are
                // ignored.
                ProductDetails productDetail = productDetails.get(0);
                BillingFlowParams.ProductDetailsParams.Builder productParamBuilder =
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetail);
                // Subscriptions need an offer token to be purchasable
                if ("subs".equals(productDetail.getProductType())) {
                    // manager.selectOfferDetails chooses which subscription offer to use. If it
                    // returns null, the params are built without an offer token.
                    ProductDetails.SubscriptionOfferDetails firstOffer = manager.selectOfferDetails(productDetail.getSubscriptionOfferDetails());
                    if (firstOffer != null) {
                        productParamBuilder.setOfferToken(firstOffer.getOfferToken());
                    }
                }
                BillingFlowParams.ProductDetailsParams productParam = productParamBuilder.build();
                // The flow params take a list, which here holds exactly one product entry.
                List<BillingFlowParams.ProductDetailsParams> paramList = Collections.unmodifiableList(Arrays.asList(productParam));

                Logger.info(BillingHelper.TAG, "Start launchBillingFlow.");
                final BillingFlowParams billingParam =
                        BillingFlowParams.newBuilder().setProductDetailsParamsList(paramList)
                                .setObfuscatedAccountId(manager.accountId)
                                .build();
                final BillingResult result = manager.billingClient.launchBillingFlow(activity, billingParam);
                // A non-OK launch result ends the async operation and is reported the same way as
                // the query failures above.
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

                // The manager receives the callback only once the flow has launched; on every
                // failure path manager.listener is left unchanged.
                manager.listener = callback;
            }
        });
    }
}
