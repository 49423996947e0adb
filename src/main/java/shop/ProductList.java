/*
 * Wraps each entry of the products array in a Product once, at construction, so entries added to
 * the JSON afterwards are not in products.
 */
package shop;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game server's product list: "welcome" and "products". The products share their JSON with
 * the list, so the store details merged into them show in toJson.
 */
public class ProductList {
    public final JSONObject json;
    public final Product[] products;

    public ProductList(JSONObject json) {
        this.json = json;
        JSONArray items = json.optJSONArray("products");
        // A missing products array gives an empty array rather than null.
        products = new Product[items == null ? 0 : items.length()];
        for (int i = 0; i < products.length; i++) {
            products[i] = new Product(items.optJSONObject(i));
        }
    }

    public Product[] getProducts() {
        return products;
    }

    public JSONObject toJson() {
        return json;
    }
}
