/*
 * Keeps the state every view worker shares and turns its ad SDK's events into sent events and
 * listener calls. A creator gets a worker by ad network key from createWorker, calls init with the
 * slot, then calls preload for each load. The subclass reports back through notifyLoadSuccess or
 * onLoadError, then notifyMovieStart, notifyClick and the rest, and each listener call is posted
 * to the main thread handler. The viewable checker watches the view so that the start is reported
 * once per load.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

/**
 * Base of the view ad network workers: native ads, and through BannerWorker and RectangleWorker,
 * banners and rectangles. The creator tells the worker in [init] which [Slot] it serves. The notices
 * send the events and hand each outcome to the front's [workerListener].
 */
abstract class NativeAdWorker : AdNetworkWorkerCommon() {
    companion object {
        /**
         * Worker class suffix and the SDK class probed for it, by ad network key; null for a key
         * with no native worker.
         */
        private fun workerOf(adNetworkKey: String): Pair<String, String>? = when (adNetworkKey) {
            "6009", "6080", "6081", "6082", "6083", "6084" -> "Nend" to "net.nend.android.NendAdVideo"
            "6018" -> "FiveCustom" to "com.five_corp.ad.FiveAdNative"
            "6016", "6040", "6041" -> "Fan" to "com.facebook.ads.AdSettings"
            "6120", "6121", "6122", "6123", "6124", "6125" -> "Mintegral" to "com.mbridge.msdk.out.MBNativeAdvancedHandler"
            else -> null
        }

        /**
         * Passes the fixed base name, the key and workerOf's pair (null for an unknown key) to the
         * shared createWorker, along with NativeAdWorker's class.
         */
        fun createWorker(adNetworkKey: String): NativeAdWorker? =
                createWorker("NativeAdWorker", adNetworkKey, workerOf(adNetworkKey), NativeAdWorker::class.java)
    }

    /** The kind of slot a worker is created for. */
    enum class Slot { NATIVE, BANNER, RECTANGLE }

    /**
     * NATIVE until init stores the real slot.
     */
    private var slot = Slot.NATIVE
    /**
     * Set once the viewable checker has reported the start; preload clears it, so each load
     * reports at most one start this way.
     */
    private var viewableChecked = false

    var workerListener: WorkerListener? = null

    /** Play already started for this load. */
    @JvmField
    var isPlaying = false

    /** Finish already reported for this load. */
    var isRewarded = false

    /** The ad replayed: its start and finish are not reported again for this load. */
    private var replaying = false

    private var packageName: String? = null

    /**
     * Named isRectangleValue on the JVM because the getter would otherwise clash with the
     * isRectangle() function below; the same holds for isBanner.
     */
    @get:JvmName("isRectangleValue")
    val isRectangle: Boolean
        get() = slot == Slot.RECTANGLE

    @get:JvmName("isBannerValue")
    val isBanner: Boolean
        get() = slot == Slot.BANNER

    val networkParams: Bundle?
        get() = getAdNetworkParams()

    abstract fun getNativeAdView(): View?

    fun init(detail: AdInfoDetail?, getInfo: GetInfo?, appId: String?, userAgent: String?, slot: Slot) {
        // Common setup runs first and the slot is stored before initWorker, so a subclass's
        // initWorker can already read isRectangle, isBanner and the params.
        initCommon(detail, getInfo, appId, userAgent)
        this.slot = slot
        initWorker()
    }

    fun isRectangle(): Boolean = isRectangle

    fun isBanner(): Boolean = isBanner

    fun isNativeAd(): Boolean = slot == Slot.NATIVE

    fun isPlaying(): Boolean = isPlaying

    fun setPlaying(b: Boolean) {
        isPlaying = b
    }

    fun isPlayed(): Boolean = isPlaying

    fun setPlayed(b: Boolean) {
        isPlaying = b
    }

    fun getMParams(): Bundle? = getAdNetworkParams()

    fun getOptions(): Bundle? = getAdNetworkParams()

    fun getAdNetworkString(): String = logTag

    fun adNetworkParams(): Bundle? = getAdNetworkParams()

    fun logPrefix(): String = logTag

    fun appId(): String = getAppId() ?: ""

    fun retryCount(): Int = getRetryCount()

    /** The network timeout from the config, in seconds. */
    fun retryTimeoutSeconds(): Int = adnwTimeout

    fun getRetryTimeoutSeconds(): Int = adnwTimeout

    fun onInitFailed(message: String) = notifyInitFail(message)

    fun isMovieFinished(): Boolean = isRewarded

    fun setMovieFinished(b: Boolean) {
        isRewarded = b
    }

    fun setReplaying(b: Boolean) {
        replaying = b
    }

    fun isMovieEventSuppressed(): Boolean = replaying

    fun setPackageName(name: String?) {
        packageName = name
    }

    fun setMIsLoading(b: Boolean) {
        mIsLoading = b
    }

    /** The front sizes the ad in px before it shows it. */
    open fun setup(width: Int, height: Int) {
    }

    open fun changeAdSize(width: Int, height: Int) {
    }

    open fun pause() {
    }

    open fun resume() {
    }

    /** A new load: lookup event, and the play and finish flags of the last load cleared. */
    override fun preload() {
        // super.preload runs before the flags are reset and the lookup is started; a subclass that
        // overrides preload calls this before its own load, as NativeAdWorker_Fan does.
        super.preload()
        mIsLoading = true
        isPlaying = false
        isRewarded = false
        replaying = false
        viewableChecked = false
        startAdLookup()
    }

    override fun destroy() {
        super.destroy()
        // Queued main-thread calls read workerListener only when they run, so after this they do
        // nothing, and the viewable checker stops at its next check.
        workerListener = null
    }

    fun notifyLoadSuccess(info: CytazoNativeAdInfo) {
        // mIsLoading is cleared before the listener hears of the load, so the listener already
        // sees the worker as not loading.
        mIsLoading = false
        sendAdReady()
        workerListener?.onLoadSuccess(info)
    }

    override fun notifyLoadFail(error: AdNetworkError) {
        super.notifyLoadFail(error)
        workerListener?.onLoadFail(error)
    }

    fun onLoadError(adNetworkKey: String, errorCode: Int, errorMessage: String?) {
        sendLoadFail(adNetworkKey, errorCode, errorMessage)
        notifyLoadFail(AdNetworkError(adNetworkKey, errorCode, errorMessage))
    }

    fun notifyMovieStart() {
        // The impression is sent on the calling thread; only the listener call moves to the main
        // thread.
        sendImpression()
        CytazoSdk.mainThreadHandler?.post { workerListener?.onMovieStart() }
    }

    fun notifyMovieFinish(isSuccess: Boolean) {
        CytazoSdk.mainThreadHandler?.post { workerListener?.onMovieFinish(isSuccess) }
    }

    fun notifyMovieFailed(error: CytazoMovieError) {
        sendPlayError(error.errorCode, error.errorType?.name)
        CytazoSdk.mainThreadHandler?.post { workerListener?.onMovieFailed(error) }
    }

    fun notifyClick() {
        CytazoSdk.mainThreadHandler?.post { workerListener?.onClick() }
    }

    /**
     * Waits until the ad view is shown in a container (checked every 100 ms while the worker
     * lives), then reports the impression as the play start, once per load.
     */
    fun createViewableChecker() {
        // Example: a view attached at 250 ms fails the checks at 100 and 200 ms and passes at 300
        // ms, which reports the start once. Each failed check posts the next one, and without a
        // main thread handler nothing is scheduled.
        CytazoSdk.mainThreadHandler?.postDelayed({
            // Polling stops once the start is reported or the worker is destroyed; a second chain
            // started for the same load also ends here.
            if (viewableChecked || workerListener == null) return@postDelayed
            val view = getNativeAdView()
            if (view?.parent != null && view.visibility == View.VISIBLE) {
                viewableChecked = true
                notifyMovieStart()
            } else {
                createViewableChecker()
            }
        }, 100)
    }

    interface WorkerListener {
        fun onLoadSuccess(info: CytazoNativeAdInfo)
        fun onLoadFail(error: AdNetworkError?)
        fun onMovieStart()
        fun onMovieFinish(isSuccess: Boolean)
        fun onMovieFailed(error: CytazoMovieError?)
        fun onClick()
    }
}
