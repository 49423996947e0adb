/*
 * Adapts BillingHelper to the ShopBackend interface for in-app products. Each call starts a helper
 * operation and sends its OperationResult through report. report turns an OK response code into
 * onSuccess with the value, and any other code into onError with the code and message. initialize
 * must run first, because every other method dereferences helper. consumePurchase calls the
 * billing client directly and brackets consumeAsync with beginOperation and endAsync.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import common.InitConfig;
import common.ResultCallback;

import org.json.JSONObject;

import shop.Order;

/**
 * Google Play implementation of ShopBackend over BillingHelper. Products are in-app products, and
 * like BillingHelper it throws when another operation is in progress.
 */
public class GooglePlayBackend implements ShopBackend {
    /**
     * Null until initialize assigns it.
     */
    public BillingHelper helper;

    @Override
    public boolean isReady() {
        // Short-circuits so that a backend that isn't initialized, or a helper without a client,
        // reports false instead of throwing.
        return helper != null && helper.billingClient != null && helper.billingClient.isReady();
    }

    @Override
    public void initialize(Context context, InitConfig config, BackendListener listener) {
        helper = new BillingHelper(context);
        helper.startSetup(listener);
    }

    @Override
    public void queryProductDetails(Set<String> productIdentifiers, ResultCallback<HashMap<String, JSONObject>> productList) {
        // The Set is copied into a list for queryProducts. On success the map of details, keyed by
        // product id, is passed on unchanged.
        helper.queryProducts(BillingHelper.ItemType.ITEM_TYPE_INAPP, new ArrayList<>(productIdentifiers),
                (result, products) -> report(result, products, productList));
    }

    @Override
    public void launchPurchaseFlow(Activity activity, Order order, ResultCallback<PurchaseRecord> purchaseRecord) {
        helper.launchPurchase(activity, BillingHelper.ItemType.ITEM_TYPE_INAPP, order.getProductId(),
                (result, info) -> report(result, info, purchaseRecord));
    }

    @Override
    public void queryPurchases(ResultCallback<List<PurchaseRecord>> purchases) {
        // the list is null when the query failed
        helper.queryPurchases((result, list) ->
                report(result, list == null ? null : new ArrayList<PurchaseRecord>(list), purchases));
    }

    @Override
    public void consumePurchase(PurchaseRecord record, ResultCallback<Void> listener) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(record.purchaseToken).build();
        // endAsync runs before report, so the operation has ended before the listener hears of it.
        helper.beginOperation("consumePurchase").consumeAsync(params, (billingResult, token) -> {
            helper.endAsync();
            // The returned token is dropped, and success delivers null.
            report(new OperationResult(billingResult.getResponseCode(), billingResult.getDebugMessage()), null, listener);
        });
    }

    /**
     * A purchase is valid once it is paid (not pending) and has a token to consume it with.
     */
    @Override
    public boolean isValid(PurchaseRecord record) {
        // Example: a pending purchase is not valid, and neither is a purchased one with an empty
        // token.
        return record != null && record.purchaseState == Purchase.PurchaseState.PURCHASED
                && !TextUtils.isEmpty(record.purchaseToken);
    }

    private static <T> void report(OperationResult result, T value, ResultCallback<T> callback) {
        // Only OK counts as success; code 6 (ERROR) goes to onError, for example.
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            callback.onSuccess(value);
        } else {
            callback.onError(result.responseCode, result.message);
        }
    }
}
