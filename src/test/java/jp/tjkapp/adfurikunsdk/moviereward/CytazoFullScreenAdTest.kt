/*
 * Takes the reward front (CytazoMovieReward) and the interstitial front (CytazoInter) through
 * load, fallback, failure, play and destroy, and also tests single network adapters for behaviour
 * specific to their SDKs. The config server is started once per test instance. A generic Recorder
 * turns every listener callback into a string in calls, keyed by the ad network key of the
 * callback data. Some tests use reflection on private fields to change an SDK's init state or to
 * inspect a worker and its handler. The SDK option setters are global, so the options test resets
 * them in finally.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import com.adcolony.sdk.AdColony
import com.amoad.AMoAdInterstitialVideoActivity
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.ironsource.mediationsdk.IronSource
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.vungle.warren.Vungle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import standins.AdConfigServer

/** Reward and interstitial fronts, driven as cytazo/MovieRewardAd and InterstitialAd drive them. */
@RunWith(RobolectricTestRunner::class)
class CytazoFullScreenAdTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val calls = ArrayList<String>()
    /**
     * Overwritten by each onPrepareFailure, so it always holds the latest failure.
     */
    private var error: CytazoMovieError? = null

    init {
        AdConfigServer.start()
    }

    /**
     * Open and generic over the data type, so each front's listener interface can be mixed in by
     * an anonymous subclass that adds only the callbacks it still needs.
     */
    private open inner class Recorder<D>(private val key: (D) -> String?) : CytazoFullScreenAdListener<D> {
        override fun onPrepareSuccess(isMovie: Boolean) {
            calls.add("success")
        }

        override fun onPrepareFailure(error: CytazoMovieError?) {
            calls.add("failure ${error?.errorType}")
            this@CytazoFullScreenAdTest.error = error
        }

        override fun onStartPlaying(data: D) {
            calls.add("start ${key(data)}")
        }

        override fun onFinishedPlaying(data: D) {
            calls.add("finish ${key(data)}")
        }

        override fun onFailedPlaying(data: D, error: CytazoMovieError?) {
            calls.add("failed ${key(data)}")
        }

        override fun onAdClose(data: D) {
            calls.add("close ${key(data)}")
        }
    }

    private fun reward(appId: String) = CytazoMovieReward(appId, activity).apply {
        setCytazoMovieRewardListener(object : Recorder<MovieRewardData>({ it.adnetworkKey }), CytazoMovieRewardListener {})
    }

    private fun inter(appId: String) = CytazoInter(appId, activity).apply {
        setCytazoInterListener(object : Recorder<InterData>({ it.adnetworkKey }), CytazoInterListener {
            // Clicks and show starts are not recorded, so they never appear in calls.
            override fun onClick(data: InterData) {}
            override fun onStartShowing(data: InterData) {}
        })
    }

    /** Sets whether the Vungle stand-in counts as initialised. */
    private fun vungleReady(ready: Boolean) {
        // Writes the static context field: the activity means ready, null means not ready.
        Vungle::class.java.getDeclaredField("context").apply { isAccessible = true }.set(null, if (ready) activity else null)
    }

    private fun <T : CytazoFullScreenAd<*>> T.loadAndWait(timeoutMs: Int = 3000) = apply {
        val n = calls.size
        loadWithTimeout(timeoutMs)
        // Waits three times the load timeout for one new callback. For example, 3000 gives 9000
        // ms, so a failure reported at the timeout still arrives within the wait.
        waitFor(timeoutMs * 3L) { calls.size > n }
    }

    private fun <T : CytazoFullScreenAd<*>> T.playAndWait(params: HashMap<String, String>? = null) = apply {
        play(params)
        waitFor { calls.last().startsWith("close") }
    }

    @Test
    fun rewardLoadsThenPlaysToTheEnd() {
        val ad = reward("fullscreen").loadAndWait()
        assertTrue(ad.isPrepared)
        ad.playAndWait()
        assertEquals(listOf("success", "start 6009", "finish 6009", "close 6009"), calls)
        // Playing to the end uses up the prepared ad.
        assertFalse(ad.isPrepared)
    }

    @Test
    fun interstitialLoadsThenPlaysToTheEnd() {
        val ad = inter("fullscreen").loadAndWait()
        assertTrue(ad.isPrepared())
        ad.playAndWait()
        assertEquals(listOf("success", "start 6009", "finish 6009", "close 6009"), calls)
    }

    @Test
    fun noFillFallsBackToTheNextNetwork() {
        vungleReady(true)
        reward("fullscreen_fallback").loadAndWait().playAndWait()
        // With Vungle marked ready, the second network can load after the first gives no fill.
        assertEquals(listOf("success", "start 6006", "finish 6006", "close 6006"), calls)
    }

    @Test
    fun everyNetworkFailingGivesNoAdWithEachError() {
        vungleReady(true)
        inter("fullscreen_nofill").loadAndWait()
        assertEquals(listOf("failure NO_AD"), calls)
        // The overall error code is 1, while each network keeps its own code: 204 for the first
        // and 1 for the second.
        assertEquals(1, error!!.errorCode)
        assertEquals(listOf("6009" to 204, "6006" to 1), error!!.adNetworkErrorList.map { it.adNetworkKey to it.errorCode })
    }

    @Test
    fun destroyDropsThePreparedAd() {
        val ad = reward("fullscreen").loadAndWait()
        ad.onDestroy()
        assertFalse(ad.isPrepared)
        ad.play(null)
        runFor(200)
        assertEquals(listOf("success"), calls)
    }

    @Test
    fun customParamsReachTheImpressionAndCloseEvents() {
        val before = AdConfigServer.events().size
        reward("fullscreen").loadAndWait().playAndWait(hashMapOf("user_id" to "u1"))
        val params = { type: String ->
            AdConfigServer.events().drop(before).map { JSONObject(it).getJSONObject("event") }
                .firstOrNull { it.getString("type") == type }?.getJSONObject("ext")?.optJSONObject("custom_params")
        }
        // Polls until the close event has arrived. The impression event is then read from the same
        // event list.
        waitFor { params("close") != null }
        assertEquals("u1", params("impression")!!.getString("user_id"))
        assertEquals("u1", params("close")!!.getString("user_id"))
    }

    @Test
    fun vungleWaitsForItsInitBeforeLoading() {
        vungleReady(false)
        val start = SystemClock.uptimeMillis()
        inter("vungle_inter").loadAndWait(6000)
        assertEquals(listOf("success"), calls)
        // At least 3000 ms of looper time shows the load was held until init finished, instead of
        // loading at once.
        assertTrue(SystemClock.uptimeMillis() - start >= 3000)
    }

    @Test
    fun vungleStopsWaitingAtTheLoadTimeout() {
        vungleReady(false)
        val start = SystemClock.uptimeMillis()
        inter("vungle_inter").loadWithTimeout(7000)
        waitFor { Vungle.isInitialized() }
        // The load's own init call marks Vungle ready, so the test forces it back to not ready to
        // make the retry fail.
        vungleReady(false)
        // The only retry (at 3 s, adnw_timeout 3) finds Vungle still down; none follows.
        waitFor { SystemClock.uptimeMillis() - start > 4500 }
        // Marking it ready after the only retry has passed must not bring the load back, so the
        // single callback is the NO_AD failure at the load timeout.
        vungleReady(true)
        waitFor(20000) { calls.isNotEmpty() }
        assertEquals(listOf("failure NO_AD"), calls)
    }

    @Test
    fun interstitialFinishesAtTheEndAndRewardOnlyWithTheReward() {
        vungleReady(true)
        inter("vungle_inter").loadAndWait().playAndWait()
        reward("vungle_inter").loadAndWait().playAndWait()
        // With the same configuration, the interstitial reports finish at the end of playback,
        // while the reward front reports only start and close.
        val expected = listOf("success", "start 6006", "finish 6006", "close 6006", "success", "start 6006", "close 6006")
        assertEquals(expected, calls)
    }

    @Test
    fun aSecondPlayWhileOnePlaysIsIgnored() {
        vungleReady(true)
        val ad = inter("vungle_inter").loadAndWait()
        // The first play is left running. The second one, made while it plays, must add no
        // callbacks, and runFor(200) gives any stray callback time to show.
        ad.play(null)
        ad.playAndWait()
        runFor(200)
        assertEquals(listOf("success", "start 6006", "finish 6006", "close 6006"), calls)
    }

    /**
     * Reads the private worker field declared on CytazoAdFlow, so it works for either front.
     */
    private fun CytazoFullScreenAd<*>.worker() =
        CytazoAdFlow::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(this) as AdNetworkWorker

    @Test
    fun ironSourcePausesForAnActivityCreatedWhilePlayingUntilItIsDestroyed() {
        val ad = reward("fs_ironsource").loadAndWait()
        ad.play(null)
        // Runs one task at a time so the other activity is created right after the worker reports
        // playing, before the ad can close.
        while (!ad.worker().mIsPlaying) shadowOf(Looper.getMainLooper()).runOneTask()
        val other = Robolectric.buildActivity(Activity::class.java).create()
        // Creating another activity during play pauses IronSource, and destroying that activity
        // resumes it.
        assertTrue(IronSource.paused)
        other.destroy()
        assertFalse(IronSource.paused)
        waitFor { calls.last().startsWith("close") }
    }

    @Test
    fun noFillsFallThroughAndDetailsWithoutTheirIdsAreSkipped() {
        for (front in listOf(reward("fs_fallthrough"), inter("fs_fallthrough"))) {
            // calls is shared between both fronts, so it is cleared before each. error is replaced
            // by each front's failure.
            calls.clear()
            front.loadAndWait(6000)
            assertEquals(listOf("failure NO_AD"), calls)
            // Only these keys appear. Details whose config lacks the ids their network needs are
            // skipped and leave no entry.
            assertEquals(listOf("6002", "6150", "6110", "6140", "6120", "6009"), error!!.adNetworkErrorList.map { it.adNetworkKey })
        }
    }

    @Test
    fun privacyAndSoundOptionsReachEachSdk() {
        // These setters change global options that every SDK later reads during load.
        CytazoSdk.setChildDirected(true)
        CytazoSdk.setHasUserConsent(false)
        CytazoSdk.setGoogleFamiliesPolicy(true)
        CytazoSdk.setCytazoMovieSoundState(false)
        try {
            for (app in listOf("fs_adcolony", "fs_ironsource", "fs_fyber")) reward(app).loadAndWait()
            val mintegral = reward("fs_mintegral").loadAndWait().playAndWait()
            val worker = mintegral.worker()
            val handler = worker.javaClass.getDeclaredField("rewardVideoHandler").apply { isAccessible = true }.get(worker)
            // Turning the sound off reaches the handler as a playVideoMute value of 1.
            assertEquals(1, (handler as MBRewardVideoHandler).playVideoMute)
            MBridgeSDKFactory.getMBridgeSDK().run { assertEquals(true to 0, coppaStatus to consentStatus) }
            IronSource.metaData.run { assertEquals("true" to "true", get("is_child_directed") to get("is_deviceid_optout")) }
            assertEquals(false, IronSource.consent)
            AdColony.appOptions.run {
                // Having no user consent shows up as GDPR required with a consent string of "0".
                assertEquals(listOf(true, true, true, "0"), listOf(privacyFrameworkRequired["COPPA"],
                    privacyFrameworkRequired["GDPR"], childDirectedApp, privacyConsentString["GDPR"]))
            }
            assertEquals(listOf(true, true, false), listOf(InneractiveAdManager.appliesToCoppa,
                InneractiveAdManager.audienceIsAChild, InneractiveAdManager.gdprConsent))
        } finally {
            // The options stay in CytazoMovieOptions across tests, so all four are cleared even
            // when an assertion fails.
            CytazoMovieOptions.apply { isChildDirected = null; hasUserConsent = null; isGoogleFamiliesPolicy = null; soundStatus = null }
        }
    }

    /** No ad network key names the AMoAd adapter, so the test creates it. */
    @Test
    fun amoadLoadsAndPlaysInItsActivity() {
        // Every media file gets a 300 ms duration and a 10 ms preparation delay, so the video can
        // play to its end.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 10) }
        val worker: AdNetworkWorker = AdNetworkWorker_AmoAd("amoad")
        worker.workerListener = object : AdNetworkWorker.WorkerListener {
            override fun onLoadSuccess(adNetworkKey: String?) { calls.add("success") }
            override fun onLoadFail(error: AdNetworkError?) { calls.add("failure") }
            override fun onStartPlaying(worker: AdNetworkWorker) { calls.add("start") }
            override fun onFinishedPlaying(worker: AdNetworkWorker) { calls.add("finish") }
            override fun onFailedPlaying(worker: AdNetworkWorker, movieError: CytazoMovieError?) { calls.add("failed") }
            override fun onAdClose(worker: AdNetworkWorker) { calls.add("close") }
        }
        CytazoSdk.init(activity)
        // The detail JSON supplies only the key and the sid parameter that the adapter reads.
        worker.init(AdInfoDetail(JSONObject("""{"ad_network_key": "amoad", "params": {"sid": "amoad-sid"}}""")),
            null, "amoad", null, false)
        worker.preload()
        waitFor { calls.isNotEmpty() }
        assertTrue(worker.isPrepared())
        worker.play()
        // The activity the worker starts is taken from the application's shadow and built by hand.
        val screen = Robolectric.buildActivity(AMoAdInterstitialVideoActivity::class.java,
            shadowOf(activity.application).nextStartedActivity).setup()
        waitFor { "finish" in calls }
        // The ad closes only after back is pressed and the activity runs through pause, stop and
        // destroy.
        screen.get().onBackPressed()
        screen.pause().stop().destroy()
        waitFor { "close" in calls }
        assertEquals(listOf("success", "start", "finish", "close"), calls)
    }
}
