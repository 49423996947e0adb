/*
 * Loads banner, rectangle and native platform views for several networks through the cytazo
 * channel, checking the key, play start, click and no-fill fallback for each. The load helper sets
 * each view as the activity's content before sending load, then waits for any load event. Other
 * tests run workers directly: FIVE's start retry, the FIVE light worker and the AMoAd native
 * worker, each recording listener notices in order in a list. A last test reads a Mintegral native
 * load back through a private handler field to check the flags the setters passed on.
 */
package cytazo

import android.os.SystemClock
import android.view.View
import com.five_corp.ad.FiveAd
import android.view.ViewGroup
import com.mbridge.msdk.out.MBNativeAdvancedHandler
import com.mbridge.msdk.out.MBridgeSDKFactory
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoDetail
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkError
import jp.tjkapp.adfurikunsdk.moviereward.CytazoMovieError
import jp.tjkapp.adfurikunsdk.moviereward.CytazoNativeAd
import jp.tjkapp.adfurikunsdk.moviereward.CytazoNativeAdInfo
import jp.tjkapp.adfurikunsdk.moviereward.CytazoNativeAdLoadListener
import jp.tjkapp.adfurikunsdk.moviereward.CytazoSdk
import jp.tjkapp.adfurikunsdk.moviereward.FiveParts
import jp.tjkapp.adfurikunsdk.moviereward.LightAdWorker_FiveCustom
import jp.tjkapp.adfurikunsdk.moviereward.NativeAdWorker
import jp.tjkapp.adfurikunsdk.moviereward.NativeAdWorker_AmoAd
import jp.tjkapp.adfurikunsdk.moviereward.runFor
import jp.tjkapp.adfurikunsdk.moviereward.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

/** The Mintegral, FIVE, Pangle, FAN and AMoAd view adapters, driven as Dart drives the cytazo plugin. */
@RunWith(RobolectricTestRunner::class)
class MintegralFivePangleFanAmoAdViewsTest : CytazoPluginTestBase() {
    /** The network's own view, the first child down from the platform view that takes taps. */
    private fun tappable(v: View): View = if (v.hasOnClickListeners() || v !is ViewGroup) v else tappable(v.getChildAt(0))

    /** Format: platform view type, method suffix, event prefix. */
    private enum class Format(val type: String, val prefix: String) {
        // Type builds the view type and method suffix; prefix builds event names. NATIVE, for
        // example, gives "load#nativead" and "onNativeAdLoadFinish".
        BANNER("banner", "Banner"), RECTANGLE("rectangle", "Rectangle"), NATIVE("nativead", "NativeAd")
    }

    /** The view shown on screen as the engine shows it, loaded with [appId]'s config; the load's last event. */
    private fun load(format: Format, number: Int, appId: String, timeout: Int = 8000): View {
        val view = registry.create("jp.co.glossom.adfurikunflutter/${format.type}", activity, number,
                args(appId, number, "plugin_version" to "1.0.0")).view!!
        // The view is shown before the load is sent, so play and clicks act on a view in the
        // activity.
        activity.setContentView(view)
        call("load#${format.type}", args(appId, number, "timeout" to timeout))
        // Waits up to the timeout plus 2 s for any event whose name contains "Load", so either
        // LoadFinish or LoadError ends the wait; callers then read which one came.
        waitFor(timeout + 2000L) { methods(number).any { it.contains("Load") } }
        return view
    }

    @Test
    fun eachNetworkAndFormatLoadsPlaysAndFallsThrough() {
        // Each triple is an app id, a format and the expected key; each network lists only the
        // formats it is tested with.
        val mintegral = listOf(Format.BANNER, Format.RECTANGLE, Format.NATIVE).map { Triple("views_mintegral", it, "6120") }
        val five = listOf(Format.RECTANGLE, Format.NATIVE).map { Triple("views_five", it, "6018") }
        val pangle = listOf(Format.BANNER, Format.RECTANGLE).map { Triple("views_pangle", it, "6090") }
        val fan = listOf(Format.RECTANGLE, Format.NATIVE).map { Triple("views_fan", it, "6040") }
        (mintegral + five + pangle + fan).forEachIndexed { i, (appId, format, key) ->
            val view = load(format, i + 1, appId)
            // Native view events use "NativeAdView"; the others append "View" to the prefix, e.g.
            // "onBannerViewPlayStart".
            val viewPrefix = if (format == Format.NATIVE) "NativeAdView" else "${format.prefix}View"
            // i + 1 gives each of the nine cases its own number, starting at 1.
            assertEquals(appId, key, event("on${format.prefix}LoadFinish", i + 1)["ad_network_key"])
            call("play#${format.type}", args(appId, i + 1))
            event("on${viewPrefix}PlayStart", i + 1)
            // FIVE alone tells when its movie was watched through
            if (key == "6018") event("on${viewPrefix}PlayFinish", i + 1)
            // Finds the first view down the tree with a click listener, so the tap reaches the
            // network's own view.
            tappable(view).performClick()
            event("on${viewPrefix}Clicked", i + 1)
        }
        // each no-fill is reported and the next network is tried, those of the format only
        val tried = mapOf(Format.BANNER to listOf("6120", "6090"), Format.RECTANGLE to listOf("6120", "6090", "6040", "6018"),
                Format.NATIVE to listOf("6120", "6040", "6018"))
        tried.entries.forEachIndexed { i, (format, keys) ->
            load(format, 20 + i, "views_every_nofill")
            val errors = event("on${format.prefix}LoadError", 20 + i)["ad_network_error_list"] as List<*>
            assertEquals(format.name, keys, errors.map { (it as Map<*, *>)["ad_network_key"] })
        }
    }

    @Test
    fun fiveRetriesWhileItsSdkStartsThenGivesWay() {
        // Config is cleared before the load; the timing check below shows the load went through
        // the retry.
        FiveAd.config = null
        // Uptime, so the measured gap covers the whole load including the retry wait.
        val start = SystemClock.uptimeMillis()
        load(Format.NATIVE, 1, "views_five")
        assertEquals("6018", event("onNativeAdLoadFinish", 1)["ad_network_key"])
        // the first try finds the SDK starting and the next comes 3 s later
        assertTrue(SystemClock.uptimeMillis() - start >= 3000)

        // with a 1 s network timeout, an SDK still not started at the retry gives way to the next network
        FiveAd.config = null
        activity.setContentView(registry.create("jp.co.glossom.adfurikunflutter/nativead", activity, 2,
                args("views_five_slow", 2)).view)
        call("load#nativead", args("views_five_slow", 2, "timeout" to 8000))
        // Waits until the SDK's start has set a config, then clears it again so the retry still
        // finds the SDK not started and the load moves on.
        waitFor { FiveAd.config != null }
        FiveAd.config = null
        // The next network's native ad fills.
        assertEquals("6082", event("onNativeAdLoadFinish", 2)["ad_network_key"])
    }

    @Test
    fun fiveLightWorkerLoadsFivePartsAndReportsItsStart() {
        // nothing creates a light worker: it is inited here as the view fronts init theirs
        CytazoSdk.init(activity)
        val calls = ArrayList<String>()
        var parts: FiveParts? = null
        val light = LightAdWorker_FiveCustom("6018").apply {
            // The parts of the loaded ad are kept so their main view can be shown.
            workerListener = listener(calls) { parts = it.parts }
            isNativeAd = true
            initCommon(AdInfoDetail(JSONObject("""{"ad_network_key": "6018", "params": {"app_id": "five-app", "slot_id": "five-light"}}""")),
                    null, "light", null)
            initWorker()
            preload()
        }
        // Up to 8 s for the first notice, the load result.
        waitFor(8000) { calls.isNotEmpty() }
        // The main view has to be on screen for the movie to start.
        activity.setContentView(parts!!.getAdMainView())
        waitFor { "start" in calls }
        // A further 300 ms, so any late or duplicate notice would show up in the list.
        runFor(300)
        assertEquals(listOf("load Movie", "start"), calls)
        assertTrue(light.isPrepared())
    }

    /** A worker listener that writes the notices in [calls] and hands the load's info to [loaded]. */
    private fun listener(calls: MutableList<String>, loaded: (CytazoNativeAdInfo) -> Unit = {}) = object : NativeAdWorker.WorkerListener {
        override fun onLoadSuccess(info: CytazoNativeAdInfo) {
            // The load notice carries the media type status, e.g. "load Movie".
            calls += "load ${info.mediaTypeStatus}"
            loaded(info)
        }
        // The fail notice carries the error's state key, or "null" when there is no error.
        override fun onLoadFail(error: AdNetworkError?) { calls += "fail ${error?.stateKey}" }
        override fun onMovieStart() { calls += "start" }
        override fun onMovieFinish(isSuccess: Boolean) { calls += "finish $isSuccess" }
        override fun onMovieFailed(error: CytazoMovieError?) { calls += "failed" }
        override fun onClick() { calls += "click" }
    }

    /** A native worker inited with [params] as the fronts init theirs, with its notices in [calls]. */
    private fun <W : NativeAdWorker> worker(w: W, params: String, calls: MutableList<String>) = w.apply {
        // The listener is set before init, so every notice from init onward is recorded.
        workerListener = listener(calls)
        init(AdInfoDetail(JSONObject("""{"ad_network_key": "amoad", "params": $params}""")), null, "amoad", null, NativeAdWorker.Slot.NATIVE)
    }

    @Test
    fun amoadRendersIntoItsTaggedMainVideoAndPlaysIt() {
        // no key names AMoAd in the config, so no factory creates its worker: it runs here as the front would run it
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 10) }
        CytazoSdk.init(activity)
        val calls = ArrayList<String>()
        // Two workers share one notice list: one is given a zone that fills, the other the
        // "nofill-native" sid.
        val ad = worker(NativeAdWorker_AmoAd("amoad"), """{"sid": "zone-native"}""", calls)
        val empty = worker(NativeAdWorker_AmoAd("amoad"), """{"sid": "nofill-native"}""", calls)
        runFor(200)
        ad.preload()
        waitFor { calls.isNotEmpty() }
        // Shown so that the loaded video plays through.
        activity.setContentView(ad.getNativeAdView())
        waitFor { "finish true" in calls }
        // The empty worker preloads only after finish, so its fail is the fourth notice.
        empty.preload()
        waitFor { calls.size > 3 }
        assertEquals(listOf("load Movie", "start", "finish true", "fail Empty"), calls.take(4))
    }

    /** Loads a native ad straight from the front, plays it and gives the Mintegral handler its adapter set up. */
    private fun mintegralNativePlayed(): MBNativeAdvancedHandler {
        var info: CytazoNativeAdInfo? = null
        val ad = CytazoNativeAd(activity, "views_mintegral", 320, 180).apply {
            setCytazoNativeAdLoadListener(object : CytazoNativeAdLoadListener {
                override fun onNativeAdLoadFinish(adInfo: CytazoNativeAdInfo?, appId: String?) { info = adInfo }
                override fun onNativeAdLoadError(e: CytazoMovieError?, appId: String?) {}
            })
            load()
        }
        waitFor { info != null }
        // Playing sets up the adapter, which the handler field then reflects.
        ad.play()
        val worker = info!!.adWorker!!
        // The handler is only reachable through the worker's private nativeAdHandler field.
        return worker.javaClass.getDeclaredField("nativeAdHandler").apply { isAccessible = true }.get(worker) as MBNativeAdvancedHandler
    }

    @Test
    fun mintegralPassesChildDirectedConsentAndSound() {
        // Setters go first, so the native load and play below pick them up.
        call("setChildDirected", hashMapOf("bool" to true))
        call("setUserConsent", hashMapOf("bool" to false))
        call("setSoundState", hashMapOf("bool" to true))
        // Sound on shows in the handler's mute state as 2.
        assertEquals(2, mintegralNativePlayed().playMuteState)
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        // Child-directed true and consent false reach the Mintegral SDK as coppa status true and
        // consent status 0.
        assertEquals(listOf(true, 0), listOf(sdk.coppaStatus, sdk.consentStatus))
    }
}
