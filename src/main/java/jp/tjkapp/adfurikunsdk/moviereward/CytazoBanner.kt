/*
 * Banner front on CytazoViewAd. It creates banner workers by network key and forwards the base's
 * load and play callbacks to two optional listeners, each tagged with appId. When a listener is
 * null, its events are dropped.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.view.View

class CytazoBanner(activity: Activity?, appId: String, widthPx: Int, heightPx: Int) :
        CytazoViewAd(activity, appId, widthPx, heightPx, 4, NativeAdWorker.Slot.BANNER, "banner") {
    private var loadListener: CytazoBannerLoadListener? = null
    private var videoListener: CytazoBannerVideoListener? = null

    fun setCytazoBannerLoadListener(listener: CytazoBannerLoadListener?) {
        loadListener = listener
    }

    fun setCytazoBannerVideoListener(listener: CytazoBannerVideoListener?) {
        videoListener = listener
    }

    fun getBannerView(): View? = adView

    override fun createWorker(adNetworkKey: String) = BannerWorker.createWorker(adNetworkKey)

    override fun onLoadFinish(info: CytazoNativeAdInfo?) {
        // Info that is not a CytazoBannerAdInfo reaches the listener as null.
        loadListener?.onBannerLoadFinish(info as? CytazoBannerAdInfo, appId)
    }

    override fun onLoadError(error: CytazoMovieError) {
        loadListener?.onBannerLoadError(error, appId)
    }

    override fun onPlayStart() {
        videoListener?.onBannerViewPlayStart(appId)
    }

    override fun onPlayFinish(isSuccess: Boolean) {
        videoListener?.onBannerViewPlayFinish(appId, isSuccess)
    }

    override fun onPlayFail(error: CytazoMovieError?) {
        videoListener?.onBannerViewPlayFail(appId, error)
    }

    override fun onClicked() {
        videoListener?.onBannerViewClicked(appId)
    }
}
