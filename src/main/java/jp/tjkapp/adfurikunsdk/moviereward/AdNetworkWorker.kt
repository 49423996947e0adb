/*
 * Full-screen worker base that ties the shared lifecycle to a listener. createWorker picks the
 * adapter class by key through reflection. init fills the common state, records the interstitial
 * flag, registers with CytazoSdk and then calls initWorker. Load notices reach the listener on the
 * calling thread. Play notices are posted to the main thread handler and read workerListener only
 * when they run, so after destroy they reach nobody.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

/**
 * Base of the full-screen ad network workers. One adapter class serves both CytazoMovieReward and
 * CytazoInter; [isInterstitial] tells which one created it. The notices send the events and hand
 * each outcome to the front's [workerListener], play outcomes on the main thread.
 */
abstract class AdNetworkWorker : AdNetworkWorkerCommon() {
    companion object {
        /**
         * Worker class suffix and the SDK class probed for it, by ad network key; null for a key
         * with no full-screen worker.
         */
        private fun workerOf(adNetworkKey: String): Pair<String, String>? = when (adNetworkKey) {
            "6002" -> "AdColony" to "com.adcolony.sdk.AdColony"
            "6006" -> "Vungle" to "com.vungle.warren.Vungle"
            "6009", "6080", "6081", "6082", "6083", "6084" -> "Nend" to "net.nend.android.NendAdVideo"
            "6110", "6111", "6112", "6113", "6114", "6115" -> "IronSource" to "com.ironsource.mediationsdk.IronSource"
            "6120", "6121", "6122", "6123", "6124", "6125" -> "Mintegral" to "com.mbridge.msdk.out.MBRewardVideoHandler"
            "6140", "6141", "6142", "6143", "6144", "6145" ->
                "Fyber" to "com.fyber.inneractive.sdk.external.InneractiveAdManager"
            "6150", "6151", "6152", "6153", "6154", "6155" -> "Zucks" to "net.zucks.sdk.rewardedad.ZucksRewardedAd"
            else -> null
        }

        /**
         * Key "6110", for example, gives AdNetworkWorker_IronSource in this package, made only
         * when the IronSource class loads; a key that workerOf does not know gives null.
         */
        fun createWorker(adNetworkKey: String): AdNetworkWorker? =
                createWorker("AdNetworkWorker", adNetworkKey, workerOf(adNetworkKey), AdNetworkWorker::class.java)
    }

    private var interstitial = false

    var workerListener: WorkerListener? = null

    /** Read by the AdColony and AMoAd adapters; no network callback sets it. */
    var isClicked = false

    var isCompleted = false

    fun init(detail: AdInfoDetail?, getInfo: GetInfo?, appId: String?, userAgent: String?, isInterstitial: Boolean) {
        initCommon(detail, getInfo, appId, userAgent)
        // Set before initWorker so the adapter can already read isInterstitial there.
        interstitial = isInterstitial
        CytazoSdk.addActivityWorker(this)
        initWorker()
    }

    /**
     * True when the worker serves an interstitial, whose finish comes when the ad ends; false for a
     * reward, whose finish comes with the reward.
     */
    fun isInterstitial(): Boolean = interstitial

    /**
     * No config carries a cancel setting, so the user may always close early.
     */
    fun isCancelDisabled(): Boolean = false

    /** Hooks for an activity created or destroyed while the worker lives; the base does nothing. */
    open fun notifyActivityCreated(activity: Activity?) {
    }

    open fun notifyActivityDestroyed(activity: Activity?) {
    }

    /**
     * The network timeout from the config, in seconds.
     */
    fun getLoadTimeout(): Int = adnwTimeout

    override fun preload() {
        super.preload()
        // Marked as loading before the lookup starts; notifyPrepareSuccess and notifyLoadFail
        // clear it.
        mIsLoading = true
        startAdLookup()
    }

    override fun destroy() {
        super.destroy()
        // Cleared after the base resets the flags, so notices still queued at that point find no
        // listener.
        workerListener = null
    }

    fun notifyPrepareSuccess() {
        mIsLoading = false
        // Reports the load time measured from the start recorded by preload's startAdLookup.
        sendAdReady()
        workerListener?.onLoadSuccess(getAdNetworkKey())
    }

    override fun notifyLoadFail(error: AdNetworkError) {
        super.notifyLoadFail(error)
        workerListener?.onLoadFail(error)
    }

    fun notifyStartPlaying() {
        sendImpression()
        // With no mainThreadHandler the impression is still sent, but the listener hears nothing.
        CytazoSdk.mainThreadHandler?.post { workerListener?.onStartPlaying(this) }
    }

    fun notifyFinishPlaying() {
        // No event is sent here; only the listener learns of the finish.
        CytazoSdk.mainThreadHandler?.post { workerListener?.onFinishedPlaying(this) }
    }

    fun notifyFailedPlaying(errorCode: Int = 0, errorMessage: String = "") {
        // Marks the play as failed and sends the error event before the listener hears of it.
        sendPlayError(errorCode, errorMessage)
        val error = CytazoMovieError(CytazoMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE,
                listOf(AdNetworkError(getAdNetworkKey(), errorCode, errorMessage)))
        CytazoSdk.mainThreadHandler?.post { workerListener?.onFailedPlaying(this, error) }
    }

    fun notifyAdClose() {
        // The close event carries the lookup id saved at impression time.
        sendClose()
        CytazoSdk.mainThreadHandler?.post { workerListener?.onAdClose(this) }
    }

    interface WorkerListener {
        fun onLoadSuccess(adNetworkKey: String?)
        fun onLoadFail(error: AdNetworkError?)
        fun onStartPlaying(worker: AdNetworkWorker)
        fun onFinishedPlaying(worker: AdNetworkWorker)
        fun onFailedPlaying(worker: AdNetworkWorker, movieError: CytazoMovieError?)
        fun onAdClose(worker: AdNetworkWorker)
    }
}
