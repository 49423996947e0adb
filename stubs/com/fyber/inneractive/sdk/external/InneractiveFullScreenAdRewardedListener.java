// Stand-in for the Fyber (DT Exchange) SDK: the reward of a rewarded full-screen ad.
package com.fyber.inneractive.sdk.external;

public interface InneractiveFullScreenAdRewardedListener {
    void onAdRewarded(InneractiveAdSpot adSpot);
}
