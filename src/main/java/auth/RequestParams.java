/*
 * Device and app facts shared by requests. The eight constructor fields are fixed, while userAgent
 * and headers start null and may be set later. Authenticator builds the path from baseUrl and
 * sends the rest as body fields or headers.
 */
package auth;

import java.util.Map;

public class RequestParams {
    public final String baseUrl;
    public final String platformName;
    public final String appVersion;
    public final String packageName;
    public final boolean rooted;
    public final String manufacturer;
    public final String brand;
    public final String model;
    public String userAgent = null;
    /**
     * Left null, no extra headers are added, because Authenticator checks for null before adding
     * them.
     */
    public Map<String, String> headers = null;

    public RequestParams(String baseUrl, String platformName, String appVersion, String packageName, boolean rooted, String manufacturer, String brand, String model) {
        this.baseUrl = baseUrl;
        this.platformName = platformName;
        this.appVersion = appVersion;
        this.packageName = packageName;
        this.rooted = rooted;
        this.manufacturer = manufacturer;
        this.brand = brand;
        this.model = model;
    }
}
