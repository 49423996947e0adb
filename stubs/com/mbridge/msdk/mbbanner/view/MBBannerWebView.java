// Stand-in for the Mintegral SDK: the class the banner and rectangle factories probe to tell that
// the SDK's banner module is present.
package com.mbridge.msdk.mbbanner.view;

public class MBBannerWebView {
}
