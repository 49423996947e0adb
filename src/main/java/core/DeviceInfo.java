/*
 * Collects device facts into static fields shared by every instance, and manages an EC key pair
 * used to sign requests. The constructor runs refresh, which overwrites the statics from the
 * context, Build and the file system. regenerateKeys holds keyLock from the calling thread until a
 * background thread has made the pair. getStoredKey and getStoredSecret pass through the same
 * lock, so they block until any running generation ends.
 */
package core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.concurrent.Semaphore;

/**
 * Facts of this device and the device key pair that signs requests.
 */
public class DeviceInfo {

    public static String platformName;
    public static String appVersion;
    public static String packageName;
    public static String manufacturer;
    public static String brand;
    public static String model;
    public static String osVersion;
    public static String deviceId;
    public static boolean rooted;

    public final Context context;
    public String appId;
    public String appKey;

    public KeyPair keyPair = null;

    /**
     * Held while a key pair is being generated.
     */
    public final Semaphore keyLock = new Semaphore(1);

    public DeviceInfo(Context context, String appId, String appKey, String appSecret) {
        // The application context is kept so that holding this object does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appKey = appKey;
        refresh();
    }

    /**
     * Generates a new key pair off the calling thread; keyLock is taken here and released when the
     * pair is ready.
     */
    public void regenerateKeys() {
        // Taken on the calling thread, so a second call blocks here until the first generation
        // releases the lock.
        keyLock.acquireUninterruptibly();
        AsyncRunner.runAsync(() -> {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(256);
                // On a GeneralSecurityException keyPair keeps its earlier value, which is null if
                // no pair was ever made.
                keyPair = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                Logger.error("Core", e.toString());
            } finally {
                keyLock.release();
            }
        });
    }

    /**
     * The id of this device for this app, or null when the device gives no id.
     */
    public String generateDeviceId() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The package-name prefix makes the hash differ per app on one device: "com.a:X" and
        // "com.b:X" give unrelated SHA-256 values.
        return androidId == null ? null : DeviceCrypto.hashAccountId(context.getPackageName() + ":" + androidId);
    }

    public void refresh() {
        platformName = "android";
        packageName = context.getPackageName();
        try {
            appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = null;
        }
        manufacturer = Build.MANUFACTURER;
        brand = Build.BRAND;
        model = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        deviceId = generateDeviceId();
        // True if an su binary exists at any of the three checked paths.
        rooted = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists() || new File("/sbin/su").exists();
    }

    /**
     * The public key (X.509, Base64), once a pending generation has finished.
     */
    public String getStoredKey() {
        KeyPair keys = waitForKeys();
        return keys == null ? null : Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * The private key (PKCS#8, Base64), once a pending generation has finished.
     */
    public String getStoredSecret() {
        KeyPair keys = waitForKeys();
        return keys == null ? null : Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP);
    }

    private KeyPair waitForKeys() {
        // Acquiring and at once releasing only waits for a running regenerateKeys; it returns null
        // while no pair exists.
        keyLock.acquireUninterruptibly();
        keyLock.release();
        return keyPair;
    }

    public static class DeviceCrypto {

        /**
         * SHA-256 of the text, in lower-case hex.
         */
        public static String hashAccountId(String text) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    // Formatter treats a negative byte as unsigned, so -1 gives "ff"; a SHA-256
                    // digest always yields 64 hex characters.
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The body of a PEM public key: the stored Base64 key in lines of 64 characters.
         */
        public static String toPublicKeyPem(String storedKey) {
            // Inserts a newline after each full 64-character run unless that run ends the text:
            // 130 characters give lines of 64, 64 and 2, and 128 give two lines with no trailing
            // newline.
            return storedKey.replaceAll("(.{64})(?!$)", "$1\n");
        }
    }
}
