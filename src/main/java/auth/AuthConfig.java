/*
 * An immutable snapshot of the authorize settings. A mutable AuthConfigBuilder is filled field by
 * field and handed to the constructor, which copies each field once, so later builder changes do
 * not reach the config.
 */
package auth;

public class AuthConfig {
    public final RequestParams params;
    public final String appId;
    public final String appKey;
    public final String deviceId;
    public final String primaryKey;
    public final String secondaryKey;
    public final String storedAccountId;

    public AuthConfig(AuthConfigBuilder builder) {
        params = builder.params;
        appId = builder.appId;
        appKey = builder.appKey;
        deviceId = builder.deviceId;
        primaryKey = builder.primaryKey;
        secondaryKey = builder.secondaryKey;
        storedAccountId = builder.storedAccountId;
    }

    public static class AuthConfigBuilder {
        public final RequestParams params;
        public String appId;
        public String appKey;
        public String deviceId;
        public String primaryKey;
        public String secondaryKey;
        public String storedAccountId;

        /**
         * params is fixed when the builder is created; the string fields stay null unless they are
         * assigned.
         */
        public AuthConfigBuilder(RequestParams params) {
            this.params = params;
        }
    }
}
