// Stand-in for Google Play Billing's SkuDetailsParams, under the shortened builder names the app
// calls (c = newBuilder / setType, b = setSkusList, a = build).
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
    final String type;
    final List<String> skus;

    private SkuDetailsParams(String type, List<String> skus) {
        this.type = type;
        this.skus = skus;
    }

    public static Builder c() {
        return new Builder();
    }

    public static final class Builder {
        private String type;
        private List<String> skus;

        public Builder c(String type) {
            this.type = type;
            return this;
        }

        public Builder b(List<String> skus) {
            this.skus = skus;
            return this;
        }

        public SkuDetailsParams a() {
            return new SkuDetailsParams(type, skus);
        }
    }
}
