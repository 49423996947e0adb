/*
 * Rectangle view-ad front. CytazoViewAd runs loading and playing with workers from
 * RectangleWorker, and this class passes each result to the app's load or video listener, tagged
 * with the app id. Both listeners are optional; with none set, the events are dropped.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.view.View

class CytazoRectangle(activity: Activity?, appId: String, widthPx: Int, heightPx: Int) :
        CytazoViewAd(activity, appId, widthPx, heightPx, 5, NativeAdWorker.Slot.RECTANGLE, "rectangle") {
    private var loadListener: CytazoRectangleLoadListener? = null
    private var videoListener: CytazoRectangleVideoListener? = null

    fun setCytazoRectangleLoadListener(listener: CytazoRectangleLoadListener?) {
        loadListener = listener
    }

    fun setCytazoRectangleVideoListener(listener: CytazoRectangleVideoListener?) {
        videoListener = listener
    }

    /**
     * The front's container, which stays the same object for the front's lifetime; play fills it
     * with the loaded ad's view.
     */
    val rectangleView: View?
        get() = adView

    override fun createWorker(adNetworkKey: String) = RectangleWorker.createWorker(adNetworkKey)

    override fun onLoadFinish(info: CytazoNativeAdInfo?) {
        // A result that is not a CytazoRectangleAdInfo reaches the listener as null, as does a
        // null result.
        loadListener?.onRectangleLoadFinish(info as? CytazoRectangleAdInfo, appId)
    }

    override fun onLoadError(error: CytazoMovieError) {
        loadListener?.onRectangleLoadError(error, appId)
    }

    override fun onPlayStart() {
        videoListener?.onRectangleViewPlayStart(appId)
    }

    override fun onPlayFinish(isSuccess: Boolean) {
        videoListener?.onRectangleViewPlayFinish(appId, isSuccess)
    }

    override fun onPlayFail(error: CytazoMovieError?) {
        videoListener?.onRectangleViewPlayFail(appId, error)
    }

    override fun onClicked() {
        videoListener?.onRectangleViewClicked(appId)
    }
}
