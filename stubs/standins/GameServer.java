// Stand-in for the game server (HTTPS on 127.0.0.1:18443), answering what the payment SDK's core
// sends: authorize, x_uid, migration code, password, verify and migration, third-party verify (no
// player is ever linked to an account, so it is refused), client logs, and the
// transaction log's posts. Accounts live in memory. Requests under /v1.0/ must carry X-Key (a
// Base64 X.509 EC public key) and X-Signature, its SHA256withECDSA signature of
// "METHOD /path?query\nbody". The certificate is the keystore named by javax.net.ssl.trustStore.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

    public static final int PORT = 18443;
    public static final String URL = "https://127.0.0.1:" + PORT;

    /** Bodies posted to /develop/log, in order. */
    public static final List<JSONObject> logs = new ArrayList<>();

    static class Account {
        String uuid, key, deviceId, accountId, xuid, xAppId, password, code;
    }

    static final Map<String, Account> byUuid = new HashMap<>();
    static final Map<String, Account> byKey = new HashMap<>();
    static final Map<String, Account> byCode = new HashMap<>();
    static final Map<String, Account> byToken = new HashMap<>();
    static final Random random = new Random();
    static HttpsServer server;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", GameServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        } catch (BindException e) {
            // already serving, started from another class loader of this process
            server = null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JSONObject answer;
        try {
            synchronized (GameServer.class) {
                answer = answer(exchange, body.isEmpty() ? new JSONObject() : new JSONObject(body), body);
            }
            if (answer.has("status")) {
                status = (Integer) answer.remove("status");
            }
        } catch (JSONException e) {
            status = 400;
            answer = error(400, e.toString());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JSONObject error(int status, String message) {
        return new JSONObject(Map.of("status", status, "message", message));
    }

    static JSONObject answer(HttpExchange exchange, JSONObject in, String body) throws JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (path.equals("/develop/log")) {
            logs.add(in);
            return new JSONObject();
        }
        String key = exchange.getRequestHeaders().getFirst("X-Key");
        if (!verify(key, exchange.getRequestHeaders().getFirst("X-Signature"), method + " " + exchange.getRequestURI() + "\n" + body)) {
            return error(401, "Bad signature.");
        }
        Account account = byKey.get(key);
        String uuid = exchange.getRequestHeaders().getFirst("X-Uuid");
        switch (method + " " + path) {
            case "POST /v1.0/auth/authorize":
                if (account == null && uuid == null) {
                    account = new Account();
                    account.uuid = UUID.randomUUID().toString();
                    account.key = key;
                    account.deviceId = in.optString("device_id", null);
                    account.accountId = in.optString("account_id", null);
                    byUuid.put(account.uuid, account);
                    byKey.put(key, account);
                }
                if (account == null || (uuid != null && !uuid.equals(account.uuid))) {
                    return error(401, "Unknown key for this account.");
                }
                return new JSONObject().put("uuid", account.uuid);
            case "POST /v1.0/auth/clientlog":
                return new JSONObject();
            case "POST /v1.0/migration/3rd/user/verify":
                // Nothing the SDK sends links a platform player to an account.
                return error(404, "No account is linked to player " + in.getString("hashed_account_id") + " of platform " + in.getInt("platform") + ".");
            case "POST /v1.0/migration/code/verify": {
                Account source = byCode.get(in.optString("migration_code"));
                if (source == null) {
                    return error(404, "Unknown migration code.");
                }
                if (!Objects.equals(source.password, in.optString("migration_password", null))) {
                    return error(403, "Wrong migration password.");
                }
                String token = UUID.randomUUID().toString();
                byToken.put(token, source);
                return new JSONObject().put("token", token).put("src_uuid", source.uuid);
            }
            case "POST /v1.0/migration": {
                Account source = byToken.remove(in.optString("migration_token"));
                if (source == null || !source.uuid.equals(in.optString("src_uuid"))) {
                    return new JSONObject().put("result", false);
                }
                Account target = byUuid.get(in.optString("dst_uuid"));
                if (target != null && target != source) {
                    byUuid.remove(target.uuid);
                    byKey.remove(target.key);
                }
                byKey.remove(source.key);
                byCode.remove(source.code);
                source.code = null;
                source.key = in.getString("token").replaceAll("-----[A-Z ]+-----|\\s", "");
                source.deviceId = in.optString("device_id", null);
                byKey.put(source.key, source);
                return new JSONObject().put("result", true);
            }
        }
        if (account == null) {
            return error(401, "Not authorized.");
        }
        switch (method + " " + path) {
            case "POST /v1.0/auth/x_uid":
                account.xuid = in.getString("x_uid");
                account.xAppId = in.getString("x_app_id");
                // fall through
            case "GET /v1.0/auth/x_uid":
                if (account.xuid == null) {
                    return error(404, "No x_uid registered.");
                }
                return new JSONObject().put("x_uid", account.xuid).put("x_app_id", account.xAppId);
            case "GET /v1.0/migration/code":
                if (account.code == null || !"renew=0".equals(query)) {
                    byCode.remove(account.code);
                    account.code = String.format("%010d", random.nextInt(Integer.MAX_VALUE));
                    byCode.put(account.code, account);
                }
                return new JSONObject().put("migration_code", account.code);
            case "POST /v1.0/migration/password/register":
                account.password = in.getString("migration_password");
                return new JSONObject();
            default:
                return error(404, "Unknown path " + path + ".");
        }
    }

    static boolean verify(String key, String signature, String text) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
            verifier.update(text.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }
}
