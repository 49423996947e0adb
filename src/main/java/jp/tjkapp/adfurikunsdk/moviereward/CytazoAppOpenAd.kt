package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.util.UUID

class CytazoAppOpenAd(val appId: String?, context: Context) {
    private var getInfo: GetInfo? = null
    private var detailGetInfo: GetInfo? = null
    private var handler: Handler? = null

    private var detailIndex = -1
    val isPrepared: Boolean
        get() = preparedWorker != null
    private var initialized = false
    private var appInitSent = false
    private var awaitingDetailInfo = false
    private var appLogoIcon: Int? = null
    private var listener: CytazoAppOpenAdListener? = null
    private var adInfoDetails: ArrayList<AdInfoDetail>? = null
    private var infoListener: GetInfo.GetInfoListener? = null
    private var detailListener: GetInfo.GetInfoListener? = null
    private var worker: AppOpenAdWorker? = null
    private var preparedWorker: AppOpenAdWorker? = null
    private var userAgent: String? = null

    private var loading = false
    private var timeoutAt: Long = 0
    private var playing = false
    private var errors: MutableList<AdNetworkError>? = null

    /**
     * Fires at the deadline and does nothing if the load has already ended.
     */
    private val timeoutTask = Runnable {
        if (loading) {
            handleTimeoutIfExpired()
        }
    }

    private val workerListener: AppOpenAdWorker.WorkerListener = object : AppOpenAdWorker.WorkerListener {
        override fun onStartPlaying(appOpenAdData: AppOpenAdData) {
            CytazoDebugLogEventManager.addDebugLogEvent(appId, "appopenad onStartPlaying returned. adnetworkKey: ${appOpenAdData.adnetworkKey}")
            listener?.onStartPlaying(appOpenAdData)
        }

        override fun onAdClose(appOpenAdData: AppOpenAdData) {
            CytazoDebugLogEventManager.addDebugLogEvent(appId, "appopenad onAdClose returned. adnetworkKey: ${appOpenAdData.adnetworkKey}")
            FileUtil.removeAdfCrashFlg(appId)
            playing = false
            listener?.onAdClose(appOpenAdData)
            // Detail config is refreshed each time an ad closes.
            detailGetInfo?.forceUpdate()
        }

        override fun onLoadFail(adNetworkError: AdNetworkError?) {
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

        override fun onLoadSuccess(adnetworkKey: String?) {
            handler?.removeCallbacks(timeoutTask)
            FileUtil.removeAdfCrashFlg(appId)
            // A load that finishes after the deadline is dropped and reported as a failure instead
            // of a success.
            if (handleTimeoutIfExpired()) {
                return
            }

            loading = false
            preparedWorker = worker
            CytazoDebugLogEventManager.addDebugLogEvent(appId, "appopenad onPrepareSuccess returned. adnetworkKey: $adnetworkKey")
            CytazoSdk.getMainThreadHandler()?.post {
                listener?.onPrepareSuccess(appId)
            }
        }

        override fun onFailedPlaying(appOpenAdData: AppOpenAdData, cytazoMovieError: CytazoMovieError?) {
            CytazoDebugLogEventManager.addDebugLogEvent(appId, "appopenad onFailedPlaying returned. adnetworkKey: ${appOpenAdData.adnetworkKey}, error: ${cytazoMovieError?.errorType?.name}")
            playing = false
            listener?.onFailedPlaying(appOpenAdData, cytazoMovieError)
        }
    }

    init {
        CytazoDebugLogEventManager.addDebugLogEvent(appId, "appopenad init called")
        CytazoEventTracker.setInitTime(appId)
        CytazoSdk.init(context)
        val sessionId = UUID.randomUUID().toString()
        // Handler.post runs after this constructor returns. Workers read the userAgent field when
        // they are initialized.
        CytazoSdk.getMainThreadHandler()?.post {
            userAgent = GlossomAdsDevice.getUserAgent(CytazoSdk.appContext)
        }
        if (appId != null) {
            FileUtil.saveSessionId(appId, sessionId)
        }

        getInfo = GetInfo(appId ?: "", userAgent, 27, sessionId).apply {
            setGetInfoListener(getInfoListener())
        }
        detailGetInfo = GetInfo(appId ?: "", userAgent, 27, sessionId).apply {
            setGetInfoListener(getDetailListener())
        }
        // Timeout checks run on this background thread. Listener callbacks are posted to the main
        // thread.
        val thread = HandlerThread("cytazo_app_open_ads")
        thread.start()
        handler = Handler(thread.looper)
    }

    fun setCytazoAppOpenAdListener(listener: CytazoAppOpenAdListener?) {
        this.listener = listener
    }

    /**
     * リソースを解放
     */
    @Synchronized
    fun destroy() {
        CytazoDebugLogEventManager.addDebugLogEvent(appId, "appopenad destroy called")
        getInfo?.destroy()
        getInfo = null
        infoListener = null

        detailGetInfo?.destroy()
        detailGetInfo = null
        detailListener = null

        adInfoDetails?.clear()
        adInfoDetails = null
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

        return adInfo.adInfoDetailArray
    }

    /**
     * detailIndex is advanced before the read, so the first call after load reads index 0. Reading
     * past the end throws inside the try and returns null, which callers treat as the list being
     * used up.
     */
    private fun nextDetail(adInfoDetails: ArrayList<AdInfoDetail>?): AdInfoDetail? {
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
                    onAdInfoReceived(cache)
                    sent = true
                }
            }

            if (!sent) {
                forceUpdate()
            }
        }
    }

    fun initialize(appLogoIcon: Int? = null) {
        CytazoDebugLogEventManager.addDebugLogEvent(appId, "appopenad initialize called. appLogoIcon: $appLogoIcon")
        // Only the first call has any effect. Later calls, even with a different logo, are
        // ignored.
        if (initialized) return
        initialized = true
        awaitingDetailInfo = true
        this.appLogoIcon = appLogoIcon

        detailGetInfo?.run {
            val detailCache = getAdInfoCache()
            if (detailCache != null) {
                onDetailAdInfo(detailCache)
                return
            }
            forceUpdate()
        }
    }

    @Synchronized
    fun load(timeoutMs: Long) {
        CytazoDebugLogEventManager.addDebugLogEvent(appId, "appopenad load($timeoutMs) called. isLoading: $loading")
        CytazoSdk.getMainThreadHandler()?.post {
            // Only one load runs at a time. A second call while loading gets a LOADING failure.
            if (!loading) {
                loading = true
                awaitingDetailInfo = false
                // a non-positive timeout falls back to 3 seconds
                val timeout = if (timeoutMs <= 0L) 3000L else timeoutMs
                // Example: a timeoutMs of 0 puts the deadline 3000 ms from now.
                timeoutAt = System.currentTimeMillis() + timeout
                detailIndex = -1
                adInfoDetails = null
                worker = null
                errors = ArrayList()
                handler?.apply {
                    postDelayed(timeoutTask, timeout)
                }
                fetchAdInfo()
            } else {
                listener?.onPrepareFailure(appId, CytazoMovieError(CytazoMovieError.MovieErrorType.LOADING))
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
        notifyPrepareFailure(CytazoMovieError.MovieErrorType.NO_AD)
        return true
    }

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

    private fun onDetailAdInfo(adInfo: AdInfo?) {
        // load clears awaitingDetailInfo, so detail config that arrives after a load has started
        // does not set up workers ahead of time.
        if (!loading && awaitingDetailInfo) {
            CytazoSdk.getMainThreadHandler()?.post {
                initWorkers(adInfo)
            }
            awaitingDetailInfo = false
        }
    }

    private fun initWorkers(adInfo: AdInfo?) {
        try {
            // one worker is initialized per ad network name
            val initializedNetworks = HashSet<String?>()
            if (adInfo != null) {
                for (detail in adInfo.adInfoDetailArray) {
                    val networkName = AppOpenAdWorker.convertAdNetworkKeyToName(detail.adNetworkKey)
                    if (!initializedNetworks.contains(networkName)) {
                        val target = AppOpenAdWorker.createWorker(detail.adNetworkKey)
                        // A detail whose worker cannot be built or whose params fail the check
                        // does not mark its network. A later detail of the same network can still
                        // be used.
                        if (target == null || !target.isCheckParams(detail.convertParamToBundle())) {
                            continue
                        }
                        target.init(detail, getInfo, appId, userAgent, 27, appLogoIcon)
                        initializedNetworks.add(networkName)
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun getInfoListener(): GetInfo.GetInfoListener {
        if (infoListener == null) {
            infoListener = object : GetInfo.GetInfoListener {
                override fun updateSuccess(adInfo: AdInfo?) {
                    // Results that arrive after the load has ended, for example after a timeout,
                    // are ignored.
                    if (loading) {
                        if (adInfo != null) {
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

    private fun checkPlaybackFrequency(adInfo: AdInfo): Boolean {
        try {
            val playbackFrequency = adInfo.adInfoConfig.getPlaybackFrequency()
            if (playbackFrequency > 0) {
                if (FileUtil.getPlaybackFrequency(appId) >= playbackFrequency) {
                    notifyPrepareFailure(CytazoMovieError.MovieErrorType.PLAYBACK_FREQUENCY_FAILURE)
                    return false
                }
            }
            val fetchFrequency = adInfo.adInfoConfig.getPlaybackFrequencyInterval()
            val fetchFrequencyCount = FileUtil.getPlaybackFrequencyInterval(appId)
            // Interval gate: with an interval of 3, counts 1 and 2 are refused, 3 passes, 4 and 5
            // are refused, 6 passes. A count of 0, or an interval of 1 or less, always passes.
            // Each refusal records another count.
            if (fetchFrequency > 1 && fetchFrequencyCount > 0
                && (fetchFrequencyCount < fetchFrequency || fetchFrequencyCount % fetchFrequency > 0)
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
            val target = AppOpenAdWorker.createWorker(adNetworkKey)
            if (target != null && target.isCheckParams(detail.convertParamToBundle())) {
                // Stored before init runs so that a timeout can destroy it.
                worker = target
                CytazoSdk.getMainThreadHandler()?.post {
                    try {
                        target.init(detail, getInfo, appId, userAgent, 27, appLogoIcon)
                        target.workerListener = workerListener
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
            workerListener.onLoadFail(null)
        }
    }

    @Synchronized
    fun play(activity: Activity) {
        CytazoDebugLogEventManager.addDebugLogEvent(appId, "appopenad play called. isPlaying: $playing")
        CytazoSdk.getMainThreadHandler()?.post {
            // Plays only when nothing is playing and a load has succeeded; otherwise nothing is
            // reported. Counters and the crash flag are written before play. The prepared worker
            // is cleared, so each load plays at most once.
            if (!playing) {
                preparedWorker?.let {
                    FileUtil.savePlaybackFrequency(appId)
                    FileUtil.savePlaybackFrequencyInterval(appId)
                    FileUtil.saveAdfCrashFlg(appId)
                    CytazoSdk.setActivity(activity)
                    playing = true
                    it.play()
                    preparedWorker = null
                }
            }
        }
    }

    private fun notifyPrepareFailure(errorType: CytazoMovieError.MovieErrorType) {
        loading = false
        handler?.removeCallbacks(timeoutTask)
        CytazoDebugLogEventManager.addDebugLogEvent(appId, "appopenad onPrepareFailure returned. error: ${errorType.name}")
        CytazoSdk.getMainThreadHandler()?.post {
            listener?.onPrepareFailure(appId, CytazoMovieError(errorType, errors))
        }
    }

    private fun isTimedOut(): Boolean {
        val deadline = timeoutAt
        // timeoutAt stays 0 until the first load, so no timeout is seen before then.
        return deadline > 0L && deadline < System.currentTimeMillis()
    }

    companion object
}
