/*
 * Takes a shop product list and asks the billing service for details of its products. An empty
 * list goes straight to the delegate; otherwise the ids are queried with a ProductInfoCallback
 * given this object, which keeps the list in productInfo. Errors go to the delegate unchanged.
 */
package billing;

import java.util.HashSet;

public class ProductIdsCallback implements common.ResultCallback {
    public final common.ResultCallback delegate;
    public final shop.ShopClient client;
    public shop.ProductList productInfo;

    public ProductIdsCallback(shop.ShopClient aClient, common.ResultCallback pDelegate) {
        client = aClient;
        delegate = pDelegate;
    }

    @Override
    public void onSuccess(Object pData) {
        productInfo = (shop.ProductList) pData;
        if (productInfo.getProducts().length == 0) {
            delegate.onSuccess(productInfo);
            return;
        }
        // Collecting into a set means a product id listed twice is queried once.
        HashSet<String> ids = new HashSet<String>();
        for (shop.Product p : productInfo.getProducts()) ids.add(p.getProductId());
        client.billingService.queryProductDetails(ids, new ProductInfoCallback(this));
    }
    @Override
    public void onError(int pErrorCode, String pErrorMsq) {
        delegate.onError(pErrorCode, pErrorMsq);
    }
}
