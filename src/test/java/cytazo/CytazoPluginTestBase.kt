package cytazo

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.InProcessMessenger
import io.flutter.plugin.platform.InProcessViewRegistry
import org.junit.Before
import org.robolectric.Robolectric
import standins.AdConfigServer

/** The cytazo plugin attached as the engine attaches it; [events] keeps what it sends to Dart. */
abstract class CytazoPluginTestBase {
    protected val events = ArrayList<Pair<String, Map<*, *>>>()
    protected val messenger = InProcessMessenger { _, method, args, callback ->
        synchronized(events) { events += method to args as Map<*, *> }
        callback?.success(null)
    }
    protected val registry = InProcessViewRegistry()
    protected val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun attachPlugin() {
        AdConfigServer.start()
        val plugin = CytazoFlutterPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger, registry))
        plugin.onAttachedToActivity { activity }
    }
}
