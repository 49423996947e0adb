// Stand-in for the FIVE SDK: the init settings; b holds the ad formats, c the test mode.
package com.five_corp.ad;

import java.util.EnumSet;

public class FiveAdConfig {
    public final String appId;
    public EnumSet<FiveAdFormat> b;
    public boolean c;

    public FiveAdConfig(String appId) {
        this.appId = appId;
    }
}
