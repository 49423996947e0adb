/*
 * Adapts the nend native video loader to the NativeAdWorker contract. initWorker builds a loader
 * from the network parameters, preload asks it for an ad, and the cached load callback stores the
 * returned NendAdNativeVideo and reports success or failure. setup then wraps that video in a
 * NendAdNativeMediaView sized by its orientation. getNativeAdView exposes that view, and its
 * cached listener turns playback events into start, finish and error notifications. Calls must run
 * init, then preload, then setup; registerClickableViews only takes effect if it runs before
 * setup, and changeAdSize only resizes a view that setup made.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import net.nend.android.NendAdNativeMediaView
import net.nend.android.NendAdNativeMediaViewListener
import net.nend.android.NendAdNativeVideo
import net.nend.android.NendAdNativeVideoLoader

internal open class NativeAdWorker_Nend(private val adNetworkKey: String) : NativeAdWorker() {
    private var adSpotId:                   String? = null
    private var videoLoader:                NendAdNativeVideoLoader? = null
    /**
     * Non-null once onSuccess has stored an ad; it gates isPrepared, preload, setup and
     * changeAdSize, and onFailure reports only while it is null.
     */
    private var nativeVideo:                NendAdNativeVideo? = null
    private var mediaView:                  NendAdNativeMediaView? = null
    private var videoCallback:              NendAdNativeVideoLoader.Callback? = null
    private var mediaListener:              NendAdNativeMediaViewListener? = null
    /**
     * Set by registerClickableViews and read only in setup, so views passed after setup are not
     * registered with the current video.
     */
    private var interactionViews:           ArrayList<View>? = null

    override fun destroy() {
        super.destroy()

        // The video and loader are shut down before their references are dropped; videoCallback
        // and mediaListener stay cached, so later loads reuse them.
        nativeVideo?.deactivate()

        videoLoader?.releaseLoader()

        nativeVideo = null
        videoLoader = null
        mediaView = null
        interactionViews = null
    }

    override fun initWorker() {
        LogUtil.debug("cytazo", "$logTag: nend init")
        // Without an application context the method returns with no failure notification, so
        // videoLoader stays null and preload loads nothing.
        val context = CytazoSdk.appContext ?: return

        val apiKey = networkParams?.getString("api_key")
        adSpotId = networkParams?.getString("adspot_id")

        // Both keys must be non-blank; otherwise init fails and no loader is built.
        if (apiKey.isNullOrBlank() || adSpotId.isNullOrBlank()) {
            val message = "$logTag: init is failed. api_key or spot_id is empty"
            LogUtil.debug("cytazo", message)
            notifyInitFail(message)
            return
        }

        val clickActionTxt = networkParams?.getString("click_action")
        // LP is chosen only when click_action equals the text of LP's int value; a missing or
        // different value falls back to FullScreen.
        val clickAction = if (NendAdNativeVideo.VideoClickOption.LP.intValue().toString() == clickActionTxt) {
            NendAdNativeVideo.VideoClickOption.LP
        } else {
            NendAdNativeVideo.VideoClickOption.FullScreen
        }

        // isCheckParams requires adspot_id to parse as an Int; toInt here throws on non-numeric
        // text.
        videoLoader = NendAdNativeVideoLoader(
            context,
            (adSpotId ?: NendAdNativeVideo.VideoClickOption.FullScreen.intValue().toString()).toInt(),
            apiKey,
            clickAction
        )
    }

    private fun getAdSize(width: Int, height: Int, videoOrientation: Int): IntArray {
        // Orientation 1 selects the 9:16 conversion and any other value, such as 0, the 16:9 one;
        // callers read element 0 as width and element 1 as height.
        return if (1 == videoOrientation) Util.convertNativeAdSize9_16(width, height)
        else Util.convertNativeAdSize16_9(width, height)
    }

    private fun getMediaListener(): NendAdNativeMediaViewListener {
        // Built once and reused for every media view this worker creates.
        if (null == mediaListener) {
            mediaListener = object : NendAdNativeMediaViewListener {
                override fun onError(errorCode: Int, errorMessage: String) {
                    LogUtil.debug(
                        "cytazo",
                        "$logTag: NendAdNativeMediaViewListener.onError errorCode: $errorCode, errorMessage: $errorMessage"
                    )

                    // Playback errors are reported as load failures, without the nend error code.
                    notifyLoadFail(
                        AdNetworkError(adNetworkKey)
                    )
                }

                override fun onCompletePlay(mediaView: NendAdNativeMediaView) {
                    LogUtil.debug("cytazo", "$logTag: NendAdNativeMediaViewListener.onCompletePlay")

                    // isRewarded lets the finish notification fire at most once, even if playback
                    // completes again.
                    if (!isRewarded) {
                        notifyMovieFinish(true)
                        isRewarded = true
                    }
                }

                override fun onStartPlay(mediaView: NendAdNativeMediaView) {
                    LogUtil.debug("cytazo", "$logTag: NendAdNativeMediaViewListener.onStartPlay")

                    // mIsPlaying lets the start notification fire at most once, even if playback
                    // restarts.
                    if (!mIsPlaying) {
                        notifyMovieStart()
                        mIsPlaying = true
                    }
                }

                override fun onCloseFullScreen(mediaView: NendAdNativeMediaView) {
                    LogUtil.debug("cytazo", "$logTag: NendAdNativeMediaViewListener.onCloseFullScreen")
                }

                override fun onOpenFullScreen(mediaView: NendAdNativeMediaView) {
                    LogUtil.debug("cytazo", "$logTag: NendAdNativeMediaViewListener.onOpenFullScreen")
                }

                override fun onStopPlay(mediaView: NendAdNativeMediaView) {
                    LogUtil.debug("cytazo", "$logTag: NendAdNativeMediaViewListener.onStopPlay")
                }
            }
        }

        return mediaListener!!
    }

    /**
     * SDK制御系
     ********************************/

    override fun isCheckParams(checkParams: Bundle?): Boolean {
        // A null bundle, or any exception while reading it, counts as invalid.
        if (checkParams == null) return false
        return try {
            val apiKey:     String? = checkParams.getString("api_key")
            val adSpotId:   String? = checkParams.getString("adspot_id")
            // adspot_id は数値であること
            isAdNetworkParamsValid(apiKey) && adSpotId?.toIntOrNull() != null
        } catch (e: Exception) {
            false
        }
    }

    override fun getAdNetworkKey(): String { return adNetworkKey }
    override fun getAdNetworkName(): String { return "Nend" }
    override fun getNativeAdView(): View? { return mediaView }
    /**
     * True once a video is held, which only onSuccess sets.
     */
    override fun isPrepared(): Boolean { return nativeVideo != null }

    override fun isProvideTestMode(): Boolean = false

    /**----------------------------------------------------------------------------------------------------
     * 広告読み込みコールバック作成
     *----------------------------------------------------------------------------------------------------*/
    private fun getVideoCallback(): NendAdNativeVideoLoader.Callback {
        if (null == videoCallback) {
            videoCallback = object: NendAdNativeVideoLoader.Callback {
                override fun onFailure(errorCode: Int) {
                    LogUtil.debug("cytazo", "$logTag: NendAdNativeVideoLoader.Callback.onFailure errorCode: $errorCode")

                    // A failure is ignored while an earlier ad is still held, so a failed reload
                    // leaves that ad in place.
                    if (nativeVideo == null) {
                        sendLoadFail(adNetworkKey, errorCode)

                        notifyLoadFail(
                            AdNetworkError(adNetworkKey, errorCode)
                        )
                    }
                }

                override fun onSuccess(nativeVideo: NendAdNativeVideo) {
                    LogUtil.debug("cytazo", "$logTag: NendAdNativeVideoLoader.Callback.onSuccess")

                    // A result without video does not replace an ad already held; with nothing
                    // held, it is accepted either way.
                    if (this@NativeAdWorker_Nend.nativeVideo != null && !nativeVideo.hasVideo()) {
                        return
                    }

                    this@NativeAdWorker_Nend.nativeVideo = nativeVideo
                    this@NativeAdWorker_Nend.nativeVideo?.apply {
                        // Full-screen mute follows the global sound option; a status other than
                        // ENABLE or DISABLE leaves the nend default untouched.
                        if (CytazoMovieOptions.soundStatus == CytazoSdk.Sound.ENABLE) {
                            setMutePlayingFullscreen(false)
                        } else if (CytazoMovieOptions.soundStatus == CytazoSdk.Sound.DISABLE) {
                            setMutePlayingFullscreen(true)
                        }

                        // Title and description come from the nend video, and the media type is
                        // fixed to Movie.
                        notifyLoadSuccess(
                            CytazoNativeAdInfo(
                                this@NativeAdWorker_Nend,
                                adNetworkKey,
                                this@NativeAdWorker_Nend.adSpotId,
                                titleText,
                                descriptionText
                            ).apply {
                                mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Movie.name
                            }
                        )
                    }
                }
            }
        }

        return videoCallback!!
    }

    override fun preload() {
        // Loading is skipped while an ad is held, and without a loader from initWorker only
        // super.preload runs.
        if (nativeVideo == null) {
            super.preload()
            videoLoader?.loadAd(getVideoCallback())
        }
    }

    override fun setup(width: Int, height: Int) {
        val context = CytazoSdk.appContext ?: return
        // Before onSuccess there is no video, so setup returns and mediaView stays null.
        val video = nativeVideo ?: return

        // add media view
        val mediaLayoutParams = FrameLayout.LayoutParams(
            getAdSize(width, height, video.videoOrientation)[0],
            getAdSize(width, height, video.videoOrientation)[1],
            Gravity.CENTER
        )

        // Each call builds a new media view and replaces the stored one.
        NendAdNativeMediaView(context).let { mediaView ->
            mediaView.layoutParams = mediaLayoutParams
            mediaView.setMedia(video)

            // Clickable views are registered only if registerClickableViews ran earlier.
            interactionViews?.let {
                video.registerInteractionViews(it)
            }

            mediaView.setMediaViewListener(getMediaListener())
            this@NativeAdWorker_Nend.mediaView = mediaView
        }
    }

    override fun changeAdSize(width: Int, height: Int) {
        val video = nativeVideo ?: return

        val mediaLayoutParams = FrameLayout.LayoutParams(
            getAdSize(width, height, video.videoOrientation)[0],
            getAdSize(width, height, video.videoOrientation)[1],
            Gravity.CENTER
        )

        // Only the layout params change, using the same orientation rule as setup; if setup has
        // not built mediaView, nothing is resized.
        mediaView?.layoutParams = mediaLayoutParams
    }

    fun registerClickableViews(views: ArrayList<View>?) {
        this.interactionViews = views
    }

    companion object
}
