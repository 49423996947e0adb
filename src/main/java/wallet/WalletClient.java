/*
 * Sends the wallet's balance and history GET requests through the shared SdkClient, passing the
 * caller's callback together with the matching result type's constructor.
 */
package wallet;

import common.ResultCallback;

import sdk.SdkClient;

/**
 * The account's gem wallet on the game server.
 */
public class WalletClient {
    /**
     * This class never assigns the static field, so getInstance returns whatever was stored there,
     * or null until then.
     */
    public static WalletClient instance;

    public final SdkClient sdk;

    public WalletClient(SdkClient sdk) {
        this.sdk = sdk;
    }

    public static WalletClient getInstance() {
        return instance;
    }

    public void queryBalance(ResultCallback<BalanceInfo> callback) {
        sdk.request("GET", "/v1.0/wallet/balance", null, callback, BalanceInfo::new);
    }

    /**
     * Newest first, from offset, at most limit entries.
     */
    public void queryHistory(int offset, int limit, ResultCallback<HistoryInfo> callback) {
        // offset and limit are joined into the query string as plain decimal ints, so a negative
        // or zero value is sent as is.
        sdk.request("GET", "/v1.0/wallet/history?offset=" + offset + "&limit=" + limit, null, callback, HistoryInfo::new);
    }
}
