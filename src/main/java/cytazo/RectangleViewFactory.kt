/*
 * Builds Flutter platform views that each show one rectangle ad inside a FrameLayout, and sends
 * incoming method calls to the view registered under the call's "number" argument. A view takes
 * its number and app_id from its creation arguments and creates its ad only when an app_id it
 * receives equals its own. Load and video events go back to Dart tagged with that number. Load,
 * play and destroy calls are ignored unless their app_id matches, and disposal unregisters the
 * view only if the map still points at it.
 */
package cytazo

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import jp.tjkapp.adfurikunsdk.moviereward.CytazoMovieError
import jp.tjkapp.adfurikunsdk.moviereward.CytazoRectangle
import jp.tjkapp.adfurikunsdk.moviereward.CytazoRectangleAdInfo
import jp.tjkapp.adfurikunsdk.moviereward.CytazoRectangleLoadListener
import jp.tjkapp.adfurikunsdk.moviereward.CytazoRectangleVideoListener

class RectangleViewFactory(private val messenger: BinaryMessenger,
                           private val channel: MethodChannel
): PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    // Rectangle views keyed by their "number" argument
    private var views = HashMap<Int, RectangleView>()

    inner class RectangleView(context: Context?, messenger: BinaryMessenger?,
                              args: Any?, viewId: Int) : PlatformView, MethodCallHandler {

        private var rectangle: CytazoRectangle? = null
        var loadListener: CytazoRectangleLoadListener? = null
            private set
            get() { if (field == null) field = object : CytazoRectangleLoadListener {
                override fun onRectangleLoadFinish(info: CytazoRectangleAdInfo?, appId: String?) {
                    // A finished load with no ad info sends no event.
                    info?.let {
                        channel.invokeMethod("onRectangleLoadFinish", CytazoUtils.instance.buildEventMap(rectangleNumber,
                            appId ?: "", it.adNetworkKey, it.title, it.description))
                    }
                } // onRectangleLoadFinish()
                override fun onRectangleLoadError(error: CytazoMovieError?, appId: String?) {
                    channel.invokeMethod("onRectangleLoadError", CytazoUtils.instance.buildEventMap(rectangleNumber,
                        appId ?: "", null, null, null, error?.errorCode ?: 0, error?.adNetworkErrorList))
                } // onRectangleLoadError()
            }
                return  field
            } // field

        var videoListener: CytazoRectangleVideoListener? = null
            private set
            get() { if (field == null) field = object : CytazoRectangleVideoListener {
                override fun onRectangleViewClicked(appId: String?) {
                    channel.invokeMethod("onRectangleViewClicked", CytazoUtils.instance.buildEventMap(rectangleNumber,
                        appId ?: ""))
                } // onRectangleViewClicked()
                override fun onRectangleViewPlayFail(appId: String?, error: CytazoMovieError?) {
                    channel.invokeMethod("onRectangleViewPlayFail", CytazoUtils.instance.buildEventMap(rectangleNumber,
                        appId ?: "", null, null, null, error?.errorCode ?: 0, error?.adNetworkErrorList))
                } // onRectangleViewPlayFail()
                // The isSuccess flag is not passed on; Dart gets only the number and app id.
                override fun onRectangleViewPlayFinish(appId: String?, isSuccess: Boolean) {
                    channel.invokeMethod("onRectangleViewPlayFinish", CytazoUtils.instance.buildEventMap(rectangleNumber,
                        appId ?: ""))
                } // onRectangleViewPlayFinish()
                override fun onRectangleViewPlayStart(appId: String?) {
                    channel.invokeMethod("onRectangleViewPlayStart", CytazoUtils.instance.buildEventMap(rectangleNumber,
                        appId ?: ""))
                } // onRectangleViewPlayStart()
            }
                return field
            } // field

        // These defaults stay when the creation args lack a value; an empty appId makes every
        // matchesAppId() check fail, because blank ids are rejected.
        private var viewId = -1
        private var rectangleNumber = -1
        private var appId = ""

        private var container: FrameLayout? = null

        init {
            this.viewId = viewId
            context?.let {
                container = FrameLayout(it)
            }
            val map = args as? HashMap<*, *>
            rectangleNumber = map?.get("number") as? Int ?: -1
            appId = map?.get("app_id") as? String ?: ""
            // Because appId was just read from these same args, a non-blank app_id creates the ad
            // here; for example, {number: 3, app_id: "A"} registers number 3 and builds its
            // rectangle at once.
            applyParams(args)
        }

        // Also reached through "destroy#rectangle". Clearing the listeners is not final, because
        // their getters build new ones on the next read.
        override fun dispose() {
            rectangle?.onDestroy()
            rectangle = null
            loadListener = null
            videoListener = null

            // A newer view that took the same number keeps its entry.
            views.remove(rectangleNumber, this)
        }

        override fun getView(): View? {
            return container
        } // getView()

        fun applyParams(arg: Any?) {
            val map = arg as? HashMap<*, *>
            val rectAppId = map?.get("app_id") as? String ?: ""

            CytazoUtils.instance.applyPlatformInfo(map as? HashMap<String, *>)

            // A blank app_id, or one that differs from this view's own, leaves the view unchanged.
            if (rectAppId.isBlank().not() && (appId == rectAppId)) {
                // The ad is built only once; later "init#rectangle" calls only pass platform info
                // on.
                if (rectangle == null) {
                    val activity = CytazoFlutterPlugin.activity
                    // Default size is 300 by 250 dp. Without an activity, these raw numbers are
                    // passed through as pixel sizes.
                    var w = 300
                    var h = 250
                    activity?.let {
                        w = CytazoUtils.instance.dpToPx(it, w).toInt()
                        h = CytazoUtils.instance.dpToPx(it, h).toInt()
                    }
                    rectangle = CytazoRectangle(CytazoFlutterPlugin.activity, rectAppId, w, h)
                    rectangle?.let {
                        it.setCytazoRectangleLoadListener(loadListener)
                        it.setCytazoRectangleVideoListener(videoListener)
                    }
                }
            }
        } // applyParams()

        fun matchesAppId(call: MethodCall): Boolean {
            val map = call.arguments as? HashMap<*, *>
            val rectId = map?.get("app_id") as? String ?: ""
            // Both sides must be non-blank and equal, so a view created without an app_id accepts
            // no calls.
            return (rectId.isBlank().not() && (rectId == appId))
        } // matchesAppId()

        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            // Only unknown method names get a reply (notImplemented); the handled branches send no
            // result.
            when (call.method) {
                "init#rectangle" -> {
                    applyParams(call.arguments)
                }
                "load#rectangle" -> {
                    if (matchesAppId(call)) {
                        // A positive timeout in ms uses a timed load; zero or less uses a plain
                        // load.
                        val ms = CytazoUtils.instance.readTimeoutInt(call.arguments as? HashMap<String, *>)
                        if (ms > 0) {
                            rectangle?.let { it.loadWithTimeout(ms) }
                        } else {
                            rectangle?.load()
                        }
                    }
                }
                "play#rectangle" -> {
                    if (matchesAppId(call)) {
                        rectangle?.let { rectangle ->
                            val rectView = rectangle.rectangleView
                            rectView?.let {
                                // Skipping a view that already has a parent stops repeated play
                                // calls from adding it twice, which Android rejects with an
                                // exception.
                                if (it.parent == null) {
                                    container?.let { c -> c.addView(it) }
                                }
                            }
                        }
                        rectangle?.play()
                    }
                }
                "destroy#rectangle" -> {
                    if (matchesAppId(call)) {
                        // Disposal also removes the registry entry, so later calls with this
                        // number are dropped until a new view is created with it.
                        dispose()
                    }
                }
                else -> {
                    result.notImplemented()
                }
            }
        }
    }

    override fun create(context: Context?, id: Int, args: Any?): PlatformView {
        val view = RectangleView(context, messenger, args, id)
        // A later view with the same number replaces this entry, and the older view then gets no
        // more calls. A number that is missing or not an Int leaves the view unregistered.
        parseNumber(args)?.let {
            views[it] = view
        }
        return view
    } // create()

    fun parseNumber(args: Any?): Int? {
        val map = args as? HashMap<*, *>
        return map?.get("number") as? Int
    } // parseNumber()

    /**
     * Calls whose number is missing, not an Int, or unregistered are dropped here without any
     * reply.
     */
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        parseNumber(call.arguments)?.let { number ->
            views[number]?.let { view -> view.onMethodCall(call, result) }
        }
    } // handleMethodCall()

} // class RectangleViewFactory()
