/*
 * Wraps one CytazoInter interstitial for an app id and forwards its events to Dart by invoking
 * same-named methods on the channel. Each event carries a map built from number and appId, plus
 * the network key or error details where the SDK gives them. createInterstitial must run first.
 * Until then load and play do nothing and reportPrepared answers false. destroy releases the ad
 * and the listener, so a later createInterstitial builds a fresh listener.
 */
package cytazo

import io.flutter.plugin.common.MethodChannel
import jp.tjkapp.adfurikunsdk.moviereward.CytazoInter
import jp.tjkapp.adfurikunsdk.moviereward.CytazoInterListener
import jp.tjkapp.adfurikunsdk.moviereward.CytazoMovieError
import jp.tjkapp.adfurikunsdk.moviereward.InterData

/**
 * Interstitial ad whose events are forwarded over [channel].
 * [play] accepts a parameter map or null.
 */
internal class InterstitialAd(
    var number: Int,
    val appId: String,
    val channel: MethodChannel,
) {
    /**
     * Null until createInterstitial finds an activity; each later successful call destroys this
     * instance and replaces it.
     */
    private var interstitial: CytazoInter? = null
    private var interListener: CytazoInterListener? = null

    /**
     * Clearing interListener as well means the next createInterstitial gets a new listener object,
     * not the one held by the destroyed ad.
     */
    fun destroy() {
        interstitial?.onDestroy()
        interstitial = null
        interListener = null
    }

    /**
     * Builds one listener on first use and reuses it for every later createInterstitial. Events
     * read number when they fire, so changing it changes the number that later events report.
     */
    private fun ensureListener(): CytazoInterListener {
        if (interListener == null) {
            interListener = object : CytazoInterListener {
                override fun onClick(data: InterData) {}
                override fun onStartShowing(data: InterData) {}
                override fun onAdClose(data: InterData) {
                    // A missing network key is sent as an empty string rather than null.
                    val m = CytazoUtils.buildEventMap(number, appId, data.adnetworkKey ?: "")
                    channel.invokeMethod("onAdClose", m)
                }
                override fun onStartPlaying(data: InterData) {
                    val m = CytazoUtils.buildEventMap(number, appId, data.adnetworkKey ?: "")
                    channel.invokeMethod("onStartPlaying", m)
                }
                override fun onFailedPlaying(data: InterData, e: CytazoMovieError?) {
                    // Playback failures carry only the network error list and no error code,
                    // unlike onPrepareFailure.
                    val m = CytazoUtils.buildEventMap(number, appId, data.adnetworkKey ?: "", null, null, null, e?.adNetworkErrorList)
                    channel.invokeMethod("onFailedPlaying", m)
                }
                override fun onFinishedPlaying(data: InterData) {
                    val m = CytazoUtils.buildEventMap(number, appId, data.adnetworkKey ?: "")
                    channel.invokeMethod("onFinishedPlaying", m)
                }
                override fun onPrepareSuccess(isMovie: Boolean) {
                    val m = CytazoUtils.buildEventMap(number, appId)
                    channel.invokeMethod("onPrepareSuccess", m)
                }
                override fun onPrepareFailure(e: CytazoMovieError?) {
                    // A null error is reported with code 0.
                    val m = CytazoUtils.buildEventMap(number, appId, null, null, null, e?.getErrorCode() ?: 0, e?.adNetworkErrorList)
                    channel.invokeMethod("onPrepareFailure", m)
                }
            }
        }
        return interListener!!
    }

    fun createInterstitial() {
        // With no attached activity nothing is created, and any existing ad and listener stay as
        // they are.
        val activity = CytazoFlutterPlugin.activity ?: return
        // The old SDK instance is released before the new one takes its place, so at most one
        // interstitial is held at a time.
        interstitial?.onDestroy()
        interstitial = CytazoInter(appId, activity).apply {
            setCytazoInterListener(ensureListener())
        }
    }

    fun load(timeoutMs: Int) {
        // A timeout of zero or less falls back to plain load; for example 5000 calls
        // loadWithTimeout(5000) and 0 calls load().
        if (timeoutMs > 0) interstitial?.loadWithTimeout(timeoutMs) else interstitial?.load()
    }

    fun reportPrepared(result: MethodChannel.Result) {
        // Always replies, with false when no ad has been created yet.
        result.success(interstitial?.isPrepared() ?: false)
    }

    fun play(customParams: HashMap<String, String>?) {
        // Null params are passed straight to the SDK; nothing happens when no ad exists.
        interstitial?.play(customParams)
    }
}
