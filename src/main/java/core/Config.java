/*
 * Plain holder of the core SDK settings: public fields that are read back through matching
 * getters. Every field starts null except two: storageName, which defaults to "gamelib_core", and
 * platforms, which starts as an empty set.
 */
package core;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Settings of the core SDK; SdkClient fills them when it initializes.
 */
public class Config {

    public String appId = null;
    public String appKey = null;
    public String appSecret = null;
    public String storageName = "gamelib_core";
    public String oAuth2WebClientId = null;
    public String baseUrl = null;
    public String userAgent = null;
    public String gameLibId = null;
    public Map<String, String> headers = null;
    public Set<String> platforms = new HashSet<>();

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getStorageName() {
        return storageName;
    }

    /**
     * Exact, case-sensitive match on the set's entries; false for every platform until names are
     * added.
     */
    public boolean isPlatformEnabled(String platform) {
        return platforms.contains(platform);
    }

    public String getOAuth2WebClientId() {
        return oAuth2WebClientId;
    }

    /**
     * May be null, since headers starts null and nothing here fills it.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getGameLibId() {
        return gameLibId;
    }
}
