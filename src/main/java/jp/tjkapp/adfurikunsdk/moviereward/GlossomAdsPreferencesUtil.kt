/*
 * Reads and writes single ints and booleans in a named private preferences file; with a null
 * context, writes do nothing and reads return the given default.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context

object GlossomAdsPreferencesUtil {
    /**
     * Writes use apply, so they are queued and the call does not wait for the disk.
     */
    fun setInt(ctx: Context?, file: String, key: String, v: Int) {
        ctx?.getSharedPreferences(file, Context.MODE_PRIVATE)?.edit()?.putInt(key, v)?.apply()
    }

    fun getInt(ctx: Context?, file: String, key: String, def: Int): Int =
        ctx?.getSharedPreferences(file, Context.MODE_PRIVATE)?.getInt(key, def) ?: def

    fun setBoolean(ctx: Context?, file: String, key: String, v: Boolean) {
        ctx?.getSharedPreferences(file, Context.MODE_PRIVATE)?.edit()?.putBoolean(key, v)?.apply()
    }

    fun getBoolean(ctx: Context?, file: String, key: String, def: Boolean): Boolean =
        ctx?.getSharedPreferences(file, Context.MODE_PRIVATE)?.getBoolean(key, def) ?: def
}
