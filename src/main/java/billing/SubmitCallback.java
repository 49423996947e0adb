/*
 * Last step of a shop submit, run after the purchase has been consumed. It closes the
 * "Shop.submit" transaction-log entry as failed or completed, when logging is enabled, and
 * forwards the outcome to the listener of the parent's task.
 */
package billing;

import core.TransactionLog;

import common.ResultCallback;

public class SubmitCallback implements ResultCallback {
    public final SubmitOrderCallback parent;

    public SubmitCallback(SubmitOrderCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onError(int code, String message) {
        if (TransactionLog.isEnabled()) {
            TransactionLog.TranEntry tran = TransactionLog.findTran("Shop.submit");
            tran.failWithCode(code, message);
        }

        if (parent.task.listener != null) {
            parent.task.listener.onError(code, message);
        }
    }

    @Override
    public void onSuccess(Object result) {
        if (TransactionLog.isEnabled()) {
            TransactionLog.TranEntry tran = TransactionLog.findTran("Shop.submit");
            tran.complete();
        }

        if (parent.task.listener != null) {
            // Success is forwarded with a null result, so the listener learns only that the submit
            // finished.
            parent.task.listener.onSuccess(null);
        }
    }
}
