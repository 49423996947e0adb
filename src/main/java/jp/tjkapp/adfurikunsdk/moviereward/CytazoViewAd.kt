/*
 * Turns worker callbacks into the front's abstract events and keeps one shown worker per front.
 * The flow calls startWorker for each candidate; a worker's load success stores its info and tells
 * the flow, and onPrepareSuccess swaps the shown worker before reporting to the subclass. A
 * playback failure tells the flow through onPlayFailed before the subclass hears of it.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.view.View
import android.widget.FrameLayout

/**
 * Front of the view ads, banner, rectangle and native, on the shared flow. Its workers come from
 * [createWorker] and learn from [slot] which kind of slot they serve. The front's own container
 * ([adView]) stays the same object; play puts the loaded worker's view (FIVE's from the load's
 * [FiveParts]), sized by [setup][NativeAdWorker.setup]
 * to width x height px, into it and plays it. A loaded ad may be played again until the next load
 * replaces it.
 */
abstract class CytazoViewAd(activity: Activity?, appId: String, private val width: Int, private val height: Int,
        adType: Int, private val slot: NativeAdWorker.Slot, logName: String) :
        CytazoAdFlow<NativeAdWorker>(appId, requireNotNull(activity ?: CytazoSdk.appContext), adType, logName) {
    /**
     * Built from the activity or, if there is none, the app context; requireNotNull throws if both
     * are null, so without an activity CytazoSdk.init must already have run.
     */
    protected val adView: View = FrameLayout(requireNotNull(activity ?: CytazoSdk.appContext))
    /**
     * Set by each load success and read by onPrepareSuccess and play; a failed load does not clear
     * it.
     */
    private var loadedInfo: CytazoNativeAdInfo? = null
    /**
     * The worker whose ad play shows; it is replaced only in onPrepareSuccess and released in
     * onDestroy.
     */
    private var shown: NativeAdWorker? = null

    private val workerListener = object : NativeAdWorker.WorkerListener {
        override fun onLoadSuccess(info: CytazoNativeAdInfo) {
            // Stored before the flow is told, so the info is in place when the flow reacts to the
            // success.
            loadedInfo = info
            this@CytazoViewAd.onLoadSuccess(info.adNetworkKey)
        }

        override fun onLoadFail(error: AdNetworkError?) = this@CytazoViewAd.onLoadFail(error)

        override fun onMovieStart() = onPlayStart()

        override fun onMovieFinish(isSuccess: Boolean) = onPlayFinish(isSuccess)

        override fun onMovieFailed(error: CytazoMovieError?) {
            // The flow learns of the failure before the app's listener does.
            onPlayFailed()
            onPlayFail(error)
        }

        override fun onClick() = onClicked()
    }

    protected abstract fun onLoadFinish(info: CytazoNativeAdInfo?)

    protected abstract fun onLoadError(error: CytazoMovieError)

    protected abstract fun onPlayStart()

    protected abstract fun onPlayFinish(isSuccess: Boolean)

    protected abstract fun onPlayFail(error: CytazoMovieError?)

    protected abstract fun onClicked()

    override fun startWorker(target: NativeAdWorker, detail: AdInfoDetail) {
        target.workerListener = workerListener
        // The listener is set first, so any callback from init already finds it.
        target.init(detail, getInfo, appId, userAgent, slot)
    }

    override fun onPrepareSuccess() {
        // The ad that a new load replaces is released.
        if (shown !== preparedWorker) {
            shown?.destroy()
            // When the same worker prepares again, the identity check skips the destroy and it
            // stays shown.
            shown = preparedWorker
        }
        // loadedInfo may still be null if no load success stored it; the subclass passes it on as
        // it is.
        onLoadFinish(loadedInfo)
    }

    override fun onPrepareFailure(error: CytazoMovieError) = onLoadError(error)

    fun play() {
        // Until a load has prepared a worker there is nothing to play, and the call returns
        // silently.
        val worker = shown ?: return
        worker.setup(width, height)
        (worker.getNativeAdView() ?: loadedInfo?.parts?.getAdMainView())?.let {
            // A view that already has a parent, such as one added by an earlier play, stays where
            // it is, so a replay does not add it again; otherwise the container is emptied first
            // so that it holds a single ad.
            if (it.parent == null) {
                (adView as FrameLayout).removeAllViews()
                adView.addView(it)
            }
        }
        worker.play()
    }

    fun onDestroy() {
        // The flow is torn down before the shown worker is released, and shown is cleared so that
        // a later play does nothing.
        destroy()
        shown?.destroy()
        shown = null
    }
}
