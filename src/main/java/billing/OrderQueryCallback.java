/*
 * Finishes an order query. When the transaction log is enabled, each callback ends the
 * "Shop.queryOrder" entry, either as succeeded with the order's string or as failed with the error
 * code. It then forwards the same call to the query's callback if one is set.
 */
package billing;

import core.TransactionLog;

import shop.ShopClient;

public class OrderQueryCallback implements shop.OrderListener {
    public final ShopClient.OrderQuery owner;

    public OrderQueryCallback(ShopClient.OrderQuery owner) {
        this.owner = owner;
    }

    @Override
    public void onOrderQueried(shop.Order pOrder) {
        TransactionLog.TranEntry tran = null;
        if (TransactionLog.isEnabled()) {
            // Both success paths end the transaction with the order's string.
            tran = TransactionLog.findTran("Shop.queryOrder");
            tran.succeed(pOrder.toString());
        }
        if (owner.callback != null) owner.callback.onOrderQueried(pOrder);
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

    @Override
    public void onSuccess(Object pData) {
        // pData must be a shop.Order; the cast happens before anything is logged or forwarded.
        shop.Order order = (shop.Order) pData;
        TransactionLog.TranEntry tran = null;
        if (TransactionLog.isEnabled()) {
            tran = TransactionLog.findTran("Shop.queryOrder");
            tran.succeed(order.toString());
        }
        if (owner.callback != null) owner.callback.onSuccess(order);
    }
}
