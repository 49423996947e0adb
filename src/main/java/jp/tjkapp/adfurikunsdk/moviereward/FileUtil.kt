/*
 * Stores per-app-id values in one private preferences file, each under a prefix plus the app id;
 * before CytazoSdk.init sets the app context, every call does nothing or returns its default.
 * Writes use apply, so they go to disk later, but a read right after already sees the new value in
 * memory.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.content.SharedPreferences

/**
 * Values kept per app id across runs, in the SDK's SharedPreferences.
 */
object FileUtil {
    enum class AdnwState { INITIALIZING, NOTHING }

    private fun prefs(): SharedPreferences? =
        CytazoSdk.appContext?.getSharedPreferences("cytazo_file_util", Context.MODE_PRIVATE)

    fun saveSessionId(appId: String, sessionId: String) {
        prefs()?.edit()?.putString("session_id_$appId", sessionId)?.apply()
    }

    /**
     * Set while a cached config is in use and no load result or close has come yet.
     */
    fun isAdfCrashFlg(appId: String?): Boolean = prefs()?.getBoolean("crash_$appId", false) ?: false

    /**
     * A null app id still works, because it becomes part of the key text.
     */
    fun saveAdfCrashFlg(appId: String?) {
        prefs()?.edit()?.putBoolean("crash_$appId", true)?.apply()
    }

    fun removeAdfCrashFlg(appId: String?) {
        prefs()?.edit()?.remove("crash_$appId")?.apply()
    }

    /**
     * Plays on the current day; the count starts again on a new date.
     */
    fun getPlaybackFrequency(appId: String?): Int {
        val p = prefs() ?: return 0
        // The count applies only when its stored date equals the current frequency date; for
        // example, a count of 3 stored under the previous date reads as 0.
        return if (p.getInt("freq_date_$appId", 0) == Util.getFrequencyDate()) p.getInt("freq_$appId", 0) else 0
    }

    fun savePlaybackFrequency(appId: String?) {
        // Builds on the day's count, so the first play on a new date stores 1 along with that new
        // date.
        val count = getPlaybackFrequency(appId) + 1
        prefs()?.edit()?.putInt("freq_date_$appId", Util.getFrequencyDate())?.putInt("freq_$appId", count)?.apply()
    }

    fun getPlaybackFrequencyInterval(appId: String?): Int = prefs()?.getInt("interval_$appId", 0) ?: 0

    fun savePlaybackFrequencyInterval(appId: String?) {
        // Unlike the daily count, this one has no date check; each call adds one to the stored
        // value.
        prefs()?.edit()?.putInt("interval_$appId", getPlaybackFrequencyInterval(appId) + 1)?.apply()
    }

    /**
     * In megabytes.
     */
    fun getEventMaxFileSize(): Float = 1.0F

    fun saveAdnwState(appId: String?, adNetworkKey: String, state: AdnwState) {
        // The key joins the app id and the network key, so each network's state is kept separately
        // for each app id.
        prefs()?.edit()?.putString("adnw_state_${appId}_$adNetworkKey", state.name)?.apply()
    }
}
