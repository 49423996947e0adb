// Stand-in for Google Play Billing's ProductDetails and its offer types. Each reads one product of
// catalog.json.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A catalog item with both priceMicros and offers gives both offer kinds here, while Play Billing
 * gives one-time details only for in-app products and subscription offers only for subscriptions.
 */
public class ProductDetails {
    public static final class RecurrenceMode {
        public static final int INFINITE_RECURRING = 1;
        public static final int FINITE_RECURRING = 2;
    }

    private final JSONObject item;

    ProductDetails(JSONObject item) {
        this.item = item;
    }

    public String getDescription() {
        return item.optString("description");
    }

    public String getName() {
        return item.optString("name");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return item.has("priceMicros") ? new OneTimePurchaseOfferDetails(item) : null;
    }

    public String getProductId() {
        return item.optString("productId");
    }

    public String getProductType() {
        return item.optString("type");
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        JSONArray offers = item.optJSONArray("offers");
        if (offers == null) return null;
        List<SubscriptionOfferDetails> list = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) {
            list.add(new SubscriptionOfferDetails(getProductId(), offers.optJSONObject(i), item.optString("currency")));
        }
        return list;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject item;

        OneTimePurchaseOfferDetails(JSONObject item) {
            this.item = item;
        }

        public String getFormattedPrice() {
            return item.optString("price");
        }

        public long getPriceAmountMicros() {
            return item.optLong("priceMicros");
        }

        public String getPriceCurrencyCode() {
            return item.optString("currency");
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String productId;
        private final JSONObject offer;
        private final String currency;

        SubscriptionOfferDetails(String productId, JSONObject offer, String currency) {
            this.productId = productId;
            this.offer = offer;
            this.currency = currency;
        }

        // null for a base plan, which has no offer id
        public String getOfferId() {
            return offer.optString("offerId", null);
        }

        public String getOfferToken() {
            // The token here is the product id and the offer id joined by a slash, or "base" when
            // there is no offer id; Play Billing's tokens are opaque strings from the store.
            return productId + "/" + offer.optString("offerId", "base");
        }

        public PricingPhases getPricingPhases() {
            JSONArray phases = offer.optJSONArray("phases");
            List<PricingPhase> list = new ArrayList<>();
            for (int i = 0; i < phases.length(); i++) list.add(new PricingPhase(phases.optJSONObject(i), currency));
            return new PricingPhases(list);
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class PricingPhase {
        private final JSONObject phase;
        private final String currency;

        PricingPhase(JSONObject phase, String currency) {
            this.phase = phase;
            this.currency = currency;
        }

        public String getBillingPeriod() {
            return phase.optString("period");
        }

        public String getFormattedPrice() {
            return phase.optString("price");
        }

        public long getPriceAmountMicros() {
            return phase.optLong("priceMicros");
        }

        public String getPriceCurrencyCode() {
            return currency;
        }

        // a RecurrenceMode
        public int getRecurrenceMode() {
            return phase.optInt("recurrence");
        }
    }
}
