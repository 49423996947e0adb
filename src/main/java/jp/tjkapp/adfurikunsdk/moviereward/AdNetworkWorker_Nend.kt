/*
 * Adapts the nend video SDK to the AdNetworkWorker lifecycle. initWorker reads api_key and
 * adspot_id and builds either an interstitial or a rewarded video with a NendAdListener attached,
 * so it must run before preload, play or isPrepared can do anything. NendAdListener turns SDK
 * callbacks into the base class's notify calls, and onLoaded records videoType. Later, play uses
 * videoType to decide whether to attach the playing-state listener, and onClosed uses it to decide
 * whether closing an interstitial counts as finishing. For rewarded videos, finishing is reported
 * only from onRewarded.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import net.nend.android.NendAdInterstitialVideo
import net.nend.android.NendAdRewardItem
import net.nend.android.NendAdRewardedActionListener
import net.nend.android.NendAdRewardedVideo
import net.nend.android.NendAdVideo
import net.nend.android.NendAdVideoActionListener
import net.nend.android.NendAdVideoPlayingStateListener
import net.nend.android.NendAdVideoType

open class AdNetworkWorker_Nend(private val networkKey: String) : AdNetworkWorker() {
    /**
     * Null until initWorker builds it and again after destroy; while null, preload and play do
     * nothing and isPrepared returns false.
     */
    var adVideo: NendAdVideo? = null
    /**
     * Set in onLoaded and stays null if reading the type throws. In that case play attaches no
     * playing-state listener and onClosed never reports an interstitial as finished.
     */
    var videoType: NendAdVideoType? = null
    private var playingStateListener: NendAdVideoPlayingStateListener? = null

    /**
     * Builds the listener on first read and hands back the same object on every later read, so
     * repeated plays register one shared instance.
     */
    val adNetworkPlayingStateListener: NendAdVideoPlayingStateListener?
        get() {
            if (playingStateListener == null) {
                playingStateListener = object : NendAdVideoPlayingStateListener {
                    override fun onStarted(nendAdVideo: NendAdVideo) {
                        LogUtil.detail("cytazo", logTag + ": NendAdVideoPlayingStateListener onStarted")
                    }

                    override fun onStopped(nendAdVideo: NendAdVideo) {
                        LogUtil.detail("cytazo", logTag + ": NendAdVideoPlayingStateListener onStopped")
                    }

                    override fun onCompleted(nendAdVideo: NendAdVideo) {
                        LogUtil.detail("cytazo", logTag + ": NendAdVideoPlayingStateListener onCompleted")
                        // Only interstitials report finishing here; rewarded videos report it from
                        // onRewarded, so completion is not reported twice.
                        if(isInterstitial()) notifyFinishPlaying()
                    }
                }
            }
            return playingStateListener
        }

    override fun destroy() {
        super.destroy()

        // After release the reference is dropped, so the worker cannot load or show again until
        // initWorker runs.
        adVideo?.releaseAd()
        adVideo = null
    }

    override fun initWorker() {
        LogUtil.debug("cytazo", "$logTag: init")

        CytazoSdk.getAppContext()?.also { context ->
            val apiKey = getAdNetworkParams()?.getString("api_key")
            val adSpotID = getAdNetworkParams()?.getString("adspot_id")
            // A blank value counts as missing; the early return exits initWorker before adVideo is
            // created.
            if (apiKey == null || apiKey.isBlank()
                    || adSpotID == null || adSpotID.isBlank()) {
                val message = "$logTag: init is failed. api_key or spot_id is empty"
                LogUtil.debug("cytazo", message)

                notifyInitFail(message)
                return
            }

            // isInterstitial() picks the interstitial class, otherwise rewarded. adspot_id must
            // parse as Int; isCheckParams checks this with toIntOrNull.
            adVideo = if(isInterstitial()) {
                NendAdInterstitialVideo(
                        context,
                        adSpotID.toInt(),
                        apiKey
                ).apply {
                    // NendAdListener implements both the interstitial and rewarded listener
                    // interfaces, so one class serves both branches.
                    setActionListener(NendAdListener())
                }
            } else {
                NendAdRewardedVideo(
                        context,
                        adSpotID.toInt(),
                        apiKey
                ).apply {
                    setActionListener(NendAdListener())
                }
            }

            adVideo?.setMediationName("cytazo")
        }
    }

    override fun isPrepared(): Boolean {
        // A loaded ad still reports false while mIsPlaying is true, so an ad that is showing is
        // not offered again.
        val isPrepared = adVideo?.isLoaded == true && !mIsPlaying
        LogUtil.debug("cytazo", logTag + ": try isPrepared: " + isPrepared)
        return isPrepared
    }

    override fun play() {
        super.play()

        val currentActivity = CytazoSdk.getCurrentActivity()
        if (currentActivity != null && adVideo != null) {
            adVideo
                    ?.apply {
                        // Mute is applied only to interstitials, and any sound status other than
                        // ENABLE or DISABLE leaves the SDK's setting unchanged.
                        if (CytazoMovieOptions.getSoundStatus() == CytazoSdk.Sound.ENABLE) {
                            if(this@apply is NendAdInterstitialVideo) setMuteStartPlaying(false)
                        } else if (CytazoMovieOptions.getSoundStatus() == CytazoSdk.Sound.DISABLE) {
                            if(this@apply is NendAdInterstitialVideo) setMuteStartPlaying(true)
                        }

                        // Only NORMAL videos get the playing-state listener. PLAYABLE
                        // interstitials report finishing from onClosed instead.
                        if (NendAdVideoType.NORMAL == videoType) {
                            playingState().setPlayingStateListener(adNetworkPlayingStateListener)
                        }
                    }

            // Set before showAd so isPrepared already returns false while the ad is opening.
            mIsPlaying = true
            adVideo?.showAd(currentActivity)
        }
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.detail("cytazo", "$logTag : preload() already loading. skip")
            return
        }

        // If an ad is already loaded, nothing is requested and super.preload is skipped.
        adVideo?.let { adVideo ->
            if(adVideo.isLoaded) return

            super.preload()
            adVideo.loadAd()
        }
    }

    override fun getAdNetworkKey(): String {
        return networkKey
    }

    override fun getAdNetworkName(): String {
        return "Nend"
    }

    override fun isCheckParams(keysAndValues: Bundle?): Boolean {
        return try {
            keysAndValues?.run {
                // adspot_id must parse as an Int: "12345" passes, "12a" or a missing key fails,
                // and any exception also yields false.
                isAdNetworkParamsValid(getString("api_key"))
                        && getString("adspot_id")?.toIntOrNull() != null
            } ?: false
        } catch (e: Exception) { false }
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    inner class NendAdListener : NendAdVideoActionListener, NendAdRewardedActionListener {
        override fun onClosed(nendAdVideo: NendAdVideo) {
            LogUtil.detail("cytazo", logTag + ": NendAdVideoListener onClosed")

            // Order is finish, then close, then finishPlaying, so the finish event comes before
            // the close event.
            if(isInterstitial() && NendAdVideoType.PLAYABLE == videoType) notifyFinishPlaying()
            notifyAdClose()
            finishPlaying()
        }

        override fun onFailedToPlay(nendAdVideo: NendAdVideo) {
            LogUtil.detail("cytazo", logTag + ": NendAdVideoListener onFailedToPlay")

            notifyFailedPlaying()
            finishPlaying()
        }

        override fun onLoaded(nendAdVideo: NendAdVideo) {
            LogUtil.detail("cytazo", logTag + ": NendAdVideoListener onLoaded")

            // A failure to read the type is swallowed, and notifyPrepareSuccess runs either way.
            try {
                videoType = nendAdVideo.type
            } catch (e: Exception) {
            }

            notifyPrepareSuccess()
        }

        override fun onFailedToLoad(nendAdVideo: NendAdVideo, errorCode: Int) {
            LogUtil.detail("cytazo", logTag + ": NendAdVideoListener onFailedToLoad")

            // The failure is sent with the SDK error code and no message, then passed to the base
            // class as an AdNetworkError.
            sendLoadFail(getAdNetworkKey(), errorCode, null, true)
            notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorCode))
        }

        override fun onShown(nendAdVideo: NendAdVideo) {
            LogUtil.detail("cytazo", logTag + ": NendAdVideoListener onShown")
            notifyStartPlaying()
        }

        override fun onAdClicked(nendAdVideo: NendAdVideo) {
            LogUtil.detail("cytazo", logTag + ": NendAdVideoListener onAdClicked")
        }

        override fun onInformationClicked(nendAdVideo: NendAdVideo) {
            LogUtil.detail("cytazo", logTag + ": NendAdVideoListener InformationClicked")
        }

        override fun onRewarded(nendAdVideo: NendAdVideo, nendAdRewardItem: NendAdRewardItem) {
            LogUtil.detail("cytazo", "$logTag: NendAdRewardedListener onRewarded")

            notifyFinishPlaying()
        }
    }

    companion object
}
