/*
 * Keeps the state a light worker shares and turns its SDK's events into sent events and listener
 * calls. Load success sends ad ready, the start sends the impression, and the start and the click
 * reach the listener on the main thread. The viewable flag is on from the start and gates the
 * start that createViewableChecker reports. stopViewableChecker, which destroy also runs, holds
 * that start back until startViewableChecker.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

/**
 * Base of the light view workers, whose SDK draws the ad in the app's own layout (FIVE's custom
 * layout). No front or factory of the SDK creates one: its creator inits it as the view fronts
 * init theirs, sets [isNativeAd] for a native slot (a rectangle otherwise) and hears its notices
 * through [workerListener].
 */
abstract class LightAdWorker : AdNetworkWorkerCommon() {
    var workerListener: NativeAdWorker.WorkerListener? = null

    @JvmField
    var mRetryCount = 0

    var isNativeAd = false

    var packageName: String? = null

    /** The movie start was reported for this load. */
    var start = false

    var replay = false

    var viewThrough = false

    private var viewable = true

    val logName: String
        get() = logTag

    val serverParams: Bundle?
        get() = getAdNetworkParams()

    /** The network timeout from the config, in seconds. */
    val timeout: Int
        get() = adnwTimeout

    abstract fun getAdView(): View?

    open fun pause() {
    }

    open fun resume() {
    }

    open fun changeAdSize(width: Int, height: Int) {
    }

    override fun destroy() {
        super.destroy()
        stopViewableChecker()
        workerListener = null
    }

    fun notifyLoadSuccess(info: CytazoNativeAdInfo) {
        mIsLoading = false
        // Clearing start here lets each successful load report its movie start again.
        start = false
        sendAdReady()
        workerListener?.onLoadSuccess(info)
    }

    override fun notifyLoadFail(error: AdNetworkError) {
        super.notifyLoadFail(error)
        workerListener?.onLoadFail(error)
    }

    fun notifyStart() {
        start = true
        sendImpression()
        CytazoSdk.mainThreadHandler?.post { workerListener?.onMovieStart() }
    }

    fun notifyClick() {
        CytazoSdk.mainThreadHandler?.post { workerListener?.onClick() }
    }

    /**
     * The SDK saw the impression (the ad draws no view of its own to watch): the movie start is
     * reported unless it was already, or the ad is paused off screen.
     */
    fun createViewableChecker() {
        // Example: after stopViewableChecker this does nothing; after startViewableChecker the
        // first call reports the start, and later calls find start set and skip it.
        if (viewable && !start) notifyStart()
    }

    fun startViewableChecker() {
        viewable = true
    }

    fun stopViewableChecker() {
        viewable = false
    }
}
