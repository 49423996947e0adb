// Stand-in for Meta Audience Network (FAN): what a callback tells about its ad.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
}
