/*
 * Authorizes with the base request unchanged, adding no body fields.
 */
package auth;

/**
 * Authorizes with the stored uuid and the key pair kept with it.
 */
public class LocalAuthenticator extends Authenticator {

    public LocalAuthenticator(AuthConfig config) {
        super(config);
    }
}
