// Stand-in for the Google Mobile Ads SDK: the class the app-open factory probes to tell that the SDK is present.
package com.google.android.gms.ads.admanager;

public class AdManagerAdView {
}
