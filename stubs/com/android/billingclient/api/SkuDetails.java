// Stand-in for Google Play Billing's SkuDetails. It reads one product of catalog.json; a
// subscription's price and periods come from its last offer.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject item;
    private final JSONArray phases;

    /**
     * Reads a catalog object and its last offer, unlike Google Play Billing's SkuDetails, which
     * parses the JSON string the store returns for one SKU.
     */
    SkuDetails(JSONObject item) {
        this.item = item;
        JSONArray offers = item.optJSONArray("offers");
        phases = offers == null ? null : offers.optJSONObject(offers.length() - 1).optJSONArray("phases");
    }

    private JSONObject priced() {
        return phases == null ? item : phases.optJSONObject(phases.length() - 1);
    }

    public String getDescription() {
        return item.optString("description");
    }

    public String getFreeTrialPeriod() {
        JSONObject first = phases == null ? null : phases.optJSONObject(0);
        return first != null && first.optLong("priceMicros") == 0 ? first.optString("period") : "";
    }

    public String getPrice() {
        return priced().optString("price");
    }

    public long getPriceAmountMicros() {
        return priced().optLong("priceMicros");
    }

    public String getPriceCurrencyCode() {
        return item.optString("currency");
    }

    public String getSku() {
        return item.optString("productId");
    }

    public String getSubscriptionPeriod() {
        return phases == null ? "" : priced().optString("period");
    }

    public String getTitle() {
        return item.optString("title");
    }

    public String getType() {
        return item.optString("type");
    }
}
