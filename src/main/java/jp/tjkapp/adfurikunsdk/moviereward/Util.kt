/*
 * Holds stateless helpers for pattern checks, byte-length truncation, aspect-ratio sizing for
 * native ads and movie players, display and density conversions, network state, region-based
 * country codes and weighted sorting of ad entries. Every member sits in a companion object, so
 * callers use them as static functions, and no field keeps state between calls. Ad sorting runs
 * from convertSameAdNetworkWeight through compareByWeight, which reads countryCodeFromRegion. That
 * property uses CytazoMovieOptions.region and falls back to the device locale through
 * currentCountryCode.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowManager
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

internal class Util {

    companion object {

        @JvmStatic
        fun isValidText(text: String, pattern: String): Boolean {
            // matches() requires the whole text to fit the pattern, not just a substring; the
            // pattern is compiled again on every call, and a malformed pattern throws
            // PatternSyntaxException.
            return Pattern.compile(pattern).matcher(text).matches()
        }

        // バイト数がmaxLengthを超える場合は、元の文字列と一致する位置までで切り詰める
        @JvmStatic
        fun cutMaxStringFromBytesSize(target: String, charset: Charset, maxLength: Int) : String {
            val bytes = target.toByteArray(charset)

            if (bytes.size <= maxLength) {
                return target
            }

            // Decoding only the first maxLength bytes can split a multi-byte character at the end,
            // which the decoder turns into a replacement character that the loop below drops.
            var out = String(bytes, 0, maxLength, charset)

            var end = -1
            // Walks back to the last index where decoded and original characters agree; for "あいう"
            // in UTF-8 (9 bytes) cut at 7, out is "あい" plus a replacement character, index 2
            // differs, end becomes 1 and "あい" is returned.
            for (i in Math.min(target.length, out.length) - 1 downTo 0) {
                if (out[i] == target[i]) {
                    end = i
                    break
                }
            }
            // With maxLength 0, out is empty, the loop never runs and the result is empty.
            out = if (end < 0) "" else out.substring(0, end + 1)

            return out
        }

        @JvmStatic
        fun convertNativeAdSize16_9(width :Int, height :Int): IntArray {
            val imageWidth = width.toFloat()
            val imageHeight = height.toFloat()
            val imageWidthToHeight = imageWidth / imageHeight
            val dispWidthToHeight = 16f / 9f
            val viewSize = intArrayOf(0, 0)

            // Fits the largest 16:9 box inside width by height: a wider input keeps the height and
            // gets width height*16/9 (400x100 gives 177x100); otherwise width stays and height
            // becomes width*9/16 (160x160 gives 160x90).
            if (imageWidthToHeight > dispWidthToHeight) {
                viewSize[0] = (imageWidth / imageWidthToHeight * dispWidthToHeight).toInt()
                viewSize[1] = height
            }
            else {
                viewSize[0] = width
                viewSize[1] = (imageHeight / dispWidthToHeight * imageWidthToHeight).toInt()
            }

            return viewSize
        }

        @JvmStatic
        fun convertNativeAdSize9_16(width :Int, height :Int): IntArray {
            val imageWidth = width.toFloat()
            val imageHeight = height.toFloat()
            val imageWidthToHeight = imageWidth / imageHeight
            val resolution = 9f / 16f
            val viewSize = intArrayOf(0, 0)

            // Fits the largest 9:16 box inside width by height: 320x480 is wider than 9:16, so it
            // gives 270x480, while 90x320 keeps width 90 and gets height 160.
            if (imageWidthToHeight > resolution) {
                viewSize[0] = (imageHeight * resolution).toInt()
                viewSize[1] = height
            }
            else {
                viewSize[0] = width
                viewSize[1] = (imageWidth / resolution).toInt()
            }

            return viewSize
        }

        fun getDisplaySize(context: Context?): Point {
            val point = Point()

            // A null context leaves the point at 0x0.
            context?.let { ctx ->
                val windowManager = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                // From API 30 the window bounds are reduced by navigation bar and display cutout
                // insets; older versions report the full real display size, including system bars.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val metrics = windowManager.currentWindowMetrics
                    val insets = metrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout())

                    val insetsWidth = insets.right + insets.left
                    val insetsHeight = insets.top + insets.bottom

                    val bounds = metrics.bounds
                    point.set(bounds.width() - insetsWidth, bounds.height() - insetsHeight)
                } else {
                    @Suppress("DEPRECATION")
                    windowManager.defaultDisplay.getRealSize(point)
                }
            }

            return point
        }

        fun convertMoviePlayerSizeByScreen(sw :Int, sh :Int, w :Int, h :Int) : Point {
            val point = Point()

            val width = w.toFloat()
            val height = h.toFloat()

            val screenWidth = sw.toFloat()
            val screenHeight = sh.toFloat()

            val screenRatioVertical = screenWidth / width
            val screenRatioHorizontal = screenHeight / height

            val screenRatio = screenWidth / screenHeight
            val aspectRatio = width / height

            // Both tests hold together when the screen is wider than the video, and then the
            // smaller height scale is used so the video fits inside; a 640x480 video on a
            // 1920x1080 screen scales by 2.25 to 1440x1080, while 640x360 on 1080x1920 scales by
            // width to 1080x607.
            if (screenRatio > aspectRatio && screenRatioVertical > screenRatioHorizontal) {
                point.set((width * screenRatioHorizontal).toInt(), (height * screenRatioHorizontal).toInt())
            }
            else {
                point.set((width * screenRatioVertical).toInt(), (height * screenRatioVertical).toInt())
            }

            return point
        }

        fun screenWidthSize(activity: Activity?) : Int {
            // Inherits getDisplaySize's rules: 0 for a null activity, and reduced by insets from
            // API 30.
            return getDisplaySize(activity).x
        }

        @JvmStatic
        fun convertDpToPx(context: Context?, dp: Int): Int {
            var ret = 0

            context?.run {
                if (resources != null) {
                    val displayMetrics = resources.displayMetrics
                    if (displayMetrics != null) {
                        // Truncates instead of rounding, so 10 dp at density 2.625 gives 26; a
                        // null context gives 0.
                        ret = (dp * displayMetrics.density).toInt();
                    }
                }
            }

            return ret
        }

        @JvmStatic
        fun getNativeAdRatioFromRelative(width :Int, height :Int) : Float {
            // Returns how wide the size is relative to 16:9: 320x180 gives 1.0 and 320x90 gives
            // 2.0; a non-positive side falls back to 1.0.
            return if (width <= 0 || height <= 0) {
                1.0f
            }
            else {
                val dispWidthToHeight = 16f / 9f
                ((width.toFloat() / height.toFloat()) / dispWidthToHeight)
            }
        }

        @JvmStatic
        fun getFrequencyDate() : Int {
            // Formats today as an eight-digit yyyyMMdd number in the default time zone, so values
            // compare in date order; any parse failure returns 0.
            val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())

            return try {
                sdf.format(Date()).toInt()
            } catch (e: Exception) {
                0
            }
        }

        @JvmStatic
        fun getConnectionState(connectivityManager: ConnectivityManager?): Int {
            var res = 1 // wifi

            // Returns 0 only for a network with cellular transport, even if it also has Wi-Fi; a
            // null manager, no active network or no capabilities all leave 1.
            connectivityManager?.run {
                val network = activeNetwork
                val nc = getNetworkCapabilities(network)
                if (nc != null) {
                    // true:cell false:wifi
                    res = if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        0
                    } else {
                        1
                    }
                }
            }

            return res
        }

        /**
         * Sorts higher weight for the current region first, missing weight counting as 0; on equal
         * weight the one that started earlier comes first.
         */
        private fun compareByWeight(a: AdInfoDetail, b: AdInfoDetail): Int {
            // Weight is looked up by the region code read from countryCodeFromRegion on every
            // comparison, so a region change mid-sort could change the keys.
            val weightA = a.weight?.get(countryCodeFromRegion) ?: 0
            val weightB = b.weight?.get(countryCodeFromRegion) ?: 0
            return when {
                weightA < weightB -> 1
                weightA == weightB -> {
                    a.startImpressionTime.compareTo(b.startImpressionTime)
                }
                else -> -1
            }
        }

        @JvmStatic
        fun convertSameAdNetworkWeight(targetList : ArrayList<AdInfoDetail>): ArrayList<AdInfoDetail> {
            val tempWeightList = ArrayList<AdInfoDetail>()
            // sortedWith builds a new list, so targetList stays unchanged; an empty input, or an
            // exception while sorting, returns an empty list.
            try {
                if (targetList.size > 0) {
                    tempWeightList.addAll(targetList.sortedWith(Comparator{ a :AdInfoDetail, b :AdInfoDetail -> compareByWeight(a, b) }))
                }
            } catch (e: Exception) {
            }

            return tempWeightList
        }

        @JvmStatic
        val countryCodeFromRegion: String
            get() {
                // A fixed region sets the code to "ja" or "en"; any other region value uses the
                // device language instead.
                return when(CytazoMovieOptions.region) {
                    CytazoSdk.Region.JAPAN -> { "ja" }
                    CytazoSdk.Region.FOREIGN -> { "en" }
                    else -> { currentCountryCode }
                }
            }

        @JvmStatic
        val currentCountryCode: String
            get() {
                // Only a Japanese default locale yields "ja"; every other language maps to "en".
                var ret = "ja"
                val locale = Locale.getDefault()
                if (ret != locale.language) {
                    ret = "en"
                }

                return ret
            }

        @JvmStatic
        fun createViewHolder(context: Context?, width: Int, height: Int): CytazoViewHolder {
            var w: Int
            var h: Int

            // Without a context the passed size is ignored and 480x270 is used; otherwise a
            // non-positive side falls back to 160 or 90 dp converted to pixels, so both defaults
            // are 16:9.
            if (context == null) {
                w = 480
                h = 270
            }
            else {
                w = if (width <= 0) GlossomAdsUtils.convertDpToPixel(context, 160).toInt() else width
                h = if (height <= 0) GlossomAdsUtils.convertDpToPixel(context, 90).toInt() else height
            }

            return CytazoViewHolder(w, h)
        }

        // 旧AdMobのクラスが見つからない場合にtrue
        @JvmStatic
        val isAdMobHighVersion: Boolean
            get() {
                var ret = true
                // The class is looked up again on every read, and only ClassNotFoundException is
                // caught.
                try {
                    Class.forName("com.google.android.gms.ads.doubleclick.PublisherAdView")
                    ret = false
                } catch (e: ClassNotFoundException) {
                }

                return ret
            }

        @JvmStatic
        fun isConnected(connectivityManager :ConnectivityManager?): Boolean {
            connectivityManager?.run {

                // From API 29 only Wi-Fi, cellular or VPN transports count, so a network with only
                // another transport reads as disconnected; a null manager returns false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val network = activeNetwork
                    val nc = getNetworkCapabilities(network)
                    return nc != null &&
                            (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                    nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                    nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                }
                else {
                    // Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    @Suppress("DEPRECATION")
                    return activeNetworkInfo?.isConnected == true
                }
            }

            return false
        }

        @JvmStatic
        fun getBundle(context: Context): Bundle? {
            return try {
                // Returns the manifest meta-data, or null when the package lookup throws.
                context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
            } catch (e: Exception) {
                null
            }
        }

        @JvmStatic
        fun getUNIXTime(): Int {
            // Whole seconds since the epoch; milliseconds are dropped, not rounded.
            return (System.currentTimeMillis() / 1000).toInt()
        }

        @JvmStatic
        fun openExternalBrowser(uri: Uri?): Boolean {
            return uri?.let {
                val intent = Intent(Intent.ACTION_VIEW)
                // Starting an activity from the application context rather than an Activity
                // requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.data = it

                try {
                    CytazoSdk.getAppContext()?.startActivity(intent)
                    true
                } catch (e: ActivityNotFoundException) {
                    LogUtil.debug_e("cytazo", e.message.toString())
                    // Returns false when uri is null or no installed app handles ACTION_VIEW for
                    // it.
                    false
                }
            } ?: false
        }

        @JvmStatic
        fun openExternalBrowser(url: String): Boolean {
            // Uri.parse does not validate the string, so a malformed url fails only when no
            // activity accepts it.
            return openExternalBrowser(Uri.parse(url))
        }

        @JvmStatic
        fun convertPxToDp(context: Context, px: Int): Int {
            val density = context.resources.displayMetrics.density

            // Adding 0.5 rounds to the nearest dp, unlike convertDpToPx, which truncates: 50 px at
            // density 3 is 16.67 and gives 17.
            return (px / density + 0.5).toInt()
        }


        fun convertJSONBooleanToInt(json: Any, defaultValue: Int, trueValue: Int, falseValue: Int): Int {
            var ret = falseValue
            try {
                // An Int passes through unchanged; a numeric String returns trueValue when equal
                // to it, otherwise defaultValue, e.g. "1" with trueValue 1 gives 1; a Boolean
                // gives trueValue or defaultValue; any other type keeps falseValue.
                when (json) {
                    is Int -> {
                        ret = json
                    }
                    is String -> {
                        ret = if (json.toInt() == trueValue) trueValue else defaultValue
                    }
                    is Boolean -> {
                        ret = if (json) trueValue else defaultValue
                    }
                }
            }
            catch (e: Exception) {
                // A non-numeric String such as "abc" fails toInt() and ends here with falseValue.
                ret = falseValue
            }

            return ret
        }
    }
}
