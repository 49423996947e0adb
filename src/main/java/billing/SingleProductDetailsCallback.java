/*
 * Sits in front of a callback that wants a single product's details. It looks up productId in the
 * map it receives and forwards that JSONObject, or turns a missing entry into an error. Upstream
 * errors pass straight through.
 */
package billing;

import java.util.HashMap;

import common.ResultCallback;

import org.json.JSONObject;

import shop.ShopClient;

/**
 * Narrows a product-details map to the one requested product. The session argument is not kept.
 */
public class SingleProductDetailsCallback implements ResultCallback {
    public final String productId;
    public final ResultCallback callback;

    public SingleProductDetailsCallback(ShopClient session, String productId, ResultCallback callback) {
        this.productId = productId;
        this.callback = callback;
    }

    @Override
    public void onError(int code, String message) {
        // Both the success and error paths check callback for null, so a caller that wants no
        // result may pass null.
        if (callback != null) {
            callback.onError(code, message);
        }
    }

    @Override
    public void onSuccess(Object result) {
        // Unchecked cast: result must be a HashMap keyed by product id, or this throws
        // ClassCastException.
        HashMap<String, JSONObject> productDetailMap =
                (HashMap<String, JSONObject>) result;

        // Pick the details of the one requested product out of the result map
        JSONObject data = productDetailMap.get(productId);
        // Example: for productId "coins" and a map that holds only "gems", get returns null and
        // the error branch runs.
        if (data != null) {
            if (callback != null) {
                callback.onSuccess(data);
            }
        } else {
            // A missing id becomes error 17213. It goes through onError, so a null callback is
            // tolerated.
            onError(17213, "ProductIdentifier is invalid");
        }
    }
}
