/*
 * Connects a Flutter method channel to the native ad SDK. Each call from Dart arrives in
 * onMethodCall and is routed by method name to one of three places: an SDK-wide setting, a
 * per-format handler, or one of the three platform view factories. Reward, interstitial and
 * app-open ads live in maps keyed by app_id. Init must create an entry before load, play,
 * isPrepared or destroy on that id does anything, and destroy removes the entry. The channel is
 * created on engine attach and handed to every ad object and factory, while the activity callbacks
 * keep a static reference to the current activity.
 */
package cytazo

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import jp.tjkapp.adfurikunsdk.moviereward.CytazoSdk

class CytazoFlutterPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Assigned only in onAttachedToEngine, so any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    /**
     * Null until engine attach. onMethodCall reaches the factories with safe calls, so a native,
     * rectangle or banner call that arrives earlier is skipped but still answered with
     * success(null).
     */
    internal var nativeAdFactory: NativeAdViewFactory? = null
    var rectangleFactory: RectangleViewFactory? = null
    var bannerFactory: BannerViewFactory? = null

    /**
     * Holds at most one ad object per app_id. The number stored on an object is overwritten by
     * every load or play call for that id.
     */
    private val rewards = HashMap<String, MovieRewardAd>()
    private val interstitials = HashMap<String, InterstitialAd>()
    private val appOpenAds = HashMap<String, AppOpenAdController>()

    companion object {
        // Held statically so other classes can reach the activity through activity. It is null
        // while the plugin is not attached to an activity.
        private var currentActivity: Activity? = null

        val activity: Activity?
            get() = currentActivity
    }

    /**
     * The SDK is initialised with the application context first, before the channel and view
     * factories that depend on it are created.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        CytazoSdk.init(flutterPluginBinding.applicationContext)

        // This name must match the channel name used on the Dart side, or no calls arrive.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_plugin_cytazo")
        channel.setMethodCallHandler(this)

        nativeAdFactory = NativeAdViewFactory(flutterPluginBinding.binaryMessenger, channel)
        // The view type strings must match the viewType used by the Dart widgets. The factory was
        // assigned on the previous line, so the non-null assertion holds.
        flutterPluginBinding.platformViewRegistry.registerViewFactory("jp.co.glossom.adfurikunflutter/nativead", nativeAdFactory!!)

        rectangleFactory = RectangleViewFactory(flutterPluginBinding.binaryMessenger, channel)
        flutterPluginBinding.platformViewRegistry.registerViewFactory("jp.co.glossom.adfurikunflutter/rectangle", rectangleFactory!!)

        bannerFactory = BannerViewFactory(flutterPluginBinding.binaryMessenger, channel)
        flutterPluginBinding.platformViewRegistry.registerViewFactory("jp.co.glossom.adfurikunflutter/banner", bannerFactory!!)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Arguments that are not a map become null. Every handler then reads number as -1 and
        // app_id as blank, so its guard drops the call.
        @Suppress("UNCHECKED_CAST") val arguments = call.arguments as? HashMap<String, Any>
        // The branches that return (isPrepared and notImplemented) answer the result themselves
        // and skip the trailing success(null), so each call gets one reply.
        when (call.method) {
            "setChildDirected" -> CytazoUtils.instance.applyChildDirected(arguments)
            "setGoogleFamiliesPolicy" -> CytazoUtils.instance.applyGoogleFamiliesPolicy(arguments)
            "setUserConsent" -> CytazoUtils.instance.applyUserConsent(arguments)
            "setSoundState" -> CytazoUtils.instance.applyMovieSoundState(arguments)
            "setTestMode" -> CytazoUtils.instance.applyTestMode(arguments)
            "setAdNetworkInformation" -> CytazoUtils.instance.applyAdNetworkInfo(arguments)
            "setRegion" -> CytazoUtils.instance.applyRegion(arguments)
            "forceSendEvent" -> CytazoUtils.instance.flushEvents()

            "init#reward" -> initReward(arguments)
            "load#reward" -> loadReward(arguments)
            "play#reward" -> playReward(arguments)
            "isPrepared#reward" -> return isPreparedReward(arguments, result)
            "destroy#reward" -> destroyReward(arguments)

            "init#interstitial" -> initInterstitial(arguments)
            "load#interstitial" -> loadInterstitial(arguments)
            "play#interstitial" -> playInterstitial(arguments)
            "isPrepared#interstitial" -> return isPreparedInterstitial(arguments, result)
            "destroy#interstitial" -> destroyInterstitial(arguments)

            "init#appopenad" -> initAppOpenAd(arguments)
            "load#appopenad" -> loadAppOpenAd(arguments)
            "play#appopenad" -> playAppOpenAd(arguments)
            "isPrepared#appopenad" -> return isPreparedAppOpenAd(arguments, result)
            "destroy#appopenad" -> destroyAppOpenAd(arguments)

            // Native Ad
            "init#nativead", "load#nativead", "play#nativead", "destroy#nativead" -> nativeAdFactory?.dispatchCall(call, result)

            // Rectangle Ad
            "load#rectangle", "init#rectangle", "play#rectangle", "destroy#rectangle" -> rectangleFactory?.handleMethodCall(call, result)

            // Banner Ad
            "init#banner", "load#banner", "play#banner", "destroy#banner" -> bannerFactory?.handleMethodCall(call, result)

            else -> return result.notImplemented()
        }
        // Every other call is answered once handled; what it leads to reaches Dart as events.
        result.success(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The attach callbacks assign the activity, and the detach callbacks let it go.
        currentActivity = binding.activity
    }

    override fun onDetachedFromActivity() {
        currentActivity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        currentActivity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        currentActivity = null
    }

    /**
     * Only the call handler is cleared; the ad maps, the factories and the static activity are
     * left as they are.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Runs action only when app_id is a non-blank String, number is a non-negative Int, and a
     * reward ad was created for that id. For example, {app_id: "x", number: 2} before any init
     * returns false and runs nothing.
     */
    private fun withReward(arguments: HashMap<String, Any>?, action: (String, Int) -> Unit): Boolean {
        val number = arguments?.get("number") as? Int ?: -1
        val appId = arguments?.get("app_id") as? String ?: ""
        if (appId.isBlank()) return false
        if (!rewards.containsKey(appId) || number < 0) return false
        action(appId, number)
        return true
    }

    /**
     * A repeated init for an id already in the map is ignored, so the first object and its number
     * are kept. Platform info is applied before the ad object is created.
     */
    private fun initReward(arguments: HashMap<String, Any>?) {
        val number = arguments?.get("number") as? Int ?: -1
        val appId = arguments?.get("app_id") as? String ?: ""
        if (appId.isBlank()) return
        if (number < 0 || rewards.containsKey(appId)) return

        CytazoUtils.instance.applyPlatformInfo(arguments)
        val ad = MovieRewardAd(number, appId, channel)
        ad.createReward()
        rewards[appId] = ad
    }

    private fun loadReward(arguments: HashMap<String, Any>?) {
        // The number passed to load replaces the ad's stored number before loading, so each load
        // uses the number from its own call.
        withReward(arguments) { appId, number ->
            rewards[appId]?.let { ad ->
                ad.number = number
                // The timeout is read as an Int for reward and interstitial ads, while app-open
                // ads read it as a Double.
                ad.loadWithTimeout(CytazoUtils.instance.readTimeoutInt(arguments))
            }
        }
    }

    private fun playReward(arguments: HashMap<String, Any>?) {
        withReward(arguments) { appId, number ->
            rewards[appId]?.let { ad ->
                ad.number = number
                ad.play(getCustomParams(arguments))
            }
        }
    }

    /**
     * When the guard passes, sendPreparedState is responsible for answering result. Otherwise
     * false is sent here, so Dart always gets a reply.
     */
    private fun isPreparedReward(arguments: HashMap<String, Any>?, result: Result) {
        val answered = withReward(arguments) { appId, _ ->
            rewards[appId]?.sendPreparedState(result)
        }
        // A call the guard drops is answered as not prepared.
        if (!answered) result.success(false)
    }

    /**
     * The entry is removed before dispose, so a later init with the same app_id builds a fresh
     * object.
     */
    private fun destroyReward(arguments: HashMap<String, Any>?) {
        withReward(arguments) { appId, _ ->
            rewards.remove(appId)?.dispose()
        }
    }

    /**
     * Same guard as withReward, checked against the interstitial map instead.
     */
    private fun withInterstitial(arguments: HashMap<String, Any>?, action: (String, Int) -> Unit): Boolean {
        val number = arguments?.get("number") as? Int ?: -1
        val appId = arguments?.get("app_id") as? String ?: ""
        if (appId.isBlank()) return false
        if (!interstitials.containsKey(appId) || number < 0) return false
        action(appId, number)
        return true
    }

    /**
     * As with rewards, a duplicate app_id or a negative or missing number leaves the map
     * unchanged.
     */
    private fun initInterstitial(arguments: HashMap<String, Any>?) {
        val number = arguments?.get("number") as? Int ?: -1
        val appId = arguments?.get("app_id") as? String ?: ""
        if (appId.isBlank()) return
        if (number < 0 || interstitials.containsKey(appId)) return

        CytazoUtils.instance.applyPlatformInfo(arguments)
        val ad = InterstitialAd(number, appId, channel)
        ad.createInterstitial()
        interstitials[appId] = ad
    }

    private fun loadInterstitial(arguments: HashMap<String, Any>?) {
        withInterstitial(arguments) { appId, number ->
            interstitials[appId]?.let { ad ->
                ad.number = number
                ad.load(CytazoUtils.instance.readTimeoutInt(arguments))
            }
        }
    }

    private fun playInterstitial(arguments: HashMap<String, Any>?) {
        withInterstitial(arguments) { appId, number ->
            interstitials[appId]?.let { ad ->
                ad.number = number
                ad.play(getCustomParams(arguments))
            }
        }
    }

    /**
     * When the guard passes, reportPrepared answers result. When it fails, false is sent here.
     */
    private fun isPreparedInterstitial(arguments: HashMap<String, Any>?, result: Result) {
        val answered = withInterstitial(arguments) { appId, _ ->
            interstitials[appId]?.reportPrepared(result)
        }
        if (!answered) result.success(false)
    }

    /**
     * Removing first means the id is free for a new init even after destroy runs.
     */
    private fun destroyInterstitial(arguments: HashMap<String, Any>?) {
        withInterstitial(arguments) { appId, _ ->
            interstitials.remove(appId)?.destroy()
        }
    }

    /**
     * Same guard as withReward, checked against the app-open map.
     */
    private fun withAppOpenAd(arguments: HashMap<String, Any>?, action: (String, Int) -> Unit): Boolean {
        val number = arguments?.get("number") as? Int ?: -1
        val appId = arguments?.get("app_id") as? String ?: ""
        if (appId.isBlank()) return false
        if (!appOpenAds.containsKey(appId) || number < 0) return false
        action(appId, number)
        return true
    }

    /**
     * The three checks are combined here, but they match the reward and interstitial init guards.
     */
    private fun initAppOpenAd(arguments: HashMap<String, Any>?) {
        val number = arguments?.get("number") as? Int ?: -1
        val appId = arguments?.get("app_id") as? String ?: ""
        if (appId.isBlank() || number < 0 || appOpenAds.containsKey(appId)) return

        CytazoUtils.instance.applyPlatformInfo(arguments)
        val ad = AppOpenAdController(number, appId, channel)
        // A missing or non-String logo name is passed to createAd as an empty string.
        val logoIconName = arguments?.get("app_logo_icon_name") as? String ?: ""
        ad.createAd(logoIconName)
        appOpenAds[appId] = ad
    }

    private fun loadAppOpenAd(arguments: HashMap<String, Any>?) {
        withAppOpenAd(arguments) { appId, number ->
            appOpenAds[appId]?.let { ad ->
                ad.number = number
                // This format reads the timeout through readTimeoutDouble, not readTimeoutInt.
                ad.loadWithTimeout(CytazoUtils.instance.readTimeoutDouble(arguments))
            }
        }
    }

    private fun playAppOpenAd(arguments: HashMap<String, Any>?) {
        withAppOpenAd(arguments) { appId, number ->
            appOpenAds[appId]?.let { ad ->
                ad.number = number
                // Unlike reward and interstitial play, show takes no custom params.
                ad.show()
            }
        }
    }

    /**
     * checkPrepared answers result when the guard passes. Otherwise false is sent.
     */
    private fun isPreparedAppOpenAd(arguments: HashMap<String, Any>?, result: Result) {
        val answered = withAppOpenAd(arguments) { appId, _ ->
            appOpenAds[appId]?.checkPrepared(result)
        }
        if (!answered) result.success(false)
    }

    /**
     * The id is removed before destroy, matching the other formats.
     */
    private fun destroyAppOpenAd(arguments: HashMap<String, Any>?) {
        withAppOpenAd(arguments) { appId, _ ->
            appOpenAds.remove(appId)?.destroy()
        }
    }

    /**
     * A missing or empty custom_params map becomes null, so play receives either a non-empty map
     * or null. The cast is unchecked, so the types of keys and values are not verified.
     */
    private fun getCustomParams(arguments: HashMap<String, Any>?): HashMap<String, String>? {
        @Suppress("UNCHECKED_CAST") val params = arguments?.get("custom_params") as? HashMap<String, String>
        return if (params.isNullOrEmpty()) null else params
    }
}
