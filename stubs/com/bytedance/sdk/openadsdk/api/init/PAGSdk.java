// Stand-in for the Pangle SDK: init keeps the config and the app context (banners draw with it)
// and answers success on the main looper. Also the class the factories probe to tell that the SDK
// is present.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PAGSdk {
    public static PAGConfig lastConfig;
    public static Context context;

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        lastConfig = config;
        PAGSdk.context = context.getApplicationContext();
        // Success is always posted and fail is never called, whatever the config, where the Pangle
        // SDK can fail.
        new Handler(Looper.getMainLooper()).post(callback::success);
    }

    public static String getSDKVersion() {
        return "stand-in";
    }

    public interface PAGInitCallback {
        void success();

        void fail(int code, String message);
    }
}
