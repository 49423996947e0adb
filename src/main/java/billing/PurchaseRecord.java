/*
 * Holds one purchase read from a JSON object, with one key per field. The fields are read with
 * optString, optLong and optInt, so a missing key yields an empty string or zero rather than an
 * exception.
 */
package billing;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRecord {
    public String orderId;
    public String productId;
    public long purchaseTime;
    public int purchaseState;
    public String developerPayload;
    public String signature;
    public String obfuscatedAccountId;
    public String purchaseToken;
    public String userId;
    public String receipt;
    public String originalJson;

    /**
     * Keys must match these exact spellings; a differently named key is simply read as absent.
     */
    public PurchaseRecord(JSONObject object) throws JSONException {
        orderId = object.optString("orderId");
        object.optString("packageName");
        productId = object.optString("productId");
        purchaseTime = object.optLong("purchaseTime");
        purchaseState = object.optInt("purchaseState");
        developerPayload = object.optString("developerPayload");
        signature = object.optString("signature");
        obfuscatedAccountId = object.optString("obfuscatedAccountId");
        purchaseToken = object.optString("purchaseToken");
        userId = object.optString("userId");
        receipt = object.optString("receipt");
        originalJson = object.optString("originalJson");
    }
}
