/*
 * UTF-8 URL coding that never returns null, a connectivity check through Util, dp-to-pixel
 * scaling, and a close that swallows errors.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.net.ConnectivityManager
import java.io.Closeable
import java.net.URLDecoder
import java.net.URLEncoder

object GlossomAdsUtils {
    fun encode(s: String?): String = if (s == null) "" else URLEncoder.encode(s, "UTF-8")

    fun decode(s: String?): String = try {
        URLDecoder.decode(s ?: "", "UTF-8")
    } catch (e: Exception) {
        // A string that fails to decode, such as one with a broken % escape, comes back as given.
        s ?: ""
    }

    fun isConnected(ctx: Context?): Boolean =
        Util.isConnected(ctx?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)

    fun convertDpToPixel(ctx: Context, dp: Int): Float = dp * ctx.resources.displayMetrics.density

    fun close(c: Closeable?) {
        try {
            c?.close()
        } catch (_: Exception) {
        }
    }
}
