package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context

/**
 * Binds the shared ad flow to app-open ad workers, passing 27 both to the base class and to every
 * worker init call, together with the "appopenad" tag.
 */
class CytazoAppOpenAd(appId: String?, context: Context) :
        CytazoAdFlow<AppOpenAdWorker>(appId, context, 27, "appopenad") {
    /**
     * True only while the base flow holds a prepared worker.
     */
    val isPrepared: Boolean
        get() = preparedWorker != null
    /**
     * Set by the first initialize call; later calls only log and return, so a different
     * appLogoIcon passed later is ignored.
     */
    private var initialized = false
    private var appLogoIcon: Int? = null
    private var listener: CytazoAppOpenAdListener? = null

    /**
     * Close and play-failure events first run the flow's onPlayClosed or onPlayFailed, then reach
     * the app listener; load results go only to the flow's own handlers, never straight to the
     * listener.
     */
    private val workerListener: AppOpenAdWorker.WorkerListener = object : AppOpenAdWorker.WorkerListener {
        override fun onStartPlaying(appOpenAdData: AppOpenAdData) {
            CytazoDebugLogEventManager.addDebugLogEvent(appId, "appopenad onStartPlaying returned. adnetworkKey: ${appOpenAdData.adnetworkKey}")
            listener?.onStartPlaying(appOpenAdData)
        }

        override fun onAdClose(appOpenAdData: AppOpenAdData) {
            CytazoDebugLogEventManager.addDebugLogEvent(appId, "appopenad onAdClose returned. adnetworkKey: ${appOpenAdData.adnetworkKey}")
            onPlayClosed()
            listener?.onAdClose(appOpenAdData)
        }

        override fun onLoadFail(adNetworkError: AdNetworkError?) {
            this@CytazoAppOpenAd.onLoadFail(adNetworkError)
        }

        override fun onLoadSuccess(adnetworkKey: String?) {
            this@CytazoAppOpenAd.onLoadSuccess(adnetworkKey)
        }

        override fun onFailedPlaying(appOpenAdData: AppOpenAdData, cytazoMovieError: CytazoMovieError?) {
            CytazoDebugLogEventManager.addDebugLogEvent(appId, "appopenad onFailedPlaying returned. adnetworkKey: ${appOpenAdData.adnetworkKey}, error: ${cytazoMovieError?.errorType?.name}")
            onPlayFailed()
            listener?.onFailedPlaying(appOpenAdData, cytazoMovieError)
        }
    }

    fun setCytazoAppOpenAdListener(listener: CytazoAppOpenAdListener?) {
        this.listener = listener
    }

    override fun createWorker(adNetworkKey: String): AppOpenAdWorker? = AppOpenAdWorker.createWorker(adNetworkKey)

    /**
     * Workers built through createWorker get both init and the shared listener.
     */
    override fun startWorker(target: AppOpenAdWorker, detail: AdInfoDetail) {
        target.init(detail, getInfo, appId, userAgent, 27, appLogoIcon)
        target.workerListener = workerListener
    }

    override fun onPrepareSuccess() {
        listener?.onPrepareSuccess(appId)
    }

    override fun onPrepareFailure(error: CytazoMovieError) {
        listener?.onPrepareFailure(appId, error)
    }

    fun initialize(appLogoIcon: Int? = null) {
        CytazoDebugLogEventManager.addDebugLogEvent(appId, "appopenad initialize called. appLogoIcon: $appLogoIcon")
        if (initialized) return
        initialized = true
        // Raised before the lookup so onDetailAdInfo accepts the cached or later info; if
        // detailGetInfo is null nothing is requested and the flag stays raised.
        awaitingDetailInfo = true
        this.appLogoIcon = appLogoIcon

        // A cached value is handled at once and the return skips forceUpdate; with no cache,
        // forceUpdate is called instead.
        detailGetInfo?.run {
            val detailCache = getAdInfoCache()
            if (detailCache != null) {
                onDetailAdInfo(detailCache)
                return
            }
            forceUpdate()
        }
    }

    override fun onDetailAdInfo(adInfo: AdInfo?) {
        // Info is taken once per initialize and never while loading; the flag is cleared right
        // away, so a second delivery before the posted task runs is dropped.
        if (!loading && awaitingDetailInfo) {
            CytazoSdk.getMainThreadHandler()?.post {
                initWorkers(adInfo)
            }
            awaitingDetailInfo = false
        }
    }

    /**
     * Workers set up here get init but no workerListener. Example: two details mapping to one
     * network name, the first failing isCheckParams: its name is not recorded, so the second is
     * tried. Any exception abandons the remaining details.
     */
    private fun initWorkers(adInfo: AdInfo?) {
        try {
            // one worker is initialized per ad network name
            val initializedNetworks = HashSet<String?>()
            if (adInfo != null) {
                for (detail in adInfo.adInfoDetailArray) {
                    val networkName = AppOpenAdWorker.convertAdNetworkKeyToName(detail.adNetworkKey)
                    if (!initializedNetworks.contains(networkName)) {
                        val target = AppOpenAdWorker.createWorker(detail.adNetworkKey)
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

    /**
     * Delegates to the base flow's playPrepared with null as the second argument.
     */
    fun play(activity: Activity) = playPrepared(activity, null)

    companion object
}
