/*
 * Adapts AmoAd interstitial video ads to the AdNetworkWorker lifecycle. initWorker reads sid and
 * an optional tag, then initVideo gets the shared video instance for them and attaches a listener
 * that turns load, show, completion, failure and dismissal events into base class notifications.
 * preload posts loadVideo to the main thread, which loads only when a video exists and is not yet
 * loaded. isPrepared and play then use that video and the mIsPlaying flag, and most steps are
 * skipped when the app context is null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import com.amoad.AMoAdInterstitialVideo
import com.amoad.AMoAdLogger
import com.amoad.AdResult

open class AdNetworkWorker_AmoAd(private val networkKey: String) : AdNetworkWorker() {

    private var sid: String? = null
    private var mVideo: AMoAdInterstitialVideo? = null

    /**
     * The video is dismissed and cleared only when an app context exists; otherwise mVideo is
     * kept.
     */
    override fun destroy() {
        super.destroy()
        CytazoSdk.getAppContext()?.also {
            mVideo?.dismiss(it)
            mVideo = null
        }
    }

    override fun initWorker() {

        LogUtil.debug("cytazo", logTag + ": init")
        CytazoSdk.getAppContext()?.let { context ->
            var tag = getAdNetworkParams()?.getString("tag")
            // The literal text "null" is treated the same as a missing tag.
            if (tag == "null") {
                tag = null
            }
            sid = getAdNetworkParams()?.getString("sid")
            // A null, empty or whitespace-only sid fails init and leaves mVideo null, so later
            // preloads load nothing.
            if (sid.isNullOrBlank()) {
                val errorStr = logTag + ": init is failed. sid is empty"
                LogUtil.debug("cytazo", errorStr)
                notifyInitFail(errorStr)
            } else {
                // AmoAd logging follows the SDK-wide ad network test mode.
                AMoAdLogger.getInstance().setEnabled(CytazoSdk.isAdNetworkTestMode())
                initVideo(context, sid, tag)
                mSdkVersion = "5.2.22"
                LogUtil.debug("cytazo", "${logTag}: >>>>>> sdk_version:${mSdkVersion}")
            }
        }
    }

    override fun isPrepared(): Boolean {
        // Ready only when the video has finished loading and no playback is in progress.
        val prepared = null != mVideo && mVideo?.isLoaded == true && !mIsPlaying
        LogUtil.debug("cytazo", logTag + ": try isPrepared: " + prepared)
        return prepared
    }

    override fun play() {
        super.play()

        CytazoSdk.getAppContext()?.also {
            // Without an app context neither the flag nor the show happens, only super.play.
            mIsPlaying = true
            mVideo?.show(it)
        }
    }


    fun initVideo(context: Context, sid: String?, tag: String?) {
        // Replaces mVideo with the instance sharedInstance returns for this context, sid and tag
        // before the listener is attached.
        mVideo = AMoAdInterstitialVideo.sharedInstance(context, sid, tag)
        mVideo?.apply {
            // The ad can be cancelled unless cancel is disabled for this worker.
            setCancellable(!isCancelDisabled())
            setListener(object : AMoAdInterstitialVideo.Listener {
                override fun onLoad(
                    amoadInterstitialVideo: AMoAdInterstitialVideo,
                    result: AdResult
                ) {
                    LogUtil.debug(
                        "cytazo",
                        "${logTag}: AMoAdInterstitialVideo.Listener().onLoad : ${result.name}"
                    )
                    // Only Success and the two failure results are acted on; a failure is sent
                    // with code 0 and a message naming the result, e.g. "onLoad : Empty".
                    when (result) {
                        AdResult.Success -> notifyPrepareSuccess()
                        AdResult.Empty, AdResult.Failure -> {
                            sendLoadFail(getAdNetworkKey(), 0, "onLoad : ${result.name}", true)
                            notifyLoadFail(AdNetworkError(getAdNetworkKey(), null, "onLoad : ${result.name}"))
                        }

                        else -> {}
                    }
                }

                override fun onStart(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    LogUtil.detail("cytazo", "${logTag} AMoAdInterstitialVideo.Listener() onStart")
                }

                override fun onShown(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    LogUtil.detail("cytazo", "${logTag} AMoAdInterstitialVideo.Listener() onShown")
                    notifyStartPlaying()
                }

                override fun onClick(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    LogUtil.detail("cytazo", "${logTag} AMoAdInterstitialVideo.Listener() onClick")
                }

                override fun onComplete(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    LogUtil.detail("cytazo", "${logTag} AMoAdInterstitialVideo.Listener() onComplete")
                    // Finish is reported only when isClicked is false, and isCompleted is set at
                    // the same time.
                    if (!isClicked) {
                        notifyFinishPlaying()
                        isCompleted = true
                    }
                }

                override fun onFailed(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    LogUtil.detail("cytazo", "${logTag} AMoAdInterstitialVideo.Listener() onFailed")
                    // Outside playback a failure is only logged; load failures arrive through
                    // onLoad instead.
                    if (mIsPlaying) {
                        notifyFailedPlaying()
                        finishPlaying()
                    }
                }

                override fun onDismissed(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    LogUtil.detail(
                        "cytazo",
                        "${logTag} AMoAdInterstitialVideo.Listener() onDismissed"
                    )
                    // Close is reported before finishPlaying, the same order the AdColony worker
                    // uses.
                    notifyAdClose()
                    finishPlaying()
                }

            })
        }
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.detail("cytazo", "${logTag} : preload() already loading. skip")
            return
        }

         // Loading runs on the main thread; if no handler is returned, nothing is loaded.
         CytazoSdk.getMainThreadHandler()?.post(Runnable {
             loadVideo()
        })
    }

    private fun loadVideo() {
        val context = CytazoSdk.getAppContext() ?: return
        mVideo?.let {
            // An already loaded video is not reloaded, and super.preload runs only when load is
            // actually called.
            if (!it.isLoaded) {
                super.preload()
                it.load(context)
            }
        }
    }

    override fun getAdNetworkKey(): String = networkKey
    override fun getAdNetworkName(): String = "AmoAd"
    /**
     * Only sid is required; tag is optional and not checked, and a null bundle or any exception
     * gives false.
     */
    override fun isCheckParams(params: Bundle?): Boolean {
        return try {
            params?.let {
                isAdNetworkParamsValid(it.getString("sid"))
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    override fun isProvideTestMode(): Boolean = false

    companion object

}
