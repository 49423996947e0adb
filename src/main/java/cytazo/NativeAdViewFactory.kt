/*
 * Creates Flutter platform views that each host one CytazoNativeAd, and routes method-channel
 * calls to the right view by the "number" argument. create builds a NativeAdView, which reads
 * number, app_id, width and height from its creation arguments and at once tries to build its ad.
 * The view is then registered under that number. dispatchCall looks up the view and hands it the
 * call, and the view checks app_id before loading, playing or destroying. SDK load and video
 * events go out on the shared channel, tagged with the view's number.
 */
package cytazo

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import jp.tjkapp.adfurikunsdk.moviereward.CytazoMovieError
import jp.tjkapp.adfurikunsdk.moviereward.CytazoNativeAd
import jp.tjkapp.adfurikunsdk.moviereward.CytazoNativeAdInfo
import jp.tjkapp.adfurikunsdk.moviereward.CytazoNativeAdLoadListener
import jp.tjkapp.adfurikunsdk.moviereward.CytazoNativeAdVideoListener

internal class NativeAdViewFactory(
    private val messenger: BinaryMessenger,
    private val channel: MethodChannel,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    // Hold references to created instances by unique number.
    private val views = HashMap<Int, NativeAdView>()

    /**
     * A view whose arguments lack an integer number is still returned but never registered, so
     * dispatchCall cannot reach it. A later view with the same number replaces the earlier entry.
     */
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        val nativeAdView = NativeAdView(context, messenger, args, viewId)
        val key = parseNumber(args)
        if (key != null) views[key] = nativeAdView

        return nativeAdView
    }

    /** Extracts the `"number"` key from platform-view parameters. */
    private fun parseNumber(args: Any?): Int? {
        // The cast checks only that args is a HashMap. A number that is not an Int yields null.
        return (args as? HashMap<String, Any?>)?.get("number") as? Int
    }

    fun dispatchCall(call: MethodCall, result: MethodChannel.Result) {
        val key = parseNumber(call.arguments)
        // Calls with no number, or with a number that has no view, get no reply here.
        if (key != null) views[key]?.onMethodCall(call, result)
    }

    private inner class NativeAdView internal constructor(
        context: Context?,
        messenger: BinaryMessenger,
        args: Any?,
        private var viewId: Int
    ) :
        PlatformView, MethodChannel.MethodCallHandler {
        /**
         * Stays null when no context is given; getView then returns null and play has nowhere to
         * attach the ad view.
         */
        private var container: FrameLayout? = null
        /**
         * -1 marks a missing number.
         */
        private var adNumber = -1
        /**
         * An empty app id makes createAd return early, and matchesAppId rejects every call, so the
         * view stays inert.
         */
        private var appId: String = ""
        private var ad: CytazoNativeAd? = null
        /**
         * Sizes are in dp and default to 320x180. Only positive integers from the arguments
         * replace them.
         */
        private var width = 320
        private var height = 180

        private var videoListener: CytazoNativeAdVideoListener? = null
        private var loadListener: CytazoNativeAdLoadListener? = null

        init {
            if (context != null) container = FrameLayout(context)

            // The fields are filled before createAd because createAd compares the arguments'
            // app_id with this.appId.
            val params = args as? HashMap<String, Any?>
            adNumber = (params?.get("number") as? Int) ?: -1
            appId = (params?.get("app_id") as? String) ?: ""
            width = (params?.get("width") as? Int) ?: 320
            height = (params?.get("height") as? Int) ?: 180

            // With the same arguments the app ids match, so the ad is usually built here. A later
            // init#nativead then only reapplies platform info.
            createAd(args)
        }

        override fun dispose() {
            // Disposing the SDK ad first stops further listener events before the listeners are
            // dropped.
            ad?.onDestroy()
            ad = null
            loadListener = null
            videoListener = null
            // A newer view that took the same number keeps its entry.
            views.remove(adNumber, this)
        }

        /**
         * Built once per view. Events read adNumber when they fire.
         */
        private fun ensureLoadListener(): CytazoNativeAdLoadListener {
            if (loadListener == null) {
                loadListener = object : CytazoNativeAdLoadListener {
                    override fun onNativeAdLoadFinish(
                        adInfo: CytazoNativeAdInfo?,
                        appId: String?
                    ) {
                        // A finished load with no ad info sends no event at all.
                        if (adInfo != null) {
                            // The appId here is the SDK's callback argument, which shadows the
                            // view's field, so the event reports the app id the SDK passed.
                            val m = CytazoUtils.buildEventMap(
                                adNumber, appId ?: "", adInfo.adNetworkKey,
                                adInfo.title, adInfo.description
                            )
                            channel.invokeMethod("onNativeAdLoadFinish", m)
                        }
                    }

                    override fun onNativeAdLoadError(e: CytazoMovieError?, appId: String?) {
                        val m = CytazoUtils.buildEventMap(
                            adNumber, appId ?: "", null, null, null, e?.getErrorCode() ?: 0, e?.adNetworkErrorList
                        )
                        channel.invokeMethod("onNativeAdLoadError", m)
                    }
                }
            }
            return loadListener!!
        }

        private fun ensureVideoListener(): CytazoNativeAdVideoListener {
            if (videoListener == null) {
                videoListener = object : CytazoNativeAdVideoListener {
                    override fun onNativeAdViewClicked(appId: String?) {
                        val m = CytazoUtils.buildEventMap(
                            adNumber, appId ?: ""
                        )
                        channel.invokeMethod("onNativeAdViewClicked", m)
                    }

                    override fun onNativeAdViewPlayFail(appId: String?, e: CytazoMovieError?) {
                        val m = CytazoUtils.buildEventMap(
                            adNumber, appId ?: "", null, null, null, e?.getErrorCode() ?: 0, e?.adNetworkErrorList
                        )
                        channel.invokeMethod("onNativeAdViewPlayFail", m)
                    }

                    // The success flag is not forwarded; the event carries only number and app id.
                    override fun onNativeAdViewPlayFinish(appId: String?, success: Boolean) {
                        val m = CytazoUtils.buildEventMap(
                            adNumber, appId ?: ""
                        )
                        channel.invokeMethod("onNativeAdViewPlayFinish", m)
                    }

                    override fun onNativeAdViewPlayStart(appId: String?) {
                        val m = CytazoUtils.buildEventMap(
                            adNumber, appId ?: ""
                        )
                        channel.invokeMethod("onNativeAdViewPlayStart", m)
                    }
                }
            }
            return videoListener!!
        }

        @Suppress("UNCHECKED_CAST")
        fun createAd(args: Any?) {
            val params = args as? HashMap<String, Any?>
            val eventAppId = (params?.get("app_id") as? String) ?: ""

            // Runs before the guards, so platform info is applied even when no ad is created.
            CytazoUtils.applyPlatformInfo(params)

            // A blank or mismatching app_id, or an existing ad, stops here, so repeated init calls
            // never replace a live ad.
            if (eventAppId.isBlank()) return
            if (appId != eventAppId) return
            if (ad != null) return

            (params?.get("width") as? Int)?.let { w -> if (w > 0) width = w }
            (params?.get("height") as? Int)?.let { h -> if (h > 0) height = h }

            // Sizes are converted against the current activity; without one 320x180 is used.
            val currentActivity = CytazoFlutterPlugin.activity
            val widthPx: Int
            val heightPx: Int
            if (currentActivity != null) {
                widthPx = CytazoUtils.dpToPx(currentActivity, width).toInt()
                heightPx = CytazoUtils.dpToPx(currentActivity, height).toInt()
            } else {
                // Without an activity these fallback values are used as pixels directly, not
                // converted from dp.
                widthPx = 320
                heightPx = 180
            }

            // currentActivity may be null here when no activity is attached.
            val ad = CytazoNativeAd(currentActivity, eventAppId, widthPx, heightPx)

            // Set the listener.
            ad.setCytazoNativeAdLoadListener(ensureLoadListener())
            ad.setCytazoNativeAdVideoListener(ensureVideoListener())

            // Stored only after both listeners are attached, so no later call sees an ad without
            // listeners.
            this.ad = ad
        }

        /** True when a call's app_id is not blank and matches this view's app id. */
        private fun matchesAppId(call: MethodCall): Boolean {
            val appId = (call.arguments as? HashMap<String, Any?>)?.get("app_id") as? String ?: ""
            return appId.isNotBlank() && appId == this.appId
        }

        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            // The handled methods never reply on result (the plugin answers them). Only unknown
            // methods get notImplemented.
            when (call.method) {
                "init#nativead" -> createAd(call.arguments)
                "load#nativead" -> if (matchesAppId(call)) {
                    // A timeout of zero or less uses plain load.
                    val timeoutMs = CytazoUtils.readTimeoutInt(call.arguments as? HashMap<String, Any?>)
                    if (timeoutMs > 0) ad?.loadWithTimeout(timeoutMs) else ad?.load()
                }
                "play#nativead" -> if (matchesAppId(call)) {
                    val nativeAdView = ad?.nativeAdView
                    // The SDK view is added only while it has no parent. Android's addView rejects
                    // a child that already has one, so repeated play calls are safe to repeat.
                    if (nativeAdView != null && nativeAdView.parent == null) container?.addView(nativeAdView)
                    // Plays even when the view could not be attached, for example when container
                    // is null.
                    ad?.play()
                }
                "destroy#nativead" -> if (matchesAppId(call)) dispose()
                else -> result.notImplemented()
            }
        }

        /**
         * Null when the view was created without a context.
         */
        override fun getView(): View? {
            return container
        }
    }
}
