/*
 * Sets up device identity, preference storage and optional GooglePlayGames auto-migration, then
 * sends the SDK's authorization, account-migration, x_uid and client-log requests to the
 * configured base URL. The constructor reads the storage mode from storage.usesPreferences(), and
 * that mode later decides in createAuthenticator, buildRequestConfig, saveUuid and postMigration
 * whether keys come from deviceInfo or from storage. Every HTTP call starts from createRequest,
 * which builds an authenticated request from buildRequestConfig and adds the configured headers.
 * The autoMigrating flag, set in the constructor and cleared only by completeAutoMigration, blocks
 * authorize and startMigration while the GooglePlayGames flow runs; migrationLock and verifyLock
 * reject overlapping authorize and postMigration calls with 17219.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import http.AuthorizedHttpRequest;
import http.HttpRequest;

import auth.AuthCallback;
import auth.AuthConfig;
import auth.Authenticator;
import core.DeviceInfo;
import auth.LocalAuthenticator;
import auth.MigrationCallback;
import auth.MigrationCodeCallback;
import auth.MigrationCodeVerifyCallback;
import auth.OperationLock;
import auth.PasswordHasher;
import auth.PasswordRegisterCallback;
import auth.PostMigrationCallback;
import auth.RemoteAuthenticator;
import auth.RequestParams;
import auth.ServerConfig;
import auth.StorageHelper;
import auth.ThirdPartyVerifyCallback;
import auth.XUidCallback;
import auth.XUidFetchCallback;

import model.MigrationToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Core SDK 初期化処理およびプロセス統括
 * <p>
 * Core SDKの初期化および各種処理の統括を行うクラスです。
 */
public class MigrationManager {

    public static final int DEFAULT_CODE = 8015;

    public Config config = null;

    /**
     * Static, so it is shared by all instances; it holds one title::slack key per log accepted by
     * sendLog, so each pair is accepted at most once for the lifetime of the class and at most 20
     * keys are ever accepted.
     */
    public static List<String> loggedKeys = new ArrayList<>();

    public StorageHelper storage = null;

    // Device and key information
    public DeviceInfo deviceInfo = null;

    /**
     * Set true by saveUuid once its probe commit succeeds, and reset to false by clearStorage
     * along with pending.
     */
    public boolean uuidSaved = false;
    public boolean pending = false;

    public PlayGamesHelper playGames = null;

    /**
     * Set in the constructor when the storage helper reports its preferences missing; read back
     * through hasStorageFailedFlag.
     */
    public boolean storageFailed = false;

    /**
     * True from the constructor's auto-migration start until the first completeAutoMigration call;
     * while true, authorize and startMigration refuse with 900003.
     */
    public boolean autoMigrating = false;

    /**
     * Held while authorize runs, so a second authorize gets 17219; authorize itself releases it
     * only on the auto-migration refusal path.
     */
    public OperationLock migrationLock = new OperationLock();

    /**
     * Acquired by postMigration; a call that finds it held gets 17219 and sends nothing.
     */
    public OperationLock verifyLock = new OperationLock();

    public OperationLock spareLock = new OperationLock();

    /**
     * Constructs an instance of MigrationManager.
     *
     * @param context the context.
     * @param config configuration.
     */
    public MigrationManager(Context context, Config config) {
        // Order matters here: deviceInfo and storage must exist before the key, device-id and
        // auto-migration checks below, all of which read them.
        Logger.info("Core", "version:1.5.16");
        this.config = config;

        deviceInfo = new DeviceInfo(context, getConfig().getAppId(), getConfig().getAppKey(), getConfig().getAppSecret());


        storage = new StorageHelper(context, getConfig().getStorageName());
        // Missing preferences are only flagged and reported; construction continues with the same
        // storage object.
        if (storage.isPrefsMissing()) {
            storageFailed = true;
            logError("WGL_AND_PREF_NULL", "mPref is Null", "<!subteam^SUBTEAM_ID>");
        }


        // In preferences mode the key pair is regenerated on every construction, while the other
        // mode reuses the keys held in storage.
        if (storage.usesPreferences()) {
            deviceInfo.regenerateKeys();
        }

        // With no stored device id, a new one is generated and written off the calling thread
        // through saveDeviceId; stored prefs are loaded only when an id already exists. A null
        // generated id is neither saved nor reported.
        if (storage.getDeviceId() == null) {
            final String devid = deviceInfo.generateDeviceId();
            if (devid != null) {
                AsyncRunner.runAsync(() -> MigrationManager.this.saveDeviceId(devid));
            }
        } else {
            storage.loadFromPrefs();
        }

        // Auto-migration is armed only when GooglePlayGames is enabled and storage is in
        // preferences mode. In the other mode the helper still initializes, but
        // requestPlayGamesAuth returns at once and completeAutoMigration only logs, because
        // autoMigrating stays false.
        if (config.isPlatformEnabled("GooglePlayGames")) {
            if (storage.usesPreferences()) {
                Logger.info("Core", "[AutoMigration] TRY_START");
                autoMigrating = true;
                if (TransactionLog.isEnabled()) {
                    TransactionLog.startTran("Payment.autoMigration");
                }
                ResultNotifier.getInstance().post(210001, "Start automatic migration of gamelib authentication data by google-play-games.");
            }

            playGames = new PlayGamesHelper();
            playGames.initialize(context, this::onPlayGamesAuthorized);
        } else {
            Logger.info("Core", "[Core] Not supported google play games.");
        }

        // uuid and xuid are attached to the shared transaction-log context so later entries carry
        // them; an empty xuid is left out.
        TransactionLog.LogContext.put("uuid", getUuid());
        String xuid = storage.getXUid();
        if (!TextUtils.isEmpty(xuid)) {
            TransactionLog.LogContext.put("xuid", xuid);
        }
    }

    /**
     * Callback from PlayGamesHelper.initialize. A failed authorization ends auto-migration as a
     * failure with 210006; an already-initialized helper ends it as a success with 210004 without
     * contacting the server; otherwise the server-token step starts.
     */
    private void onPlayGamesAuthorized(Boolean authenticated) {
        if (!authenticated) {
            Logger.info("Core", "[Google PlayGames] Failed authorize ");
            completeAutoMigration(false, 210006, "Failed authorize.");
            return;
        }

        TransactionLog.LogContext.put("pgs", playGames.getPlayerId());

        if (playGames.isInitialized()) {
            Logger.info("Core", "[Google PlayGames] isInitialized == true ");
            completeAutoMigration(true, 210004, "Canceled because it has already been executed.");
        } else {
            requestPlayGamesAuth();
        }
    }

    /**
     * Each precondition below that fails ends auto-migration with success=true and code 210004, so
     * these cancellations close the transaction as succeeded, not failed. Only when all pass is a
     * server auth token requested for the configured OAuth2 web client id, and the id is carried
     * into onServerAuthToken for its error message.
     */
    public final void requestPlayGamesAuth() {

        if (!autoMigrating) {
            return;
        }

        if (!config.isPlatformEnabled("GooglePlayGames")) {
            completeAutoMigration(true, 210004, "Canceled because it doesn't support playgames.");
            return;
        }

        if (!playGames.isAuthenticated()) {
            completeAutoMigration(true, 210004, "Canceled due to playgames authentication failure.");
            return;
        }

        if (playGames.getPlayerId() == null) {
            completeAutoMigration(true, 210004, "Canceled because playgames playerId is not found.");
            return;
        }

        String oauth2WebClientId = config.getOAuth2WebClientId();
        playGames.requestServerAuthToken(oauth2WebClientId, r -> onServerAuthToken(oauth2WebClientId, r));
    }

    /**
     * A null token fails auto-migration with 210003. Otherwise the token and player id are checked
     * by verifyThirdPartyUser with platform value 7 under the Payment.autoMigration transaction,
     * and a returned MigrationToken is posted through postMigration.
     */
    private void onServerAuthToken(String oauth2WebClientId, String serverAuthToken) {

        if (serverAuthToken == null) {
            Logger.info("Core", "[AutoMigration] FAIL (serverAuthToken == null)");
            logError("WGL_AND_AUTO_MIGRATION_FAIL_01", "serverAuthToken == null", "<!subteam^SUBTEAM_ID>");
            if (TransactionLog.isEnabled()) {
                TransactionLog.logError("Failed to get ServerAuthToken. Please check if the OAuth2WebClientId is registered correctly. oauth2WebClientId = " + oauth2WebClientId);
            }
            completeAutoMigration(false, 210003, "Failed automatic migration of gamelib authentication data by google-play-games. (Failed to get ServerAuthToken. Please check if the OAuth2WebClientId is registered correctly.)");
            return;
        }

        verifyThirdPartyUser("Payment.autoMigration", 7, playGames.getPlayerId(), serverAuthToken, new Callback<MigrationToken>() {
            @Override
            public void onError(int code, String message) {
                // Error code 1000 maps to 210005 and any other code to 210004; both close the
                // transaction as failed, and the latter appends the server's code and message.
                Logger.info("Core", "[AutoMigration] FAIL (verify3rdPartyUserAccount)." + "code=" + code + ", message=" + message);
                if (code == 1000) {
                    // タイムアウトの場合は実行できなかったため、タイムアウト通知.
                    completeAutoMigration(false, 210005, "Timeout automatic migration of gamelib authentication data by google-play-games.");
                } else {
                    completeAutoMigration(false, 210004, "Canceled automatic migration of gamelib authentication data by google-play-games because the registered google-play-games account could not be found. " + "code=" + code + ", message=" + message);
                }
            }

            @Override
            public void onSuccess(MigrationToken response) {
                // The migration result goes to a MigrationCallback that holds this manager.
                postMigration("Payment.autoMigration", response, new MigrationCallback(MigrationManager.this));
            }
        });
    }

    /**
     * Guarded by autoMigrating so only the first completion has effect; later calls only write a
     * transaction-log error. The flag is cleared before anything is reported, which unblocks
     * authorize and startMigration, then the transaction is closed as succeeded or failed and the
     * code and message are posted to ResultNotifier with a delay of 100.
     */
    public final void completeAutoMigration(boolean success, int code, String message) {

        if (!autoMigrating) {
            if (TransactionLog.isEnabled()) {
                TransactionLog.logError("playgames double completion callback is executed. " + "code=" + code + ", msg=" + message);
            }
            return;
        }

        autoMigrating = false;
        if (TransactionLog.isEnabled()) {
            if (success) {
                TransactionLog.findTran("Payment.autoMigration").succeed("[" + code + "] " + message);
            } else {
                TransactionLog.findTran("Payment.autoMigration").failWithCode(code, message);
            }
        }
        ResultNotifier.getInstance().postDelayed(code, message, 100);
    }

    /**
     * Passes a null account id, so in preferences mode the RemoteAuthenticator gets no account.
     * Configured headers are added entry by entry; a null header map adds none.
     */
    public AuthorizedHttpRequest createRequest() {

        Authenticator authenticator = createAuthenticator(null);
        AuthorizedHttpRequest request = authenticator.newRequest();

        Map<String, String> customHeaders = getConfig().getHeaders();
        if (customHeaders != null) {
            for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }

        return request;
    }

    /**
     * Preferences mode yields a RemoteAuthenticator carrying accountId; the other mode yields a
     * LocalAuthenticator and ignores accountId. Both take a fresh buildRequestConfig result.
     */
    public Authenticator createAuthenticator(String accountId) {

        Authenticator authenticator;

        if (storage.usesPreferences()) {

            // In preferences mode a non-empty cachedUuid, or else a missing device id, is reported
            // as a storage read failure; either way the authenticator is still built.
            String cachedUuid = storage.cachedUuid;
            if (cachedUuid != null && !cachedUuid.isEmpty()) {
                logError("WGL_AND_STORAGE_READ_FAIL_02", "Storage read failure when authorize() is executed.\u3000cachedUUID=" + storage.cachedUuid, "<!subteam^SUBTEAM_ID>");
            } else if (storage.getDeviceId() == null) {
                logError("WGL_AND_DEVICEID_READ_FAIL_01", "Storage read failure deviceid is executed.", "<!subteam^SUBTEAM_ID>");
            }

            authenticator = new RemoteAuthenticator(buildRequestConfig(), accountId);
        } else {
            authenticator = new LocalAuthenticator(buildRequestConfig());
        }

        return authenticator;
    }

    /**
     * Collects base URL, device fields and credentials into an AuthConfig. The device values are
     * static DeviceInfo fields, read after deviceInfo.refresh() so they reflect the current
     * device. The key pair source depends on the storage mode, and only the non-preferences mode
     * supplies storedAccountId, taken from storage's uuid.
     */
    public final AuthConfig buildRequestConfig() {

        String baseUrl = config.getBaseUrl();
        deviceInfo.refresh();
        String platformName = DeviceInfo.platformName;
        deviceInfo.refresh();
        String appVersion = DeviceInfo.appVersion;
        deviceInfo.refresh();
        String packageName = DeviceInfo.packageName;
        deviceInfo.refresh();
        boolean rooted = DeviceInfo.rooted;
        String manufacturer = DeviceInfo.manufacturer;
        String brand = DeviceInfo.brand;
        String model = DeviceInfo.model;
        RequestParams params = new RequestParams(baseUrl, platformName, appVersion, packageName, rooted, manufacturer, brand, model);
        params.userAgent = config.getUserAgent();
        params.headers = config.getHeaders();

        AuthConfig.AuthConfigBuilder builder = new AuthConfig.AuthConfigBuilder(params);

        builder.appId = deviceInfo.appId;
        builder.appKey = deviceInfo.appKey;
        deviceInfo.refresh();
        builder.deviceId = DeviceInfo.deviceId;

        if (storage.usesPreferences()) {
            builder.primaryKey = deviceInfo.getStoredKey();
            builder.secondaryKey = deviceInfo.getStoredSecret();
        } else {
            builder.primaryKey = storage.getPrimaryKey();
            builder.secondaryKey = storage.getSecondaryKey();
            builder.storedAccountId = storage.getUuid();
        }

        return new AuthConfig(builder);
    }

    /**
     * Writes the id under _devid with a synchronous commit. A null prefs object and a false commit
     * both leave committed false and are reported; the write is not retried.
     */
    public final void saveDeviceId(String devid) {
        Logger.info("Core", "DeviceId:" + devid);

        boolean committed = false;

        SharedPreferences prefs = storage.prefs;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("_devid", devid);
            committed = editor.commit();
        }

        if (!committed) {
            logError("WGL_AND_DEVICEID_SAVE_FAIL_01", "Could not save deviceId to Storage. deviceId=" + devid, "<!subteam^SUBTEAM_ID>");
        }
    }

    /**
     * Sets uuidSaved on the given instance and returns the value passed in.
     */
    public static boolean setUuidSaved(MigrationManager instance, boolean b) {
        instance.uuidSaved = b;
        return b;
    }

    /**
     * Returns whether the probe write committed, not whether the uuid itself was stored. Key and
     * secret are read first, by storage mode, so they can be written back together with the uuid.
     */
    public static boolean saveUuid(MigrationManager instance, String uuid) {

        boolean committed = false;

        String key, secret;

        if (instance.storage.usesPreferences()) {
            key = instance.deviceInfo.getStoredKey();
            secret = instance.deviceInfo.getStoredSecret();
        } else {
            key = instance.storage.getPrimaryKey();
            secret = instance.storage.getSecondaryKey();
        }

        SharedPreferences prefs = instance.storage.prefs;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // A fresh random value is committed only to test that the preferences file accepts
            // writes before the uuid is stored.
            editor.putString("_commit_verify", UUID.randomUUID().toString());
            committed = editor.commit();
        }

        if (!committed) {

            instance.logError("WGL_AND_STORAGE_COMMIT_FAIL_MIGRATION", "Could not save uuid to Storage.", "<!subteam^SUBTEAM_ID>");
        } else {

            // uuidSaved becomes true even when restoreKeys fails; that failure is only reported.
            if (!instance.storage.restoreKeys(key, secret, uuid)) {
                instance.logError("WGL_AND_UUID_SAVE_FAIL_02", "Could not save uuid to Storage.", "<!subteam^SUBTEAM_ID>");
            }
            instance.uuidSaved = true;
        }

        return committed;
    }

    /**
     * Runs on whichever thread calls it, and clearStorageAsync uses a background one; the result
     * always reaches the callback on the main thread. On a failed clear the snapshot is written
     * back and false is delivered, so the old identity survives.
     */
    public final void clearStorage(ClearCallback<Boolean> callback) {

        // save the uuid & key if the processing fails.
        final String primaryKey = storage.getPrimaryKey();
        final String secondaryKey = storage.getSecondaryKey();
        final String uuid = storage.getUuid();
        final String xuid = storage.getXUid();
        final String xAppId = storage.getXAppId();

        if (!storage.clearAll()) {
            storage.restoreKeys(primaryKey, secondaryKey, uuid);
            storage.restoreXUid(xuid, xAppId);
            if (TransactionLog.isEnabled()) {
                TransactionLog.logError("[WGL_AND_STORAGE_CLEAR_FAIL_01]Could not clear Storage.");
            }

            // send slack
            logError("WGL_AND_STORAGE_CLEAR_FAIL_01", "Could not clear Storage.", "<!subteam^SUBTEAM_ID>");

            // execute callback.
            MainThread.runOnMain(() -> callback.onResult(false));

            return;
        }

        // regenerate keys
        KeyPair keyPair = deviceInfo.keyPair;
        // dirtyKeys means no key pair existed beforehand, so there is no previous stored key to
        // compare against.
        boolean dirtyKeys = keyPair == null;
        String prevStoredKey = dirtyKeys ? null : deviceInfo.getStoredKey();
        deviceInfo.regenerateKeys();

        // 鍵生成処理の完了を待つ
        try {
            deviceInfo.keyLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            deviceInfo.keyLock.release();
        }

        // Regeneration counts as successful when a missing key pair now exists, or when the stored
        // key is non-null and differs from the previous one; with no previous key, any non-null
        // key passes. For example, previous key A and current key A gives false. A failed
        // regeneration is only reported; the callback still receives true.
        boolean regenerated = true;
        if (dirtyKeys) {
            if (deviceInfo.keyPair == null) {
                regenerated = false;
            }
        } else {
            String curStoredKey = deviceInfo.getStoredKey();
            if (curStoredKey != null) {
                if (prevStoredKey != null) {
                    regenerated = !prevStoredKey.equals(curStoredKey);
                }
            } else {
                regenerated = false;
            }
        }
        if (!regenerated) {
            logError("WGL_AND_FAIL_GEN_KEYPAIR_01", "KeyPair generation failure.", "<!subteam^SUBTEAM_ID>");
        }

        // After a successful clear the uuid is no longer considered saved.
        uuidSaved = false;
        pending = false;

        // execute callback.
        MainThread.runOnMain(() -> callback.onResult(true));
    }

    /**
     * ストレージの内容を非同期でクリアし、結果をコールバックで通知します。
     *
     * @param callback クリア結果を受け取るコールバック
     */
    public void clearStorageAsync(ClearCallback<Boolean> callback) {
        AsyncRunner.runAsync(() -> MigrationManager.this.clearStorage(callback));
    }

    /**
     * Sends the platform number, the hashed third-party user id and the token to the 3rd-party
     * verify endpoint with a 10000 timeout under tranId; ThirdPartyVerifyCallback turns the reply
     * into a MigrationToken for the callback. A JSON failure is only printed and the request is
     * still sent.
     */
    public final void verifyThirdPartyUser(String tranId, int platform, String tpUserId, String authToken, Callback<MigrationToken> callback) {
        HttpRequest request = createRequest();
        JSONObject body = new JSONObject();
        try {
            body.put("platform", platform);
            body.put("hashed_account_id", DeviceInfo.DeviceCrypto.hashAccountId(tpUserId));
            body.put("access_token", authToken);
            request.setBody(body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.sendWithTimeout(tranId, "POST", config.getBaseUrl() + "/v1.0/migration/3rd/user/verify", new ThirdPartyVerifyCallback(ServerConfig.clientKey, callback), 10000);
    }

    /**
     * Binds a migration token to this device by sending the token, its source uuid, the device id
     * and the public key in PEM form. With a null token the body is an empty JSON object but the
     * request is still sent. The public key comes from deviceInfo in preferences mode and from
     * storage otherwise, and only the non-preferences mode also sends dst_uuid.
     */
    public final void postMigration(String tranId, MigrationToken token, Callback<Void> callback) {
        // 마이그레이션 키 포스팅 진행중이면 종료
        if (!verifyLock.tryAcquire()) {
            // Reached when verifyLock is already held; nothing is sent.
            if (callback != null) {
                callback.onError(17219, "The process is already in progress");
            }
            return;
        }

        HttpRequest request = createRequest();
        JSONObject body = new JSONObject();
        String storedKey = storage.usesPreferences() ? deviceInfo.getStoredKey() : storage.getPrimaryKey();
        try {
            if (token != null) {
                body.put("migration_token", token.getToken());
                body.put("src_uuid", token.getSrcUuid());
                deviceInfo.refresh();
                body.put("device_id", DeviceInfo.deviceId);
                String publicKey = DeviceInfo.DeviceCrypto.toPublicKeyPem(storedKey);
                // The key text is wrapped in PEM header and footer lines, each ending with a
                // newline.
                body.put("token", "-----BEGIN PUBLIC KEY-----\n" + publicKey + "\n-----END PUBLIC KEY-----\n");
                if (!storage.usesPreferences()) {
                    body.put("dst_uuid", getUuid());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.setBody(body.toString());
        // PostMigrationCallback receives the token's source uuid, or null when there is no token.
        request.sendWithTimeout(tranId, "POST", config.getBaseUrl() + "/v1.0/migration", new PostMigrationCallback(this, "Core", new Callback<Boolean>() {

            @Override
            public void onSuccess(Boolean response) {

                // A false result becomes error 900001; true reaches the caller as onSuccess(null).
                // A null callback drops both outcomes.
                if (!response.booleanValue()) {
                    if (callback != null) {
                        callback.onError(900001, "Failed to save gamelib authentication data.");
                    }
                } else if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }
        }, token == null ? null : token.getSrcUuid()), 10000);
    }

    /**
     * 認証処理のプロセスを開始します。 <code>Callback</code> で結果を受けとります。
     *
     * @param userAgent 認証に渡す値
     * @param callback Callbackオブジェクト
     */
    public void authorize(String userAgent, Callback<Void> callback) {

        // The lock is taken before the auto-migration check, so the refusal path below must
        // release it to keep later calls from being rejected.
        if (!migrationLock.tryAcquire()) {
            if (callback != null) {
                callback.onError(17219, "The process is already in progress");
            }
            return;
        }

        // The error is only written to the log when a callback is present.
        if (autoMigrating) {
            if (callback != null) {
                logError("WGL_AND_AUTO_MIG_PROCCESSING_01", "Playgames auto migration in progress", "<!subteam^SUBTEAM_ID>");

                callback.onError(900003, "Playgames auto migration in progress");
            }
            migrationLock.release();
            return;
        }

        // The userAgent argument is passed as createAuthenticator's accountId; AuthCallback
        // receives both this manager and the caller's callback.
        Authenticator authenticator = createAuthenticator(userAgent);
        authenticator.authenticate(new AuthCallback(this, callback));
    }

    /**
     * x_uid と x_app_id を取得します。 保存済みの場合は保存されている値を返します。
     *
     * @param callback Callbackオブジェクト
     */
    public void fetchXUid(Callback<Map<String, String>> callback) {
        // Only when both x_uid and x_app_id are stored is the cached pair returned without a
        // request; if either is missing, both are fetched with GET and XUidFetchCallback handles
        // the reply.
        String xuid = storage.getXUid();
        String xAppId = storage.getXAppId();
        // 保存済みの値があればそのまま返す
        if (xuid != null && xAppId != null) {
            // A null callback with cached values returns without any request.
            if (callback != null) {
                Map<String, String> data = new HashMap<>();
                data.put("x_uid", xuid);
                data.put("x_app_id", xAppId);
                callback.onSuccess(data);
            }
            return;
        }
        HttpRequest request = createRequest();
        String url = config.getBaseUrl() + "/v1.0/auth/x_uid";
        request.send("GET", url, new XUidFetchCallback(this, "Core", callback));
    }

    /**
     * x_uid と x_app_id をサーバに登録します。
     *
     * @param xDataMap x_uid と x_app_id を含むマップ
     * @param callback Callbackオブジェクト
     */
    public void verifyXUid(Map<String, String> xDataMap, Callback<Void> callback) {
        // Sends the two map values as they are; XUidCallback, given this manager, handles the
        // server reply.
        HttpRequest request = createRequest();
        JSONObject body = new JSONObject();
        try {
            body.put("x_uid", xDataMap.get("x_uid"));
            body.put("x_app_id", xDataMap.get("x_app_id"));
            request.setBody(body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = config.getBaseUrl() + "/v1.0/auth/x_uid";
        request.send("POST", url, new XUidCallback(this, "Core", callback));
    }

    /**
     * 引き継ぎトークンを使って引き継ぎを実行します。
     *
     */
    public void startMigration(MigrationToken token, Callback<Void> callback) {

        // Unlike authorize, no lock is taken here; postMigration's verifyLock is the only guard
        // against overlapping posts. The post runs with an empty transaction id.
        if (autoMigrating) {
            if (callback != null) {
                logError("WGL_AND_AUTO_MIG_PROCCESSING_02", "Playgames auto migration in progress", "<!subteam^SUBTEAM_ID>");
                callback.onError(900003, "Playgames auto migration in progress");
            }
            return;
        }
        postMigration("", token, callback);
    }

    /**
     * 引き継ぎコードを取得します。
     *
     */
    public void requestMigrationCode(int renew, Callback<String> callback) {
        HttpRequest request = createRequest();
        // renew is appended as a query parameter exactly as given, for example renew=1 gives
        // /v1.0/migration/code?renew=1.
        String url = config.getBaseUrl() + "/v1.0/migration/code?renew=" + renew;
        request.send("GET", url, new MigrationCodeCallback(ServerConfig.clientKey, callback));
    }

    /**
     * 引き継ぎ用のパスワードを登録します。 パスワードはハッシュ化して送信されます。
     *
     */
    public void registerMigrationPassword(String migrationPassword, Callback<Void> callback) {
        HttpRequest request = createRequest();
        JSONObject body = new JSONObject();
        try {
            // Only the PasswordHasher result goes into the body, never the plain password.
            body.put("migration_password", PasswordHasher.hash(migrationPassword));
            request.setBody(body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = config.getBaseUrl() + "/v1.0/migration/password/register";
        request.send("POST", url, new PasswordRegisterCallback(ServerConfig.clientKey, callback));
    }

    /**
     * 引き継ぎコードとパスワードを検証します。
     *
     */
    public void verifyMigrationCode(String code, String password, Callback<MigrationToken> callback) {
        HttpRequest request = createRequest();
        JSONObject body = new JSONObject();
        try {
            body.put("migration_code", code);
            // A null or empty password leaves migration_password out of the body, so the code is
            // verified alone.
            if (password != null && password.length() > 0) {
                body.put("migration_password", PasswordHasher.hash(password));
            }
            request.setBody(body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.send("POST", config.getBaseUrl() + "/v1.0/migration/code/verify", new MigrationCodeVerifyCallback(ServerConfig.clientKey, callback));
    }

    /**
     * Returns true only when a request is actually sent. It rejects an empty title or slack and a
     * sampleRate of zero or less, and caps rates above 100. A title::slack key already logged, or
     * a full list of 20 keys, also returns false.
     */
    public synchronized boolean sendLog(String title, String desc, String slack, float sampleRate) {

        final int maxLog = 20;

        if (TextUtils.isEmpty(title)) {
            return false;
        }

        if (TextUtils.isEmpty(slack)) {
            return false;
        }

        if (sampleRate <= 0.0f) {
            return false;
        } else if (sampleRate > 100.0f) {
            sampleRate = 100.0f;
        }

        String dupKey = String.format("%s::%s", title, slack);

        if (loggedKeys.contains(dupKey)) {
            return false;
        }

        if (loggedKeys.size() >= maxLog) {
            return false;
        }

        // The 20th accepted log, taken when 19 keys are stored, is tagged MAX_LOG in desc; for
        // example desc "x" becomes "x::MAX_LOG" and an empty desc becomes "MAX_LOG".
        if (loggedKeys.size() == maxLog - 1) {
            if (TextUtils.isEmpty(desc)) {
                desc = "MAX_LOG";
            } else {
                desc = String.format("%s::%s", desc, "MAX_LOG");
            }
        }

        // The key is stored before sampling, so a log that loses the draw below still counts as
        // logged and is never sent later.
        loggedKeys.add(dupKey);

        Random rand = new Random();

        int randNum = rand.nextInt(100000);

        // sampleRate is a percentage scaled to the 0..99999 draw: 100 gives 100000 and always
        // passes, 5 gives 5000 and passes about 5 percent of the time, 0.01 gives 10.
        if (randNum >= (int) (sampleRate * 1000)) {
            return false;
        }

        HttpRequest request = createRequest();

        JSONObject body = new JSONObject();

        String xuid = storage.getXUid();

        // A missing xuid is sent as an empty string.
        String xuidValue = (xuid == null ? "" : xuid);

        try {
            body.put("title", title);
            body.put("desc", desc);
            body.put("slack", slack);
            body.put("platform", "android");
            body.put("appid", getAppId());
            body.put("deviceid", storage.getDeviceId());
            body.put("uuid", getUuid());
            body.put("xuid", xuidValue);
            body.put("model", DeviceInfo.model);
            body.put("os", DeviceInfo.osVersion);
            deviceInfo.refresh();
            body.put("ver", DeviceInfo.appVersion);
            body.put("gamelib", config.getGameLibId());
            String bodyString = body.toString();
            Logger.info("Core", bodyString);
            request.setBody(bodyString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sent with no callback, so the outcome is not observed.
        request.send("POST", config.getBaseUrl() + "/v1.0/auth/clientlog", null);

        return true;
    }

    /**
     * sdk_versionを取得します。
     *
     * @return sdk_version
     */
    public static String getVersionName() {
        // Same literal as the one the constructor logs.
        return "1.5.16";
    }

    /**
     * ストレージ(Preference)の取得に失敗したかどうかを返します。
     *
     * @return 失敗していた場合はtrue,なかった場合はfalse
     */
    public boolean hasStorageFailedFlag() {
        return storageFailed;
    }

    /**
     * uuidを保存済みかどうかを返します。
     *
     * @return 保存済みの場合はtrue,未保存の場合はfalse
     */
    public boolean isUuidSavedFlag() {
        return uuidSaved;
    }

    /**
     * 保存済みのdeviceIdと現在のdeviceIdが異なるかを確認します。 サーバには接続しません。
     *
     * @return uuidがあり、deviceIdが異なる場合はtrue
     */
    public boolean hasDeviceIdChanged() {

        // Returns false when no uuid is stored or the device id cannot be read; otherwise compares
        // the refreshed device id with the stored one, so a null stored id counts as changed.
        if (storage.getUuid() == null) {
            return false;
        }

        deviceInfo.refresh();

        String deviceId = DeviceInfo.deviceId;
        if (deviceId == null) {
            return false;
        }

        return !deviceId.equals(storage.getDeviceId());
    }

    /**
     * 端末情報を更新し、端末の判定フラグを返します。
     *
     * @return 判定フラグ
     */
    public boolean isDeviceFlagged() {

        // The flag is DeviceInfo.rooted, read after refresh so it reflects the current device.
        deviceInfo.refresh();

        return DeviceInfo.rooted;
    }

    /**
     * アプリケーションIDを取得します。
     *
     * @return アプリケーションID
     */
    public String getAppId() {
        return deviceInfo.appId;
    }

    /**
     * Core側が処理しているuuidを取得します。
     *
     * @return プレイヤー識別値
     */
    public String getUuid() {
        return storage.getUuid();
    }

    /**
     * Storage利用有無を判定します。
     *
     * @return 利用有無
     */
    public boolean isUsingPreferences() {
        return storage.usesPreferences();
    }

    /**
     * OEM 製造元を取得します。
     *
     * @return マニュファクチャラー名
     */
    public String getManufacturer() {
        // Read without a refresh call, unlike isDeviceFlagged.
        return DeviceInfo.manufacturer;
    }

    /**
     * ブランド名を取得します。
     *
     * @return ブランド名
     */
    public String getBrand() {
        return DeviceInfo.brand;
    }

    /**
     * Always passes a rate of 100, so the log is sent unless sendLog's empty-value, duplicate or
     * 20-key checks reject it.
     */
    public boolean logError(String title, String desc, String slack) {
        return sendLog(title, desc, slack, 100.0F);
    }

    public Config getConfig() {
        return config;
    }
}
