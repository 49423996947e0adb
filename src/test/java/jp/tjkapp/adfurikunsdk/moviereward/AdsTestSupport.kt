/*
 * Gives tests two ways to move the main looper forward in 10 ms steps: until a condition holds, or
 * for a fixed span. Both measure time on the system clock, so the looper's clock advances about as
 * fast as real time.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper for about 10 ms, moving its clock along with real time. */
private fun step() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    Thread.sleep(10)
}

/** Runs the main looper until [cond] holds, failing after [ms]. */
fun waitFor(ms: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        // The condition is checked before the deadline, so a condition that already holds returns
        // without a single step.
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        step()
    }
}

/** Runs the main looper for [ms]. */
fun runFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) step()
}
