/*
 * Creates network-specific app-open ad workers by reflection and relays their load, play and close
 * events to one WorkerListener. resolveWorkerClassName maps a numeric network key to a network
 * name, checks the SDK class through isEnable and builds a class name in this package;
 * createWorker then instantiates that class with the key. After init, subclasses call the notify
 * methods. These methods run the send* tracking calls and post the play, failure and close
 * callbacks to the main thread handler, while load results reach the listener directly on the
 * calling thread. destroy clears the listener and ad data, so listener calls made afterwards do
 * nothing.
 */
package jp.tjkapp.adfurikunsdk.moviereward

abstract class AppOpenAdWorker : AdNetworkWorkerCommon() {
    companion object {
        // Returns the worker class name for the key, or an empty string when the network SDK is unavailable
        fun resolveWorkerClassName(adNetworkKey: String): String {
            val name = AppOpenAdWorker::class.java.`package`?.name
            val networkName = convertAdNetworkKeyToName(adNetworkKey)
            var suffix = ""
            var sdkClassName = ""
            when(networkName) {
                "AdMob" -> {
                    suffix = "AdMob"
                    sdkClassName = "com.google.android.gms.ads.admanager.AdManagerAdView"
                }
                "Pangle" -> {
                    suffix = "Pangle"
                    sdkClassName = "com.bytedance.sdk.openadsdk.api.init.PAGSdk"
                }
                "Mintegral" -> {
                    suffix = "Mintegral"
                    sdkClassName = "com.mbridge.msdk.MBridgeSDK"
                }
            }
            if (AdNetworkWorkerCommon.Companion.isEnable(adNetworkKey, sdkClassName) && !suffix.isBlank()) {
                // Both checks must pass: an unknown key leaves suffix and sdkClassName empty. For
                // example, key "6161" maps to AdMob and yields "<package>.AppOpenAdWorker_AdMob"
                // when isEnable accepts it.
                return "$name.AppOpenAdWorker_$suffix"
            }
            return ""
        }

        fun createWorker(adNetworkKey: String): AppOpenAdWorker? {
            // Any reflection failure (missing class, no single-String constructor, or a throwing
            // constructor) is caught and becomes null; a class that is not an AppOpenAdWorker also
            // gives null through the safe cast.
            return try {
                val workerClassName = resolveWorkerClassName(adNetworkKey)
                if (workerClassName.isBlank()) {
                    LogUtil.debug_e("cytazo", "createWorker $adNetworkKey: sdk not found.")
                    return null
                }
                LogUtil.debug("cytazo", "AppOpenAdWorker_ workerName[$workerClassName]")
                (Class.forName(workerClassName).getConstructor(String::class.java).newInstance(adNetworkKey) as? AppOpenAdWorker)
            } catch (e: Exception) {
                LogUtil.debug_e("cytazo", "createWorker failed. $adNetworkKey")
                null
            }
        }

        /**
         * Six keys map to each network; any other key gives an empty string, which makes
         * resolveWorkerClassName return empty and createWorker return null.
         */
        fun convertAdNetworkKeyToName(adNetworkKey: String): String {
            return when (adNetworkKey) {
                "6019",
                "6160",
                "6161",
                "6162",
                "6163",
                "6164" -> "AdMob"
                "6017",
                "6090",
                "6091",
                "6092",
                "6093",
                "6094" -> "Pangle"
                "6120",
                "6121",
                "6122",
                "6123",
                "6124",
                "6125" -> "Mintegral"
                else -> ""
            }
        }

        /**
         * The dispatch helpers run inside posted runnables, so if destroy runs before the post
         * executes, workerListener is null and nothing is delivered.
         */
        private fun dispatchAdClose(worker: AppOpenAdWorker) {
            worker.workerListener?.onAdClose(worker.currentAdData())
        }

        private fun dispatchStartPlaying(worker: AppOpenAdWorker) {
            worker.workerListener?.onStartPlaying(worker.currentAdData())
        }

        /**
         * Wraps the single network error in a one-element list inside a PLAYER_ITEM_PLAY_FAILURE
         * CytazoMovieError.
         */
        private fun dispatchPlayFailed(worker: AppOpenAdWorker, errorCode: Int, errorMessage: String?) {
            val errors = ArrayList<AdNetworkError>()
            errors.add(AdNetworkError(worker.getAdNetworkKey(), errorCode, errorMessage))
            val movieError = CytazoMovieError(
                    CytazoMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE, errors)
            worker.workerListener?.onFailedPlaying(worker.currentAdData(), movieError)
        }
    }

    /**
     * Built by init; it is null before init and after destroy, and in that state currentAdData
     * builds a fresh instance.
     */
    private var appOpenAdData: AppOpenAdData? = null

    /**
     * Copied from init's logoIcon; null when none is given.
     */
    var mAppLogoIcon: Int? = null

    var workerListener: WorkerListener? = null

    /**
     * super.destroy runs first, then the listener, mGetInfo and ad data are dropped.
     */
    override fun destroy() {
        super.destroy()
        workerListener = null
        mGetInfo = null
        appOpenAdData = null
    }

    /**
     * initWorker runs last, after the common setup, timeout and ad data are in place, so subclass
     * setup can rely on them.
     */
    fun init(detail: AdInfoDetail?, getInfo: GetInfo?, appId: String?, userAgent: String?, timeoutSec: Int,
            logoIcon: Int?) {
        CytazoDebugLogEventManager.addDebugLogEvent(getAppId(),
                "appopenad worker init called. adNetworkKey: ${getAdNetworkKey()}")
        initCommon(detail, getInfo, appId, userAgent)
        setTimeoutSec(timeoutSec)
        appOpenAdData = AppOpenAdData(appId, getAdNetworkKey(), getAdNetworkName())
        mAppLogoIcon = logoIcon
        initWorker()
    }

    override fun preload() {
        super.preload()
        CytazoDebugLogEventManager.addDebugLogEvent(getAppId(),
                "appopenad preload init called. adNetworkKey: ${getAdNetworkKey()}")
        startAdLookup()
    }

    override fun play() {
        super.play()
        CytazoDebugLogEventManager.addDebugLogEvent(getAppId(),
                "appopenad play init called. adNetworkKey: ${getAdNetworkKey()}")
    }

    /**
     * The base answer is always true; the AdMob subclass overrides it to check for a loaded ad.
     */
    override fun isPrepared(): Boolean = true

    /**
     * Unlike the play and close notifications, the listener is called on the caller's thread,
     * after sendAdReady.
     */
    open fun notifyLoadSuccess() {
        sendAdReady()
        workerListener?.onLoadSuccess(getAdNetworkKey())
    }

    open fun notifyPlaySuccess() {
        sendImpression()
        CytazoSdk.mainThreadHandler?.post {
            dispatchStartPlaying(this)
        }
    }

    /**
     * No tracking call here, and no posting: the listener gets the error on the calling thread.
     */
    open fun notifyLoadError(code: Int?, message: String?) {
        workerListener?.onLoadFail(AdNetworkError(getAdNetworkKey(), code, message))
    }

    /**
     * The defaults of 0 and "" let a subclass report a failure without network details.
     */
    open fun notifyPlayFail(code: Int = 0, message: String? = "") {
        sendPlayError(code, message)
        CytazoSdk.mainThreadHandler?.post {
            dispatchPlayFailed(this, code, message)
        }
    }

    open fun notifyAdClose() {
        sendClose()
        CytazoSdk.mainThreadHandler?.post {
            dispatchAdClose(this)
        }
    }

    fun currentAdData(): AppOpenAdData {
        // Uses the app id as the first argument; init sets it from its appId, so this matches the
        // data init would build.
        return appOpenAdData ?: AppOpenAdData(getAppId(), getAdNetworkKey(), getAdNetworkName())
    }

    /**
     * Load results carry only the network key or error; play and close events carry the worker's
     * AppOpenAdData from currentAdData.
     */
    interface WorkerListener {
        fun onLoadSuccess(adNetworkKey: String?)
        fun onLoadFail(error: AdNetworkError?)
        fun onStartPlaying(adData: AppOpenAdData)
        fun onFailedPlaying(adData: AppOpenAdData, movieError: CytazoMovieError?)
        fun onAdClose(adData: AppOpenAdData)
    }
}
