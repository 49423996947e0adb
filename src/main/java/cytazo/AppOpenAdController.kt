/*
 * Wraps one app-open ad for a Flutter method channel. createAd builds the SDK ad for appId against
 * the plugin's current activity and attaches a single lazily built listener. loadWithTimeout and
 * show then drive that ad, checkPrepared answers readiness through a Result, and destroy releases
 * both the ad and the listener. The listener forwards each SDK event to Dart with invokeMethod,
 * tagged with number so Dart can tell controllers apart. Until createAd has run with an activity
 * attached, load and show do nothing and checkPrepared answers false.
 */
package cytazo

import io.flutter.plugin.common.MethodChannel
import jp.tjkapp.adfurikunsdk.moviereward.CytazoAppOpenAd
import jp.tjkapp.adfurikunsdk.moviereward.CytazoAppOpenAdListener
import jp.tjkapp.adfurikunsdk.moviereward.CytazoMovieError
import jp.tjkapp.adfurikunsdk.moviereward.AppOpenAdData

/**
 * number is mutable and the listener reads it each time an event fires, so reassigning it changes
 * the tag on every later event.
 */
class AppOpenAdController(var number: Int, val appId: String, val channel: MethodChannel) {
    private var ad: CytazoAppOpenAd? = null
    private var listener: CytazoAppOpenAdListener? = null

    /**
     * Does nothing when no activity is attached. Otherwise it destroys the held ad and replaces it
     * with a new one built for appId.
     */
    fun createAd(appLogoIconName: String) {
        val activity = CytazoFlutterPlugin.activity

        if (activity != null) {
            this.ad?.destroy()
            this.ad = CytazoAppOpenAd(this.appId, activity)
            this.ad?.apply {
                // The listener is cached in its field, so repeated createAd calls reuse the same
                // listener object unless destroy has cleared it.
                this.setCytazoAppOpenAdListener(this@AppOpenAdController.getListener())
                val appLogoId = CytazoUtils.findImageResource(activity, appLogoIconName)
                // findImageResource gives -1 without a context, and Android's getIdentifier gives
                // 0 for an unknown name, so only a positive id is a real resource.
                if (appLogoId > 0) {
                    this.initialize(appLogoId)
                } else {
                    this.initialize()
                }
            }
        }
    }

    fun show() {
        val activity = CytazoFlutterPlugin.activity

        if (activity != null) {
            this.ad?.play(activity)
        }
    }

    fun checkPrepared(result: MethodChannel.Result) {
        // A null ad, before createAd or after destroy, answers false instead of failing the call.
        val prepared = this.ad?.isPrepared ?: false
        result.success(prepared)
    }

    /**
     * Dart passes seconds and the SDK takes milliseconds, so 2.5 becomes 2500. This is a no-op
     * until createAd has created the ad.
     */
    fun loadWithTimeout(timeout: Double) {
        this.ad?.load((timeout * 1000).toLong())
    }

    fun destroy() {
        this.ad?.destroy()
        this.ad = null
        // Clearing the listener makes the next createAd build a fresh one.
        this.listener = null
    }

    fun getListener(): CytazoAppOpenAdListener? {
        if (this.listener == null) {
            this.listener = object : CytazoAppOpenAdListener {
                override fun onPrepareSuccess(placementId: String?) {
                    // Prepare events report the SDK's placementId under app_id, while the play and
                    // close events below report the controller's own appId.
                    channel.invokeMethod("onPrepareSuccess", CytazoUtils.buildEventMap(number, placementId ?: ""))
                }

                override fun onPrepareFailure(placementId: String?, error: CytazoMovieError?) {
                    // A missing error is reported as code 0.
                    val errorCode = error?.errorCode ?: 0
                    channel.invokeMethod("onPrepareFailure",
                            CytazoUtils.buildEventMap(number, placementId ?: "", null,
                                    null, null, errorCode, error?.adNetworkErrorList))
                }

                override fun onStartPlaying(appOpenAdData: AppOpenAdData) {
                    channel.invokeMethod("onStartPlaying",
                            CytazoUtils.buildEventMap(number, appId, appOpenAdData.adnetworkKey ?: ""))
                }

                // No error code is forwarded here, only the network error list.
                override fun onFailedPlaying(appOpenAdData: AppOpenAdData, error: CytazoMovieError?) {
                    channel.invokeMethod("onFailedPlaying",
                            CytazoUtils.buildEventMap(number, appId, appOpenAdData.adnetworkKey ?: "",
                                    null, null, null, error?.adNetworkErrorList))
                }

                override fun onAdClose(appOpenAdData: AppOpenAdData) {
                    channel.invokeMethod("onAdClose",
                            CytazoUtils.buildEventMap(number, appId, appOpenAdData.adnetworkKey ?: ""))
                }
            }
        }

        return this.listener
    }
}
