/*
 * Wraps the IronSource demand-only SDK so that one ad instance can be loaded and shown through the
 * AdNetworkWorker lifecycle. initWorker reads app_key and instance_id from the network params,
 * starts the SDK and applies the privacy options. preload and play register a listener and then
 * load or show the ad, in the mode chosen by isInterstitial(). The SDK callbacks are filtered by
 * instanceId and turned into the base class's notify* calls. The activity hooks call
 * IronSource.onPause and onResume around a playback, and instanceId must be set by initWorker
 * before loading, showing or any callback can take effect.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle

import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError

/**
 * Plays IronSource demand-only rewarded or interstitial ads for one instance_id, chosen by
 * isInterstitial().
 */
internal class AdNetworkWorker_IronSource(private val adNetworkKey: String) : AdNetworkWorker() {

    /**
     * Created lazily and reused, so every preload and play on this worker registers the same
     * listener object.
     */
    private var rewardedVideoListener: ISDemandOnlyRewardedVideoListener? = null
    private var interstitialListener: ISDemandOnlyInterstitialListener? = null
    /**
     * Stays null until initWorker finds an app_key; while it is null or blank, every listener
     * callback returns early and isPrepared asks the SDK about a null instance.
     */
    private var instanceId: String? = null
    /**
     * Remembers the activity class on which IronSource.onPause was called during playback, so that
     * onResume runs only when that same class is destroyed.
     */
    private var pausedActivityName: String? = null

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "IronSource"
    }

    /**
     * Both keys must pass isAdNetworkParamsValid; a null bundle gives false, and so does any
     * exception thrown while reading it.
     */
    override fun isCheckParams(bundle: Bundle?): Boolean {
        return try {
            (bundle != null
                    && isAdNetworkParamsValid(bundle.getString("app_key"))
                    && isAdNetworkParamsValid(bundle.getString("instance_id")))
        } catch (ignored: Exception) {
            false
        }
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun initWorker() {
        LogUtil.debug("cytazo", "${logTag}: init")

        // When there is no current activity, nothing runs: no SDK init, no instanceId, and no
        // failure is reported.
        CytazoSdk.getCurrentActivity()?.let { activity ->
            getAdNetworkParams()?.getString("app_key")?.let { appKey ->
                instanceId = getAdNetworkParams()?.getString("instance_id")

                // The application context is passed rather than the activity, and the banner unit
                // is registered too, although this worker only loads rewarded and interstitial
                // ads.
                IronSource.initISDemandOnly(
                    activity.applicationContext,
                    appKey,
                    IronSource.AD_UNIT.REWARDED_VIDEO,
                    IronSource.AD_UNIT.INTERSTITIAL,
                    IronSource.AD_UNIT.BANNER
                )

                // Each privacy option is sent only when it is non-null; an unset option leaves the
                // SDK's metadata untouched.
                CytazoMovieOptions.isChildDirected?.let { flag ->
                    IronSource.setMetaData("is_child_directed", flag.toString())
                }

                CytazoMovieOptions.isGoogleFamiliesPolicy?.let { flag ->
                    IronSource.setMetaData("is_deviceid_optout", flag.toString())
                    // The families flag may overwrite is_child_directed unless child-directed is
                    // explicitly true. For example, isChildDirected=false with families=true ends
                    // as "true", while isChildDirected=true with families=false stays "true".
                    if (CytazoMovieOptions.isChildDirected != true) {
                        IronSource.setMetaData("is_child_directed", flag.toString())
                    }
                }

                CytazoMovieOptions.hasUserConsent?.let { hasUserConsent ->
                    IronSource.setConsent(hasUserConsent)
                }

                LogUtil.debug("cytazo", "${logTag}: init success")
            } ?: run {
                val msg = "${logTag}: init is failed. app_key is empty"
                LogUtil.debug_e("cytazo", msg)
                notifyInitFail(msg)
            }
        }
    }

    override fun isPrepared(): Boolean {
        // Readiness is polled from the SDK on every call instead of being cached from the load
        // callbacks.
        val isPrepared = if (isInterstitial()) {
            IronSource.isISDemandOnlyInterstitialReady(instanceId)
        } else {
            IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)
        }
        LogUtil.debug("cytazo", "${logTag}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun notifyActivityCreated(activity: Activity?) {
        super.notifyActivityCreated(activity)
        if (activity != null) {
            // Only the first activity created after play() is recorded, because the blank check
            // blocks later ones until play() or a matching destroy clears the name.
            if (mIsPlaying) {
                if (pausedActivityName.isNullOrBlank()) {
                    pausedActivityName = activity.javaClass.name
                    IronSource.onPause(activity)
                }
            }
        }
    }

    override fun notifyActivityDestroyed(activity: Activity?) {
        super.notifyActivityDestroyed(activity)
        // A null activity maps to "", which never equals a non-blank recorded name, so onResume is
        // skipped.
        val activityName = activity?.javaClass?.name ?: ""
        if (!pausedActivityName.isNullOrBlank() && pausedActivityName == activityName) {
            IronSource.onResume(activity)
            pausedActivityName = null
        }
    }

    override fun play() {
        super.play()
        mIsPlaying = true
        // Clearing the name before showing lets notifyActivityCreated track the first activity of
        // this new playback.
        pausedActivityName = null
        // The listener is registered again right before the show, so this show's callbacks reach
        // this worker's filtered listener.
        if (isInterstitial()) {
            IronSource.setISDemandOnlyInterstitialListener(getInterstitialListener())
            IronSource.showISDemandOnlyInterstitial(instanceId)
        } else {
            IronSource.setISDemandOnlyRewardedVideoListener(getRewardedVideoListener())
            IronSource.showISDemandOnlyRewardedVideo(instanceId)
        }
    }

    override fun preload() {
        // Returns before super.preload(), so a second call during a load neither restarts the load
        // nor changes the base state.
        if (mIsLoading) {
            LogUtil.debug("cytazo", "${logTag}: preload - already loading... skip")
            return
        }

        // Without a current activity, neither super.preload() nor the SDK load runs.
        CytazoSdk.getCurrentActivity()?.let { activity ->
            super.preload()
            if (isInterstitial()) {
                IronSource.setISDemandOnlyInterstitialListener(getInterstitialListener())
                IronSource.loadISDemandOnlyInterstitial(activity, instanceId)
            } else {
                IronSource.setISDemandOnlyRewardedVideoListener(getRewardedVideoListener())
                IronSource.loadISDemandOnlyRewardedVideo(activity, instanceId)
            }
        }
    }

    // Callbacks for any instance id other than this worker's are ignored
    private fun getRewardedVideoListener(): ISDemandOnlyRewardedVideoListener {
        if (rewardedVideoListener == null) {
            rewardedVideoListener = object : ISDemandOnlyRewardedVideoListener {
                override fun onRewardedVideoAdLoadSuccess(_instanceId: String?) {
                    // A match needs a non-blank id equal to the callback's id; for example,
                    // instanceId "a" ignores a callback for "b", and a null instanceId ignores all
                    // of them.
                    if (instanceId.isNullOrBlank() || instanceId != _instanceId) {
                        return
                    }
                    LogUtil.debug("cytazo", "${logTag}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadSuccess instanceId: $_instanceId")
                    notifyPrepareSuccess()
                }

                override fun onRewardedVideoAdLoadFailed(_instanceId: String?, error: IronSourceError?) {
                    if (instanceId.isNullOrBlank() || instanceId != _instanceId) {
                        return
                    }
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadFailed instanceId: $_instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}"
                    )
                    // A null error is reported as code 0 with an empty message, both here and in
                    // the AdNetworkError built on the next line.
                    sendLoadFail(adNetworkKey, error?.errorCode ?: 0, error?.errorMessage ?: "", true)
                    notifyLoadFail(AdNetworkError(adNetworkKey, error?.errorCode ?: 0, error?.errorMessage ?: ""))
                }

                override fun onRewardedVideoAdOpened(_instanceId: String?) {
                    if (instanceId.isNullOrBlank() || instanceId != _instanceId) {
                        return
                    }
                    LogUtil.debug("cytazo", "${logTag}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdOpened instanceId: $_instanceId")
                    notifyStartPlaying()
                }

                override fun onRewardedVideoAdClosed(_instanceId: String?) {
                    if (instanceId.isNullOrBlank() || instanceId != _instanceId) {
                        return
                    }
                    LogUtil.debug("cytazo", "${logTag}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClosed instanceId: $_instanceId")
                    // Play finish is reported before close, and finishPlaying runs last.
                    notifyFinishPlaying()
                    // finishPlaying comes last, after both notifications have gone out.
                    notifyAdClose()
                    finishPlaying()
                }

                override fun onRewardedVideoAdShowFailed(_instanceId: String?, error: IronSourceError?) {
                    if (instanceId.isNullOrBlank() || instanceId != _instanceId) {
                        return
                    }
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdShowFailed instanceId: $_instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}"
                    )
                    // A show failure reports only play failure and never calls notifyAdClose or
                    // finishPlaying.
                    notifyFailedPlaying(error?.errorCode ?: 0, error?.errorMessage ?: "")
                }

                override fun onRewardedVideoAdClicked(_instanceId: String?) {
                    if (instanceId.isNullOrBlank() || instanceId != _instanceId) {
                        return
                    }
                    LogUtil.debug("cytazo", "${logTag}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClicked instanceId: $_instanceId")
                }

                // The reward is only logged; it leads to no notification, so the playback result
                // comes from the close callback.
                override fun onRewardedVideoAdRewarded(_instanceId: String?) {
                    if (instanceId.isNullOrBlank() || instanceId != _instanceId) {
                        return
                    }
                    LogUtil.debug("cytazo", "${logTag}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdRewarded instanceId: $_instanceId")
                }
            }
        }
        // Non-null here, because the field was assigned just above whenever it was null.
        return rewardedVideoListener!!
    }

    private fun getInterstitialListener(): ISDemandOnlyInterstitialListener {
        if (interstitialListener == null) {
            interstitialListener = object : ISDemandOnlyInterstitialListener {
                override fun onInterstitialAdReady(_instanceId: String?) {
                    if (instanceId.isNullOrBlank() || instanceId != _instanceId) {
                        return
                    }
                    LogUtil.debug("cytazo", "${logTag}: ISDemandOnlyInterstitialListener.onInterstitialAdReady instanceId: $_instanceId")
                    // Load success for interstitials arrives as "ready" and maps to the same
                    // prepare-success notification as rewarded loads.
                    notifyPrepareSuccess()
                }

                override fun onInterstitialAdLoadFailed(_instanceId: String?, error: IronSourceError?) {
                    if (instanceId.isNullOrBlank() || instanceId != _instanceId) {
                        return
                    }
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: ISDemandOnlyInterstitialListener.onInterstitialAdLoadFailed instanceId: $_instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}"
                    )
                    sendLoadFail(adNetworkKey, error?.errorCode ?: 0, error?.errorMessage ?: "", true)
                    // The load failure is sent, then notified, with the same code and message.
                    notifyLoadFail(AdNetworkError(adNetworkKey, error?.errorCode ?: 0, error?.errorMessage ?: ""))
                }

                override fun onInterstitialAdOpened(_instanceId: String?) {
                    if (instanceId.isNullOrBlank() || instanceId != _instanceId) {
                        return
                    }
                    LogUtil.debug("cytazo", "${logTag}: ISDemandOnlyInterstitialListener.onInterstitialAdOpened instanceId: $_instanceId")
                    notifyStartPlaying()
                }

                override fun onInterstitialAdClosed(_instanceId: String?) {
                    if (instanceId.isNullOrBlank() || instanceId != _instanceId) {
                        return
                    }
                    LogUtil.debug("cytazo", "${logTag}: ISDemandOnlyInterstitialListener.onInterstitialAdClosed instanceId: $_instanceId")
                    // Uses the same finish, close, finishPlaying order as the rewarded close
                    // callback.
                    notifyFinishPlaying()
                    notifyAdClose()
                    finishPlaying()
                }

                override fun onInterstitialAdShowFailed(_instanceId: String?, error: IronSourceError?) {
                    if (instanceId.isNullOrBlank() || instanceId != _instanceId) {
                        return
                    }
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: ISDemandOnlyInterstitialListener.onInterstitialAdShowFailed instanceId: $_instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}"
                    )
                    // As with rewarded ads, a show failure reports only the play failure, with
                    // code 0 and an empty message when error is null.
                    notifyFailedPlaying(error?.errorCode ?: 0, error?.errorMessage ?: "")
                }

                // Clicks are logged and otherwise ignored.
                override fun onInterstitialAdClicked(_instanceId: String?) {
                    if (instanceId.isNullOrBlank() || instanceId != _instanceId) {
                        return
                    }
                    LogUtil.debug("cytazo", "${logTag}: ISDemandOnlyInterstitialListener.onInterstitialAdClicked instanceId: $_instanceId")
                }
            }
        }
        return interstitialListener!!
    }

    companion object
}
