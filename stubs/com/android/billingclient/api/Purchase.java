// Stand-in for Google Play Billing's Purchase, under the shortened getter names the app calls. It
// keeps its fields as the purchase's original JSON, as the real one does. No key signs it here.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    final String type;
    private final JSONObject json = new JSONObject();

    Purchase(String type, String orderId, String packageName, String productId, int purchaseState,
             String purchaseToken, String obfuscatedAccountId) {
        this.type = type;
        try {
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", purchaseState);
            json.put("purchaseToken", purchaseToken);
            json.putOpt("obfuscatedAccountId", obfuscatedAccountId);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public AccountIdentifiers a() {
        return json.has("obfuscatedAccountId") ? new AccountIdentifiers(json.optString("obfuscatedAccountId")) : null;
    }

    public String b() {
        return "";
    }

    public String c() {
        return json.optString("orderId");
    }

    public String d() {
        return json.toString();
    }

    public String e() {
        return json.optString("packageName");
    }

    public List<String> f() {
        return Collections.singletonList(json.optString("productId"));
    }

    public int g() {
        return json.optInt("purchaseState");
    }

    public long h() {
        return json.optLong("purchaseTime");
    }

    public String i() {
        return json.optString("purchaseToken");
    }

    public String j() {
        return "";
    }
}
