/*
 * Drives one Pangle banner through the shared banner worker steps. initWorker checks the appid and
 * ad_slot_id params and starts the Pangle SDK. preload drops any earlier ad and requests a new one
 * of the slot's size. The load listener stores the ad, attaches the interaction listener and
 * reports success with banner or rectangle info. Shows and clicks then reach the base through
 * notifyMovieStart and notifyClick.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk

/**
 * Banner worker on one PAGBannerAd, 320x50 dp, or 300x250 dp for a rectangle slot. The SDK is set
 * up in initWorker as the Pangle app-open worker sets it up; the ad's show is the play start.
 */
open class BannerWorker_Pangle(private val adNetworkKey: String) : BannerWorker() {
    private var adSlotId: String? = null
    private var bannerAd: PAGBannerAd? = null

    private val loadListener = object : PAGBannerAdLoadListener {
        override fun onError(code: Int, message: String?) {
            LogUtil.debug("cytazo", "${getLogTag()}: PAGBannerAdLoadListener.onError code: $code, message: $message")
            onLoadError(adNetworkKey, code, message)
        }

        override fun onAdLoaded(ad: PAGBannerAd?) {
            LogUtil.debug("cytazo", "${getLogTag()}: PAGBannerAdLoadListener.onAdLoaded")
            // A null ad is dropped with no notice to the base.
            ad ?: return
            bannerAd = ad
            // Attached before success is reported, so the first show and click already reach this
            // worker.
            ad.setAdInteractionListener(interactionListener)
            notifyLoadSuccess(if (isRectangle()) {
                CytazoRectangleAdInfo(this@BannerWorker_Pangle, adNetworkKey, adSlotId)
            } else {
                CytazoBannerAdInfo(this@BannerWorker_Pangle, adNetworkKey, adSlotId)
            })
        }
    }

    private val interactionListener = object : PAGBannerAdInteractionListener {
        override fun onAdShowed() {
            LogUtil.debug("cytazo", "${getLogTag()}: PAGBannerAdInteractionListener.onAdShowed")
            notifyMovieStart()
        }

        override fun onAdClicked() {
            LogUtil.debug("cytazo", "${getLogTag()}: PAGBannerAdInteractionListener.onAdClicked")
            notifyClick()
        }

        override fun onAdDismissed() {
            // A dismissal only logs; no close notice is sent.
            LogUtil.debug("cytazo", "${getLogTag()}: PAGBannerAdInteractionListener.onAdDismissed")
        }
    }

    override fun destroy() {
        // Base cleanup runs first, then the ad is destroyed and dropped, so isPrepared turns
        // false.
        super.destroy()
        bannerAd?.destroy()
        bannerAd = null
    }

    override fun getAdNetworkKey() = adNetworkKey

    override fun getAdNetworkName() = "Pangle"

    override fun getNativeAdView(): View? = bannerAd?.bannerView

    override fun isProvideTestMode(): Boolean = false

    override fun initWorker() {
        LogUtil.debug("cytazo", "${getLogTag()}: init")

        // Without an application context the worker returns silently: no SDK init and no
        // init-failure notice.
        val context = CytazoSdk.getAppContext() ?: return
        val appId = getMParams()?.getString("appid")
        adSlotId = getMParams()?.getString("ad_slot_id")
        // A blank value in either param stops here with an init failure, before the SDK is
        // touched; preload later sees no slot and does nothing.
        if (appId.isNullOrBlank() || adSlotId.isNullOrBlank()) {
            "${getLogTag()}: init is failed. appid or ad_slot_id is empty".let {
                LogUtil.debug("cytazo", it)
                notifyInitFail(it)
            }
            return
        }

        PAGConfig.Builder().run {
            appId(appId)
            // The consent and child flags are passed as 1 or 0 only when set; a null option leaves
            // the SDK default.
            CytazoMovieOptions.isChildDirected?.let { setChildDirected(if (it) 1 else 0) }
            CytazoMovieOptions.hasUserConsent?.let { setGDPRConsent(if (it) 1 else 0) }
            debugLog(CytazoSdk.isAdNetworkTestMode() || mIsTestMode)
            // The callbacks only log, and initWorker returns without waiting for them.
            PAGSdk.init(context, build(), object : PAGSdk.PAGInitCallback {
                override fun success() {
                    LogUtil.debug("cytazo", "${getLogTag()}: PAGInitCallback.success")
                }

                override fun fail(code: Int, message: String?) {
                    LogUtil.debug("cytazo", "${getLogTag()}: PAGInitCallback.fail code: $code, message: $message")
                }
            })
        }
        // An empty string when the SDK reports no version.
        mSdkVersion = PAGSdk.getSDKVersion() ?: ""
    }

    override fun preload() {
        if (getMIsLoading()) {
            LogUtil.debug("cytazo", "${getLogTag()}: preload - already loading... skip")
            return
        }
        // Copied to a local so the null check smart-casts; a mutable property cannot be
        // smart-cast.
        val adSlotId = adSlotId
        if (adSlotId.isNullOrBlank()) {
            return
        }
        super.preload()

        // Any earlier ad is destroyed first, so one worker holds one live ad and isPrepared is
        // false until the new one loads.
        bannerAd?.destroy()
        bannerAd = null
        PAGBannerAd.loadAd(adSlotId, PAGBannerRequest(if (isRectangle()) {
            PAGBannerSize.BANNER_W_300_H_250
        } else {
            PAGBannerSize.BANNER_W_320_H_50
        }), loadListener)
    }

    override fun play() {
        // Without an ad a play failure is reported.
        if (bannerAd != null) {
            setPlaying(true)
        } else {
            notifyMovieFailed(CytazoMovieError(CytazoMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    override fun isPrepared(): Boolean {
        val isPrepared = bannerAd != null
        LogUtil.debug("cytazo", "${getLogTag()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun isCheckParams(settings: Bundle?): Boolean {
        return try {
            // A null bundle gives false, as does any exception while reading it.
            settings?.run {
                isAdNetworkParamsValid(getString("appid")) && isAdNetworkParamsValid(getString("ad_slot_id"))
            } ?: false
        } catch (e: Exception) {
            false
        }
    }
}
