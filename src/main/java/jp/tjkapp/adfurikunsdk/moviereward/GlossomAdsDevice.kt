/*
 * Reads device, locale, network and package facts when asked, turning a null context or a missing
 * value into an empty string or a default instead of failing.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * Device and app facts for the event URL placeholders.
 */
object GlossomAdsDevice {
    @Suppress("UNUSED_PARAMETER")
    fun getUserAgent(ctx: Context?, useWebView: Boolean = false, useCache: Boolean = true): String? =
        System.getProperty("http.agent")

    fun getOsVersion(): String = Build.VERSION.RELEASE ?: ""

    fun getOsName(): String = "Android"

    fun getModelName(): String = Build.MODEL ?: ""

    fun getMakerName(): String = Build.MANUFACTURER ?: ""

    @Suppress("UNUSED_PARAMETER")
    fun getLocalLanguage(ctx: Context?): String = Locale.getDefault().language

    fun getDeviceType(ctx: Context?): Any {
        // Keeps only the screen-size class. Large and larger screens count as tablet, and a null
        // context gives 0, which counts as phone.
        val size = (ctx?.resources?.configuration?.screenLayout ?: 0) and Configuration.SCREENLAYOUT_SIZE_MASK
        return if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) "tablet" else "phone"
    }

    @Suppress("UNUSED_PARAMETER")
    fun getCountryName(ctx: Context?): String = Locale.getDefault().country

    /**
     * Returns whatever Util.getConnectionState reports; without a context it receives a null
     * manager.
     */
    fun getConnectionType(ctx: Context?): Any =
        Util.getConnectionState(ctx?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)

    fun getCarrierName(ctx: Context?): String =
        (ctx?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName ?: ""

    fun getAppVersionName(ctx: Context?): String = try {
        // Any failure of the package lookup gives an empty string.
        ctx?.packageManager?.getPackageInfo(ctx.packageName, 0)?.versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    /**
     * Returns the package name, not a display label.
     */
    fun getAppName(ctx: Context?): String = ctx?.packageName ?: ""

    /**
     * No advertising id is kept in this app.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getPreferencesAdvertisingId(ctx: Context?): String = ""
}
