// Stand-in for Google Play Billing's SkuDetails, under the shortened getter names the app calls. It
// reads one product of catalog.json; a subscription's price and periods come from its last offer.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject item;
    private final JSONArray phases;

    SkuDetails(JSONObject item) {
        this.item = item;
        JSONArray offers = item.optJSONArray("offers");
        phases = offers == null ? null : offers.optJSONObject(offers.length() - 1).optJSONArray("phases");
    }

    private JSONObject priced() {
        return phases == null ? item : phases.optJSONObject(phases.length() - 1);
    }

    public String a() {
        return item.optString("description");
    }

    public String b() {
        JSONObject first = phases == null ? null : phases.optJSONObject(0);
        return first != null && first.optLong("priceMicros") == 0 ? first.optString("period") : "";
    }

    public String c() {
        return priced().optString("price");
    }

    public long d() {
        return priced().optLong("priceMicros");
    }

    public String e() {
        return item.optString("currency");
    }

    public String f() {
        return item.optString("productId");
    }

    public String g() {
        return phases == null ? "" : priced().optString("period");
    }

    public String h() {
        return item.optString("title");
    }

    public String i() {
        return item.optString("type");
    }
}
