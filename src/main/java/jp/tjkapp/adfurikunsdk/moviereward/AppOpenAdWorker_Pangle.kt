/*
 * Adapts Pangle app-open ads to the app-open ad worker flow. initWorker reads appid and
 * ad_slot_id, builds a PAGConfig with the optional icon, child-directed, GDPR and debug-log
 * settings, starts PAGSdk and records its version. preload requests an ad for the slot, and the
 * load listener stores a non-null ad in appOpenAd and reports success. play shows that ad in the
 * current activity with an interaction callback that turns show failure, show and dismissal into
 * notifications, then drops the reference so each loaded ad is shown at most once.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionCallback
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest

class AppOpenAdWorker_Pangle(private val adNetworkKey: String): AppOpenAdWorker() {
    private var loadListener: PAGAppOpenAdLoadListener? = null
    /**
     * The getter builds the listener on first read and caches it in loadListener. A new one is
     * built after destroy clears the field.
     */
    private val appOpenAdLoadListener get() = loadListener ?: object: PAGAppOpenAdLoadListener {
        override fun onError(code: Int, message: String?) {
            LogUtil.debug("cytazo", "$logTag: PAGAppOpenAdLoadListener.onError code: $code, message: $message")

            notifyLoadError(code, message)
        }

        override fun onAdLoaded(ad: PAGAppOpenAd?) {
            LogUtil.debug("cytazo", "$logTag: PAGAppOpenAdLoadListener.onAdLoaded")

            // A null ad is neither stored nor reported, so that load sends no result notification.
            if (ad != null) {
                appOpenAd = ad

                notifyLoadSuccess()
            }
        }
    }.also {
        loadListener = it
    }

    private var interactionCallback: PAGAppOpenAdInteractionCallback? = null
    private val appOpenAdInteractionCallback get() = interactionCallback ?: object: PAGAppOpenAdInteractionCallback {
        override fun onAdShowFailed(error: PAGErrorModel) {
            LogUtil.debug("cytazo", "$logTag: PAGAppOpenAdInteractionCallback.onAdShowFailed errorCode: ${error.errorCode}, errorMessage: ${error.errorMessage}")

            notifyPlayFail(error.errorCode, error.errorMessage)
        }

        override fun onAdDismissed() {
            LogUtil.debug("cytazo", "$logTag: PAGAppOpenAdInteractionCallback.onAdDismissed")

            // finishPlaying runs before notifyAdClose.
            finishPlaying()
            notifyAdClose()
        }

        override fun onAdShowed() {
            LogUtil.debug("cytazo", "$logTag: PAGAppOpenAdInteractionCallback.onAdShowed")

            notifyPlaySuccess()
        }

        // Clicks are only logged.
        override fun onAdClicked() {
            LogUtil.debug("cytazo", "$logTag: PAGAppOpenAdInteractionCallback.onAdClicked")
            // no callback
        }
    }.also {
        interactionCallback = it
    }

    private var adSlotId: String? = null
    private var appOpenAd: PAGAppOpenAd? = null
    override fun getAdNetworkName() = "Pangle"
    override fun getAdNetworkKey(): String = adNetworkKey
    override fun isProvideTestMode(): Boolean = false

    override fun destroy() {
        super.destroy()

        loadListener = null
        interactionCallback = null
        appOpenAd = null
    }

    override fun initWorker() {
        LogUtil.debug("cytazo", "$logTag: init")

        val context = CytazoSdk.getAppContext() ?: return
        val appId = adNetworkParams?.getString("appid")
        adSlotId = adNetworkParams?.getString("ad_slot_id")
        // A local copy is used because the property is a var, which Kotlin cannot smart-cast after
        // the null check. The field keeps its value even if init fails below.
        val adSlotId = adSlotId
        if (appId == null || appId.isBlank() || adSlotId == null || adSlotId.isBlank()) {
            val msg = "$logTag: init is failed. app_id or ad_slot_id is empty"
            LogUtil.debug_e("cytazo", msg)
            CytazoEventTracker.sendSevereError(message = msg, info = mGetInfo)
            return
        }

        PAGConfig.Builder().run {
            mAppLogoIcon?.let {
                this.appIcon(it.toInt())
            }
            this.appId(appId)
            this.useTextureView(true)

            // Catching NoSuchMethodError lets init go on with an SDK that lacks these setters. If
            // setChildDirected throws, the GDPR consent is not set either.
            try {
                CytazoMovieOptions.isChildDirected()?.let {
                    this.setChildDirected(if (it) 1 else 0)
                }
                CytazoMovieOptions.getHasUserConsent()?.let {
                    this.setGDPRConsent(if (it) 1 else 0)
                }
            } catch (_: NoSuchMethodError) {
                // do nothing
            }

            // Debug logging is on when either the SDK-wide test mode or this worker's test mode is
            // set.
            this.debugLog(CytazoSdk.isAdNetworkTestMode() || mIsTestMode)

            PAGSdk.init(context, this.build(), object: PAGSdk.PAGInitCallback {
                override fun success() {
                    LogUtil.debug("cytazo", "$logTag: PAGInitCallback.success")
                }

                override fun fail(code: Int, message: String?) {
                    LogUtil.debug("cytazo", "$logTag: PAGInitCallback.fail code: $code, message: $message")
                }
            })

            // The version is read right after the init call, without waiting for its callback. A
            // null version is stored as an empty string.
            mSdkVersion = PAGSdk.getSDKVersion() ?: ""
            LogUtil.debug("cytazo", "$logTag: >>>>>> sdk_version:$mSdkVersion")
        }
    }

    override fun isPrepared(): Boolean {
        return (!adSlotId.isNullOrBlank() && appOpenAd != null).also {
            LogUtil.debug("cytazo", "$logTag: try isPrepared: $it")
        }
    }

    override fun play() {
        super.play()

        // With no stored ad or no current activity, nothing is shown and mIsPlaying stays
        // unchanged.
        appOpenAd?.run {
            CytazoSdk.getCurrentActivity()?.let {
                mIsPlaying = true

                this.setAdInteractionListener(appOpenAdInteractionCallback)
                this.show(it)
            }
        }

        // The reference is cleared whether or not show ran. A play without an activity therefore
        // discards the loaded ad, and isPrepared is false until the next successful load.
        appOpenAd = null
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("cytazo", "$logTag: preload - already loading... skip")
            return
        }

        // A null or blank slot id skips loading without entering the loading state.
        val adSlotId = adSlotId ?: ""
        if (adSlotId.isBlank()) {
            return
        }

        // The listener is fetched, and re-created if destroy cleared it, before super.preload
        // marks loading.
        val listener = appOpenAdLoadListener

        super.preload()

        val request = PAGAppOpenRequest()
        // adnwTimeout is scaled by 1000 before it is passed to setTimeout, so 5 becomes 5000.
        request.setTimeout(adnwTimeout * 1000)
        PAGAppOpenAd.loadAd(adSlotId, request, listener)
    }

    /**
     * Returns true only when both appid and ad_slot_id pass isAdNetworkParamsValid. A null bundle
     * or an exception gives false.
     */
    override fun isCheckParams(bundle: Bundle?): Boolean {
        try {
            return bundle?.run {
                isAdNetworkParamsValid(this.getString("appid")) &&
                        isAdNetworkParamsValid(this.getString("ad_slot_id"))
            } ?: false
        } catch (_: Exception) {
        }
        return false
    }

    companion object
}
