/*
 * Adapts the AMoAd native video SDK to the NativeAdWorker contract. initWorker reads the "sid"
 * option, prepares the shared view manager and builds a main video view; preload then posts
 * renderVideoAd to the main thread, which binds that view and the listeners to the sid. Results
 * arrive through three lazily created listeners: the native listener turns the first image result
 * into load success or failure, the failure and video listeners report failures, and the video
 * listener reports start and finish once each. isPrepared and setup depend on the loaded flag, and
 * after destroy both preload and isPrepared do nothing because the manager and view are null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.amoad.AMoAdLogger
import com.amoad.AMoAdNativeFailureListener
import com.amoad.AMoAdNativeListener
import com.amoad.AMoAdNativeMainVideoView
import com.amoad.AMoAdNativeViewManager

/**
 * adNetworkKey is returned as the network key and is put into every AdNetworkError and into the
 * CytazoNativeAdInfo built on success.
 */
class NativeAdWorker_AmoAd constructor(
    private val adNetworkKey: String
): NativeAdWorker() {
    companion object {
        private const val SDK_VERSION = "5.2.22"
    }

    /**
     * Stays "" until initWorker reads a non-blank value; a blank sid makes preload return at once.
     */
    private var sid: String = ""

    private var viewManager: AMoAdNativeViewManager? = null
    private var mainVideoView: AMoAdNativeMainVideoView? = null

    private var nativeListener: AMoAdNativeListener? = null
    private var failureListener: AMoAdNativeFailureListener? = null
    private var mainVideoListener: AMoAdNativeMainVideoView.Listener? = null

    /**
     * Set true only by the first Success in onImageReceived; while true, later image results are
     * ignored, so a Success followed by a failure result keeps the ad prepared.
     */
    private var loaded = false

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "AmoAd"
    }

    override fun getNativeAdView(): View? {
        return mainVideoView
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun initWorker() {
        LogUtil.debug("cytazo", "${logPrefix()}: AfiO init")
        // With no application context the worker returns without calling onInitFailed, so no
        // failure is reported.
        val context = CytazoSdk.getAppContext() ?: return

        val bundle = getOptions()
        // A null bundle and a missing key both give "", which the blank check below rejects.
        sid = bundle?.getString("sid") ?: ""

        if (sid.isBlank()) {
            val message = "${logPrefix()}: init is failed. sid is empty"
            LogUtil.debug("cytazo", message)

            onInitFailed(message)
            return
        }

        try {
            // AMoAdの初期化
            AMoAdLogger.getInstance().setEnabled(CytazoSdk.isAdNetworkTestMode())
            // viewManager is assigned only after prepareAd returns; if anything here throws, it
            // stays null, preload becomes a no-op and init failure is reported as an invalid sid.
            val manager = AMoAdNativeViewManager.getInstance(context)
            manager.prepareAd(sid, true, true)
            viewManager = manager

            // This tag must equal the tag string passed to renderAd and updateAd in renderVideoAd.
            mainVideoView = AMoAdNativeMainVideoView(context).apply {
                tag = "AMoAdNativeViewMainVideo"
                setListener(getMainVideoListener())
            }

            // mSdkVersion is set only when the whole setup above succeeded.
            mSdkVersion = SDK_VERSION
            LogUtil.debug("cytazo", "${logPrefix()}: >>>>>> sdk_version:$mSdkVersion")
        } catch (err: Exception) {
            val message = "${logPrefix()}: init is failed. sid is invalid"
            LogUtil.debug("cytazo", message)

            onInitFailed(message)
        }
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        if (bundle == null) {
            return false
        }

        return try {
            // Any exception while reading or checking the sid counts as invalid parameters.
            isAdNetworkParamsValid(bundle.getString("sid"))
        } catch (err: Exception) {
            false
        }
    }

    override fun isPrepared(): Boolean {
        // Needs both a built view and a successful image result; false before init, after destroy,
        // or after a failed load.
        val isPrepared = mainVideoView != null && loaded

        LogUtil.debug("cytazo", "${logPrefix()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun preload() {
        if (sid.isBlank()) {
            return
        }

        val manager = viewManager ?: return

        // If no main thread handler is available, nothing is rendered and no failure is reported.
        CytazoSdk.getMainThreadHandler()?.post {
            renderVideoAd(manager)
        }
    }

    override fun setup(width: Int, height: Int) {
        // Ignored until loaded; changeAdSize below applies the size whenever the view exists.
        if (!loaded) {
            return
        }

        mainVideoView?.layoutParams = FrameLayout.LayoutParams(width, height)
    }

    override fun destroy() {
        // The base class is destroyed first, then the view's listener is detached before the view
        // reference is dropped.
        super.destroy()
        viewManager = null
        mainVideoView?.removeAllViews()
        mainVideoView?.setListener(null)
        mainVideoView = null
        nativeListener = null
    }

    override fun changeAdSize(width: Int, height: Int) {
        mainVideoView?.layoutParams = FrameLayout.LayoutParams(width, height)
    }

    // Runs on the main thread
    private fun renderVideoAd(viewManager: AMoAdNativeViewManager) {
        // The base preload runs here, on the main thread, only when rendering actually happens
        // rather than when preload is called.
        super.preload()

        // Passes the same view built in initWorker with the same tag; updateAd is then called for
        // that sid and tag.
        viewManager.renderAd(
            sid,
            "AMoAdNativeViewMainVideo",
            mainVideoView,
            getFailureListener(),
            getNativeListener(),
            null,
            null
        )
        viewManager.updateAd(sid, "AMoAdNativeViewMainVideo")
    }

    private fun getNativeListener(): AMoAdNativeListener {
        // Created once and reused, so every render reports through the same object and the same
        // loaded check.
        if (nativeListener == null) {
            nativeListener = object : AMoAdNativeListener {
                override fun onIconReceived(
                    sid: String,
                    tag: String,
                    templateView: View,
                    result: AMoAdNativeListener.Result
                ) {
                    LogUtil.debug("cytazo", "${logPrefix()}: AMoAdNativeListener.onIconReceived")
                }

                override fun onClicked(
                    sid: String,
                    tag: String,
                    templateView: View
                ) {
                    LogUtil.debug("cytazo", "${logPrefix()}: AMoAdNativeListener.onClicked")
                    notifyClick()
                }

                override fun onImageReceived(
                    sid: String,
                    tag: String,
                    templateView: View,
                    result: AMoAdNativeListener.Result
                ) {
                    LogUtil.debug("cytazo", "${logPrefix()}: AMoAdNativeListener.onImageReceived : ${result.name}")

                    // A Success that arrives after loading is already true is ignored, so
                    // notifyLoadSuccess is called at most once per worker.
                    if (loaded) {
                        return
                    }

                    when (result) {
                        AMoAdNativeListener.Result.Success -> {
                            // This sid is the callback parameter, which shadows the worker's
                            // field.
                            val info = CytazoNativeAdInfo(this@NativeAdWorker_AmoAd, adNetworkKey, sid)
                            info.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Movie.name
                            notifyLoadSuccess(info)

                            loaded = true
                        }

                        else -> {
                            // loaded stays false, so a later Success result can still deliver the
                            // ad.
                            sendLoadFail(adNetworkKey, stateKey = result.name)
                            notifyLoadFail(AdNetworkError(adNetworkKey, stateKey = result.name))
                            loaded = false
                        }
                    }
                }

                override fun onReceived(
                    sid: String,
                    tag: String,
                    templateView: View,
                    result: AMoAdNativeListener.Result
                ) {
                    LogUtil.debug("cytazo", "${logPrefix()}: AMoAdNativeListener.onReceived : ${result.name}")

                    // Only failures are reported here; success is signalled solely by
                    // onImageReceived.
                    if (AMoAdNativeListener.Result.Success != result) {
                        sendLoadFail(adNetworkKey, stateKey = result.name)
                        notifyLoadFail(AdNetworkError(adNetworkKey, stateKey = result.name))
                    }
                }
            }
        }

        return nativeListener!!
    }

    private fun getFailureListener(): AMoAdNativeFailureListener {
        if (failureListener == null) {
            // All three callback arguments are ignored, and the error carries no stateKey.
            failureListener = AMoAdNativeFailureListener { _, _, _ ->
                LogUtil.debug("cytazo", "${logPrefix()}: AMoAdNativeFailureListener.onFailure")
                notifyLoadFail(AdNetworkError(adNetworkKey))
            }
        }

        return failureListener!!
    }

    private fun getMainVideoListener(): AMoAdNativeMainVideoView.Listener {
        if (mainVideoListener == null) {
            mainVideoListener = object : AMoAdNativeMainVideoView.Listener {
                override fun onStart(
                    view: AMoAdNativeMainVideoView?
                ) {
                    LogUtil.debug("cytazo", "${logPrefix()}: AMoAdNativeMainVideoViewListener.onStart")
                    // mIsPlaying makes repeated onStart calls notify the start only once while it
                    // stays true.
                    if (!mIsPlaying) {
                        notifyMovieStart()
                        mIsPlaying = true
                    }
                }

                override fun onComplete(
                    view: AMoAdNativeMainVideoView?
                ) {
                    LogUtil.debug("cytazo", "${logPrefix()}: AMoAdNativeMainVideoViewListener.onComplete")
                    // The finished flag ensures notifyMovieFinish(true) fires once even if
                    // onComplete repeats.
                    if (!isMovieFinished()) {
                        notifyMovieFinish(true)
                        setMovieFinished(true)
                    }
                }

                override fun onFailed(
                    view: AMoAdNativeMainVideoView?
                ) {
                    LogUtil.debug("cytazo", "$adNetworkKey: AMoAdNativeMainVideoViewListener.onComplete")
                    // A playback failure is reported as a load failure with no stateKey and leaves
                    // loaded unchanged.
                    notifyLoadFail(AdNetworkError(adNetworkKey))
                }
            }
        }

        return mainVideoListener!!
    }
}
