/*
 * Handles the answer to the SkuDetails query from queryProducts, which is used when product
 * details are unavailable. It ends the helper's operation and reports null or non-OK results with
 * a null map. Otherwise it builds one JSON object per SKU keyed by SKU id and sends the map
 * through notifyProductsResult on the main thread.
 */
package billing;

import static billing.BillingHelper.TAG;
import static billing.BillingHelper.isSubscriptionSupported;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import core.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetailsCallback implements SkuDetailsResponseListener {
    public final BillingHelper helper;
    public final BillingHelper.ProductsListener listener;

    public SkuDetailsCallback(BillingHelper pHelper, BillingHelper.ProductsListener l) {
        helper = pHelper;
        listener = l;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
        // The operation ends before anything else, so error paths also free the helper.
        helper.endAsync();

        if (result == null) {
            Logger.info(TAG, "querySkuDetailsAsync result is null.");
            helper.notifyProductsResult(listener, new OperationResult(
                    BillingClient.BillingResponseCode.ERROR, "querySkuDetailsAsync result is null."), null);
            return;
        }

        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Logger.info(TAG, "querySkuDetailsAsync result error.");
            helper.notifyProductsResult(listener, new OperationResult(result.getResponseCode(), result.getDebugMessage()), null);
            return;
        }

        // A null list is treated as empty, giving OK with an empty map.
        if (skuDetailsList == null) {
            skuDetailsList = new ArrayList<>();
        }

        OperationResult opResult =
                new OperationResult(BillingClient.BillingResponseCode.OK, "Get products successful.");
        HashMap<String, JSONObject> productMap = new HashMap<>();

        try {
            for (SkuDetails sku : skuDetailsList) {
                JSONObject j = new JSONObject();
                j.put("product_id", sku.getSku());
                j.put("formatted_price", sku.getPrice());
                j.put("currency_code", sku.getPriceCurrencyCode());
                j.put("name", sku.getTitle());
                j.put("description", sku.getDescription());
                // Micros become a decimal string; 1990000 gives "1.99".
                j.put("price", helper.microsToPrice(sku.getPriceAmountMicros()));
                // Period fields are added only when the client supports subscriptions and the SKU
                // type is "subs"; support is checked once per SKU.
                if (isSubscriptionSupported(helper)) {
                    if ("subs".equals(sku.getType())) {
                        j.put("subscriptionPeriod", sku.getSubscriptionPeriod());
                        j.put("freeTrialPeriod", sku.getFreeTrialPeriod());
                    }
                }
                // Strips a trailing parenthesized suffix from the name, so "Gems (x)" is stored as
                // "Gems".
                helper.formatProductData(j);
                // A repeated SKU id replaces the earlier entry.
                productMap.put(sku.getSku(), j);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Error parsing JSON in onSkuDetailsResponse." + e.getMessage());
            opResult =
                    new OperationResult(BillingClient.BillingResponseCode.ERROR,
                            "Error parsing JSON in onSkuDetailsResponse.");
        } catch (Exception e) {
            Logger.error(TAG, "Error in onSkuDetailsResponse." + e.getMessage());
            opResult =
                    new OperationResult(BillingClient.BillingResponseCode.ERROR,
                            "Error in onSkuDetailsResponse.");
        }
        helper.notifyProductsResult(listener, opResult, productMap);
    }
}
