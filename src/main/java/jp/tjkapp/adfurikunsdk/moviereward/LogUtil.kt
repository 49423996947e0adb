/*
 * Writes Android log lines only when the matching manifest flag is on, reading that flag on each
 * call through AdrurikunBuildConfig; a null message is logged as an empty string.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.util.Log

/**
 * debug* lines show when the manifest sets cytazo_test, detail* lines when it sets
 * cytazo_detail_log.
 */
class LogUtil {
    companion object {
        /**
         * Before the SDK has an app context, both switches read as off, so nothing is logged.
         */
        private fun debugOn() = CytazoSdk.appContext?.let { AdrurikunBuildConfig.isDebugMode(it) } ?: false

        private fun detailOn() = CytazoSdk.appContext?.let { AdrurikunBuildConfig.isDetailLog(it) } ?: false

        fun debug(tag: String, msg: String?) {
            if (debugOn()) Log.d(tag, msg ?: "")
        }

        fun debug_e(tag: String, msg: String?) {
            if (debugOn()) Log.e(tag, msg ?: "")
        }

        fun debug_w(tag: String, msg: String?) {
            if (debugOn()) Log.w(tag, msg ?: "")
        }

        fun detail(tag: String, msg: String?) {
            if (detailOn()) Log.v(tag, msg ?: "")
        }

        fun detail_i(tag: String, msg: String?) {
            if (detailOn()) Log.i(tag, msg ?: "")
        }
    }
}
