/*
 * Adapts the Mintegral splash SDK to the app-open ad worker flow. initWorker reads app_key,
 * app_id, placement_id and unit_id from adNetworkParams, passes the child-directed and consent
 * flags to the SDK, starts it and builds an MBSplashHandler with portrait orientation, the load
 * listener and an optional logo. If that handler was never built, preload does nothing and
 * isPrepared returns false. The load listener reports results through notifyLoadSuccess or
 * notifyLoadError. play gives this worker to CytazoAppOpenAdActivity through a static field and
 * starts that activity, while destroy releases the handler and the listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener

class AppOpenAdWorker_Mintegral(private val adNetworkKey: String): AppOpenAdWorker() {
    private var splashLoadListener: MBSplashLoadListener? = null
    /**
     * The getter builds the listener on first read and caches it in splashLoadListener, so later
     * reads return the same object. After destroy clears the field, the next read builds a new
     * listener.
     */
    private val slLoadListener get() = splashLoadListener ?: object: MBSplashLoadListener {
        override fun onLoadSuccessed(ids: MBridgeIds?, type: Int) {
            LogUtil.debug("cytazo", "$logTag: MBSplashLoadListener.onLoadSuccessed")

            notifyLoadSuccess()
        }

        override fun onLoadFailed(ids: MBridgeIds?, message: String?, code: Int) {
            LogUtil.debug("cytazo", "$logTag: MBSplashLoadListener.onLoadFailed code: $code, message: $message")

            notifyLoadError(code, message)
        }

        // This callback is only logged and does not change any worker state.
        override fun isSupportZoomOut(ids: MBridgeIds?, supported: Boolean) {
            LogUtil.debug("cytazo", "$logTag: MBSplashLoadListener.isSupportZoomOut")
        }
    }.also {
        splashLoadListener = it
    }

    internal var mbSplashHandler: MBSplashHandler? = null
    override fun getAdNetworkName() = "Mintegral"
    override fun getAdNetworkKey(): String = adNetworkKey
    override fun isProvideTestMode(): Boolean = false

    override fun destroy() {
        super.destroy()

        // The handler is destroyed before it is set to null. Afterwards preload skips loading and
        // isPrepared returns false until initWorker runs again.
        mbSplashHandler?.onDestroy()
        mbSplashHandler = null
        splashLoadListener = null
    }

    override fun initWorker() {
        LogUtil.debug("cytazo", "$logTag: init")

        // With no application context, nothing is set up and mbSplashHandler stays null.
        val context = CytazoSdk.getAppContext() ?: return
        // A missing bundle and a missing key both become empty strings, so the blank check below
        // handles both cases.
        val (appKey, appId) = adNetworkParams?.let {
            it.getString("app_key").orEmpty() to it.getString("app_id").orEmpty()
        } ?: "" to ""
        if (appKey.isBlank() || appId.isBlank()) {
            val msg = "$logTag: init is failed. app_key is empty or app_id is empty"
            LogUtil.debug("cytazo", msg)
            CytazoEventTracker.sendSevereError(message = msg, info = mGetInfo)
            return
        }
        val (placementId, unitId) = adNetworkParams?.let {
            it.getString("placement_id").orEmpty() to it.getString("unit_id").orEmpty()
        } ?: "" to ""
        if (placementId.isBlank() || unitId.isBlank()) {
            val msg = "$logTag: init is failed. placement_id is empty or unit_id is empty"
            LogUtil.debug("cytazo", msg)
            CytazoEventTracker.sendSevereError(message = msg, info = mGetInfo)
            return
        }

        // setup SDK
        MBridgeSDKFactory.getMBridgeSDK().run {
            // If the SDK returns no configuration map, neither init nor the handler setup runs,
            // and the worker stays unprepared.
            this.getMBConfigurationMap(appId, appKey)?.let { configMap ->
                CytazoMovieOptions.isChildDirected()?.let { childDirected ->
                    setCoppaStatus(context, childDirected)
                }
                // A true consent value is sent as 1 and false as 0. A null value leaves the SDK
                // consent status unchanged.
                CytazoMovieOptions.getHasUserConsent()?.let { hasUserConsent ->
                    setConsentStatus(context, if (hasUserConsent) {
                        1
                    } else {
                        0
                    })
                }
                // The init result is only logged. The handler below is created right away, without
                // waiting for onInitSuccess.
                this.init(configMap, context, object: SDKInitStatusListener {
                    override fun onInitSuccess() {
                        LogUtil.debug("cytazo", "$logTag: SDKInitStatusListener.onInitSuccess")
                    }

                    override fun onInitFail(message: String?) {
                        LogUtil.debug("cytazo", "$logTag: SDKInitStatusListener.onInitFail message: $message")
                    }
                })
                mbSplashHandler = MBSplashHandler(placementId, unitId).apply {
                    setOrientation(Configuration.ORIENTATION_PORTRAIT)
                    // Reading slLoadListener here re-creates the listener if an earlier destroy
                    // cleared it.
                    setSplashLoadListener(slLoadListener)

                    try {
                        // mAppLogoIcon is treated as a drawable resource id. Any exception during
                        // lookup or view creation is swallowed, so the handler is still kept, only
                        // without a logo.
                        mAppLogoIcon?.toInt()?.let { logo ->
                            var iconWidth = 0
                            var iconHeight = 0
                            ContextCompat.getDrawable(context, logo)?.run {
                                this.intrinsicWidth.let {
                                    if (it > 0) {
                                        iconWidth = it
                                    }
                                }
                                this.intrinsicHeight.let {
                                    if (it > 0) {
                                        iconHeight = it
                                    }
                                }
                            }
                            // If either dimension is not positive, both are replaced by a 48 dp
                            // square. For example, a drawable of 96 by 0 pixels gets the 48 dp
                            // size for both width and height.
                            if (iconWidth <= 0 || iconHeight <= 0) {
                                iconWidth = Util.convertDpToPx(context, 48)
                                iconHeight = iconWidth
                            }
                            setLogoView(ImageView(context).apply {
                                setImageResource(logo)
                            }, iconWidth, iconHeight)
                        }
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Returns true only when all four keys pass isAdNetworkParamsValid. A null bundle or a thrown
     * exception gives false.
     */
    override fun isCheckParams(bundle: Bundle?): Boolean {
        try {
            return bundle?.run {
                isAdNetworkParamsValid(this.getString("app_key")) &&
                        isAdNetworkParamsValid(this.getString("app_id")) &&
                        isAdNetworkParamsValid(this.getString("placement_id")) &&
                        isAdNetworkParamsValid(this.getString("unit_id"))
            } ?: false
        } catch (_: Exception) {
        }
        return false
    }

    override fun isPrepared(): Boolean {
        // Readiness comes only from the handler's isReady, and is false when there is no handler.
        return (mbSplashHandler?.isReady ?: false).also {
            LogUtil.debug("cytazo", "$logTag: try isPrepared: $it")
        }
    }

    fun onAdClose() {
        // finishPlaying() runs only for a playback that did not fail. notifyAdClose() is always sent.
        if (!mIsFailedPlaying) {
            finishPlaying()
        }

        notifyAdClose()
    }

    override fun play() {
        super.play()

        // Without a current activity, the flags stay unchanged and nothing is shown.
        CytazoSdk.getCurrentActivity()?.let { activity ->
            mIsFailedPlaying = false
            mIsPlaying = true

            // The worker is stored in the activity's static field before startActivity, so it is
            // already set when the activity is launched.
            CytazoAppOpenAdActivity.sAdWorker = this
            activity.startActivity(Intent(activity, CytazoAppOpenAdActivity::class.java))
        }
    }

    override fun preload() {
        // Prevents a second load request while one is still running.
        if (mIsLoading) {
            LogUtil.debug("cytazo", "$logTag: preload - already loading... skip")
            return
        }

        // super.preload runs only when a handler exists, so a failed init never enters the loading
        // state.
        if (mbSplashHandler != null) {
            super.preload()

            mbSplashHandler!!.preLoad()
        }
    }

    companion object
}
