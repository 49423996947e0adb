/*
 * Lazily reads two boolean flags from the bundle returned by Util.getBundle and caches them in
 * companion fields for the rest of the process; serverType is a plain mutable setting.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context

class AdrurikunBuildConfig {

    companion object {
        private var testModeCache: Boolean? = null
        private var detailLogCache: Boolean? = null
        var serverType: Int = 4

        fun isDebugMode(context: Context): Boolean {
            // When the bundle is null the cache stays null, so the lookup is retried on the next
            // call and false is returned meanwhile.
            if (testModeCache == null) {
                val bundle = Util.getBundle(context)
                testModeCache = bundle?.getBoolean("cytazo_test", false)
            }
            return testModeCache ?: false
        }

        fun isDetailLog(context: Context): Boolean {
            if (detailLogCache == null) {
                val bundle = Util.getBundle(context)
                detailLogCache = bundle?.getBoolean("cytazo_detail_log", false)
            }
            return detailLogCache ?: false
        }
    }
}
