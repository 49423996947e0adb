/*
 * Logs a Fyber reward with the requested spot id and sends nothing to the worker's listeners; a
 * null ad spot logs the id as null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener

/**
 * Reward of a Fyber rewarded ad. The finish is already sent when the video completes, so the
 * reward is only logged, as IronSource's reward is.
 */
class FyberRewardedListener(private val worker: AdNetworkWorker_Fyber) : InneractiveFullScreenAdRewardedListener {
    override fun onAdRewarded(adSpot: InneractiveAdSpot?) {
        LogUtil.debug("cytazo", "${worker.logTag}: InneractiveFullScreenAdRewardedListener.onAdRewarded adSpotId: ${adSpot?.requestedSpotId}")
    }
}
