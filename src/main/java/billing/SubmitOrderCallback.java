/*
 * Takes the purchase record produced by the submit step and consumes it through the task's client,
 * passing control on to SubmitCallback. On error it fails the "Shop.submit" log entry and notifies
 * the task's listener.
 */
package billing;

import core.TransactionLog;

import common.ResultCallback;

import shop.ShopClient;

public class SubmitOrderCallback implements ResultCallback {
    public final ShopClient.Task task;

    public SubmitOrderCallback(ShopClient.Task task) {
        this.task = task;
    }

    @Override
    public void onError(int code, String message) {
        if (TransactionLog.isEnabled()) {
            TransactionLog.TranEntry tran = TransactionLog.findTran("Shop.submit");
            tran.failWithCode(code, message);
        }

        if (task.listener != null) {
            task.listener.onError(code, message);
        }
    }

    @Override
    public void onSuccess(Object orderRecord) {
        PurchaseRecord record = (PurchaseRecord) orderRecord;
        // The consume result reaches the listener only through SubmitCallback, which reaches the
        // task through this object.
        task.client.consumePurchase(record, new
                SubmitCallback(this));
    }
}
