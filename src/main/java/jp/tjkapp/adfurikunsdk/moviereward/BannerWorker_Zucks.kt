/*
 * Wraps a Zucks AdBanner, keyed by frame_id, in a FrameLayout built on the current activity during
 * initWorker. preload starts a load unless one is flagged as running. A single cached listener
 * turns SDK events into load success, load failure and click notifications. isPrepared needs both
 * the banner and the loaded flag set by the success callback, and destroy tears down the banner,
 * the layout and the listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import net.zucks.listener.AdBannerListener
import net.zucks.view.AdBanner

open class BannerWorker_Zucks(private val mAdNetworkKey: String) : BannerWorker() {
    private var layout: FrameLayout? = null

    private var adBanner: AdBanner? = null

    private var bannerListener: AdBannerListener? = null
    /**
     * Set by onReceiveAd; isPrepared requires it together with adBanner.
     */
    private var loaded = false

    private var frameId = ""

    companion object {}

    override fun destroy() {
        super.destroy()

        adBanner?.destroy()
        adBanner = null

        layout?.removeAllViews()
        layout = null

        bannerListener = null
    }

    override fun initWorker() {
        LogUtil.debug("cytazo", "${logPrefix()}: init")
        val p = adNetworkParams()

        // A missing key becomes an empty string, so the blank check below catches it.
        frameId = p?.getString("frame_id") ?: ""

        if (frameId.isBlank()) {
            val sb = logPrefix() + ": init is failed. frame_id is empty"

            LogUtil.debug_e("cytazo", sb)

            notifyInitFail(sb)
        } else CytazoSdk.getCurrentActivity()?.let {
            adBanner = AdBanner(it, frameId, getBannerListener())
            layout = FrameLayout(it).apply {
                addView(adBanner)
            }
        }
    }

    override fun isPrepared(): Boolean {
        val isPrepared = adBanner != null && loaded

        LogUtil.debug("cytazo", "${logPrefix()}: try isPrepared: $isPrepared")

        return isPrepared
    }

    private fun getBannerListener(): AdBannerListener {

        // Created once and reused until destroy clears it; the non-null assertion below relies on
        // this assignment.
        if (null == bannerListener) {

            bannerListener = object : AdBannerListener() {

                override fun onReceiveAd(banner: AdBanner?) {
                    super.onReceiveAd(banner)
                    LogUtil.detail("cytazo", "${logPrefix()}: AdBannerListener.onReceiveAd")

                    val adInfo = if (isRectangle())
                        CytazoRectangleAdInfo(this@BannerWorker_Zucks, getAdNetworkKey(), frameId)
                    else
                        CytazoBannerAdInfo(this@BannerWorker_Zucks, getAdNetworkKey(), frameId)
                    notifyLoadSuccess(adInfo)
                    loaded = true
                }

                override fun onFailure(banner: AdBanner?, e: Exception?) {
                    super.onFailure(banner, e)
                    LogUtil.detail("cytazo", "${logPrefix()}: AdBannerListener.onFailure")

                    // Every failure is reported as code 0 with "no fill", whatever exception the
                    // SDK passes.
                    sendLoadFail(getAdNetworkKey(),0,"no fill")
                    notifyLoadFail(AdNetworkError(getAdNetworkKey(), null,"no fill"))
                }

                override fun onTapAd(banner: AdBanner?) {
                    super.onTapAd(banner)
                    LogUtil.detail("cytazo", "${logPrefix()}: AdBannerListener.onTapAd")
                }

                override fun onBackApplication(banner: AdBanner?) {
                    super.onBackApplication(banner)
                    LogUtil.detail("cytazo", "${logPrefix()}: AdBannerListener.onBackApplication")

                    // Returning to the app, not the tap itself, is what counts as a click.
                    notifyClick()
                }
            }

        }

        return bannerListener!!
    }

    override fun play() {
        if (adBanner != null) {
            // No render call is made here; play only marks the ad played once and starts
            // visibility tracking.
            if (!isPlayed()) {
                setPlayed(true)
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(CytazoMovieError(CytazoMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("cytazo", "${logPrefix()}: preload - already loading... skip")
            return
        }

        // When init built no banner, preload does nothing and reports nothing.
        adBanner?.let {
            super.preload()
            it.load()
        }
    }

    override fun isCheckParams(params: Bundle?): Boolean {
        return try {
            params != null
                    && isAdNetworkParamsValid(params.getString("frame_id"))
        } catch (ignored: Exception) {
            false
        }
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun getAdNetworkKey(): String {
        return mAdNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Zucks"
    }

    override fun getNativeAdView(): View? {
        return layout
    }
}
