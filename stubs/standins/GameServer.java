// Stand-in for the game server (HTTPS on 127.0.0.1:18443), answering what the payment SDK's core
// sends: authorize, x_uid, migration code, password, verify and migration, third-party verify (no
// player is ever linked to an account, so it is refused), client logs, the transaction log's posts,
// and what the shop and wallet clients send: age, active device, the gem products (with "welcome",
// 1 until the account's first paid order), orders (created, or the account's unpaid one for the
// product; submitted with a paid store purchase, which adds the product's gems), and the gem balance
// and history. Accounts live in memory. Requests under /v1.0/ must carry X-Key (a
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All the static maps, counters and accounts below are read and changed only inside the lock on
 * GameServer.class that handle takes, which is also the monitor of the static synchronized start.
 */
public class GameServer {

    public static final int PORT = 18443;
    public static final String URL = "https://127.0.0.1:" + PORT;

    /** Bodies posted to /develop/log, in order. */
    public static final List<JSONObject> logs = new ArrayList<>();

    /**
     * The server-side state of one player. key is the Base64 public key that signs its requests
     * and changes on migration; code and password are for migration; gems is the balance; history
     * is newest first.
     */
    static class Account {
        String uuid, key, deviceId, accountId, xuid, xAppId, password, code;
        JSONObject age, device;
        int gems;
        /**
         * LinkedHashMap keeps orders in creation order, so unpaid finds the oldest open order and
         * the unfinished list comes out oldest first.
         */
        final Map<String, JSONObject> orders = new LinkedHashMap<>();
        final List<JSONObject> history = new ArrayList<>();
    }

    /** The gem products: id → gems. */
    static final Map<String, Integer> PRODUCTS = Map.of("gem_100", 100, "gem_550", 550);
    /**
     * One counter across all accounts, so order ids run order-1, order-2 and so on, and are unique
     * for the life of the process.
     */
    static int orderCount;

    /**
     * These are indexes into the same Account objects. byToken holds one-shot migration tokens,
     * which are removed when used.
     */
    static final Map<String, Account> byUuid = new HashMap<>();
    static final Map<String, Account> byKey = new HashMap<>();
    static final Map<String, Account> byCode = new HashMap<>();
    static final Map<String, Account> byToken = new HashMap<>();
    static final Random random = new Random();
    /**
     * Stays null until a bind succeeds, so start both skips a second start and lets a failed one
     * be tried again.
     */
    static HttpsServer server;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            // The trust store file doubles as the server's key store, so it must be PKCS12 and
            // hold the private key and certificate; an unset store property ends in
            // IllegalStateException.
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            // No trust managers are given, so the server asks for no client certificates; callers
            // are identified only by the X-Key signature.
            ssl.init(keys.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", GameServer::handle);
            // Requests run on several threads at once, which is why handle serialises all account
            // work under the class lock.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        } catch (BindException e) {
            // already serving, started from another class loader of this process
            server = null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The body is read outside the lock. A "status" entry in the answer becomes the HTTP code and
     * is removed; otherwise the code is 200. A body that is not a JSON object, or a missing
     * required field, raises JSONException and gives 400 with the exception text.
     */
    static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JSONObject answer;
        try {
            synchronized (GameServer.class) {
                answer = answer(exchange, body.isEmpty() ? new JSONObject() : new JSONObject(body), body);
            }
            if (answer.has("status")) {
                // error stores status as an int, so this cast matches what error puts in.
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

    /**
     * handle strips status out into the HTTP code, so the client receives only {"message": ...}.
     */
    static JSONObject error(int status, String message) {
        return new JSONObject(Map.of("status", status, "message", message));
    }

    /**
     * /develop/log is the only path that needs no signature. The first switch holds the routes
     * that can run before the key belongs to an account. The second switch holds the routes that
     * need one.
     */
    static JSONObject answer(HttpExchange exchange, JSONObject in, String body) throws JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (path.equals("/develop/log")) {
            logs.add(in);
            return new JSONObject();
        }
        String key = exchange.getRequestHeaders().getFirst("X-Key");
        // The signed text uses the raw URI as sent, query included. For example, a bodyless
        // balance call signs "GET /v1.0/wallet/balance\n". Missing headers fail inside verify and
        // give 401.
        if (!verify(key, exchange.getRequestHeaders().getFirst("X-Signature"), method + " " + exchange.getRequestURI() + "\n" + body)) {
            return error(401, "Bad signature.");
        }
        Account account = byKey.get(key);
        String uuid = exchange.getRequestHeaders().getFirst("X-Uuid");
        switch (method + " " + path) {
            // An unknown key with no X-Uuid registers a fresh account. A known key gets its uuid
            // back. An unknown key with X-Uuid, or a known key with someone else's uuid, gets 401.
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
            // Answers empty and stores nothing, and needs no registered account.
            case "POST /v1.0/auth/clientlog":
                return new JSONObject();
            // If hashed_account_id or platform is missing, getString and getInt throw, so the
            // answer is 400 rather than 404.
            case "POST /v1.0/migration/3rd/user/verify":
                // Nothing the SDK sends links a platform player to an account.
                return error(404, "No account is linked to player " + in.getString("hashed_account_id") + " of platform " + in.getInt("platform") + ".");
            // Objects.equals compares the passwords. For an account that never registered one,
            // only a request without migration_password passes, because optString then gives null
            // on both sides. Each successful verify issues a new token.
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
                // remove uses up the token even when src_uuid does not match, so a failed
                // migration needs a new verify.
                Account source = byToken.remove(in.optString("migration_token"));
                if (source == null || !source.uuid.equals(in.optString("src_uuid"))) {
                    return new JSONObject().put("result", false);
                }
                Account target = byUuid.get(in.optString("dst_uuid"));
                // The account under dst_uuid, if it differs from the source, is dropped from both
                // indexes, along with its gems and orders. The source keeps its uuid and takes
                // over the new key.
                if (target != null && target != source) {
                    byUuid.remove(target.uuid);
                    byKey.remove(target.key);
                }
                byKey.remove(source.key);
                // Dropping the code means the same migration code cannot move the account a second
                // time.
                byCode.remove(source.code);
                source.code = null;
                // Strips the PEM armour lines and all whitespace, so "-----BEGIN PUBLIC
                // KEY-----\nMFk...\n-----END PUBLIC KEY-----" becomes "MFk...", the same form as
                // X-Key.
                source.key = in.getString("token").replaceAll("-----[A-Z ]+-----|\\s", "");
                source.deviceId = in.optString("device_id", null);
                byKey.put(source.key, source);
                return new JSONObject().put("result", true);
            }
        }
        // From here on, the signing key must already belong to an account.
        if (account == null) {
            return error(401, "Not authorized.");
        }
        switch (method + " " + path) {
            // The POST stores both fields and then falls through, so it answers the same way the
            // GET does.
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
                // The code is kept only when one exists and the query is exactly "renew=0".
                // Otherwise a new code replaces the old one, and the old one stops working.
                if (account.code == null || !"renew=0".equals(query)) {
                    byCode.remove(account.code);
                    // Zero-padded to ten digits; for example, 4821 becomes "0000004821".
                    account.code = String.format("%010d", random.nextInt(Integer.MAX_VALUE));
                    byCode.put(account.code, account);
                }
                return new JSONObject().put("migration_code", account.code);
            case "POST /v1.0/migration/password/register":
                account.password = in.getString("migration_password");
                return new JSONObject();
            case "POST /v1.0/user/age":
                account.age = in;
                return new JSONObject();
            case "POST /v1.0/user/device":
                // A copy of the body, so later changes to the reply don't touch the request. It
                // adds the X-Device-Id header and a timestamp in milliseconds, then falls through
                // to answer with the stored device.
                account.device = new JSONObject(in.toString()).put("device_id", exchange.getRequestHeaders().getFirst("X-Device-Id"))
                        .put("updated_at", System.currentTimeMillis());
                // fall through
            case "GET /v1.0/user/device":
                // A GET before any POST gives 404.
                return account.device == null ? error(404, "No active device.") : account.device;
            case "GET /v1.0/shop/products": {
                JSONArray products = new JSONArray();
                // Map.of has no fixed iteration order, so the ids are sorted to list gem_100
                // before gem_550 every time.
                for (String id : new java.util.TreeSet<>(PRODUCTS.keySet())) {
                    products.put(new JSONObject().put("product_id", id).put("gems", PRODUCTS.get(id)).put("payload", "gems=" + PRODUCTS.get(id)));
                }
                boolean paid = account.orders.values().stream().anyMatch(o -> o.optString("status").equals("submitted"));
                // welcome is the string "1" until any order of the account is submitted, then "0".
                return new JSONObject().put("welcome", paid ? "0" : "1").put("products", products);
            }
            case "POST /v1.0/shop/order": {
                String productId = in.getString("product_id");
                if (!PRODUCTS.containsKey(productId)) {
                    return error(404, "Unknown product " + productId + ".");
                }
                // The oldest open order for the product is reused and flagged existing, so
                // repeated taps don't pile up orders. Price and currency are recorded only on
                // creation, as "" when details is absent.
                JSONObject order = unpaid(account, productId);
                boolean existing = order != null;
                if (!existing) {
                    order = newOrder(account, productId);
                    JSONObject details = in.optJSONObject("details");
                    order.put("price", details == null ? "" : details.optString("price")).put("currency", details == null ? "" : details.optString("currency_code"));
                }
                return new JSONObject().put("order", order).put("existing", existing);
            }
            case "POST /v1.0/shop/order/submit": {
                String productId = in.getString("product_id");
                if (!PRODUCTS.containsKey(productId)) {
                    return error(404, "Unknown product " + productId + ".");
                }
                // The order is looked up by order_id, then as the oldest open order for the
                // product, then created. So a paid purchase that never made an order is still
                // credited.
                JSONObject order = account.orders.get(in.optString("order_id"));
                if (order == null) {
                    order = unpaid(account, productId);
                }
                if (order == null) {
                    order = newOrder(account, productId);
                }
                if (order.optString("status").equals("submitted")) {
                    // Sending the same purchase again returns the order without adding gems a
                    // second time. A different token on a paid order gives 409.
                    if (order.optString("purchase_token").equals(in.getString("purchase_token"))) {
                        return new JSONObject().put("order", order);
                    }
                    return error(409, "Order " + order.getString("order_id") + " is already paid.");
                }
                if (!order.getString("product_id").equals(productId)) {
                    return error(409, "Order " + order.getString("order_id") + " is for another product.");
                }
                order.put("status", "submitted").put("purchase_id", in.getString("purchase_id")).put("purchase_token", in.getString("purchase_token"));
                // For example, a fresh account with 100 gems that submits gem_550 ends with 650,
                // and the new history entry at index 0 records balance 650.
                account.gems += PRODUCTS.get(productId);
                account.history.add(0, new JSONObject().put("order_id", order.getString("order_id")).put("product_id", productId)
                        .put("gems", PRODUCTS.get(productId)).put("balance", account.gems).put("time", System.currentTimeMillis()));
                return new JSONObject().put("order", order);
            }
            case "GET /v1.0/shop/orders/unfinished": {
                JSONArray orders = new JSONArray();
                // Lists only orders still "created", oldest first.
                account.orders.values().stream().filter(o -> o.optString("status").equals("created")).forEach(orders::put);
                return new JSONObject().put("orders", orders);
            }
            case "GET /v1.0/shop/order/submitted": {
                // param gives "" when order_id is absent, which matches no order, so the answer is
                // 404.
                JSONObject order = account.orders.get(param(query, "order_id"));
                if (order == null || !order.optString("status").equals("submitted")) {
                    return error(404, "No submitted order " + param(query, "order_id") + ".");
                }
                return new JSONObject().put("order", order);
            }
            case "GET /v1.0/wallet/balance":
                return new JSONObject().put("gems", account.gems);
            case "GET /v1.0/wallet/history": {
                int offset = Integer.parseInt(param(query, "offset"));
                // For example, with 5 entries, offset 2 and limit 10, end is min(5, 12) = 5 and
                // entries 2 to 4 are returned. With offset 7 the list is empty, and total is still
                // 5.
                int end = Math.min(account.history.size(), offset + Integer.parseInt(param(query, "limit")));
                return new JSONObject().put("total", account.history.size()).put("offset", offset)
                        .put("history", new JSONArray(offset < end ? account.history.subList(offset, end) : List.of()));
            }
            default:
                return error(404, "Unknown path " + path + ".");
        }
    }

    /**
     * Returns the first "created" order for the product in creation order, or null.
     */
    static JSONObject unpaid(Account account, String productId) {
        return account.orders.values().stream()
                .filter(o -> o.optString("product_id").equals(productId) && o.optString("status").equals("created"))
                .findFirst().orElse(null);
    }

    /**
     * The returned object is the stored one, so later puts of price or status change the account's
     * order too.
     */
    static JSONObject newOrder(Account account, String productId) throws JSONException {
        JSONObject order = new JSONObject().put("order_id", "order-" + (++orderCount)).put("product_id", productId)
                .put("gems", PRODUCTS.get(productId)).put("status", "created");
        account.orders.put(order.getString("order_id"), order);
        return order;
    }

    /**
     * Returns the first matching value, URL-decoded as UTF-8. It returns "" when the name is
     * absent or there is no query. Matching name plus "=" keeps "limit" from matching
     * "limits=...".
     */
    static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /**
     * Any failure gives false rather than an exception: a null or malformed Base64 value, a key
     * that is not EC, or a bad signature. The signature is expected in the DER form that Java's
     * SHA256withECDSA uses.
     */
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
