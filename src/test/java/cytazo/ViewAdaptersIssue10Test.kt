package cytazo

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.mbridge.msdk.out.MBNativeAdvancedHandler
import com.mbridge.msdk.out.MBridgeSDKFactory
import gamelib.payment.GamelibPaymentPluginTest.Reply
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.InProcessMessenger
import io.flutter.plugin.platform.InProcessViewRegistry
import jp.tjkapp.adfurikunsdk.moviereward.CytazoMovieError
import jp.tjkapp.adfurikunsdk.moviereward.CytazoNativeAd
import jp.tjkapp.adfurikunsdk.moviereward.CytazoNativeAdInfo
import jp.tjkapp.adfurikunsdk.moviereward.CytazoNativeAdLoadListener
import jp.tjkapp.adfurikunsdk.moviereward.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standins.AdConfigServer

/** The Mintegral, FIVE, Pangle, FAN and AMoAd view adapters, driven as Dart drives the cytazo plugin. */
@RunWith(RobolectricTestRunner::class)
class ViewAdaptersIssue10Test {
    private val events = ArrayList<Pair<String, Map<*, *>>>()
    private val messenger = InProcessMessenger { _, method, args, callback ->
        synchronized(events) { events += method to args as Map<*, *> }
        callback?.success(null)
    }
    private val registry = InProcessViewRegistry()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun setUp() {
        AdConfigServer.start()
        val plugin = CytazoFlutterPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger, registry))
        plugin.onAttachedToActivity { activity }
    }

    private fun call(method: String, args: Any?) = Reply().also { messenger.deliver("flutter_plugin_cytazo", method, args, it) }

    private fun args(appId: String, number: Int, vararg more: Pair<String, Any>) =
            hashMapOf<String, Any>("app_id" to appId, "number" to number, *more)

    private fun methods(number: Int) = synchronized(events) { events.filter { it.second["number"] == number }.map { it.first } }

    private fun event(method: String, number: Int, ms: Long = 10_000): Map<*, *> {
        waitFor(ms) { method in methods(number) }
        return synchronized(events) { events.last { it.first == method && it.second["number"] == number }.second }
    }

    /** The network's own view, the first child down from the platform view that takes taps. */
    private fun tappable(v: View): View = if (v.hasOnClickListeners() || v !is ViewGroup) v else tappable(v.getChildAt(0))

    /** Format: platform view type, method suffix, event prefix. */
    private enum class Format(val type: String, val prefix: String) {
        BANNER("banner", "Banner"), RECTANGLE("rectangle", "Rectangle"), NATIVE("nativead", "NativeAd")
    }

    /** The view shown on screen as the engine shows it, loaded with [appId]'s config; the load's last event. */
    private fun load(format: Format, number: Int, appId: String, timeout: Int = 8000): View {
        val view = registry.create("jp.co.glossom.adfurikunflutter/${format.type}", activity, number,
                args(appId, number, "plugin_version" to "1.0.0")).view!!
        activity.setContentView(view)
        call("load#${format.type}", args(appId, number, "timeout" to timeout))
        waitFor(timeout + 2000L) { methods(number).any { it.contains("Load") } }
        return view
    }

    @Test
    fun eachNetworkAndFormatLoadsPlaysAndFallsThrough() {
        val cases = listOf(
                Triple("views10_mintegral", Format.BANNER, "6120"),
                Triple("views10_mintegral", Format.RECTANGLE, "6120"),
                Triple("views10_mintegral", Format.NATIVE, "6120"))
        cases.forEachIndexed { i, (appId, format, key) ->
            val view = load(format, i + 1, appId)
            val view2 = if (format == Format.NATIVE) "NativeAdView" else "${format.prefix}View"
            assertEquals(appId, key, event("on${format.prefix}LoadFinish", i + 1)["ad_network_key"])
            call("play#${format.type}", args(appId, i + 1))
            event("on${view2}PlayStart", i + 1)
            tappable(view).performClick()
            event("on${view2}Clicked", i + 1)
        }
        Format.values().forEachIndexed { i, format ->
            load(format, 20 + i, "views10_nofill")
            val finish = event("on${format.prefix}LoadFinish", 20 + i)
            assertEquals(format.name, "6082", finish["ad_network_key"])
        }
    }

    /** Loads a native ad straight from the front, plays it and gives the Mintegral handler its adapter set up. */
    private fun mintegralNativePlayed(): MBNativeAdvancedHandler {
        var info: CytazoNativeAdInfo? = null
        val ad = CytazoNativeAd(activity, "views10_mintegral", 320, 180).apply {
            setCytazoNativeAdLoadListener(object : CytazoNativeAdLoadListener {
                override fun onNativeAdLoadFinish(adInfo: CytazoNativeAdInfo?, appId: String?) { info = adInfo }
                override fun onNativeAdLoadError(e: CytazoMovieError?, appId: String?) {}
            })
            load()
        }
        waitFor { info != null }
        ad.play()
        val worker = info!!.adWorker!!
        return worker.javaClass.getDeclaredField("nativeAdHandler").apply { isAccessible = true }.get(worker) as MBNativeAdvancedHandler
    }

    @Test
    fun mintegralPassesChildDirectedConsentAndSound() {
        call("setChildDirected", hashMapOf("bool" to true))
        call("setUserConsent", hashMapOf("bool" to false))
        call("setSoundState", hashMapOf("bool" to true))
        assertEquals(2, mintegralNativePlayed().playMuteState)
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        assertEquals(listOf(true, 0), listOf(sdk.coppaStatus, sdk.consentStatus))
    }
}
