/*
 * Ties the SDK together: initialize builds the Config and MigrationManager, stores the one
 * instance and then builds the shop and wallet clients on it. Account, xuid and migration calls go
 * straight to the manager. Age and device calls, and the shop's calls, go through request. request
 * takes a request object from the manager, sets the JSON body, sends it to the base URL plus the
 * path and parses the answer with the given function.
 */
package sdk;

import android.content.Context;

import auth.ApiCallback;

import billing.GooglePlayBackend;

import core.ClearCallback;
import core.Config;
import core.MigrationManager;
import core.TransactionLog;

import http.AuthorizedHttpRequest;
import http.HttpRequest;

import java.security.GeneralSecurityException;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import migration.VerifyResult;

import model.MigrationToken;

import org.json.JSONObject;

import shop.ShopClient;

import wallet.WalletClient;

/**
 * The SDK's entry point: set up once by initialize, then reached through getInstance. Account
 * calls go to the MigrationManager, the others to the game server.
 */
public class SdkClient {
    /**
     * Set by initialize and null before it, so getInstance returns null until then.
     */
    public static SdkClient instance;

    public final MigrationManager manager;

    public SdkClient(MigrationManager manager) {
        this.manager = manager;
    }

    /**
     * ext: "serverUrl" is the game server's base URL; "isTestUser" ("true"/"false") turns the
     * transaction log on.
     */
    public static void initialize(Context context, String appId, String appSecret, Map<String, Object> ext) {
        Config config = new Config();
        config.appId = appId;
        config.appSecret = appSecret;
        // A missing serverUrl leaves the base URL null; a value that is not a String throws
        // ClassCastException.
        config.baseUrl = (String) ext.get("serverUrl");
        // Only the String "true" turns the log on; a Boolean true or any other value leaves it
        // off.
        TransactionLog.enabled = "true".equals(ext.get("isTestUser"));
        // instance is set before the lines below because initLifecycle, ShopClient and
        // WalletClient all read it.
        instance = new SdkClient(new MigrationManager(context, config));
        Map<String, String> common = new HashMap<>();
        common.put("device_id", core.DeviceInfo.deviceId);
        common.put("device_model", core.DeviceInfo.model);
        common.put("gamelib_version", getVersion());
        TransactionLog.initLifecycle(appId, instance.getStoreType(), common);
        ShopClient.instance = new ShopClient(context, instance, new GooglePlayBackend());
        WalletClient.instance = new WalletClient(instance);
    }

    public static String getVersion() {
        return MigrationManager.getVersionName();
    }

    public static SdkClient getInstance() {
        return instance;
    }

    /**
     * Sends a signed request to the game server; parse turns its JSON answer into the result.
     */
    public <T> void request(String method, String path, JSONObject body, common.ResultCallback<T> callback, Function<JSONObject, T> parse) {
        HttpRequest request = manager.createRequest();
        // A null body sends the request without one, as the GET calls do.
        if (body != null) {
            request.setBody(body.toString());
        }
        // The path is appended to the base URL as it is, with no separator added.
        request.send(method, manager.getConfig().getBaseUrl() + path, new ApiCallback<T>(callback) {
            @Override
            protected T parse(JSONObject json) {
                // The parse function decides the result type; the Void calls pass one that returns
                // null.
                return parse.apply(json);
            }
        });
    }

    public String getUuid() {
        return manager.getUuid();
    }

    /**
     * The user that shop orders are saved under.
     */
    public String getUserId() {
        return getUuid();
    }

    public String getAppId() {
        return manager.getAppId();
    }

    public String getCountryCode() {
        // Empty when the default locale has no country.
        return Locale.getDefault().getCountry();
    }

    public String getCurrencyCode() {
        // Currency.getInstance throws IllegalArgumentException when the default locale's country
        // is not a supported one.
        return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
    }

    public String getStoreType() {
        return "GooglePlay";
    }

    public boolean isAuthorized() {
        return getUuid() != null;
    }

    public boolean isDeviceChanged() {
        return manager.hasDeviceIdChanged();
    }

    public boolean isDeviceCompromised() {
        return manager.isDeviceFlagged();
    }

    public void authorize(String userAgent, ResultCallback<Void> callback) {
        manager.authorize(userAgent, callback);
    }

    public void resetAuthorization(ClearCallback<Boolean> callback) {
        manager.clearStorageAsync(callback);
    }

    public void registerAge(boolean isMinor, String birthday, ResultCallback<Void> callback) {
        // JSONObject.NULL stands in for a missing birthday because Map.of rejects null values, so
        // the key is still sent, as JSON null.
        JSONObject body = new JSONObject(Map.of("is_minor", isMinor, "birthday", birthday == null ? JSONObject.NULL : birthday));
        request("POST", "/v1.0/user/age", body, callback, json -> null);
    }

    /**
     * Makes this device the account's active device.
     */
    public void updateActiveDevice(ResultCallback<DeviceInfo> callback) {
        JSONObject body = new JSONObject(Map.of("model", core.DeviceInfo.model, "manufacturer", core.DeviceInfo.manufacturer, "os", core.DeviceInfo.osVersion));
        request("POST", "/v1.0/user/device", body, callback, DeviceInfo::new);
    }

    public void requestActiveDeviceInfo(ResultCallback<DeviceInfo> callback) {
        request("GET", "/v1.0/user/device", null, callback, DeviceInfo::new);
    }

    /**
     * The text signed with this device's key, as requests are; null for a null text.
     */
    public String sign(String text) {
        try {
            // Signs with the secondary key of the manager's request config; a
            // GeneralSecurityException gives null, the same as a null text.
            return text == null ? null : AuthorizedHttpRequest.sign(manager.buildRequestConfig().secondaryKey, text);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public void registerXuid(String xuid, String signature, ResultCallback<Void> callback) {
        Map<String, String> data = new HashMap<>();
        data.put("x_uid", xuid);
        data.put("x_app_id", signature);
        manager.verifyXUid(data, callback);
    }

    /**
     * renew other than 0 asks the server again instead of answering the stored values.
     */
    public void queryXuid(int renew, ResultCallback<XuidInfo> callback) {
        if (renew != 0) {
            // Any renew other than 0, such as 1 or -1, hands nulls to restoreXUid before the
            // fetch.
            manager.storage.restoreXUid(null, null);
        }
        manager.fetchXUid(new core.Callback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> data) {
                // The manager's map is wrapped as it is in an XuidInfo.
                callback.onSuccess(new XuidInfo(data));
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        });
    }

    public void requestMigrationCode(int renew, ResultCallback<String> callback) {
        manager.requestMigrationCode(renew, callback);
    }

    /**
     * The result is the server's MigrationToken.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void requestMigration(String code, String password, ResultCallback<VerifyResult> callback) {
        // The raw cast lets the manager's callback deliver its own result type; completeMigration
        // then expects that result to be a MigrationToken.
        manager.verifyMigrationCode(code, password, (ResultCallback) callback);
    }

    public void completeMigration(VerifyResult result, ResultCallback<Void> callback) {
        // A VerifyResult of any other class throws ClassCastException here.
        manager.startMigration((MigrationToken) result, callback);
    }

    public void registerMigrationPassword(String password, ResultCallback<Void> callback) {
        manager.registerMigrationPassword(password, callback);
    }
}
