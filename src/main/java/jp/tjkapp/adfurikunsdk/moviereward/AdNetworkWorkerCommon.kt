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
        /**
         * True when the network's SDK class is on the class path.
         */
        fun isEnable(adNetworkKey: String, sdkClassName: String): Boolean {
            if (sdkClassName.isBlank()) return false
            return try {
                Class.forName(sdkClassName)
                true
            } catch (e: Throwable) {
                LogUtil.debug("cytazo", "$adNetworkKey: $sdkClassName not found")
                false
            }
        }
    }

    enum class MediaType { Movie, Image, Unknown }

    private var appId: String? = null
    private var settings: String? = null
    private var timeoutSec = 0
    private var mParams: Bundle? = null
    private var mAdInfoDetail: AdInfoDetail? = null
    private var mLookupId: String? = null
    private var mImpressionLookupId: String? = null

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

    @get:JvmName("logTagValue")
    val logTag: String
        get() = "${getAdNetworkName()}(${getAdNetworkKey()})"

    @get:JvmName("adNetworkParamsValue")
    val adNetworkParams: Bundle?
        get() = mParams

    abstract fun getAdNetworkKey(): String

    abstract fun getAdNetworkName(): String

    abstract fun isProvideTestMode(): Boolean

    abstract fun initWorker()

    abstract fun isCheckParams(bundle: Bundle?): Boolean

    open fun isPrepared(): Boolean = false

    open fun preload() {
        LogUtil.debug("cytazo", "$logTag: preload")
    }

    open fun play() {
        LogUtil.debug("cytazo", "$logTag: play")
    }

    open fun destroy() {
        mIsLoading = false
        mIsPlaying = false
    }

    fun getLogTag(): String = logTag

    fun getAdNetworkParams(): Bundle? = mParams

    fun isAdNetworkParamsValid(value: String?): Boolean = !value.isNullOrBlank()

    fun initCommon(detail: AdInfoDetail?) {
        mParams = detail?.convertParamToBundle()
    }

    fun setMAdInfoDetail(detail: AdInfoDetail?) {
        mAdInfoDetail = detail
    }

    fun getAppId(): String? = appId

    fun setAppId(v: String) {
        appId = v
    }

    fun setSettings(v: String) {
        settings = v
    }

    fun setTimeoutSec(v: Int) {
        timeoutSec = v
    }

    fun createLookupId() {
        mLookupId = UUID.randomUUID().toString()
    }

    fun getMLookupId(): String? = mLookupId

    fun setMImpressionLookupId(id: String?) {
        mImpressionLookupId = id
    }

    fun getMImpressionLookupId(): String? = mImpressionLookupId

    fun getCustomParams(): Map<String, String>? = null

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

    fun finishPlay() {
        mIsPlaying = false
    }
}
