// Stand-in for Google Play Billing's client. Setup answers OK; product queries answer from
// catalog.json beside this file; a purchase flow answers USER_CANCELED unless a test called
// payNextFlow; purchase queries list what was bought and not consumed. Every answer is posted to
// the main looper, as the real client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unlike Play Billing, nothing here reaches the Play Store: every query answers OK from local
 * data, even before startConnection, and onBillingServiceDisconnected is never called.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String PRODUCT_DETAILS = "fff";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        // pending purchases are always delivered here
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Checks nothing; Play Billing's build throws when no listener was set or pending
         * purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    // The store account of this process: bought and not consumed, for every client.
    private static final List<Purchase> owned = new ArrayList<>();
    private static JSONArray catalog;
    private static int nextPurchaseState;
    private static int orderCount;

    /**
     * Test hook: the next purchase flow pays, giving a purchase in this Purchase.PurchaseState.
     */
    public static void payNextFlow(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always succeeds; Play Billing can answer setup with an error, for example when its service
     * is unavailable.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(ok());
        });
    }

    /**
     * A fixed answer for two features; Play Billing asks the device's Play Store.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (FeatureType.PRODUCT_DETAILS.equals(feature) || FeatureType.SUBSCRIPTIONS.equals(feature)) return ok();
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported.");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            JSONObject item = find(p.productId, p.productType);
            if (item != null) found.add(new ProductDetails(item));
        }
        main.post(() -> responseListener.onProductDetailsResponse(ok(), found));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            JSONObject item = find(sku, params.type);
            if (item != null) found.add(new SkuDetails(item));
        }
        main.post(() -> responseListener.onSkuDetailsResponse(ok(), found));
    }

    /**
     * Only the first product of the flow is bought, no purchase screen appears, and the result is
     * always OK.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.skuDetails != null ? params.skuDetails.getSku()
                : params.productDetailsParams.get(0).productDetails.getProductId();
        String type = params.skuDetails != null ? params.skuDetails.getType()
                : params.productDetailsParams.get(0).productDetails.getProductType();
        int state = nextPurchaseState;
        nextPurchaseState = 0;
        main.post(() -> {
            if (state == 0) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED,
                        "User canceled."), null);
                return;
            }
            Purchase purchase = new Purchase(type, "GPA.0000-" + (++orderCount), context.getPackageName(),
                    productId, state, UUID.randomUUID().toString(), params.accountId);
            owned.add(purchase);
            listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase));
        });
        return ok();
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase p : owned) {
            if (p.type.equals(params.productType)) found.add(p);
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(ok(), found));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String purchaseToken = params.getPurchaseToken();
        BillingResult result = owned.removeIf(p -> p.getPurchaseToken().equals(purchaseToken)) ? ok()
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
        main.post(() -> responseListener.onConsumeResponse(result, purchaseToken));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static JSONObject find(String productId, String type) {
        if (catalog == null) {
            try (InputStream in = BillingClient.class.getResourceAsStream("catalog.json")) {
                catalog = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("catalog.json is not readable", e);
            }
        }
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject item = catalog.optJSONObject(i);
            if (item.optString("productId").equals(productId) && item.optString("type").equals(type)) return item;
        }
        return null;
    }
}
