/*
 * Runs one load at a time from a call to load, which posts to the main thread, sets a wall-clock
 * deadline, arms a timer on the shared background handler and fetches config. Config comes from
 * cache or a server request and is checked against the playback caps, then onAdInfoReceived orders
 * the details once and tryNextWorker walks them. Worker callbacks come back through onLoadSuccess
 * and onLoadFail until a worker fills, the list runs out or the deadline passes. Every prepare
 * failure except LOADING goes through notifyPrepareFailure, which clears loading and cancels the
 * timer. The fields loading, detailIndex, adInfoDetails, worker, errors and timeoutAt are shared
 * by these steps, and a load resets them.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.util.UUID

/**
 * Load-and-play flow shared by the ad fronts: the config (cache or server) and its playback
 * frequency caps, the details in delivery order, one worker per detail tried in turn until one
 * fills, the load deadline, one play per load, and the events. A front supplies its worker family
 * ([createWorker], [startWorker]: init and listener, after which the flow preloads) and tells its
 * listener the outcome ([onPrepareSuccess], [onPrepareFailure]). Its worker listener hands load
 * results to [onLoadSuccess] and [onLoadFail], and play ends to [onPlayFailed] and [onPlayClosed];
 * [playPrepared] plays the prepared worker.
 */
abstract class CytazoAdFlow<W : AdNetworkWorkerCommon>(val appId: String?, context: Context, private val adType: Int,
        private val logName: String) {
    /**
     * Fetches the config for loads and reports through getInfoListener. destroy sets it to null,
     * so the later calls made through ?. do nothing.
     */
    protected var getInfo: GetInfo? = null
    /**
     * A second fetcher with the same session id. Its results go to onDetailAdInfo, and
     * onPlayClosed forces a refresh of it after every close.
     */
    protected var detailGetInfo: GetInfo? = null
    /**
     * All flow instances share one timer thread, the lazy companion handler, so a timeout check
     * never runs on the main thread.
     */
    private val handler: Handler? = timeoutHandler

    /**
     * A value of -1 means no detail has been tried in this load. nextDetail raises it before
     * reading, and a timeout resets it.
     */
    private var detailIndex = -1
    /**
     * Stays true for the life of the instance, so app_init is sent at most once, however many
     * loads follow.
     */
    private var appInitSent = false
    /**
     * Cleared at the start of each load and when the detail fetch fails. The flow itself never
     * sets it to true.
     */
    protected var awaitingDetailInfo = false
    /**
     * The detail order for the current load. It is null between loads and after a timeout, so the
     * next config builds it again.
     */
    private var adInfoDetails: ArrayList<AdInfoDetail>? = null
    private var infoListener: GetInfo.GetInfoListener? = null
    private var detailListener: GetInfo.GetInfoListener? = null
    /**
     * The worker whose load is in progress. tryNextWorker replaces it with each new attempt, and a
     * timeout destroys it.
     */
    private var worker: W? = null
    /**
     * The worker that filled, held until playPrepared plays it once and clears it.
     */
    protected var preparedWorker: W? = null
    protected var userAgent: String? = null

    /**
     * True from load until success, failure or timeout. It blocks a second load and makes late
     * config results be ignored.
     */
    protected var loading = false
    /**
     * Absolute wall-clock milliseconds, compared against System.currentTimeMillis by isTimedOut.
     */
    private var timeoutAt: Long = 0
    /**
     * Gates playPrepared. It is set at play and cleared when the play fails or closes.
     */
    private var playing = false
    /**
     * Network errors gathered during the current load and handed over with the final failure. It
     * is null outside a load, so errors that arrive then are not kept.
     */
    private var errors: MutableList<AdNetworkError>? = null

    /**
     * Fires at the deadline and does nothing if the load has already ended.
     */
    private val timeoutTask = Runnable {
        if (loading) {
            // The deadline is re-checked against the wall clock, so this reports a timeout only
            // once timeoutAt has passed.
            handleTimeoutIfExpired()
        }
    }

    init {
        CytazoDebugLogEventManager.addDebugLogEvent(appId, "$logName init called")
        CytazoEventTracker.setInitTime(appId)
        CytazoSdk.init(context)
        // Both fetchers get this same id, and it is also saved for the app when there is an appId.
        val sessionId = UUID.randomUUID().toString()
        // Handler.post runs after this constructor returns. Workers read the userAgent field when
        // they are initialized.
        CytazoSdk.getMainThreadHandler()?.post {
            userAgent = GlossomAdsDevice.getUserAgent(CytazoSdk.appContext)
        }
        if (appId != null) {
            FileUtil.saveSessionId(appId, sessionId)
        }

        getInfo = GetInfo(appId ?: "", userAgent, adType, sessionId).apply {
            setGetInfoListener(getInfoListener())
        }
        detailGetInfo = GetInfo(appId ?: "", userAgent, adType, sessionId).apply {
            setGetInfoListener(getDetailListener())
        }
    }

    /**
     * Returns null when the key has no worker. tryNextWorker then skips to the next detail.
     */
    protected abstract fun createWorker(adNetworkKey: String): W?

    protected abstract fun startWorker(target: W, detail: AdInfoDetail)

    /**
     * Always called on the main thread, after a posted onLoadSuccess.
     */
    protected abstract fun onPrepareSuccess()

    /**
     * Called on the main thread, either from notifyPrepareFailure or, for LOADING, straight from
     * the block posted by load.
     */
    protected abstract fun onPrepareFailure(error: CytazoMovieError)

    /**
     * Detail config fetched by [detailGetInfo]; only app open uses it, to set networks up early.
     */
    protected open fun onDetailAdInfo(adInfo: AdInfo?) {
    }

    /**
     * Worker listeners call this with their error, and tryNextWorker calls it with null once the
     * detail list is used up.
     */
    protected fun onLoadFail(adNetworkError: AdNetworkError?) {
        // With no list the size is 0, which is never greater than detailIndex (at least 0 by now),
        // so the failure branch runs.
        val settingAdDetailSize = if (adInfoDetails == null) 0 else adInfoDetails!!.size
        adNetworkError?.let { errors?.add(it) }

        // detailIndex is the index of the detail just tried. With 2 details, failures at 0 and
        // 1 both retry. The retry at index 2 finds nothing and calls back here with
        // detailIndex 2, which takes the failure branch.
        if (settingAdDetailSize > detailIndex) {
            tryNextWorker()
        } else {
            FileUtil.removeAdfCrashFlg(appId)
            // If the deadline has passed, the timeout path has already reported NO_AD, so
            // returning avoids a second failure callback.
            if (handleTimeoutIfExpired()) {
                return
            }
            notifyPrepareFailure(CytazoMovieError.MovieErrorType.NO_AD)
        }
    }

    protected fun onLoadSuccess(adnetworkKey: String?) {
        // Cancelled first so the timer cannot report a timeout for a load that has already filled.
        handler?.removeCallbacks(timeoutTask)
        FileUtil.removeAdfCrashFlg(appId)
        // A load that finishes after the deadline is dropped and reported as a failure instead
        // of a success.
        if (handleTimeoutIfExpired()) {
            return
        }

        loading = false
        // The same worker stays in worker as well, so it is both the current and the prepared
        // worker until the next load.
        preparedWorker = worker
        CytazoDebugLogEventManager.addDebugLogEvent(appId, "$logName onPrepareSuccess returned. adnetworkKey: $adnetworkKey")
        CytazoSdk.getMainThreadHandler()?.post {
            onPrepareSuccess()
        }
    }

    /**
     * Frees the play gate. Play does not restart, because preparedWorker was already cleared when
     * play began.
     */
    protected fun onPlayFailed() {
        playing = false
    }

    protected fun onPlayClosed() {
        // The play reached a close, so the crash flag that playPrepared set is removed.
        FileUtil.removeAdfCrashFlg(appId)
        playing = false
        // Detail config is refreshed each time an ad closes.
        detailGetInfo?.forceUpdate()
    }

    /**
     * リソースを解放
     */
    @Synchronized
    fun destroy() {
        // Releases both fetchers, their listeners, the detail list, the errors and both workers.
        // After this, every call made through ?. on these fields does nothing.
        CytazoDebugLogEventManager.addDebugLogEvent(appId, "$logName destroy called")
        getInfo?.destroy()
        getInfo = null
        infoListener = null

        detailGetInfo?.destroy()
        detailGetInfo = null
        detailListener = null

        adInfoDetails?.clear()
        adInfoDetails = null
        // With errors null, onLoadFail keeps no more errors.
        errors = null

        worker?.destroy()
        worker = null

        preparedWorker?.destroy()
        preparedWorker = null
    }

    /**
     * In RANDOM mode the list is refilled in place by weighted draws, using the weight for the
     * device's country, or 0 when there is none. Draws that return no entity are dropped, so the
     * list can get shorter. On any exception the list is returned as it stands.
     */
    private fun selectDetailsByWeight(adInfo: AdInfo): ArrayList<AdInfoDetail> {
        try {
            if (DeliveryWeightMode.RANDOM == adInfo.deliveryWeightMode) {
                val size = adInfo.adInfoDetailArray.size
                if (size > 0) {
                    val adList = adInfo.adInfoDetailArray
                    val weightSelector = RandomWeightSelector()
                    val country = Util.countryCodeFromRegion
                    for (adInfoDetail in adList) {
                        val weight = adInfoDetail.weight
                        val selectWeight = weight?.get(country) ?: 0
                        weightSelector.add(adInfoDetail.adNetworkKey, selectWeight, adInfoDetail)
                    }
                    // Clearing is done only after every detail has been handed to the selector as
                    // userdata. It then makes as many draws as there were details.
                    adList.clear()
                    for (i in 0 until size) {
                        val entity: RandomWeightSelector.Entity? = weightSelector.nextEntity()
                        if (entity != null) {
                            val data = entity.userdata
                            if (data != null && data is AdInfoDetail) {
                                adList.add(data)
                            }
                        }
                    }
                    return adList
                }
            }
        } catch (_: Exception) {
        }

        // Outside RANDOM mode, or with no details, the config's own list object is returned
        // unchanged.
        return adInfo.adInfoDetailArray
    }

    /**
     * detailIndex is advanced before the read, so the first call after load reads index 0. Reading
     * past the end throws inside the try and returns null, which callers treat as the list being
     * used up.
     */
    private fun nextDetail(adInfoDetails: ArrayList<AdInfoDetail>?): AdInfoDetail? {
        // With a null list the index still advances, and null is returned.
        var result: AdInfoDetail? = null
        try {
            detailIndex++
            if (adInfoDetails != null) {
                result = adInfoDetails[detailIndex]
            }
        } catch (_: Exception) {
        }
        return result
    }

    /**
     * Takes one of three paths. With the crash flag set it forces a request, with a cache it uses
     * the cache, and with no cache it forces a request. Forced results arrive later through
     * getInfoListener.
     */
    private fun fetchAdInfo() {
        getInfo?.apply {
            CytazoEventTracker.setRequestGetinfoTime(appId)

            var sent = false
            // A crash flag that is still set means the last cached-config load or play never
            // reached a result or a close. The cache is skipped and fresh config is requested.
            if (FileUtil.isAdfCrashFlg(appId)) {
                forceUpdate()
                sent = true
            }

            if (!sent) {
                val cache = getAdInfoCache()

                if (cache != null) {
                    // Set before the cache is used. Load success, final load failure or ad close
                    // clears it again.
                    FileUtil.saveAdfCrashFlg(appId)
                    adInfo = cache
                    CytazoEventTracker.setResponseGetinfoTime(appId)
                    // The frequency check reports its own failure, so no request is made here.
                    if (!checkPlaybackFrequency(cache)) {
                        return
                    }
                    // The cache path calls onAdInfoReceived directly and does not go through the
                    // listener's loading check.
                    onAdInfoReceived(cache)
                    sent = true
                }
            }

            if (!sent) {
                forceUpdate()
            }
        }
    }

    @Synchronized
    fun load(timeoutMs: Long) {
        CytazoDebugLogEventManager.addDebugLogEvent(appId, "$logName load($timeoutMs) called. isLoading: $loading")
        CytazoSdk.getMainThreadHandler()?.post {
            // Only one load runs at a time. A second call while loading gets a LOADING failure.
            if (!loading) {
                loading = true
                awaitingDetailInfo = false
                // a non-positive timeout falls back to 3 seconds
                val timeout = if (timeoutMs <= 0L) 3000L else timeoutMs
                // Example: a timeoutMs of 0 puts the deadline 3000 ms from now.
                timeoutAt = System.currentTimeMillis() + timeout
                // Per-load state is reset so the new load starts from the first detail with an
                // empty error list.
                detailIndex = -1
                adInfoDetails = null
                worker = null
                errors = ArrayList()
                handler?.apply {
                    // The timer fires on the background timeout thread, while the results it
                    // reports are posted to the main thread.
                    postDelayed(timeoutTask, timeout)
                }
                fetchAdInfo()
            } else {
                onPrepareFailure(CytazoMovieError(CytazoMovieError.MovieErrorType.LOADING))
            }
        }
    }

    @Synchronized
    private fun onAdInfoReceived(adInfo: AdInfo?) {
        if (adInfo == null) {
            return
        }
        CytazoEventTracker.setResponseGetinfoTime(appId)
        // The app-init event is sent once per instance. Each received config gets a new load id.
        if (!appInitSent) {
            appInitSent = true
            CytazoEventTracker.sendAppInit(null, getInfo)
        }
        getInfo?.run {
            createLoadId()
            CytazoEventTracker.sendAdLoad(null, this)
        }
        try {
            if (DeliveryWeightMode.WATERFALL == adInfo.deliveryWeightMode) {
                // The list is replaced only when the merge returns entries, so an empty result
                // keeps the original list.
                val sameAdList = Util.convertSameAdNetworkWeight(adInfo.adInfoDetailArray)
                if (sameAdList.size > 0) {
                    adInfo.adInfoDetailArray.clear()
                    adInfo.adInfoDetailArray.addAll(sameAdList)
                }
            } else if (DeliveryWeightMode.HYBRID == adInfo.deliveryWeightMode) {
                // An exception while reordering is swallowed, and the details keep whatever order
                // they reached.
                adInfo.sortOnHybrid()
            }
        } catch (_: Exception) {
        }

        // Built once per load. load resets it to null, so retries within a load keep the same
        // order.
        if (adInfoDetails == null) {
            adInfoDetails = selectDetailsByWeight(adInfo)
        }
        tryNextWorker()
    }

    /**
     * Returns true only after it has reported NO_AD. Callers then stop, so one load reports a
     * single failure.
     */
    private fun handleTimeoutIfExpired(): Boolean {
        if (!isTimedOut()) {
            return false
        }

        // Resets the load state so the next load starts again from the first detail.
        loading = false
        detailIndex = -1
        adInfoDetails = null
        worker?.destroy()
        worker = null
        errors = null
        // This also cancels the pending timer, so timeoutTask will not run again for this load.
        notifyPrepareFailure(CytazoMovieError.MovieErrorType.NO_AD)
        return true
    }

    /**
     * The listener is created once and reused, so repeated calls return the same object.
     */
    private fun getDetailListener(): GetInfo.GetInfoListener {
        if (detailListener == null) {
            detailListener = object : GetInfo.GetInfoListener {
                override fun updateSuccess(adInfo: AdInfo?) {
                    onDetailAdInfo(adInfo)
                }

                override fun updateFail(errorCode: Int, message: String?, e: Exception?) {
                    awaitingDetailInfo = false
                }
            }
        }
        return detailListener!!
    }

    /**
     * Built once, on the first call from the constructor, and kept for the instance's life.
     */
    private fun getInfoListener(): GetInfo.GetInfoListener {
        if (infoListener == null) {
            infoListener = object : GetInfo.GetInfoListener {
                override fun updateSuccess(adInfo: AdInfo?) {
                    // Results that arrive after the load has ended, for example after a timeout,
                    // are ignored.
                    if (loading) {
                        if (adInfo != null) {
                            // A refused check has already reported its own failure, so the config
                            // is simply dropped here.
                            if (checkPlaybackFrequency(adInfo)) {
                                onAdInfoReceived(adInfo)
                            }
                        } else {
                            notifyPrepareFailure(CytazoMovieError.MovieErrorType.API_REQUEST_FAILURE)
                        }
                    }
                }

                override fun updateFail(errorCode: Int, message: String?, e: Exception?) {
                    if (loading) {
                        notifyPrepareFailure(CytazoMovieError.MovieErrorType.API_REQUEST_FAILURE)
                    }
                }
            }
        }
        return infoListener!!
    }

    /**
     * Count cap: with a cap of 5, a saved count of 4 passes and a count of 5 is refused. A cap of
     * 0 or less turns the count check off. Any exception lets the load pass. The counts are raised
     * by playPrepared.
     */
    private fun checkPlaybackFrequency(adInfo: AdInfo): Boolean {
        try {
            val playbackFrequency = adInfo.adInfoConfig.getPlaybackFrequency()
            if (playbackFrequency > 0) {
                if (FileUtil.getPlaybackFrequency(appId) >= playbackFrequency) {
                    notifyPrepareFailure(CytazoMovieError.MovieErrorType.PLAYBACK_FREQUENCY_FAILURE)
                    return false
                }
            }
            val playbackFrequencyInterval = adInfo.adInfoConfig.getPlaybackFrequencyInterval()
            val intervalCount = FileUtil.getPlaybackFrequencyInterval(appId)
            // Interval gate: with an interval of 3, counts 1 and 2 are refused, 3 passes, 4 and 5
            // are refused, 6 passes. A count of 0, or an interval of 1 or less, always passes.
            // Each refusal records another count.
            if (playbackFrequencyInterval > 1 && intervalCount > 0
                && (intervalCount < playbackFrequencyInterval || intervalCount % playbackFrequencyInterval > 0)
            ) {
                FileUtil.savePlaybackFrequencyInterval(appId)
                notifyPrepareFailure(CytazoMovieError.MovieErrorType.PLAYBACK_FREQUENCY_INTERVAL_FAILURE)
                return false
            }
        } catch (_: Exception) {
        }
        return true
    }

    @Synchronized
    private fun tryNextWorker() {
        if (handleTimeoutIfExpired()) {
            return
        }

        nextDetail(adInfoDetails)?.let { detail ->
            val adNetworkKey = detail.adNetworkKey
            LogUtil.debug_w("cytazo", "作成対象: $adNetworkKey")
            val target = createWorker(adNetworkKey)
            // A detail whose parameters the worker rejects is skipped in the same way as an
            // unknown key.
            if (target != null && target.isCheckParams(detail.convertParamToBundle())) {
                // Stored before init runs so that a timeout can destroy it.
                worker = target
                CytazoSdk.getMainThreadHandler()?.post {
                    try {
                        // Exceptions here are swallowed. The load then waits for a worker callback
                        // or for the deadline.
                        startWorker(target, detail)
                        target.preload()
                        LogUtil.detail_i("cytazo", "作成した: $adNetworkKey")
                    } catch (ex: Exception) {
                    }
                }
            } else {
                LogUtil.detail_i("cytazo", "作成できない: $adNetworkKey")
                tryNextWorker()
            }
        } ?: run {
            // The list is used up. onLoadFail with no error then reports NO_AD, or the timeout,
            // through its failure branch.
            loading = false
            onLoadFail(null)
        }
    }

    @Synchronized
    protected fun playPrepared(activity: Activity, customParams: Map<String, String>?) {
        CytazoDebugLogEventManager.addDebugLogEvent(appId, "$logName play called. isPlaying: $playing")
        CytazoSdk.getMainThreadHandler()?.post {
            // Plays only when nothing is playing and a load has succeeded; otherwise nothing is
            // reported. Counters and the crash flag are written before play. The prepared worker
            // is cleared, so each load plays at most once.
            if (!playing) {
                preparedWorker?.let {
                    // The counters are written before play, so a play that then fails still counts
                    // toward both caps.
                    FileUtil.savePlaybackFrequency(appId)
                    FileUtil.savePlaybackFrequencyInterval(appId)
                    FileUtil.saveAdfCrashFlg(appId)
                    CytazoSdk.setActivity(activity)
                    playing = true
                    it.setCustomParams(customParams)
                    it.play()
                    preparedWorker = null
                }
            }
        }
    }

    /**
     * Clears loading and cancels the timer before posting. The user listener gets the errors
     * gathered for this load, which can be null after a timeout.
     */
    private fun notifyPrepareFailure(errorType: CytazoMovieError.MovieErrorType) {
        loading = false
        handler?.removeCallbacks(timeoutTask)
        CytazoDebugLogEventManager.addDebugLogEvent(appId, "$logName onPrepareFailure returned. error: ${errorType.name}")
        CytazoSdk.getMainThreadHandler()?.post {
            onPrepareFailure(CytazoMovieError(errorType, errors))
        }
    }

    /**
     * Passes 0, which load turns into its 3000 ms default.
     */
    fun load() = load(0L)

    /**
     * The Int is widened to Long, so its value carries over unchanged.
     */
    fun loadWithTimeout(timeoutMs: Int) = load(timeoutMs.toLong())

    /**
     * Compares the stored deadline with the current wall-clock time.
     */
    private fun isTimedOut(): Boolean {
        val deadline = timeoutAt
        // timeoutAt stays 0 until the first load, so no timeout is seen before then.
        return deadline > 0L && deadline < System.currentTimeMillis()
    }

    companion object {
        /**
         * Timeout checks of every flow run on this one background thread. Listener callbacks are
         * posted to the main thread.
         */
        private val timeoutHandler by lazy { Handler(HandlerThread("cytazo_ad_flow").apply { start() }.looper) }
    }
}
