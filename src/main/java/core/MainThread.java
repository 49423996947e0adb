/*
 * Posts runnables to the main looper's queue from any thread, either at once or after a delay in
 * milliseconds.
 */
package core;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {

    public static void runOnMain(final Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void runOnMainDelayed(final Runnable r, final int wait) {
        new Handler(Looper.getMainLooper()).postDelayed(r, wait);
    }
}
