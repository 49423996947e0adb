/*
 * Adds ECDSA request signing to HttpRequest. The constructor stores the Base64 private key and
 * sets X-Key, and request signs just before the parent class opens the connection.
 */
package http;

import android.util.Base64;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * A request signed with the device key: X-Signature is the SHA256withECDSA signature of
 * "METHOD /path?query\nbody", and X-Key the public key that checks it.
 */
public class AuthorizedHttpRequest extends HttpRequest {

    public final String secret;

    public AuthorizedHttpRequest(String publicKey, String secret) {
        this.secret = secret;
        addHeader("X-Key", publicKey);
    }

    public void addHeader(String name, String value) {
        // A null value is dropped, so a missing public key sends no X-Key header rather than an
        // empty one.
        if (value != null) {
            headers.put(name, value);
        }
    }

    @Override
    public void request(String method, String url, HttpCallback callback, int timeoutMs) {
        try {
            addHeader("X-Signature", sign(secret, method + " " + new URL(url).getFile() + "\n" + (body == null ? "" : body)));
        } catch (GeneralSecurityException | MalformedURLException e) {
            // Nothing is sent when signing or URL parsing fails; the callback gets a null response
            // and the exception text.
            callback.onResponse(null, e.toString());
            return;
        }
        super.request(method, url, callback, timeoutMs);
    }

    /**
     * The SHA256withECDSA signature of the text with the private key (PKCS#8, Base64), in Base64.
     */
    public static String sign(String secret, String text) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(secret, Base64.NO_WRAP))));
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }
}
