/*
 * Adapts AdColony interstitial ads to the AdNetworkWorker lifecycle. initWorker reads app_id,
 * zone_id and all_zones from the network params, builds privacy and test-mode options and
 * configures AdColony. preload then requests an interstitial for zoneId through one shared
 * listener, which stores the filled ad and reports load, start, finish, failure and close through
 * the base class notify methods. isPrepared and play read the stored ad and the mIsPlaying flag,
 * so an ad must be filled before play can show one, and both destroy and every new preload release
 * the previous ad.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyZone

internal class AdNetworkWorker_AdColony(private val networkKey: String) : AdNetworkWorker() {
    /**
     * Assigned only inside initWorker when app_id is present, so every reader checks isInitialized
     * before comparing or requesting with it.
     */
    private lateinit var zoneId: String
    /**
     * Used only in the init check: init fails when this array is empty and zoneId is also blank.
     */
    private lateinit var allZones: Array<String>
    /**
     * The ad filled for zoneId; set in onRequestFilled and cleared by destroyInterstitial.
     */
    private var ad: AdColonyInterstitial? = null
    private var listener: AdColonyInterstitialListener? = null

    /**
     * Built on first access and then reused, so every requestInterstitial call shares one listener
     * object.
     */
    val adListener: AdColonyInterstitialListener
        get() {
            if (listener == null) {
                listener = object : AdColonyInterstitialListener() {
                    override fun onClosed(ad: AdColonyInterstitial?) {
                        // Success depends on ad.cancel() returning true; a null ad or a false
                        // result reports a failed play, and both paths then close and finish
                        // playing.
                        if (ad != null && ad.cancel()) {
                            LogUtil.detail("cytazo", logTag + ": adListener.onClosed Success")
                            notifyFinishPlaying()
                        } else {
                            LogUtil.detail("cytazo", logTag + ": adListener.onClosed Failed")
                            notifyFailedPlaying()
                        }
                        notifyAdClose()
                        finishPlaying()
                    }

                    override fun onOpened(ad: AdColonyInterstitial?) {
                        LogUtil.detail("cytazo", logTag + ": adListener.onOpened")

                        if (!isClicked) {
                            isCompleted = true
                            notifyStartPlaying()
                        }
                    }

                    // Only callbacks for this worker's zone are handled
                    override fun onRequestFilled(adColonyInterstitial: AdColonyInterstitial) {
                        // A blank or uninitialized zoneId never matches, so no ad is stored and no
                        // success is reported.
                        if (this@AdNetworkWorker_AdColony::zoneId.isInitialized && !this@AdNetworkWorker_AdColony.zoneId.isBlank() && this@AdNetworkWorker_AdColony.zoneId == adColonyInterstitial.zoneID) {
                            LogUtil.detail("cytazo", logTag + ": adListener.onRequestFilled")
                            this@AdNetworkWorker_AdColony.ad = adColonyInterstitial
                            notifyPrepareSuccess()
                        }
                    }

                    override fun onRequestNotFilled(zone: AdColonyZone?) {
                        // A null zone gives a null zoneID, which never matches; on a match the
                        // failure is sent with code 0 and then passed on as an AdNetworkError.
                        if (this@AdNetworkWorker_AdColony::zoneId.isInitialized && !this@AdNetworkWorker_AdColony.zoneId.isBlank() && this@AdNetworkWorker_AdColony.zoneId == zone?.zoneID) {
                            LogUtil.detail("cytazo", logTag + ": adListener.onRequestNotFilled")
                            sendLoadFail(getAdNetworkKey(), 0, null, true)
                            notifyLoadFail(AdNetworkError(getAdNetworkKey()))
                        }
                    }

                    override fun onClicked(ad: AdColonyInterstitial?) {
                        LogUtil.detail("cytazo", logTag + ": adListener.onClicked")
                    }

                    override fun onExpiring(ad: AdColonyInterstitial?) {
                        LogUtil.detail("cytazo", logTag + ": adListener.onExpiring")
                    }
                }
            }
            return listener!!
        }

    /**
     * Does nothing when no ad is held; nulling the field makes isPrepared false until the next
     * fill.
     */
    fun destroyInterstitial() {
        ad?.destroy()
        ad = null
    }

    override fun initWorker() {
        LogUtil.debug("cytazo", logTag + ": init")
        val currentActivity = CytazoSdk.getCurrentActivity()
        // With no current activity, init returns without reporting success or failure.
        currentActivity ?: return
        getAdNetworkParams()?.getString("app_id")?.let { id ->
            allZones = getAdNetworkParams()?.getStringArray("all_zones") ?: emptyArray()
            zoneId = getAdNetworkParams()?.getString("zone_id") ?: ""

            // allZones is never null here, so init fails only when both lists are empty, e.g.
            // zone_id "" and all_zones absent.
            if (allZones.isNullOrEmpty() && zoneId.isBlank()) {
                val errorStr = logTag + ": init is failed. zone_id & all_zones is empty"
                LogUtil.debug_e("cytazo", errorStr)
                notifyInitFail(errorStr)
            } else {
                val options: AdColonyAppOptions = AdColonyAppOptions().apply {
                    CytazoMovieOptions.apply {
                        // When isChildDirected is false, COPPA is first set false, but a true
                        // isGoogleFamiliesPolicy then sets it true again; only isChildDirected ==
                        // true keeps the families value from setting COPPA.
                        isChildDirected?.let {
                            setPrivacyFrameworkRequired("COPPA", it)
                        }
                        isGoogleFamiliesPolicy?.let {
                            setIsChildDirectedApp(it)
                            if (isChildDirected != true) {
                                setPrivacyFrameworkRequired("COPPA", it)
                            }
                        }
                        // Any non-null consent value marks GDPR as required; the consent string is
                        // "1" for true and "0" for false.
                        hasUserConsent?.let {
                            setPrivacyFrameworkRequired("GDPR", true)
                            setPrivacyConsentString("GDPR", if (it) "1" else "0")
                        }
                    }
                    setTestModeEnabled(CytazoSdk.isAdNetworkTestMode() || mIsTestMode)
                }
                AdColony.configure(currentActivity, options, id)
            }
            // Reached whenever app_id is present, including the path where init failed for empty
            // zones.
            mSdkVersion = AdColony.getSDKVersion()
            LogUtil.debug("cytazo", "${logTag}: >>>>>> sdk_version:" + mSdkVersion)
        } ?: run {
            val errorStr = logTag + ": init is failed. app_id is empty"
            LogUtil.debug_e("cytazo", errorStr)
            notifyInitFail(errorStr)
        }
    }

    override fun destroy() {
        super.destroy()
        destroyInterstitial()
    }

    override fun isPrepared(): Boolean {
        // Ready only with a stored, unexpired ad and no playback in progress.
        val prepared = null != ad && ad?.isExpired != true && !mIsPlaying
        LogUtil.debug("cytazo", logTag + ": try isPrepared: " + prepared)
        return prepared
    }

    override fun play() {
        super.play()
        // Set before show so isPrepared reports false while the ad is on screen.
        mIsPlaying = true
        ad?.show()
    }

    override fun preload() {
        // A request already in flight is left running and no new one is made.
        if (mIsLoading) {
            LogUtil.debug("cytazo", logTag + ": preload - already loading... skip")
            return
        }

        // The old ad is released before the zone check, so a preload with no zone still leaves
        // nothing prepared.
        destroyInterstitial()

        if (!this::zoneId.isInitialized || zoneId.isBlank()) {
            LogUtil.debug("cytazo", logTag + ": preload - zone_id is null. can not init")
            return
        }
        // super.preload runs only when a request is actually about to be made.
        super.preload()
        AdColony.requestInterstitial(zoneId, adListener)
    }

    override fun getAdNetworkKey(): String = networkKey
    override fun getAdNetworkName(): String = "AdColony"
    /**
     * app_id and zone_id must both pass isAdNetworkParamsValid; all_zones is not checked, and a
     * null bundle or any exception gives false.
     */
    override fun isCheckParams(params: Bundle?): Boolean {
        return try {
            params?.let {
                isAdNetworkParamsValid(it.getString("app_id")) && isAdNetworkParamsValid(it.getString("zone_id"))
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    override fun isProvideTestMode(): Boolean = false

    companion object

}
