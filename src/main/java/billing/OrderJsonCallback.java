/*
 * Continues an order query once the product JSON arrives. It refreshes the query's product from
 * that JSON, then asks the client to fetch the order, handing the listener to an
 * OrderStatusCallback. A failure is marked on the "Shop.queryOrder" log entry when logging is
 * enabled and is passed to the query's callback if one is set.
 */
package billing;

import core.TransactionLog;

import org.json.JSONException;
import org.json.JSONObject;

import shop.ShopClient;

public class OrderJsonCallback implements common.ResultCallback {
    public final ShopClient.OrderQuery owner;
    public final shop.OrderListener listener;

    public OrderJsonCallback(ShopClient.OrderQuery pOwner, shop.OrderListener pListener) {
        owner = pOwner;
        listener = pListener;
    }

    @Override
    public void onSuccess(Object pData) {
        JSONObject json = (JSONObject) pData;
        // A parse failure is only printed; the order is still fetched with whatever fields the
        // update set.
        try {
            owner.product.updateFromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        owner.client.fetchOrder(owner.product, new OrderStatusCallback(owner.client, owner.product, listener));
    }

    @Override
    public void onError(int pErrorCode, String pErrorMsq) {
        TransactionLog.TranEntry tran = null;
        if (TransactionLog.isEnabled()) {
            tran = TransactionLog.findTran("Shop.queryOrder");
            tran.failWithCode(pErrorCode, pErrorMsq);
        }
        if (owner.callback != null) owner.callback.onError(pErrorCode, pErrorMsq);
    }
}
