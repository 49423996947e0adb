/*
 * Posts a runnable after a delay; with a null handler the runnable is dropped.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler

object GlossomAdsHandlerUtils {
    fun postDelayed(h: Handler?, r: Runnable, delayMs: Long) {
        h?.postDelayed(r, delayMs)
    }
}
