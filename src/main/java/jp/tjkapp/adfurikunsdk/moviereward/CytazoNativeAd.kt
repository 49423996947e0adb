/*
 * Native view-ad front. CytazoViewAd runs loading and playing with workers from NativeAdWorker,
 * and this class passes each result to the app's load or video listener, tagged with the app id.
 * Both listeners are optional; with none set, the events are dropped.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.view.View

class CytazoNativeAd(activity: Activity?, appId: String, widthPx: Int, heightPx: Int) :
        CytazoViewAd(activity, appId, widthPx, heightPx, 3, NativeAdWorker.Slot.NATIVE, "native") {
    private var loadListener: CytazoNativeAdLoadListener? = null
    private var videoListener: CytazoNativeAdVideoListener? = null

    fun setCytazoNativeAdLoadListener(listener: CytazoNativeAdLoadListener?) {
        loadListener = listener
    }

    fun setCytazoNativeAdVideoListener(listener: CytazoNativeAdVideoListener?) {
        videoListener = listener
    }

    /**
     * The front's container, which stays the same object for the front's lifetime; play fills it
     * with the loaded ad's view.
     */
    val nativeAdView: View?
        get() = adView

    /**
     * Each candidate network gets its worker from NativeAdWorker, keyed by the network key.
     */
    override fun createWorker(adNetworkKey: String) = NativeAdWorker.createWorker(adNetworkKey)

    /**
     * The info can be null, and it reaches the listener as it is.
     */
    override fun onLoadFinish(info: CytazoNativeAdInfo?) {
        loadListener?.onNativeAdLoadFinish(info, appId)
    }

    override fun onLoadError(error: CytazoMovieError) {
        loadListener?.onNativeAdLoadError(error, appId)
    }

    override fun onPlayStart() {
        videoListener?.onNativeAdViewPlayStart(appId)
    }

    override fun onPlayFinish(isSuccess: Boolean) {
        videoListener?.onNativeAdViewPlayFinish(appId, isSuccess)
    }

    override fun onPlayFail(error: CytazoMovieError?) {
        videoListener?.onNativeAdViewPlayFail(appId, error)
    }

    override fun onClicked() {
        videoListener?.onNativeAdViewClicked(appId)
    }
}
