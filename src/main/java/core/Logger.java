/*
 * Filters Android log output by one static threshold and, when a message is null, logs the
 * caller's location instead. Each level method compares logLevel with its own Android priority,
 * writes through android.util.Log only when the threshold is at or below that priority, and only
 * info adds a fixed prefix to the tag.
 */
package core;

import android.util.Log;

public class Logger {

    /**
     * Android priorities rise with severity (VERBOSE 2, INFO 4, WARN 5, ERROR 6), so this default
     * lets only error through; setting Log.WARN would enable warn and error.
     */
    public static int logLevel = Log.ERROR;

    public static String stackLocation() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // A fixed depth of 4 frames is meant to reach whoever called error, info, verbose or warn;
        // calling this from any other depth reports a different frame.
        StackTraceElement ste = stackTrace[4];
        return "received null at " + ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getFileName() + ":"
                + ste.getLineNumber() + ")";
    }

    public static void error(String tag, String msg) {
        if (logLevel <= Log.ERROR) {
            Log.e(tag, msg == null ? stackLocation() : msg);
        }
    }

    public static void info(String tag, String msg) {
        if (logLevel <= Log.INFO) {
            if (msg == null) {
                msg = stackLocation();
            }
            Log.i(String.format("[Gamelib] %s", tag), msg);
        }
    }

    public static void verbose(String tag, String msg) {
        if (logLevel <= Log.VERBOSE) {
            Log.v(tag, msg == null ? stackLocation() : msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (logLevel <= Log.WARN) {
            Log.w(tag, msg == null ? stackLocation() : msg);
        }
    }
}
