// Stand-in for the FIVE SDK: the ad formats an app uses.
package com.five_corp.ad;

public enum FiveAdFormat {
    VIDEO_REWARD,
    W320_H180,
    CUSTOM_LAYOUT
}
