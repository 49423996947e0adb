/*
 * Stateless helpers shared by the ad controllers: resource lookup, dp conversion, the event maps
 * sent to Dart, and applying settings taken from channel argument maps to the SDK. Each apply
 * method reads one typed key and calls the SDK setter only when the value is present with that
 * type. A missing or mistyped argument therefore leaves SDK state as it was. buildEventMap fixes
 * the key names the Dart side receives.
 */
package cytazo

import android.content.Context
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkError
import jp.tjkapp.adfurikunsdk.moviereward.CytazoDebugUtility
import jp.tjkapp.adfurikunsdk.moviereward.CytazoSdk

/**
 * Runs on first access to CytazoUtils, so the SDK is initialized with whatever activity is set
 * at that moment, possibly null.
 */
object CytazoUtils {
    /**
     * Returns the object itself.
     */
    val instance: CytazoUtils
        get() = this

    fun getResourceIdentifier(context: Context?, name: String, defType: String): Int {
        return context?.let {
            // -1 marks a missing context and getIdentifier gives 0 for an unknown name. Both are ≤
            // 0, which findImageResource treats as not found.
            context.resources.getIdentifier(name, defType, context.packageName)
        } ?: -1
    }

    fun findImageResource(context: Context?, name: String): Int {
        var id = getResourceIdentifier(context, name, "drawable")

        // Drawable is tried before mipmap, so a name present in both resolves to the drawable.
        if (id <= 0) {
            id = getResourceIdentifier(context, name, "mipmap")
        }

        return id
    }

    fun dpToPx(context: Context, dp: Int): Float {
        val density = context.resources.displayMetrics.density
        // For example, 50 dp at density 2.75 gives 137.5f, which callers truncate to 137 with
        // toInt.
        return dp.toFloat() * density
    }

    fun buildEventMap(number: Int, appId: String,
                      adNetworkKey: String? = null, title: String? = null,
                      description: String? = null, errorCode: Int? = null,
                      adNetworkErrorList: List<AdNetworkError>? = null): HashMap<String, Any> {
        val map = HashMap<String, Any>()

        // number and app_id are always present. Every other key appears only when its argument is
        // non-null, so Dart must treat those keys as optional.
        map["number"] = number
        map["app_id"] = appId

        adNetworkKey?.let {
            map["ad_network_key"] = it
        }

        title?.let {
            map["title"] = it
        }

        description?.let {
            map["description"] = it
        }

        errorCode?.let {
            map["error_code"] = it
        }

        adNetworkErrorList?.let {
            val list = ArrayList<Any>()

            for (item: AdNetworkError in adNetworkErrorList) {
                val itemMap = HashMap<String, Any>()

                // Null item fields become "" or 0, so each list entry always carries all three
                // keys.
                itemMap["ad_network_key"] = item.adNetworkKey ?: ""
                itemMap["error_code"] = item.errorCode ?: 0
                itemMap["error_message"] = item.errorMessage ?: ""

                list.add(itemMap)
            }

            map["ad_network_error_list"] = list
        }

        return map
    }

    fun applyTestMode(map: HashMap<String, *>?) {
        val bool = map?.get("bool") as? Boolean

        bool?.let { CytazoSdk.setAdNetworkTestMode(bool) }
    }

    fun applyUserConsent(map: HashMap<String, *>?) {
        val bool = map?.get("bool") as? Boolean

        bool?.let { CytazoSdk.setHasUserConsent(bool) }
    }

    fun applyChildDirected(map: HashMap<String, *>?) {
        val bool = map?.get("bool") as? Boolean

        bool?.let { CytazoSdk.setChildDirected(bool) }
    }

    fun applyGoogleFamiliesPolicy(map: HashMap<String, *>?) {
        val bool = map?.get("bool") as? Boolean

        bool?.let { CytazoSdk.setGoogleFamiliesPolicy(bool) }
    }

    fun applyMovieSoundState(map: HashMap<String, *>?) {
        val bool = map?.get("bool") as? Boolean

        bool?.let { CytazoSdk.setCytazoMovieSoundState(bool) }
    }

    fun applyRegion(map: HashMap<String, *>?) {
        val region = map?.get("string") as? String ?: ""

        // The match is an exact, case-sensitive comparison with the enum names. An unknown or
        // missing string leaves the region unchanged.
        if (region == CytazoSdk.Region.DEVICE.name) {
            CytazoSdk.setRegion(CytazoSdk.Region.DEVICE)
        } else if (region == CytazoSdk.Region.JAPAN.name) {
            CytazoSdk.setRegion(CytazoSdk.Region.JAPAN)
        } else if (region == CytazoSdk.Region.FOREIGN.name) {
            CytazoSdk.setRegion(CytazoSdk.Region.FOREIGN)
        }
    }

    fun applyAdNetworkInfo(map: HashMap<String, *>?) {
        val appId = map?.get("app_id") as? String ?: ""

        // Needs both a non-blank app_id and a map under ad_network_information, otherwise nothing
        // is set.
        if (!appId.isBlank()) {
            (map?.get("ad_network_information") as? HashMap<*, *>)?.let {
                CytazoDebugUtility.setAdNetworkInformation(appId, it)
            }
        }
    }

    fun applyPlatformInfo(map: HashMap<String, *>?) {
        val version = map?.get("plugin_version") as? String ?: ""

        // A blank or missing plugin_version skips the call.
        if (!version.isBlank()) {
            CytazoSdk.setPlatformInfo("flutter", version)
        }
    }

    fun flushEvents() {
        CytazoDebugUtility.forceSendEvent()
    }

    fun readTimeoutInt(map: HashMap<String, *>?): Int {
        // The value must already have the exact boxed type. A Dart int read through
        // readTimeoutDouble gives 0.0, and an int too large for 32 bits arrives as a Long, so
        // readTimeoutInt gives 0.
        return map?.get("timeout") as? Int ?: 0
    }

    fun readTimeoutDouble(map: HashMap<String, *>?): Double {
        return map?.get("timeout") as? Double ?: 0.0
    }

    init {
        CytazoSdk.init(CytazoFlutterPlugin.activity)
    }
}
