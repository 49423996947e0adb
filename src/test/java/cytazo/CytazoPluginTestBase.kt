/*
 * Shared harness for the cytazo tests: a messenger that records every method the plugin sends to
 * Dart along with its argument map, a view registry, a Robolectric activity and one plugin. Before
 * each test it starts AdConfigServer and attaches the plugin to the engine binding and to the
 * activity. Subclasses then only send calls and read events by number.
 */
package cytazo

import android.app.Activity
import gamelib.payment.GamelibPaymentPluginTest.Reply
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.InProcessMessenger
import io.flutter.plugin.platform.InProcessViewRegistry
import jp.tjkapp.adfurikunsdk.moviereward.waitFor
import org.junit.Before
import org.robolectric.Robolectric
import standins.AdConfigServer

/** The cytazo plugin attached as the engine attaches it; [events] keeps what it sends to Dart. */
abstract class CytazoPluginTestBase {
    /**
     * Written from the messenger callback and read by tests, so every access is synchronized on
     * this list.
     */
    protected val events = ArrayList<Pair<String, Map<*, *>>>()
    protected val messenger = InProcessMessenger { _, method, args, callback ->
        synchronized(events) { events += method to args as Map<*, *> }
        // Every outgoing message is answered with success, so the plugin never waits on Dart.
        callback?.success(null)
    }
    protected val registry = InProcessViewRegistry()
    protected val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    protected val plugin = CytazoFlutterPlugin()

    /**
     * Returns the reply without waiting; callers wait on events or check done.
     */
    protected fun call(method: String, args: Any?) = Reply().also { messenger.deliver("flutter_plugin_cytazo", method, args, it) }

    protected fun args(appId: String, number: Int, vararg more: Pair<String, Any>) =
            hashMapOf<String, Any>("app_id" to appId, "number" to number, *more)

    /** The methods of the events sent for [number], in order. */
    protected fun methods(number: Int) = synchronized(events) { events.filter { it.second["number"] == number }.map { it.first } }

    /** The last [method] event sent for [number], waiting for it up to [ms]. */
    protected fun event(method: String, number: Int, ms: Long = 10_000): Map<*, *> {
        // Waits until any such event exists, then returns the last one, so a repeated method gives
        // the most recent.
        waitFor(ms) { method in methods(number) }
        return synchronized(events) { events.last { it.first == method && it.second["number"] == number }.second }
    }

    @Before
    fun attachPlugin() {
        AdConfigServer.start()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger, registry))
        plugin.onAttachedToActivity { activity }
    }
}
