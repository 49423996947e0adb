/*
 * Creates native banner views for Flutter and routes later channel calls to them. create registers
 * each view under the "number" from its creation args. handleMethodCall looks that number up and
 * hands the call to the view, which acts only when the call's app_id equals its own. A view builds
 * its SDK banner once in initBanner and attaches load and video callbacks that report back through
 * the factory's shared channel. It adds the banner's view to its FrameLayout on first play, and on
 * dispose it destroys the banner and unregisters itself.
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
import jp.tjkapp.adfurikunsdk.moviereward.CytazoBanner
import jp.tjkapp.adfurikunsdk.moviereward.CytazoBannerAdInfo
import jp.tjkapp.adfurikunsdk.moviereward.CytazoBannerLoadListener
import jp.tjkapp.adfurikunsdk.moviereward.CytazoBannerVideoListener
import jp.tjkapp.adfurikunsdk.moviereward.CytazoMovieError

class BannerViewFactory(private val messenger: BinaryMessenger, private val channel: MethodChannel)
    : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    /**
     * Keyed by the Dart-side number, not by viewId. A second create with the same number replaces
     * the earlier entry.
     */
    private val views = HashMap<Int, BannerView>()

    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        val view = BannerView(context, messenger, args, viewId)
        val number = this.extractNumber(args)

        if (number != null) {
            // Args without an Int "number" create a view that is never registered, so
            // handleMethodCall can never reach it.
            this.views[number] = view
        }

        return view
    }

    fun extractNumber(args: Any?): Int? {
        // StandardMessageCodec decodes Dart maps as HashMap; any other shape yields null.
        val map = args as? HashMap<*, *>

        return map?.get("number") as? Int
    }

    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val number = this.extractNumber(call.arguments)

        if (number != null) {
            // A call with no number, or with a number no view is registered under, gets no reply
            // on result.
            this.views[number]?.onMethodCall(call, result)
        }
    }

    /**
     * viewId is the Flutter view id. Routing uses `number`, not this id.
     */
    inner class BannerView(context: Context?, messenger: BinaryMessenger, args: Any?, private var viewId: Int)
        : PlatformView, MethodChannel.MethodCallHandler {

        private var banner: CytazoBanner? = null
        private var loadListener: CytazoBannerLoadListener? = null
        private var videoListener: CytazoBannerVideoListener? = null

        /**
         * -1 and "" mark missing creation args. A blank appId never matches in initBanner or
         * matchesAppId, so such a view ignores every call.
         */
        var number = -1
        var appId = ""

        /**
         * Stays null without a context, and getView then returns null.
         */
        private var container: FrameLayout? = null

        override fun getView(): View? {
            return container
        }

        override fun dispose() {
            this.banner?.let {
                it.onDestroy()
                this.banner = null
            }

            this.loadListener = null
            this.videoListener = null

            // The two-argument remove deletes the entry only while it still maps to this view, so
            // a newer view registered under the same number is kept.
            views.remove(this.number, this)
        }

        /**
         * This block sits after the property initializers because Kotlin runs them in textual
         * order. Placed earlier, number = -1 and appId = "" would overwrite the values read here.
         */
        init {
            if (context != null) {
                this.container = FrameLayout(context)
            }

            this.number = (args as? HashMap<*, *>)?.get("number") as? Int ?: -1
            this.appId = (args as? HashMap<*, *>)?.get("app_id") as? String ?: ""

            // The app_id in args is the one just stored, so any non-blank app_id builds the banner
            // during construction.
            this.initBanner(args)
        }

        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "init#banner" -> {
                    this.initBanner(call.arguments)
                }
                "load#banner" -> {
                    if (this.matchesAppId(call)) {
                        // readTimeoutInt gives 0 when timeout is missing or not an Int, which
                        // falls through to a plain load.
                        val timeout = CytazoUtils.readTimeoutInt(call.arguments as? HashMap<String, *>)

                        if (timeout > 0) {
                            this.banner?.loadWithTimeout(timeout)
                        } else {
                            this.banner?.load()
                        }
                    }
                }
                "play#banner" -> {
                    if (this.matchesAppId(call)) {
                        this.banner?.let {
                            val v = it.getBannerView()

                            // The parent check keeps repeated play calls from adding the same view
                            // twice, which Android rejects for a view that already has a parent.
                            if (v != null && v.parent == null) {
                                this.container?.addView(v)
                            }

                            it.play()
                        }
                    }
                }
                "destroy#banner" -> {
                    if (this.matchesAppId(call)) {
                        // dispose also unregisters the view, so later calls with this number are
                        // dropped.
                        this.dispose()
                    }
                }
                else -> result.notImplemented()
            }
        }

        fun matchesAppId(call: MethodCall): Boolean {
            val appId = (call.arguments as? HashMap<*, *>)?.
            get("app_id") as? String ?: ""

            // A blank app_id never matches, even when this.appId is blank too.
            return !appId.isBlank() && appId == this.appId
        }

        fun initBanner(args: Any?) {
            val map = args as? HashMap<String, *>
            val appId = map?.get("app_id") as? String ?: ""

            if (!appId.isBlank() && this.appId == appId) {
                CytazoUtils.applyPlatformInfo(map)

                // The banner is built only once; later matching init#banner calls only reapply
                // platform info.
                if (this.banner == null) {
                    val activity = CytazoFlutterPlugin.activity
                    // The 320x50 dp size becomes pixels through density, so at density 2.0 it is
                    // 640x100 px. Without an activity the raw numbers are used as pixels.
                    val width = if (activity != null) {
                        CytazoUtils.dpToPx(activity, 320).toInt()
                    } else {
                        320
                    }
                    val height = if (activity != null) {
                        CytazoUtils.dpToPx(activity, 50).toInt()
                    } else {
                        50
                    }

                    this.banner = CytazoBanner(CytazoFlutterPlugin.activity, appId, width, height)
                    this.banner?.setCytazoBannerLoadListener(this.getLoadListener())
                    this.banner?.setCytazoBannerVideoListener(this.getVideoListener())
                }
            }
        }

        fun getLoadListener(): CytazoBannerLoadListener? {
            if (this.loadListener == null) {
                // Each callback keeps the factory to reach the shared channel and the view to read
                // its current number.
                this.loadListener = BannerLoadCallback(this@BannerViewFactory, this)
            }

            return this.loadListener
        }

        fun getVideoListener(): CytazoBannerVideoListener? {
            if (this.videoListener == null) {
                this.videoListener = BannerVideoCallback(this@BannerViewFactory, this)
            }

            return this.videoListener
        }

        inner class BannerLoadCallback(private val factory: BannerViewFactory, private val view: BannerView)
            : CytazoBannerLoadListener {

            override fun onBannerLoadFinish(info: CytazoBannerAdInfo?, appId: String?) {
                // A null info sends no event at all.
                info?.let {
                    this.factory.channel.invokeMethod("onBannerLoadFinish",
                            CytazoUtils.buildEventMap(this.view.number, appId ?: "",
                                    info.adNetworkKey, info.title, info.description))
                }
            }

            override fun onBannerLoadError(error: CytazoMovieError?, appId: String?) {
                this.factory.channel.invokeMethod("onBannerLoadError",
                        CytazoUtils.buildEventMap(this.view.number, appId ?: "",
                                null, null, null, error?.errorCode ?: 0, error?.adNetworkErrorList))
            }
        }

        inner class BannerVideoCallback(private val factory: BannerViewFactory, private val view: BannerView)
            : CytazoBannerVideoListener {

            override fun onBannerViewPlayStart(appId: String?) {
                this.factory.channel.invokeMethod("onBannerViewPlayStart",
                        CytazoUtils.buildEventMap(this.view.number, appId ?: ""))
            }

            /**
             * The success flag is not forwarded.
             */
            override fun onBannerViewPlayFinish(appId: String?, isSuccess: Boolean) {
                this.factory.channel.invokeMethod("onBannerViewPlayFinish",
                        CytazoUtils.buildEventMap(this.view.number, appId ?: ""))
            }

            override fun onBannerViewPlayFail(appId: String?, error: CytazoMovieError?) {
                this.factory.channel.invokeMethod("onBannerViewPlayFail",
                        CytazoUtils.buildEventMap(this.view.number, appId ?: "",
                                null, null, null, error?.errorCode ?: 0, error?.adNetworkErrorList))
            }

            override fun onBannerViewClicked(appId: String?) {
                this.factory.channel.invokeMethod("onBannerViewClicked",
                        CytazoUtils.buildEventMap(this.view.number, appId ?: ""))
            }
        }
    }
}
