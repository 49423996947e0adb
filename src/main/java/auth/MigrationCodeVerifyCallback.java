/*
 * Parses a verification reply exactly as ThirdPartyVerifyCallback does, into a token and src_uuid.
 */
package auth;

import core.Callback;

import model.MigrationToken;

public class MigrationCodeVerifyCallback extends ThirdPartyVerifyCallback {

    public MigrationCodeVerifyCallback(String clientKey, Callback<MigrationToken> callback) {
        super(clientKey, callback);
    }
}
