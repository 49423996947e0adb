/*
 * Adapts the Mintegral SDK to the AdNetworkWorker lifecycle and serves an interstitial or a reward
 * video, as chosen by isInterstitial(). initWorker checks the required parameters, passes the
 * child-directed and consent options to the SDK, starts the SDK and creates one handler. That
 * handler's listener turns SDK callbacks into the base class notify calls. preload starts a load
 * on the handler, and play applies the sound option, sets mIsPlaying and shows the ad. preload and
 * play do nothing until initWorker has created a handler, and nothing again after destroy nulls
 * both handler fields.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle

import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import com.mbridge.msdk.out.SDKInitStatusListener

/**
 * Mintegral用ワーカークラス
 */
class AdNetworkWorker_Mintegral constructor(private val networkKey: String) :
    AdNetworkWorker() {
    /**
     * Returns the key given to the constructor; the load-failure listeners report it with
     * sendLoadFail and AdNetworkError.
     */
    override fun getAdNetworkKey(): String = networkKey

    override fun getAdNetworkName(): String = "Mintegral"

    override fun isProvideTestMode(): Boolean = true

    /**
     * Only loadRewardVideo sets this. While it is null, isPrepared returns false and preload and
     * play skip reward work.
     */
    private var rewardVideoHandler: MBRewardVideoHandler? = null
    /**
     * Only loadInterstitial sets this. While it is null, interstitial readiness is false and
     * preload and play do nothing for interstitials.
     */
    private var interstitialHandler: MBNewInterstitialHandler? = null

    /**
     * Creates the handler and attaches its listener without fetching anything; preload later
     * starts the network request through load().
     */
    fun loadInterstitial(context: Context, placementId: String, unitId: String) {
        interstitialHandler = MBNewInterstitialHandler(context, placementId, unitId).apply {
            setInterstitialVideoListener(object : NewInterstitialListener {
                override fun onResourceLoadSuccess(ids: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: NewInterstitialListener.onResourceLoadSuccess placementId: ${ids?.placementId}, unitId: ${ids?.unitId}"
                    )
                    // Readiness is signalled when the resources finish loading;
                    // onLoadCampaignSuccess below only logs.
                    notifyPrepareSuccess()
                }

                override fun onResourceLoadFail(ids: MBridgeIds?, msg: String?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: NewInterstitialListener.onResourceLoadFail placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $msg"
                    )
                    // Each load failure is reported twice, first through sendLoadFail with isRetry
                    // true and then through notifyLoadFail; a null message becomes an empty string
                    // in both.
                    sendLoadFail(getAdNetworkKey(), errorMessage = msg?: "", isRetry = true)
                    notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorMessage = msg?: ""))
                }

                override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: NewInterstitialListener.onLoadCampaignSuccess placementId: ${ids?.placementId}, unitId: ${ids?.unitId}"
                    )
                }

                override fun onAdShow(ids: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: NewInterstitialListener.onAdShow placementId: ${ids?.placementId}, unitId: ${ids?.unitId}"
                    )
                    // Playback start is tied to the ad being shown, not to the show() call in
                    // play.
                    notifyStartPlaying()
                }

                override fun onShowFail(ids: MBridgeIds?, msg: String?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: NewInterstitialListener.onShowFail placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $msg"
                    )
                    // A show failure goes to notifyFailedPlaying with the SDK message, or an empty
                    // string when it is null.
                    notifyFailedPlaying(errorMessage = msg?: "")
                }

                override fun onAdClicked(ids: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: NewInterstitialListener.onAdClicked placementId: ${ids?.placementId}, unitId: ${ids?.unitId}"
                    )
                }

                // Only logs; the close itself is handled in onAdClose.
                override fun onAdCloseWithNIReward(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: NewInterstitialListener.onAdCloseWithNIReward placementId: ${ids?.placementId}, unitId: ${ids?.unitId}"
                    )
                }

                override fun onEndcardShow(ids: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: NewInterstitialListener.onEndcardShow placementId: ${ids?.placementId}, unitId: ${ids?.unitId}"
                    )
                }

                override fun onVideoComplete(ids: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: NewInterstitialListener.onVideoComplete placementId: ${ids?.placementId}, unitId: ${ids?.unitId}"
                    )
                    // Finished playing is reported only when the video completes, so a close
                    // without completion reaches only notifyAdClose and finishPlaying.
                    notifyFinishPlaying()
                }

                override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: NewInterstitialListener.onAdClose placementId: ${ids?.placementId}, unitId: ${ids?.unitId}"
                    )
                    // The close is notified before finishPlaying runs.
                    notifyAdClose()
                    finishPlaying()
                }
            })
        }
    }

    /**
     * Builds the reward handler the same way loadInterstitial builds its handler; no request is
     * sent until preload calls load().
     */
    fun loadRewardVideo(context: Context, placementId: String, unitId: String) {
        rewardVideoHandler = MBRewardVideoHandler(context, placementId, unitId).apply {
            setRewardVideoListener(object : RewardVideoListener {
                override fun onVideoLoadSuccess(ids: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: RewardVideoListener.onVideoLoadSuccess placementId: ${ids?.placementId}, unitId: ${ids?.unitId}"
                    )
                    // Of the two success callbacks, only this one marks the ad prepared;
                    // onLoadSuccess below just logs.
                    notifyPrepareSuccess()
                }

                override fun onLoadSuccess(ids: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: RewardVideoListener.onLoadSuccess placementId: ${ids?.placementId}, unitId: ${ids?.unitId}"
                    )
                }

                override fun onVideoLoadFail(ids: MBridgeIds?, msg: String?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: RewardVideoListener.onVideoLoadFail placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $msg"
                    )
                    // Reports a load failure the same way as the interstitial listener, once for
                    // retry handling and once as a load failure.
                    sendLoadFail(getAdNetworkKey(), errorMessage = msg?: "", isRetry = true)
                    notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorMessage = msg?: ""))
                }

                override fun onAdShow(ids: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: RewardVideoListener.onAdShow placementId: ${ids?.placementId}, unitId: ${ids?.unitId}"
                    )
                    notifyStartPlaying()
                }

                override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: RewardVideoListener.onAdClose placementId: ${ids?.placementId}, unitId: ${ids?.unitId}"
                    )
                    // The close is notified before finishPlaying runs, matching the interstitial
                    // listener's order.
                    notifyAdClose()
                    finishPlaying()
                }

                override fun onShowFail(ids: MBridgeIds?, msg: String?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: RewardVideoListener.onShowFail placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $msg",
                    )
                    // A null message is passed on as an empty string.
                    notifyFailedPlaying(errorMessage = msg?: "")
                }

                override fun onVideoAdClicked(ids: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: RewardVideoListener.onVideoAdClicked placementId: ${ids?.placementId}, unitId: ${ids?.unitId}"
                    )
                }

                override fun onVideoComplete(ids: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: RewardVideoListener.onVideoComplete placementId: ${ids?.placementId}, unitId: ${ids?.unitId}"
                    )
                    // Completion is the only place the reward flow calls notifyFinishPlaying.
                    notifyFinishPlaying()
                }

                override fun onEndcardShow(ids: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: RewardVideoListener.onEndcardShow placementId: ${ids?.placementId}, unitId: ${ids?.unitId}"
                    )
                }
            })
        }
    }

    /**
     * Interstitials depend only on the handler's isReady, but reward videos also require
     * mIsPlaying to be false. For example, a ready reward handler during playback gives false, and
     * a ready interstitial during playback gives true. A null handler gives false in both cases.
     */
    override fun isPrepared(): Boolean {
        val isPrepared = if(isInterstitial()) {
            interstitialHandler?.isReady?: false
        } else {
            rewardVideoHandler?.isReady == true && !mIsPlaying
        }
        LogUtil.debug("cytazo", "${logTag}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun play() {
        // The base play runs before any readiness check, so it runs even when the handler is null
        // or not ready and nothing is shown.
        super.play()

        // playVideoMute: 2 = sound on, 1 = muted
        if(isInterstitial()) {
            interstitialHandler?.let {
                if(it.isReady) {
                    // When the sound status is neither ENABLE nor DISABLE, playVideoMute is not
                    // called.
                    if(CytazoMovieOptions.getSoundStatus() == CytazoSdk.Sound.ENABLE) {
                        it.playVideoMute(2)
                    } else if(CytazoMovieOptions.getSoundStatus() == CytazoSdk.Sound.DISABLE) {
                        it.playVideoMute(1)
                    }
                    // mIsPlaying is set before show(), so it is already true when the SDK's show
                    // callbacks arrive.
                    mIsPlaying = true
                    it.show()
                }
            }
        } else {
            rewardVideoHandler?.let {
                if (it.isReady) {
                    // Setting this before show() makes isPrepared return false for the reward
                    // video while it plays.
                    mIsPlaying = true
                    if(CytazoMovieOptions.getSoundStatus() == CytazoSdk.Sound.ENABLE) {
                        it.playVideoMute(2)
                    } else if(CytazoMovieOptions.getSoundStatus() == CytazoSdk.Sound.DISABLE) {
                        it.playVideoMute(1)
                    }
                    it.show()
                } }
        }
    }

    /**
     * All four keys must pass isAdNetworkParamsValid. A null bundle gives false, and any exception
     * raised while reading the bundle is caught and also gives false.
     */
    override fun isCheckParams(params: Bundle?): Boolean {
        return try {
            params != null &&
                    isAdNetworkParamsValid(params.getString("app_key")) &&
                    isAdNetworkParamsValid(params.getString("app_id")) &&
                    isAdNetworkParamsValid(params.getString("placement_id")) &&
                    isAdNetworkParamsValid(params.getString("unit_id"))
        } catch (e: Exception) {
            false
        }
    }

    override fun initWorker() {
        LogUtil.debug("cytazo", "${logTag}: mintegral init")

        // Without an app context the method returns without notifyInitFail and without creating a
        // handler.
        val context = CytazoSdk.getAppContext() ?: return

        val appKey = getAdNetworkParams()?.getString("app_key")?: ""
        val appId = getAdNetworkParams()?.getString("app_id")?: ""
        // isBlank treats whitespace-only values as missing. The failure is notified and the method
        // returns before the SDK is touched.
        if (appKey.isBlank() || appId.isBlank()) {
            val msg =
                "${logTag}: init is failed. app_key is empty or app_id is empty"
            LogUtil.debug("cytazo", msg)
            notifyInitFail(msg)
            return
        }

        val placementId = getAdNetworkParams()?.getString("placement_id") ?: ""
        val unitId = getAdNetworkParams()?.getString("unit_id") ?: ""

        // Placement and unit ids are checked separately so that the failure message names the
        // right pair.
        if(placementId.isBlank() || unitId.isBlank()) {
            val msg =
                "${logTag}: init is failed. placement_id is empty or unit_id is empty"
            LogUtil.debug("cytazo", msg)
            notifyInitFail(msg)
            return
        }

        MBridgeSDKFactory.getMBridgeSDK().run {
            // When no configuration map is returned, the COPPA flag, consent and SDK init are
            // skipped, yet the handler below is still created.
            getMBConfigurationMap(appId, appKey)?.let { configurationMap ->
                CytazoMovieOptions.isChildDirected()?.let {
                    // The child-directed flag is passed only when the option is set; when it is
                    // null, setCoppaStatus is not called.
                    setCoppaStatus(context, it)
                }
                CytazoMovieOptions.getHasUserConsent()?.let {
                    // Consent is sent as 1 for true and 0 for false; when it is null,
                    // setConsentStatus is not called.
                    setConsentStatus(context, if (it) {
                        1
                    } else {
                        0
                    })
                }
                // The init result is only logged. onInitFail does not call notifyInitFail, and the
                // handler creation below does not wait for either callback.
                init(configurationMap, context, object : SDKInitStatusListener {
                    override fun onInitSuccess() {
                        LogUtil.debug("cytazo", "${logTag}: SDKInitStatusListener.onInitSuccess")
                    }

                    override fun onInitFail(message: String?) {
                        LogUtil.debug("cytazo", "${logTag}: SDKInitStatusListener.onInitFail message: $message")
                    }
                })
            }
        }

        // Only one handler is created per call, the one that matches the worker's ad type.
        if(isInterstitial()) {
            loadInterstitial(context, placementId, unitId)
        } else {
            loadRewardVideo(context, placementId, unitId)
        }
    }

    override fun preload() {
        // Skips while a load is in progress so that overlapping requests are not issued.
        if (mIsLoading) {
            LogUtil.detail("cytazo", "${logTag} : preload() already loading. skip")
            return
        }

        if(isInterstitial()) {
            interstitialHandler?.let {
                // A ready handler is left alone: neither super.preload nor load() runs.
                // super.preload runs before load(), so the base state is set before any load
                // callback can arrive.
                if (!it.isReady) {
                    super.preload()
                    it.load()
                }
            }
        } else {
            rewardVideoHandler?.let {
                if (!it.isReady) {
                    super.preload()
                    it.load()
                }
            }
        }
    }

    override fun destroy() {
        // The base cleanup runs first. The reward handler then clears its bitmap and video caches,
        // and the interstitial handler clears its video cache.
        super.destroy()
        rewardVideoHandler?.run {
            clearBitmapCache()
            clearVideoCache()
        }
        // Nulling both fields makes later isPrepared calls return false and makes preload and play
        // do nothing until initWorker runs again.
        rewardVideoHandler = null

        interstitialHandler?.run {
            clearVideoCache()
        }
        interstitialHandler = null
    }

    companion object
}
