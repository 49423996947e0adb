// Stand-in for the Pangle SDK: the init settings; a test reads what the adapter passed from the fields.
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {
    public int appIcon;
    public String appId;
    public boolean useTextureView;
    public int childDirected = -1;
    public int gdprConsent = -1;
    public boolean debugLog;

    public static class Builder {
        private final PAGConfig config = new PAGConfig();

        public Builder appIcon(int icon) {
            config.appIcon = icon;
            return this;
        }

        public Builder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public Builder useTextureView(boolean use) {
            config.useTextureView = use;
            return this;
        }

        public Builder setChildDirected(int childDirected) {
            config.childDirected = childDirected;
            return this;
        }

        public Builder setGDPRConsent(int consent) {
            config.gdprConsent = consent;
            return this;
        }

        public Builder debugLog(boolean debug) {
            config.debugLog = debug;
            return this;
        }

        public PAGConfig build() {
            return config;
        }
    }
}
