/*
 * Drives the ad SDK's interstitial video, native view manager and main video view under
 * Robolectric. Every listener call is recorded in calls, so each test compares the full sequence
 * of events. Zones named nofill answer with no ad, while the others get one. ShadowMediaPlayer
 * gives every video a 300 ms length with a 10 ms preparation delay, so playback finishes within a
 * short wait. Native ads follow the order the adapters use: prepareAd, then renderAd on a view
 * tagged TAG, then updateAd.
 */
package com.amoad

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import jp.tjkapp.adfurikunsdk.moviereward.runFor
import jp.tjkapp.adfurikunsdk.moviereward.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Drives the SDK's public API in the order the AMoAd adapters call it. */
@RunWith(RobolectricTestRunner::class)
class AMoAdTest {
    private val context = RuntimeEnvironment.getApplication()
    private val calls = ArrayList<String>()
    /**
     * Declared as a getter, so each use asks getInstance again instead of caching the result.
     */
    private val manager get() = AMoAdNativeViewManager.getInstance(context)

    @Before
    fun videos() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 10) }

    private fun video(sid: String) = AMoAdInterstitialVideo.sharedInstance(context, sid, null).apply {
        // Not cancellable, so back presses are ignored while the video plays, as the first test
        // checks.
        setCancellable(false)
        setListener(object : AMoAdInterstitialVideo.Listener {
            override fun onLoad(amoadInterstitialVideo: AMoAdInterstitialVideo, result: AdResult) {
                // The result's name, such as Success or Empty, is recorded so tests can tell a
                // fill from no fill.
                calls.add("load ${result.name}")
            }
            override fun onStart(amoadInterstitialVideo: AMoAdInterstitialVideo) { calls.add("start") }
            override fun onShown(amoadInterstitialVideo: AMoAdInterstitialVideo) { calls.add("shown") }
            override fun onClick(amoadInterstitialVideo: AMoAdInterstitialVideo) { calls.add("click") }
            override fun onComplete(amoadInterstitialVideo: AMoAdInterstitialVideo) { calls.add("complete") }
            override fun onFailed(amoadInterstitialVideo: AMoAdInterstitialVideo) { calls.add("failed") }
            override fun onDismissed(amoadInterstitialVideo: AMoAdInterstitialVideo) { calls.add("dismissed") }
        })
    }

    private val listener = object : AMoAdNativeListener {
        override fun onReceived(sid: String, tag: String, templateView: View, result: AMoAdNativeListener.Result) {
            calls.add("received $tag ${result.name}")
        }
        override fun onImageReceived(sid: String, tag: String, templateView: View, result: AMoAdNativeListener.Result) {
            calls.add("image $tag ${result.name}")
        }
        override fun onIconReceived(sid: String, tag: String, templateView: View, result: AMoAdNativeListener.Result) {}
        override fun onClicked(sid: String, tag: String, templateView: View) { calls.add("clicked $tag") }
    }

    private fun mainVideo() = AMoAdNativeMainVideoView(context).apply {
        // renderAd looks up the view by this tag, so a different tag fails the render.
        tag = TAG
        setListener(object : AMoAdNativeMainVideoView.Listener {
            override fun onStart(view: AMoAdNativeMainVideoView?) { calls.add("video start") }
            override fun onComplete(view: AMoAdNativeMainVideoView?) { calls.add("video complete") }
            override fun onFailed(view: AMoAdNativeMainVideoView?) { calls.add("video failed") }
        })
    }

    /** prepareAd as the adapter's initWorker does, then waits for the server's answer when [arrived]. */
    private fun prepared(sid: String, arrived: Boolean = true) = mainVideo().also {
        manager.prepareAd(sid, true, true)
        // Skipping the wait makes the render come before the answer, which the pending test relies
        // on.
        if (arrived) runFor(200)
    }

    private fun render(sid: String, view: View, tag: String = TAG) =
        manager.renderAd(sid, tag, view, AMoAdNativeFailureListener { _, t, _ -> calls.add("failure $t") }, listener, null, null)

    @Test
    fun interstitialLoadsThenPlaysInItsActivityUntilClosed() {
        val video = video("zone-inter")
        video.load(context)
        waitFor { calls.isNotEmpty() }
        assertTrue(video.isLoaded)
        video.show(context)
        // show starts an activity; building it from the started intent is what runs that activity
        // here.
        val screen = Robolectric.buildActivity(AMoAdInterstitialVideoActivity::class.java,
            shadowOf(context).nextStartedActivity).setup()
        waitFor { "shown" in calls }
        screen.get().onBackPressed()
        // With setCancellable(false), the first back press does nothing while the video plays.
        assertFalse("not cancellable while playing", screen.get().isFinishing)
        val layout = video.container as LinearLayout
        val adView = layout.getChildAt(0)
        val button = layout.getChildAt(1).layoutParams
        // The close button's height to width ratio must be 48:206, about 0.233, within 0.01 once
        // layout has run.
        assertEquals("the button is sized after layout", 48f / 206f, button.height.toFloat() / button.width, 0.01f)
        // A down followed by an up at (5,5) on the ad view counts as one click.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            adView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5f, 5f, 0))
        }
        waitFor { "complete" in calls }
        // After completion, a back press closes the screen, which gives dismissed.
        screen.get().onBackPressed()
        screen.pause().stop().destroy()
        assertEquals(listOf("load Success", "start", "shown", "click", "complete", "dismissed"), calls)
        // Once shown, the video no longer counts as loaded.
        assertFalse(video.isLoaded)
    }

    @Test
    fun interstitialNoFillLoadsEmpty() {
        val video = video("nofill-inter")
        video.load(context)
        waitFor { calls.isNotEmpty() }
        // No fill still answers through onLoad, with Empty rather than onFailed.
        assertEquals(listOf("load Empty"), calls)
        assertFalse(video.isLoaded)
    }

    @Test
    fun renderAdBindsTheTaggedViewAndReportsItsClicks() {
        val view = prepared("zone-render")
        render("zone-render", view)
        view.performClick()
        // Binding reports received and then image; a click on the bound view reports clicked with
        // its tag.
        assertEquals(listOf("received $TAG Success", "image $TAG Success", "clicked $TAG"), calls)
    }

    @Test
    fun updateAdBindsAgain() {
        val view = prepared("zone-update")
        render("zone-update", view)
        calls.clear()
        manager.updateAd("zone-update", TAG)
        // updateAd repeats both binding callbacks for the same tag.
        assertEquals(listOf("received $TAG Success", "image $TAG Success"), calls)
    }

    @Test
    fun mainVideoPlaysOnceShown() {
        val view = prepared("zone-video")
        render("zone-video", view)
        calls.clear()
        // Attaching the view to a window starts playback, and the 300 ms video then completes.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        waitFor { "video complete" in calls }
        assertEquals(listOf("video start", "video complete"), calls)
    }

    @Test
    fun videoFitsInsideItsSpace() {
        val surface = VideoSurfaceView(context).apply { setVideoSize(1920, 1080) }
        surface.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        // 1920x1080 inside a 1000x1000 box keeps its aspect ratio: the width is 1000 and the
        // height is 1000*1080/1920 = 562.5, which becomes 562.
        assertEquals(listOf(1000, 562), listOf(surface.measuredWidth, surface.measuredHeight))
    }

    @Test
    fun noFillIsReceivedEmptyWithoutAnImage() {
        render("nofill-native", prepared("nofill-native"))
        // With no ad there is no image callback.
        assertEquals(listOf("received $TAG Empty"), calls)
    }

    @Test
    fun aTagOtherThanTheViewsFailsTheRender() {
        render("zone-tag", prepared("zone-tag"), "other")
        // An unmatched tag is reported only to the failure listener.
        assertEquals(listOf("failure other"), calls)
    }

    @Test
    fun aRenderBeforeTheResponseIsDeliveredOnceWhenItArrives() {
        val view = prepared("zone-pending", arrived = false)
        render("zone-pending", view)
        manager.updateAd("zone-pending", TAG)
        // Before the answer arrives, neither the render nor the update reports anything.
        assertEquals(emptyList<String>(), calls)
        waitFor { calls.size == 2 }
        runFor(200)
        // The extra runFor shows that the waiting render and update are delivered once, not twice.
        assertEquals(listOf("received $TAG Success", "image $TAG Success"), calls)
    }

    private companion object {
        const val TAG = "AMoAdNativeViewMainVideo"
    }
}
