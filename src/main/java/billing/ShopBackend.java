/*
 * Declares the operations of a store backend: a readiness check and initialization, product-detail
 * and purchase queries, a purchase flow for an order, and validity checks and consumption of
 * purchase records. Asynchronous results come back through ResultCallback.
 */
package billing;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import common.InitConfig;
import common.ResultCallback;

import org.json.JSONObject;

import shop.Order;

public interface ShopBackend {
    boolean isReady();

    void initialize(Context context, InitConfig config,
                    BackendListener listener);

    /**
     * The result map is keyed by product identifier, which is how SingleProductDetailsCallback
     * looks up one product.
     */
    void queryProductDetails(Set<String> productIdentifiers, ResultCallback<HashMap<String, JSONObject>> productList);

    /**
     * Needs an Activity to start the purchase and returns the resulting PurchaseRecord through the
     * callback.
     */
    void launchPurchaseFlow(Activity activity, Order order, ResultCallback<PurchaseRecord> purchaseRecord);

    void queryPurchases(ResultCallback<List<PurchaseRecord>> purchases);

    void consumePurchase(PurchaseRecord record, ResultCallback<Void> listener);

    boolean isValid(PurchaseRecord record);
}
