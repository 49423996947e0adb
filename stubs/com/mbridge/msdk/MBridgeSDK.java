// Stand-in for the Mintegral SDK: the SDK object. Keeps the privacy settings the adapters pass;
// init answers success on the main looper. Also the class the app-open factory probes.
package com.mbridge.msdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mbridge.msdk.out.SDKInitStatusListener;

import java.util.HashMap;
import java.util.Map;

public class MBridgeSDK {
    public Boolean coppaStatus;
    public Integer consentStatus;
    public Map<String, String> initConfig;

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("app_id", appId);
        map.put("app_key", appKey);
        return map;
    }

    public void setCoppaStatus(Context context, boolean status) {
        coppaStatus = status;
    }

    public void setConsentStatus(Context context, int status) {
        consentStatus = status;
    }

    public void init(Map<String, String> config, Context context, SDKInitStatusListener listener) {
        initConfig = config;
        // This always reports success and never checks the config. The real SDK can report failure
        // through onInitFail.
        new Handler(Looper.getMainLooper()).post(listener::onInitSuccess);
    }
}
