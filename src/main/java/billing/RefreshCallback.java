/*
 * Runs the same Runnable on both success and error, ignoring the data and the error details; the
 * owner argument is not stored.
 */
package billing;

import common.ResultCallback;

public class RefreshCallback implements ResultCallback {
    public final Runnable callback;

    public RefreshCallback(shop.ShopClient pOwner, Runnable pCallback) {
        callback = pCallback;
    }

    @Override
    public void onSuccess(Object pData) {
        callback.run();
    }

    @Override
    public void onError(int pErrorCode, String pErrorMsq) {
        callback.run();
    }
}
