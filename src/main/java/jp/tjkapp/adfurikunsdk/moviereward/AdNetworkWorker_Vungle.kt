/*
 * Adapts the Vungle SDK to the AdNetworkWorker lifecycle for a single placement. initWorker reads
 * application_id and placement_reference_id, pushes privacy flags to Vungle and starts Vungle.init
 * if no init has happened yet. adConfig is built only in that init's success callback. preload
 * resets a retry counter and calls loadAdIfReady, which loads the placement once Vungle reports it
 * is initialized. Until then, loadAdIfReady reschedules itself on the main thread every
 * RETRY_WAIT_TIME until the load timeout is used up. Load and play callbacks act only when their
 * placement id equals this worker's placementReferenceId.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.vungle.warren.AdConfig
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

/**
 * Delay between init-wait retries, in milliseconds, compared against getLoadTimeout() scaled by
 * 1000.
 */
private const val RETRY_WAIT_TIME = 3000

open class AdNetworkWorker_Vungle(private val networkKey: String) : AdNetworkWorker() {
    /**
     * Read in initWorker; a null or blank value stops init. Every load and play callback compares
     * its placementId against this value.
     */
    var placementReferenceId: String? = null
    /**
     * Built only in the InitCallback.onSuccess this worker registers, and null before then; while
     * it is null, setMuted in play does nothing.
     */
    var adConfig: AdConfig? = null

    /**
     * Either starts a Vungle load or schedules a retry; preload and its own retries are its only
     * callers.
     */
    private fun loadAdIfReady() {
        if (mIsLoading) {
            LogUtil.detail("cytazo", "$logTag : preload() already loading. skip")
            return
        }

        if (Vungle.isInitialized()) {
            placementReferenceId?.let { placementReferenceId ->
                super.preload()

                Vungle.loadAd(placementReferenceId, adConfig, object : LoadAdCallback {
                    override fun onAdLoad(placementId: String?) {
                        LogUtil.debug("cytazo", "$logTag: LoadAdCallback.onAdLoad placementReferenceId:$placementId")
                        if (!this@AdNetworkWorker_Vungle.placementReferenceId.isNullOrBlank() && this@AdNetworkWorker_Vungle.placementReferenceId == placementId) {
                            this@AdNetworkWorker_Vungle.notifyPrepareSuccess()
                        }
                    }

                    override fun onError(placementId: String?, exception: VungleException?) {
                        LogUtil.debug_e("cytazo", "$logTag: LoadAdCallback.onError placementReferenceId:$placementId")
                        LogUtil.debug_e("cytazo", exception.toString())

                        if (!this@AdNetworkWorker_Vungle.placementReferenceId.isNullOrBlank() && this@AdNetworkWorker_Vungle.placementReferenceId == placementId) {
                            this@AdNetworkWorker_Vungle.run {
                                // A null exception is reported with code 0 and no message.
                                notifyLoadFail(AdNetworkError(getAdNetworkKey(), exception?.exceptionCode ?: 0, exception?.localizedMessage))
                                sendLoadFail(getAdNetworkKey(), exception?.exceptionCode ?: 0, exception?.localizedMessage, true)
                            }
                        }
                    }
                })
            }
        } else {
            // Vungle is not initialized yet: retry until the load timeout is reached
            if (getRetryCount() * RETRY_WAIT_TIME.toLong() >= getLoadTimeout() * 1000L){
                LogUtil.detail("cytazo", "$logTag: Retry Time Out")
                return
            }

            setRetryCount(getRetryCount() + 1)
            CytazoSdk.runOnMainThread(Runnable {
                // Clears the loading flag so the re-entered call is not rejected by the
                // already-loading check at its top.
                mIsLoading = false
                loadAdIfReady()
            }, RETRY_WAIT_TIME.toLong())
            LogUtil.detail("cytazo", "$logTag: !isInitialized() Retry")
        }
    }

    override fun initWorker() {

        LogUtil.debug("cytazo", "$logTag : Vungle init")

        CytazoSdk.getAppContext()?.also { context ->
            getAdNetworkParams()
                    ?.getString("application_id")
                    ?.also { applicationId ->
                        placementReferenceId = getAdNetworkParams()?.getString("placement_reference_id")

                        if (placementReferenceId.isNullOrBlank()) {
                            val message = "$logTag: init is failed. placement_id is empty"
                            LogUtil.debug("cytazo", message)

                            notifyInitFail(message)
                            return
                        }

                        try { //バージョンが古いと例外が発生するので、対策
                            CytazoMovieOptions.run {
                                // The COPPA flag is true when isChildDirected is true, otherwise
                                // isGoogleFamiliesPolicy when it is set. For example,
                                // isChildDirected false with families true gives true, and both
                                // null means no call is made.
                                var privacyFlag = isChildDirected
                                isGoogleFamiliesPolicy?.also {
                                    privacyFlag = if (privacyFlag == true) privacyFlag else it
                                }
                                privacyFlag?.also {
                                    Vungle.updateUserCoppaStatus(it)
                                }

                                // When hasUserConsent is null, Vungle's consent status is left
                                // untouched.
                                hasUserConsent?.also {
                                    Vungle.updateConsentStatus(if(it) Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT, "3.19.1")
                                }
                            }
                        } catch (ignored: NoSuchMethodError){
                        }

                        // Only the first worker to get here starts init. The saved state is
                        // INITIALIZING until any init callback resets it to NOTHING.
                        if (!Vungle.isInitialized()) {
                            FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
                            Vungle.init(applicationId, context, object : InitCallback {
                                override fun onSuccess() {
                                    FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                                    LogUtil.debug("cytazo", "$logTag: InitCallback.onSuccess"  )

                                    adConfig = AdConfig().apply {
                                        setBackButtonImmediatelyEnabled(false)
                                        setImmersiveMode(true)
                                    }
                                }

                                override fun onError(exception: VungleException?) {
                                    FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                                    LogUtil.debug_e("cytazo", "$logTag: InitCallback.onError, reason: " + exception?.localizedMessage)
                                }

                                override fun onAutoCacheAdAvailable(placementId: String?) {
                                    FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                                    LogUtil.debug("cytazo", "$logTag: InitCallback.onAutoCacheAdAvailable" )
                                }
                            })
                        }
                        return
                    }

            // Reached only when application_id is missing, because the branch above returns from
            // initWorker.
            val message = "$logTag: init is failed. application_id is empty"
            LogUtil.debug("cytazo", message)

            notifyInitFail(message)
        }
    }

    override fun isPrepared(): Boolean {
        // False when the id is null, Vungle is not initialized, or Vungle cannot play the
        // placement yet.
        val isPrepared = placementReferenceId
                ?.let {
                    Vungle.isInitialized() && Vungle.canPlayAd(it)
                } == true
        LogUtil.debug("cytazo", "$logTag: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun play() {
        super.play()

        placementReferenceId?.let { placementReferenceId ->
            if (CytazoMovieOptions.getSoundStatus() == CytazoSdk.Sound.ENABLE) {
                adConfig?.setMuted(false)
            } else if (CytazoMovieOptions.getSoundStatus() == CytazoSdk.Sound.DISABLE) {
                adConfig?.setMuted(true)
            }

            // Set before playAd so the worker counts as playing before any callback arrives.
            mIsPlaying = true

            Vungle.playAd(placementReferenceId, adConfig, object : PlayAdCallback {
                override fun onAdStart(placementId: String?) {
                    LogUtil.debug("cytazo", "$logTag: PlayAdCallback.onAdStart")
                    if (!this@AdNetworkWorker_Vungle.placementReferenceId.isNullOrBlank() && this@AdNetworkWorker_Vungle.placementReferenceId == placementId) {
                        this@AdNetworkWorker_Vungle.notifyStartPlaying()
                    }
                }

                override fun onAdEnd(placementId: String?) {
                    LogUtil.debug("cytazo", "$logTag: PlayAdCallback.onAdEnd")
                    if (!this@AdNetworkWorker_Vungle.placementReferenceId.isNullOrBlank() && this@AdNetworkWorker_Vungle.placementReferenceId == placementId) {
                        // Interstitials report finishing when the ad ends; rewarded ones report it
                        // from onAdRewarded. Close and finishPlaying follow in that order.
                        if(isInterstitial()) this@AdNetworkWorker_Vungle.notifyFinishPlaying()
                        this@AdNetworkWorker_Vungle.notifyAdClose()
                        this@AdNetworkWorker_Vungle.finishPlaying()
                    }
                }

                // This overload only logs; the single-argument onAdEnd drives the lifecycle.
                override fun onAdEnd(placementId: String?, completed: Boolean, isCTAClicked: Boolean) {
                    LogUtil.debug("cytazo", "$logTag: PlayAdCallback.onAdEnd, completed:" + completed + ", isCTAClicked:" + isCTAClicked)
                }

                override fun onAdRewarded(placementId: String?) {
                    LogUtil.debug("cytazo", "$logTag: PlayAdCallback.onAdRewarded")
                    if (!this@AdNetworkWorker_Vungle.placementReferenceId.isNullOrBlank() && this@AdNetworkWorker_Vungle.placementReferenceId == placementId) {
                        this@AdNetworkWorker_Vungle.notifyFinishPlaying()
                    }
                }

                override fun onError(placementId: String?, exception: VungleException?) {
                    LogUtil.debug("cytazo", "$logTag: PlayAdCallback.onError, reason: " + exception?.localizedMessage)
                    if (!this@AdNetworkWorker_Vungle.placementReferenceId.isNullOrBlank() && this@AdNetworkWorker_Vungle.placementReferenceId == placementId) {
                        // Reports the failure only; no close or finishPlaying is sent from here.
                        this@AdNetworkWorker_Vungle.notifyFailedPlaying()
                    }
                }

                override fun creativeId(placementId: String?) {
                    LogUtil.debug("cytazo", "$logTag: PlayAdCallback.creativeId, creativeId:$placementId")
                }

                override fun onAdClick(placementId: String?) {
                    LogUtil.debug("cytazo", "$logTag: PlayAdCallback.onAdClick")
                }

                override fun onAdLeftApplication(placementId: String?) {
                    LogUtil.debug("cytazo", "$logTag: PlayAdCallback.onAdLeftApplication")
                }

                override fun onAdViewed(placementId: String?) {
                    LogUtil.debug("cytazo", "$logTag: PlayAdCallback.onAdViewed")
                }
            })
        }
    }

    override fun preload() {
        // Each outside preload starts with a full retry budget, whereas internal retries call
        // loadAdIfReady directly and keep counting.
        setRetryCount(0)
        loadAdIfReady()
    }

    override fun getAdNetworkKey(): String {
        return networkKey
    }

    override fun getAdNetworkName(): String {
        return "Vungle"
    }

    override fun isCheckParams(keysAndValues: Bundle?): Boolean {
        return try {
            keysAndValues?.run {
                // Both ids must pass isAdNetworkParamsValid; a null bundle or an exception gives
                // false.
                isAdNetworkParamsValid(getString("application_id"))
                        && isAdNetworkParamsValid(getString("placement_reference_id"))
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    companion object
}
