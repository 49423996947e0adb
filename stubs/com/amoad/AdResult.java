// Stand-in for the AMoAd SDK's interstitial load result.
package com.amoad;

public enum AdResult { Success, Empty, Failure }
