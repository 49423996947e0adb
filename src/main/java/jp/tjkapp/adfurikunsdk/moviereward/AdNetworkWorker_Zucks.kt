/*
 * Adapts the Zucks ad SDK to the AdNetworkWorker contract, serving either a fullscreen
 * interstitial or a rewarded ad depending on isInterstitial(). initWorker reads frame_id from the
 * network params, and preload needs that id plus a current activity to build and load the ad
 * object. The SDK listener callbacks then turn load, show, reward and close events into the base
 * class notify calls. play shows whichever ad preload built, and isPrepared asks that same ad
 * whether it is ready. The two listeners are created lazily and reused across preloads, and
 * destroy clears both ads and both listeners.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import net.zucks.listener.AdFullscreenInterstitialListener
import net.zucks.sdk.rewardedad.ZucksRewardedAd
import net.zucks.sdk.rewardedad.ZucksRewardedAdException
import net.zucks.view.AdFullscreenInterstitial

class AdNetworkWorker_Zucks(
    private val adNetworkKey: String
) : AdNetworkWorker() {

    companion object {
    }

    private var rewardedAd: ZucksRewardedAd? = null
    private var rewardedAdListener: ZucksRewardedAd.Listener? = null

    private var interstitialAd: AdFullscreenInterstitial? = null
    private var interstitialListener: AdFullscreenInterstitialListener? = null

    /**
     * Placement id read in initWorker; it stays empty when the params lack frame_id, and while it
     * is blank preload loads nothing.
     */
    private var frameId: String = ""

    override fun initWorker() {
        var errorMessage: String? = null
        val debugTag = "cytazo"
        LogUtil.debug(debugTag, "$logTag: init")

        val extras: Bundle? = getAdNetworkParams()
        // A missing bundle and a missing key both become an empty string, so the blank check below
        // catches either case, as well as a whitespace-only id.
        frameId = extras?.getString("frame_id") ?: ""
        if (frameId.isBlank()) {
            errorMessage = "$logTag: init is failed. frame_id is empty"
            LogUtil.debug_e(debugTag, errorMessage)
        }

        // notifyInitFail is reached only when frame_id was blank; a usable id produces no init
        // notification here.
        errorMessage?.let {
            notifyInitFail(it)
        }
    }

    override fun isPrepared(): Boolean {
        val debugTag = "cytazo"
        // The branch matches the one in preload and play: an interstitial worker checks isLoaded,
        // a rewarded one checks isAvailable, and with no ad object built yet either branch yields
        // false.
        val isPrepared: Boolean = (isInterstitial()).let {
            if (it) {
                (interstitialAd?.isLoaded ?: false)
            } else {
                (rewardedAd?.isAvailable ?: false)
            }
        }
        LogUtil.debug(debugTag, "$logTag: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun play() {
        super.play()
        // With no current activity nothing is shown and mIsPlaying stays unchanged; with an
        // activity it is set to true even if the ad object for the chosen mode is still null.
        CytazoSdk.getCurrentActivity()?.let { activity ->
            if (isInterstitial()) {
                interstitialAd?.show()
            } else {
                rewardedAd?.show(activity)
            }
            mIsPlaying = true
        }
    }

    /**
     * プリロード用メソッド
     */
    override fun preload() {
        val debugTag = "cytazo"

        // A second preload while one is in flight returns early, so the ad object and its pending
        // callbacks are not replaced mid-load.
        if (mIsLoading) {
            LogUtil.debug(debugTag, "$logTag: preload - already loading... skip")
            return
        }

        // A blank frameId becomes a null activity, so the load is skipped silently, without any
        // load-failure notification.
        val currentActivity: Activity? = if (frameId.isNotBlank()) {
            CytazoSdk.getCurrentActivity()
        } else {
            null
        }
        currentActivity?.let { activity ->
            if (isInterstitial()) {
                    // Each preload replaces the previous interstitial object but passes the same
                    // cached listener; super.preload() runs before load(), so the base class's
                    // preload step has happened before the SDK starts loading.
                    interstitialAd = AdFullscreenInterstitial(activity, frameId, getInterstitialListener())
                        .also {
                            super.preload()
                            it.load()
                        }
            } else {
                // The getter stores a new listener when none exists, so this let only guards the
                // nullable return type.
                getRewardedAdListener()?.let {
                    rewardedAd = ZucksRewardedAd(frameId, it).also {
                        super.preload()
                        it.load(activity)
                    }
                }
            }
        }
    }

    /**
     * アドネットワークのレーベル名を返します
     */
    override fun getAdNetworkName(): String {
        return "Zucks"
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }
    
    /**
     * A null bundle is rejected; otherwise isAdNetworkParamsValid judges frame_id, and any
     * exception while reading it counts as invalid.
     */
    override fun isCheckParams(extras: Bundle?): Boolean {
        if (extras == null) {
            return false
        }
        return try {
            isAdNetworkParamsValid(extras.getString("frame_id"))
        } catch (e: Exception) {
            false
        }
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * A showing interstitial is dismissed before its reference is dropped. Clearing the listeners
     * means the next preload builds fresh ones.
     */
    override fun destroy() {
        super.destroy()
        rewardedAd = null
        rewardedAdListener = null
        interstitialAd?.dismiss()
        interstitialAd = null
        interstitialListener = null
    }

    /**
     * Builds the listener on first use and returns the cached instance afterwards.
     */
    private fun getInterstitialListener(): AdFullscreenInterstitialListener? {
        if (interstitialListener == null) {
            interstitialListener = object : AdFullscreenInterstitialListener() {
                override fun onCancelDisplayRate() {
                    super.onCancelDisplayRate()
                    LogUtil.detail("cytazo", "$logTag: AdFullscreenInterstitialListener.onCancelDisplayRate")
                }

                override fun onCloseAd() {
                    super.onCloseAd()
                    LogUtil.detail("cytazo", "$logTag: AdFullscreenInterstitialListener.onCloseAd")

                    // The interstitial has no reward callback, so closing reports finished
                    // playback, then close, then finishPlaying, in that order.
                    notifyFinishPlaying()
                    notifyAdClose()
                    finishPlaying()
                }

                override fun onLoadFailure(error: Exception?) {
                    super.onLoadFailure(error)
                    LogUtil.detail("cytazo", "$logTag: AdFullscreenInterstitialListener.onLoadFailure")

                    // The interstitial failure exposes no numeric code here, so 0 is sent and
                    // AdNetworkError is built without a code.
                    sendLoadFail(adNetworkKey,0,null, true)
                    notifyLoadFail(AdNetworkError(adNetworkKey))
                }

                override fun onReceiveAd() {
                    super.onReceiveAd()
                    LogUtil.detail("cytazo", "$logTag: AdFullscreenInterstitialListener.onReceiveAd")

                    notifyPrepareSuccess()
                }

                override fun onShowAd() {
                    super.onShowAd()
                    LogUtil.detail("cytazo", "$logTag: AdFullscreenInterstitialListener.onShowAd")

                    notifyStartPlaying()
                }

                override fun onShowFailure(error: Exception?) {
                    super.onShowFailure(error)
                    LogUtil.detail("cytazo", "$logTag: AdFullscreenInterstitialListener.onShowFailure")

                    notifyFailedPlaying()
                }

                override fun onTapAd() {
                    super.onTapAd()
                    LogUtil.detail("cytazo", "$logTag: AdFullscreenInterstitialListener.onTapAd")
                }
            }
        }
        return interstitialListener
    }


    private fun getRewardedAdListener(): ZucksRewardedAd.Listener? {
        if (rewardedAdListener == null) {
            rewardedAdListener = object : ZucksRewardedAd.Listener {
                // Close only reports close and finishPlaying; finished playback comes earlier from
                // onShouldReward. A user who closes before the reward point therefore gets close
                // without finish.
                override fun onClosed(ad: ZucksRewardedAd) {
                    LogUtil.detail("cytazo", "$logTag: ZucksRewardedAd.Listener.onClosed")
                    notifyAdClose()
                    finishPlaying()
                }

                override fun onLoadFailed(ad: ZucksRewardedAd, error: ZucksRewardedAdException) {
                    LogUtil.detail("cytazo", "$logTag: ZucksRewardedAd.Listener.onLoadFailed code: ${error.code}")
                    // The SDK error code goes to both the load-fail report and the AdNetworkError,
                    // unlike the interstitial path, which sends 0.
                    sendLoadFail(adNetworkKey,error.code,null, true)
                    notifyLoadFail(AdNetworkError(adNetworkKey,error.code))
                }

                override fun onLoaded(ad: ZucksRewardedAd) {
                    LogUtil.detail("cytazo", "$logTag: ZucksRewardedAd.Listener.onLoaded")
                    notifyPrepareSuccess()
                }

                override fun onPlaybackFailed(ad: ZucksRewardedAd, error: ZucksRewardedAdException) {
                    LogUtil.detail("cytazo", "$logTag: ZucksRewardedAd.Listener.onPlaybackFailed code: ${error.code}")
                    notifyFailedPlaying(error.code)
                }

                // The reward point is what marks playback as finished for the rewarded ad.
                override fun onShouldReward(ad: ZucksRewardedAd) {
                    LogUtil.detail("cytazo", "$logTag: ZucksRewardedAd.Listener.onShouldReward")
                    notifyFinishPlaying()
                }

                override fun onStarted(ad: ZucksRewardedAd) {
                    LogUtil.detail("cytazo", "$logTag: ZucksRewardedAd.Listener.onStarted")
                    notifyStartPlaying()
                }

                // Clicks and opens are logged only and trigger no notification.
                override fun onClicked(ad: ZucksRewardedAd) {
                    LogUtil.detail("cytazo", "$logTag: ZucksRewardedAd.Listener.onClicked")
                }

                override fun onOpened(ad: ZucksRewardedAd) {
                    LogUtil.detail("cytazo", "$logTag: ZucksRewardedAd.Listener.onOpened")
                }
            }
        }
        return rewardedAdListener
    }

}
