/*
 * Finishes a product query. On success it updates each product that has an entry in the details
 * map, then passes the same productInfo object to the delegate. On error it forwards the code and
 * message without touching the products.
 */
package billing;

import common.ResultCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import shop.Product;

/**
 * Merges the store's details into each product of owner.productInfo, then hands the list to
 * owner.delegate. A product that the store doesn't know keeps the server's fields only.
 */
public class ProductInfoCallback implements ResultCallback<HashMap<String, JSONObject>> {
    public final ProductIdsCallback owner;

    public ProductInfoCallback(ProductIdsCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(HashMap<String, JSONObject> details) {
        for (Product product : owner.productInfo.getProducts()) {
            JSONObject data = details.get(product.getProductId());
            try {
                if (data != null) {
                    product.updateFromJson(data);
                }
            } catch (JSONException e) {
                // A JSONException from one product only prints its stack trace. The loop goes on,
                // and the delegate is still called.
                e.printStackTrace();
            }
        }
        owner.delegate.onSuccess(owner.productInfo);
    }

    @Override
    public void onError(int code, String message) {
        owner.delegate.onError(code, message);
    }
}
