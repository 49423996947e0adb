/*
 * Handles the answer to the product details query from queryProducts. It ends the helper's
 * operation, then reports through notifyProductsResult on the main thread, and a null or non-OK
 * result yields the error with a null map. Otherwise each ProductDetails becomes a JSON object
 * keyed by product id with name, description and price fields. Subscription products take their
 * price and periods from the offer chosen by selectOfferDetails and selectOffers.
 */
package billing;

import static billing.BillingHelper.TAG;
import static billing.BillingHelper.isSubscriptionSupported;

import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import core.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsCallback implements ProductDetailsResponseListener {
    public final BillingHelper helper;
    public final BillingHelper.ProductsListener listener;

    public ProductDetailsCallback(BillingHelper pHelper, BillingHelper.ProductsListener l) {
        helper = pHelper;
        listener = l;
    }

    @Override
    public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetailsList) {
        // The operation ends first, on every path, so the helper is free before any result is
        // sent.
        helper.endAsync();

        if (result == null) {
            Logger.info(TAG, "queryProductDetailsAsync result is null.");
            helper.notifyProductsResult(listener, new OperationResult(
                    BillingClient.BillingResponseCode.ERROR, "queryProductDetailsAsync result is null."), null);
            return;
        }

        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Logger.info(TAG, "queryProductDetailsAsync result error.");
            helper.notifyProductsResult(listener, new OperationResult(result.getResponseCode(), result.getDebugMessage()), null);
            return;
        }

        // A null list is treated as empty, so the listener gets OK with an empty map.
        if (productDetailsList == null) {
            productDetailsList = new ArrayList<>();
        }

        OperationResult opResult =
                new OperationResult(BillingClient.BillingResponseCode.OK, "Get products successful.");
        HashMap<String, JSONObject> productMap = new HashMap<>();

        try {
            for (ProductDetails product : productDetailsList) {
                JSONObject j = new JSONObject();
                j.put("product_id", product.getProductId());
                j.put("name", product.getName());
                j.put("description", product.getDescription());
                // One-time price fields are written only for products that have a one-time offer.
                ProductDetails.OneTimePurchaseOfferDetails priceInfo = product.getOneTimePurchaseOfferDetails();
                if (priceInfo != null) {
                    j.put("formatted_price", priceInfo.getFormattedPrice());
                    j.put("currency_code", priceInfo.getPriceCurrencyCode());
                    j.put("price", helper.microsToPrice(priceInfo.getPriceAmountMicros()));
                }
                // Checked once per product; for a subscription with a found period, the price keys
                // written above are replaced by the period's values, e.g. 4990000 micros become
                // "4.99".
                if (isSubscriptionSupported(helper)) {
                    if ("subs".equals(product.getProductType())) {
                        List<ProductDetails.SubscriptionOfferDetails> subs = product.getSubscriptionOfferDetails();
                        if (subs != null) {
                            ProductDetails.SubscriptionOfferDetails offer = helper.selectOfferDetails(subs);
                            // subscription period and free trial of the chosen offer
                            if (offer != null) {
                                Pair<ProductDetails.PricingPhase, ProductDetails.PricingPhase> pricingPhases = helper.selectOffers(offer);
                                ProductDetails.PricingPhase subscriptionPeriod = pricingPhases.first;
                                ProductDetails.PricingPhase freeTrial = pricingPhases.second;
                                if (subscriptionPeriod != null) {
                                    j.put("subscriptionPeriod", subscriptionPeriod.getBillingPeriod());
                                    j.put("formatted_price", subscriptionPeriod.getFormattedPrice());
                                    j.put("currency_code", subscriptionPeriod.getPriceCurrencyCode());
                                    j.put("price", helper.microsToPrice(subscriptionPeriod.getPriceAmountMicros()));
                                }
                                // The free trial adds only its billing period; its zero price is
                                // not stored.
                                if (freeTrial != null) j.put("freeTrialPeriod", freeTrial.getBillingPeriod());
                            }
                        }
                    }
                }
                // A repeated product id replaces the earlier entry. Names are stored as returned,
                // since formatProductData is not applied on this path.
                productMap.put(product.getProductId(), j);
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
