/*
 * Holds the state every ad network worker shares and the event calls made at each lifecycle step.
 * A worker is created by reflection through createWorker and filled by initCommon. It then moves
 * through startAdLookup, sendAdReady, sendImpression, and sendClose or sendPlayError, each sending
 * an event through CytazoEventTracker. Subclasses supply the key, name and param checks, and
 * override preload, play, destroy and notifyLoadFail.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import java.util.UUID

/**
 * Base of every ad network worker: the params from the config detail, the app id, the lookup ids
 * and the loading and playing flags. Flags and helpers that the adapters call in both the
 * property and the getter form have both.
 */
abstract class AdNetworkWorkerCommon {
    companion object {
        const val PLAY_ERROR_EVENT_TYPE = "play_error"

        /**
         * True when the network's SDK class is on the class path.
         */
        fun isEnable(adNetworkKey: String, sdkClassName: String): Boolean {
            // A blank class name counts as absent without any lookup.
            if (sdkClassName.isBlank()) return false
            return try {
                // Class.forName also runs the class's static initializer. Any Throwable, including
                // a linkage error from a partly present SDK, counts as absent.
                Class.forName(sdkClassName)
                true
            } catch (e: Throwable) {
                LogUtil.debug("cytazo", "$adNetworkKey: $sdkClassName not found")
                false
            }
        }

        /**
         * Creates the worker class [prefix]_suffix for a key, [worker] giving the suffix and the SDK
         * class probed for it, through its (String) constructor. Null for no worker, a missing SDK,
         * or a reflection failure, for example a network whose adapter is not built.
         */
        fun <T> createWorker(prefix: String, adNetworkKey: String, worker: Pair<String, String>?, type: Class<T>): T? {
            // A null pair, meaning a key with no worker, returns before any class lookup.
            val (suffix, sdkClassName) = worker ?: return null
            if (!isEnable(adNetworkKey, sdkClassName)) return null
            return try {
                // Built from this class's own package, so prefix "BannerWorker" with suffix
                // "Pangle" names BannerWorker_Pangle next to this class.
                val name = "${AdNetworkWorkerCommon::class.java.`package`?.name}.${prefix}_$suffix"
                // Needs a public constructor taking the key; a class of the wrong type makes cast
                // throw, which is caught and gives null.
                type.cast(Class.forName(name).getConstructor(String::class.java).newInstance(adNetworkKey))
            } catch (e: Exception) {
                LogUtil.debug_e("cytazo", "createWorker failed. $adNetworkKey")
                null
            }
        }
    }

    enum class MediaType { Movie, Image, Unknown }

    private var appId: String? = null
    private var userAgent: String? = null
    private var timeoutSec = 0
    private var mParams: Bundle? = null
    private var mAdInfoDetail: AdInfoDetail? = null
    private var mLookupId: String? = null
    private var mImpressionLookupId: String? = null
    private var customParams: Map<String, String>? = null
    private var retryCount = 0
    private var loadStartTime: Long = 0

    /**
     * In seconds; initCommon replaces it with the config's value.
     */
    var adnwTimeout = 3

    var mGetInfo: GetInfo? = null

    @JvmField
    var mIsLoading = false

    @JvmField
    var mIsPlaying = false

    @JvmField
    var mIsFailedPlaying = false

    @JvmField
    var mIsTestMode = false

    @JvmField
    var mSdkVersion = ""

    /**
     * The getter is renamed on the JVM so it does not clash with getLogTag() below; the tag is
     * rebuilt on each read as name(key).
     */
    @get:JvmName("logTagValue")
    val logTag: String
        get() = "${getAdNetworkName()}(${getAdNetworkKey()})"

    @get:JvmName("adNetworkParamsValue")
    val adNetworkParams: Bundle?
        get() = mParams

    abstract fun getAdNetworkKey(): String

    abstract fun getAdNetworkName(): String

    abstract fun isProvideTestMode(): Boolean

    /**
     * Called by AdNetworkWorker.init after initCommon, so the params bundle is already filled.
     */
    abstract fun initWorker()

    abstract fun isCheckParams(bundle: Bundle?): Boolean

    open fun isPrepared(): Boolean = false

    open fun preload() {
        LogUtil.debug("cytazo", "$logTag: preload")
    }

    open fun play() {
        LogUtil.debug("cytazo", "$logTag: play")
    }

    /**
     * Resets only the loading and playing flags; mIsFailedPlaying and the lookup ids stay.
     */
    open fun destroy() {
        mIsLoading = false
        mIsPlaying = false
    }

    fun getLogTag(): String = logTag

    fun getAdNetworkParams(): Bundle? = mParams

    /**
     * False for null, empty and whitespace-only values.
     */
    fun isAdNetworkParamsValid(value: String?): Boolean = !value.isNullOrBlank()

    fun initCommon(detail: AdInfoDetail?) {
        // A null detail, or one without params, leaves mParams null, which Pangle's isCheckParams
        // rejects.
        mParams = detail?.convertParamToBundle()
    }

    fun initCommon(detail: AdInfoDetail?, getInfo: GetInfo?, appId: String?, userAgent: String?) {
        initCommon(detail)
        setMAdInfoDetail(detail)
        this.mGetInfo = getInfo
        // Falls back to 3 whenever the config chain is missing, overwriting any earlier value.
        adnwTimeout = getInfo?.adInfo?.adInfoConfig?.adnwTimeout ?: 3
        // Nulls become empty strings, so getAppId returns "" rather than null after this call.
        setAppId(appId ?: "")
        setUserAgent(userAgent ?: "")
    }

    fun setMAdInfoDetail(detail: AdInfoDetail?) {
        mAdInfoDetail = detail
    }

    fun getAppId(): String? = appId

    fun setAppId(v: String) {
        appId = v
    }

    fun setUserAgent(v: String) {
        userAgent = v
    }

    fun setTimeoutSec(v: Int) {
        timeoutSec = v
    }

    fun createLookupId() {
        // A random UUID per lookup, so each load attempt has its own id.
        mLookupId = UUID.randomUUID().toString()
    }

    fun getMLookupId(): String? = mLookupId

    fun setMImpressionLookupId(id: String?) {
        mImpressionLookupId = id
    }

    fun getMImpressionLookupId(): String? = mImpressionLookupId

    fun getCustomParams(): Map<String, String>? = customParams

    fun setCustomParams(params: Map<String, String>?) {
        customParams = params
    }

    fun getRetryCount(): Int = retryCount

    fun setRetryCount(n: Int) {
        retryCount = n
    }

    fun getMIsLoading(): Boolean = mIsLoading

    fun setMIsPlaying(b: Boolean) {
        mIsPlaying = b
    }

    fun getMIsFailedPlaying(): Boolean = mIsFailedPlaying

    fun setMIsFailedPlaying(b: Boolean) {
        mIsFailedPlaying = b
    }

    fun handlePlayStart() {
        mIsPlaying = true
    }

    fun finishPlaying() {
        mIsPlaying = false
    }

    fun startAdLookup() {
        createLookupId()
        // Read by sendAdReady, which reports whole seconds, truncated: 2,900 ms gives 2.
        loadStartTime = System.currentTimeMillis()
        CytazoEventTracker.sendAdLookup(null, getAdNetworkKey(), mGetInfo)
    }

    fun sendAdReady() {
        // Meaningful only if startAdLookup ran first; otherwise loadStartTime is 0 and the result
        // is seconds since the epoch.
        val loadTime = (System.currentTimeMillis() - loadStartTime) / 1000L
        // The ready event is followed at once by the fill event for the same info.
        CytazoEventTracker.sendAdReady(null, getAdNetworkKey(), 0, loadTime, mGetInfo)
        CytazoEventTracker.sendAdFill(null, mGetInfo)
    }

    fun sendImpression() {
        // Keeps the impression's lookup id so the close event reports it even if a new lookup
        // starts before the ad closes.
        setMImpressionLookupId(getMLookupId())
        handlePlayStart()
        // Sent with the custom params currently set, which may be null.
        CytazoEventTracker.sendVideoImpression(null, getAdNetworkKey(), getCustomParams(), mGetInfo)
    }

    fun sendPlayError(code: Int, message: String?) {
        // Set before posting so the dismiss handler can skip finish handling for a failed play.
        setMIsFailedPlaying(true)
        CytazoEventTracker.sendVideoError(null, getAdNetworkKey(),
                EventErrorInfo(PLAY_ERROR_EVENT_TYPE, code, message), mGetInfo, getMLookupId())
    }

    fun sendClose() {
        // Uses the impression's lookup id, which is null if no impression was recorded.
        CytazoEventTracker.sendVideoClose(null, getAdNetworkKey(), getCustomParams(), mGetInfo,
                getMImpressionLookupId())
    }

    /**
     * A load that failed; each family's base also hands the error to its front.
     */
    open fun notifyLoadFail(error: AdNetworkError) {
        mIsLoading = false
    }

    /**
     * Init failed (for example on missing params): reported, and the front skips this worker.
     */
    fun notifyInitFail(message: String) {
        CytazoEventTracker.sendSevereError(message = message, info = mGetInfo)
        // Dispatches to the subclass's override, so in a full-screen worker the listener also gets
        // the failure.
        notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorMessage = message))
    }

    /**
     * Load-error tracking only; the front hears of the failure through the worker's own notice.
     */
    fun sendLoadFail(adNetworkKey: String, errorCode: Int = 0, errorMessage: String? = null, isRetry: Boolean = false,
            stateKey: String? = null) {
        // Writes one detail-level log line and nothing else.
        LogUtil.detail("cytazo", "$logTag: load failed $adNetworkKey $errorCode $errorMessage retry:$isRetry $stateKey")
    }
}
