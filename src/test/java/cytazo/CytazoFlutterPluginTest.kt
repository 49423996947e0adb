/*
 * Exercises the cytazo channel end to end: setter calls, full-screen reward, interstitial and
 * app-open ads, banner, rectangle and native platform views, and guard cases. Every ad is
 * addressed by the number in its arguments, and events come back through the base class's
 * messenger, so each test reads only the numbers it used. Some checks reach below the channel,
 * reading flags on network SDK classes or a worker's private field by reflection, to see what the
 * setters passed on. Order matters throughout: setters are sent before the load they must affect,
 * and views are created before their load call.
 */
package cytazo

import android.app.Activity
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.vungle.warren.Vungle
import jp.tjkapp.adfurikunsdk.moviereward.CytazoMovieError
import jp.tjkapp.adfurikunsdk.moviereward.CytazoNativeAd
import jp.tjkapp.adfurikunsdk.moviereward.CytazoNativeAdInfo
import jp.tjkapp.adfurikunsdk.moviereward.CytazoNativeAdLoadListener
import jp.tjkapp.adfurikunsdk.moviereward.runFor
import jp.tjkapp.adfurikunsdk.moviereward.waitFor
import net.nend.android.NendAdNativeVideo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standins.AdConfigServer

/** The cytazo channel and its platform views, with the plugin attached as the engine attaches it. */
@RunWith(RobolectricTestRunner::class)
class CytazoFlutterPluginTest : CytazoPluginTestBase() {
    /**
     * Setters read their value under the key "bool".
     */
    private fun bool(b: Boolean) = hashMapOf<String, Any>("bool" to b)

    /**
     * The network key of each entry in an error event's list, in the order the event holds them.
     */
    private fun errorKeys(event: Map<*, *>) = (event["ad_network_error_list"] as List<*>).map { (it as Map<*, *>)["ad_network_key"] }

    /**
     * Registers a platform view of that type under number, with the app id and plugin version as
     * its creation arguments.
     */
    private fun view(type: String, number: Int, appId: String) =
            registry.create("jp.co.glossom.adfurikunflutter/$type", activity, number, args(appId, number, "plugin_version" to "1.0.0"))

    /** Loads a native ad straight from the front and reads the mute flag its Nend adapter gave the SDK. */
    private fun nendNativeMuted(): Boolean {
        // Set by the load callback and null until a load finishes.
        var info: CytazoNativeAdInfo? = null
        CytazoNativeAd(activity, "native", 320, 180).apply {
            setCytazoNativeAdLoadListener(object : CytazoNativeAdLoadListener {
                // Load errors are dropped, so a failed load shows only as the wait below timing
                // out.
                override fun onNativeAdLoadFinish(adInfo: CytazoNativeAdInfo?, appId: String?) { info = adInfo }
                override fun onNativeAdLoadError(e: CytazoMovieError?, appId: String?) {}
            })
            load()
        }
        waitFor { info != null }
        val worker = info!!.adWorker!!
        // The mute flag is only visible on the network's video object, held in the worker's
        // private nativeVideo field.
        val video = worker.javaClass.getDeclaredField("nativeVideo").apply { isAccessible = true }.get(worker)
        return (video as NendAdNativeVideo).mutePlayingFullscreen
    }

    @Test
    fun settersTakeEffect() {
        // the network information goes with the debug log that forceSendEvent sends
        call("setAdNetworkInformation", hashMapOf("app_id" to "fullscreen", "ad_network_information" to hashMapOf("6009" to "nend")))
        call("init#reward", args("fullscreen", 1))
        call("load#reward", args("fullscreen", 1, "timeout" to 5000))
        event("onPrepareSuccess", 1)
        // Counts the events already received, so only those sent after forceSendEvent are
        // searched.
        val before = AdConfigServer.events().size
        call("forceSendEvent", null)
        // The send is asynchronous, so this waits up to 10 s for a matching event.
        waitFor(10_000) {
            AdConfigServer.events().drop(before).any { JSONObject(it).optJSONObject("ad_network_information")?.optString("6009") == "nend" }
        }

        // privacy flags as the Vungle rectangle adapter passes them; test mode in Pangle's app-open config
        call("setChildDirected", bool(true))
        call("setGoogleFamiliesPolicy", bool(false))
        call("setUserConsent", bool(false))
        call("setTestMode", bool(true))
        view("rectangle", 2, "rectangle")
        call("load#rectangle", args("rectangle", 2, "timeout" to 8000))
        assertEquals("6006", event("onRectangleLoadFinish", 2)["ad_network_key"])
        // Child-directed true shows as coppaStatus true, and user consent false shows as
        // OPTED_OUT.
        assertEquals(true, Vungle.coppaStatus)
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.consentStatus)
        // Cleared so that the wait below sees only the config passed by the app-open init.
        PAGSdk.lastConfig = null
        call("init#appopenad", args("appopen", 3))
        waitFor { PAGSdk.lastConfig != null }
        assertTrue(PAGSdk.lastConfig!!.debugLog)

        // Each nendNativeMuted call loads a new native ad, so each reads the sound state current
        // at its load: off gives muted, on gives unmuted.
        call("setSoundState", bool(false))
        assertTrue(nendNativeMuted())
        call("setSoundState", bool(true))
        assertFalse(nendNativeMuted())

        // the region picks the weights: ja only for Nend, en only for Vungle
        view("banner", 4, "banner_region")
        view("banner", 5, "banner_region")
        call("setRegion", hashMapOf("string" to "JAPAN"))
        call("load#banner", args("banner_region", 4, "timeout" to 8000))
        assertEquals("6080", event("onBannerLoadFinish", 4)["ad_network_key"])
        call("setRegion", hashMapOf("string" to "FOREIGN"))
        call("load#banner", args("banner_region", 5, "timeout" to 8000))
        assertEquals("6006", event("onBannerLoadFinish", 5)["ad_network_key"])
        // Puts the region back to DEVICE after the two loads.
        call("setRegion", hashMapOf("string" to "DEVICE"))
    }

    @Test
    fun fullScreenAdsLoadPlayAndDestroy() {
        // Here the plugin version goes with the init call rather than with a view's creation
        // arguments.
        call("init#reward", args("fullscreen", 1, "plugin_version" to "1.0.0"))
        call("load#reward", args("fullscreen", 1, "timeout" to 5000))
        event("onPrepareSuccess", 1)
        // isPrepared answers through the reply's value.
        assertEquals(true, call("isPrepared#reward", args("fullscreen", 1)).value)
        call("play#reward", args("fullscreen", 1, "custom_params" to hashMapOf("user" to "u1")))
        assertEquals("6009", event("onAdClose", 1)["ad_network_key"])
        // The whole event order for number 1, with nothing between prepare success and close.
        assertEquals(listOf("onPrepareSuccess", "onStartPlaying", "onFinishedPlaying", "onAdClose"), methods(1))
        // After close the ad is no longer prepared, and it stays that way after destroy.
        assertEquals(false, call("isPrepared#reward", args("fullscreen", 1)).value)
        call("destroy#reward", args("fullscreen", 1))
        assertEquals(false, call("isPrepared#reward", args("fullscreen", 1)).value)

        call("init#interstitial", args("fullscreen", 2))
        call("load#interstitial", args("fullscreen", 2, "timeout" to 5000))
        event("onPrepareSuccess", 2)
        assertEquals(true, call("isPrepared#interstitial", args("fullscreen", 2)).value)
        call("play#interstitial", args("fullscreen", 2))
        event("onAdClose", 2)
        assertEquals(listOf("onPrepareSuccess", "onStartPlaying", "onFinishedPlaying", "onAdClose"), methods(2))
        // A config with no fill: the load ends in onPrepareFailure with the NO_AD code and both
        // tried keys in order.
        call("init#interstitial", args("fullscreen_nofill", 3))
        call("load#interstitial", args("fullscreen_nofill", 3, "timeout" to 5000))
        val failure = event("onPrepareFailure", 3)
        assertEquals(CytazoMovieError(CytazoMovieError.MovieErrorType.NO_AD).errorCode, failure["error_code"])
        assertEquals(listOf("6009", "6006"), errorKeys(failure))

        call("init#appopenad", args("appopen", 4))
        // The timeout goes as a Double here, unlike the Int used elsewhere; the prepare success
        // below shows the load still runs.
        call("load#appopenad", args("appopen", 4, "timeout" to 5.0))
        event("onPrepareSuccess", 4)
        assertEquals(true, call("isPrepared#appopenad", args("appopen", 4)).value)
        call("play#appopenad", args("appopen", 4))
        assertEquals("6160", event("onAdClose", 4)["ad_network_key"])
        call("destroy#appopenad", args("appopen", 4))
        assertEquals(false, call("isPrepared#appopenad", args("appopen", 4)).value)
    }

    @Test
    fun viewsByNumber() {
        // All views are created first, the loads then run side by side, and events are read by
        // number afterwards.
        val banner = view("banner", 5, "banner")
        view("rectangle", 6, "rectangle")
        view("nativead", 7, "native")
        view("banner", 8, "views_nofill")
        view("nativead", 9, "views_nofill")
        // Only number 5 gets an init call; the other loads are sent without one.
        call("init#banner", args("banner", 5))
        call("load#banner", args("banner", 5, "timeout" to 5000))
        call("load#rectangle", args("rectangle", 6, "timeout" to 8000))
        call("load#nativead", args("native", 7, "timeout" to 5000))
        call("load#banner", args("views_nofill", 8, "timeout" to 5000))
        call("load#nativead", args("views_nofill", 9, "timeout" to 5000))
        assertEquals("6080", event("onBannerLoadFinish", 5)["ad_network_key"])
        val native = event("onNativeAdLoadFinish", 7)
        assertEquals(listOf("6082", "Nend title", "Nend description"), listOf(native["ad_network_key"], native["title"], native["description"]))
        // the rectangle's first network has no fill, the next one fills
        assertEquals("6006", event("onRectangleLoadFinish", 6)["ad_network_key"])
        // Each no-fill config reports the single key it tried.
        assertEquals(listOf("6009"), errorKeys(event("onBannerLoadError", 8)))
        assertEquals(listOf("6009"), errorKeys(event("onNativeAdLoadError", 9)))

        call("play#banner", args("banner", 5))
        call("play#rectangle", args("rectangle", 6))
        call("play#nativead", args("native", 7))
        event("onBannerViewPlayStart", 5)
        event("onRectangleViewPlayStart", 6)
        // Waiting for play finish is enough; the method list below checks that play start came
        // first.
        event("onNativeAdViewPlayFinish", 7)
        assertEquals(listOf("onNativeAdLoadFinish", "onNativeAdViewPlayStart", "onNativeAdViewPlayFinish"), methods(7))
        // the Nend banner inside the front's container inside the platform view
        ((banner.view as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        event("onBannerViewClicked", 5)

        // After destroy, a load on the same number must not produce a second LoadFinish within 500
        // ms.
        call("destroy#banner", args("banner", 5))
        call("load#banner", args("banner", 5))
        runFor(500)
        assertEquals(1, methods(5).count { it == "onBannerLoadFinish" })

        // a view that Flutter rebuilt under the same number outlives the old one's dispose
        val old = view("banner", 10, "banner")
        view("banner", 10, "banner")
        old.dispose()
        call("load#banner", args("banner", 10, "timeout" to 5000))
        event("onBannerLoadFinish", 10)

        // a configuration change hands the plugin the new activity
        val rotated = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Detach and reattach as a rotation does; the plugin's activity must become the new one.
        plugin.onDetachedFromActivityForConfigChanges()
        plugin.onReattachedToActivityForConfigChanges { rotated }
        assertTrue(CytazoFlutterPlugin.activity === rotated)
    }

    @Test
    fun guards() {
        // An empty app id and a negative number; the empty event list checked below shows neither
        // init sent anything.
        call("init#reward", args("", 1))
        call("init#reward", args("fullscreen", -1))
        // every call is answered, readiness as not prepared
        assertEquals(false, call("isPrepared#reward", args("fullscreen", 1)).value)
        // No number in the arguments at all.
        assertEquals(false, call("isPrepared#interstitial", hashMapOf("app_id" to "fullscreen")).value)
        view("banner", 2, "banner")
        // An empty app id, an app id that differs from the view's, and a missing number: each
        // reply still completes.
        assertTrue(call("load#banner", args("", 2)).done)
        assertTrue(call("load#banner", args("other", 2)).done)
        assertTrue(call("load#banner", hashMapOf("app_id" to "banner")).done)
        runFor(1000)
        // After a second, none of the calls above has sent any event.
        assertTrue(events.isEmpty())
        // An unknown method is answered as notImplemented.
        assertEquals("notImplemented", call("showDebugScreen", null).code)
    }
}
