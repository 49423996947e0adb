// Stand-in for the Mintegral SDK: a banner size (type 2 medium rectangle, 4 standard banner;
// width, height).
package com.mbridge.msdk.out;

public class BannerSize {
    public final int type;
    public final int width;
    public final int height;

    public BannerSize(int type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }
}
