// Stand-in for the AdColony SDK: the app options; a test reads what the adapter passed from the fields.
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {
    public static final String COPPA = "COPPA";
    public static final String GDPR = "GDPR";

    /**
     * These maps are public only in this stub; AdColony's own class keeps its options private.
     */
    public final Map<String, Boolean> privacyFrameworkRequired = new HashMap<>();
    public final Map<String, String> privacyConsentString = new HashMap<>();
    public Boolean childDirectedApp;
    public boolean testModeEnabled;

    public AdColonyAppOptions setPrivacyFrameworkRequired(String framework, boolean required) {
        privacyFrameworkRequired.put(framework, required);
        return this;
    }

    public AdColonyAppOptions setPrivacyConsentString(String framework, String consent) {
        privacyConsentString.put(framework, consent);
        return this;
    }

    public AdColonyAppOptions setIsChildDirectedApp(boolean childDirected) {
        childDirectedApp = childDirected;
        return this;
    }

    public AdColonyAppOptions setTestModeEnabled(boolean enabled) {
        testModeEnabled = enabled;
        return this;
    }
}
