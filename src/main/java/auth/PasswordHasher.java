/*
 * Hashes a password by delegating to DeviceInfo.DeviceCrypto.hashAccountId.
 */
package auth;

import core.DeviceInfo;

public class PasswordHasher {
    public static String hash(String password) {
        return DeviceInfo.DeviceCrypto.hashAccountId(password);
    }
}
