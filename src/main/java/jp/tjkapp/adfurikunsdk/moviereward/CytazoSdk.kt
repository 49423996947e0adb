/*
 * Keeps the SDK's process-wide state and passes activity create and destroy events to registered
 * full-screen workers. init must run first: until then appContext and mainThreadHandler are null,
 * so runOnMainThread drops its runnable and the preference-backed helpers find no storage. The
 * option setters write into CytazoMovieOptions rather than keeping the values here.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.WeakHashMap

/**
 * Process-wide SDK state: the app context, the current activity, the main-thread handler and the
 * options set from the app. Both the property and the getter form are called.
 */
object CytazoSdk {
    enum class Region { DEVICE, JAPAN, FOREIGN }

    enum class Sound { ENABLE, DISABLE }

    @get:JvmName("appContextValue")
    var appContext: Context? = null
        private set

    @get:JvmName("currentActivityValue")
    var currentActivity: Activity? = null
        private set

    @get:JvmName("mainThreadHandlerValue")
    var mainThreadHandler: Handler? = null
        private set

    private var adNetworkTestMode = false

    /** Full-screen workers told of each activity created or destroyed while they live. */
    private val activityWorkers = Collections.newSetFromMap(WeakHashMap<AdNetworkWorker, Boolean>())

    /**
     * Only created and destroyed are passed on; the other lifecycle events are left empty. Because
     * the worker set holds its keys weakly, a worker leaves it once nothing else references it,
     * and no removal call exists.
     */
    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        // The set is copied before the loop, so a worker added during a callback does not change
        // the set being iterated.
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
                activityWorkers.toList().forEach { it.notifyActivityCreated(activity) }

        override fun onActivityDestroyed(activity: Activity) =
                activityWorkers.toList().forEach { it.notifyActivityDestroyed(activity) }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    var platform: String? = null
        private set
    var platformVersion: String? = null
        private set

    fun getAppContext(): Context? = appContext

    fun getCurrentActivity(): Activity? = currentActivity

    fun getMainThreadHandler(): Handler? = mainThreadHandler

    /**
     * Later calls only take the newer context and activity; the handler and the event tracker
     * start once. The activity callbacks go on each new application context.
     */
    @Synchronized
    fun init(context: Context?) {
        // A null context is ignored and leaves all state as it was.
        context ?: return
        // Identity check: the callbacks are registered only when the application context differs
        // from the stored one, so a repeated init with the same app registers once. An application
        // context that is not an Application registers nothing.
        if (appContext !== context.applicationContext) {
            (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(activityCallbacks)
        }
        appContext = context.applicationContext
        // Only an Activity replaces currentActivity; an init from a plain context keeps the
        // earlier activity.
        if (context is Activity) currentActivity = context
        // The handler and the tracker start only on the first non-null init, and @Synchronized
        // keeps two threads from both starting them.
        if (mainThreadHandler == null) {
            mainThreadHandler = Handler(Looper.getMainLooper())
            GlossomAdsEventTracker.initialize()
        }
    }

    /**
     * The set holds workers weakly and ignores duplicates, so adding the same worker twice has no
     * effect, and nothing has to remove it later.
     */
    fun addActivityWorker(worker: AdNetworkWorker) {
        activityWorkers.add(worker)
    }

    fun setActivity(activity: Activity) {
        currentActivity = activity
    }

    fun setAdNetworkTestMode(b: Boolean) {
        adNetworkTestMode = b
    }

    fun isAdNetworkTestMode(): Boolean = adNetworkTestMode

    fun setHasUserConsent(b: Boolean) {
        CytazoMovieOptions.hasUserConsent = b
    }

    fun setChildDirected(b: Boolean) {
        CytazoMovieOptions.isChildDirected = b
    }

    fun setGoogleFamiliesPolicy(b: Boolean) {
        CytazoMovieOptions.isGoogleFamiliesPolicy = b
    }

    fun setCytazoMovieSoundState(b: Boolean) {
        // true maps to ENABLE and false to DISABLE; until this is called, the option stays null.
        CytazoMovieOptions.soundStatus = if (b) Sound.ENABLE else Sound.DISABLE
    }

    fun setRegion(r: Region) {
        CytazoMovieOptions.region = r
    }

    fun setPlatformInfo(platform: String, version: String) {
        this.platform = platform
        platformVersion = version
    }

    fun runOnMainThread(r: Runnable, delayMs: Long = 0) {
        // Posts to the main looper after delayMs, which defaults to 0, so the runnable runs on a
        // later turn; before init the handler is null and the runnable is silently dropped.
        mainThreadHandler?.postDelayed(r, delayMs)
    }
}
