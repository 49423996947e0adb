/*
 * Drives one NativeAd through the worker's life. initWorker builds it from the placement_id param,
 * starting AudienceNetworkAds first if needed, and preload loads it with adListener. onAdLoaded
 * renders its view and reports a rectangle or native info, chosen by slot, and the SDK's click and
 * impression become notifyClick and notifyMovieStart. isPrepared holds only once the ad is loaded
 * and its view rendered.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeAdView

/**
 * Native worker on one FAN NativeAd, drawn in the SDK's template; RectangleWorker_Fan serves
 * rectangle slots with it. The SDK's impression is the play start.
 */
internal open class NativeAdWorker_Fan(private val adNetworkKey: String) : NativeAdWorker() {
    private var nativeAd: NativeAd? = null
    private var adView: View? = null

    private val adListener = object : NativeAdListener {
        override fun onMediaDownloaded(ad: Ad?) {
            LogUtil.debug("cytazo", "${getLogTag()}: NativeAdListener.onMediaDownloaded")
        }

        override fun onError(ad: Ad?, adError: AdError?) {
            LogUtil.debug("cytazo", "${getLogTag()}: NativeAdListener.onError code: ${adError?.errorCode}, message: ${adError?.errorMessage}")
            // A missing error code is sent as 0 here, while the AdNetworkError below keeps it
            // null.
            sendLoadFail(adNetworkKey, adError?.errorCode ?: 0, adError?.errorMessage)
            notifyLoadFail(AdNetworkError(adNetworkKey, adError?.errorCode, adError?.errorMessage))
        }

        override fun onAdLoaded(ad: Ad?) {
            LogUtil.debug("cytazo", "${getLogTag()}: NativeAdListener.onAdLoaded")
            // Ends silently when the ad was destroyed or no app context is left, so no success or
            // failure is reported for this load.
            val nativeAd = nativeAd ?: return
            val context = CytazoSdk.getAppContext() ?: return
            adView = NativeAdView.render(context, nativeAd)
            notifyLoadSuccess(if (isRectangle()) {
                CytazoRectangleAdInfo(this@NativeAdWorker_Fan, adNetworkKey, nativeAd.placementId)
            } else {
                CytazoNativeAdInfo(this@NativeAdWorker_Fan, adNetworkKey, nativeAd.placementId,
                        nativeAd.adHeadline, nativeAd.adBodyText)
            })
        }

        override fun onAdClicked(ad: Ad?) {
            LogUtil.debug("cytazo", "${getLogTag()}: NativeAdListener.onAdClicked")
            notifyClick()
        }

        override fun onLoggingImpression(ad: Ad?) {
            LogUtil.debug("cytazo", "${getLogTag()}: NativeAdListener.onLoggingImpression")
            notifyMovieStart()
        }
    }

    override fun getAdNetworkKey() = adNetworkKey

    override fun getAdNetworkName() = "Fan"

    override fun isProvideTestMode(): Boolean = false

    override fun getNativeAdView(): View? = adView

    override fun initWorker() {
        LogUtil.debug("cytazo", "${getLogTag()}: init")

        // Without an app context, init ends with no notice and leaves nativeAd null, so preload
        // does nothing.
        val context = CytazoSdk.getAppContext() ?: return
        val placementId = getAdNetworkParams()?.getString("placement_id")
        // A null, empty or whitespace-only placement_id fails init and also leaves nativeAd null.
        if (placementId.isNullOrBlank()) {
            "${getLogTag()}: init is failed. placement_id is empty".let {
                LogUtil.debug("cytazo", it)
                notifyInitFail(it)
            }
            return
        }
        if (!AudienceNetworkAds.isInitialized(context)) {
            AudienceNetworkAds.initialize(context)
        }
        nativeAd = NativeAd(context, placementId)
    }

    override fun preload() {
        // Returns before super.preload when init failed, so no lookup event is sent and the load
        // flags stay as they were.
        val ad = nativeAd ?: return
        super.preload()

        // Clearing the old view keeps isPrepared false until this load renders a new one.
        adView = null
        ad.loadAd(ad.buildLoadAdConfig().withAdListener(adListener).build())
    }

    override fun isPrepared(): Boolean {
        val isPrepared = nativeAd?.isAdLoaded == true && adView != null
        LogUtil.debug("cytazo", "${getLogTag()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        // Any exception while reading or checking the id counts as invalid params.
        return try {
            isAdNetworkParamsValid(bundle?.getString("placement_id"))
        } catch (e: Exception) {
            false
        }
    }

    override fun destroy() {
        // The base destroy runs first and drops the listener, then the SDK ad is destroyed and
        // both references are cleared.
        super.destroy()
        nativeAd?.destroy()
        nativeAd = null
        adView = null
    }
}
