/*
 * Runs one of several examples in a Robolectric test, chosen by the example system property. The
 * session example attaches the plugins the way the Flutter engine would. It then reads a
 * JSON-lines script in which each line calls a channel method, creates a platform view, waits, or
 * detaches and reattaches the activity. After every step, runActivities builds the activities the
 * plugins started and tears down those that finished, keeping them in the shared started list. The
 * library examples exercise single pieces and print what they observe.
 */
import android.app.Activity
import android.provider.Settings
import android.view.ViewGroup.LayoutParams
import core.TransactionLog
import cytazo.CytazoFlutterPlugin
import gamelib.payment.GamelibPaymentPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.InProcessMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.InProcessViewRegistry
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import standins.AdConfigServer
import standins.GameServer
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start: plays the Flutter host under Robolectric. -Dexample=session attaches the plugins as the
 * engine would and plays the Dart side from -Dscript=FILE; webview, mutex and gate run one library
 * example, libraries all three.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // With no property the session example runs; an unknown name only prints a line, and the
        // test still passes.
        when (val example = System.getProperty("example") ?: "session") {
            "session" -> session(File(System.getProperty("script") ?: "example/session.jsonl"))
            "libraries" -> { LibraryExamples.webView(); LibraryExamples.mutex(); LibraryExamples.gate() }
            "webview" -> LibraryExamples.webView()
            "mutex" -> LibraryExamples.mutex()
            "gate" -> LibraryExamples.gate()
            else -> println("unknown example $example")
        }
    }

    /** The plugins the engine attaches. */
    private fun plugins(): List<FlutterPlugin> = listOf(GamelibPaymentPlugin(), CytazoFlutterPlugin())

    /** The activities that Android started for the code and that have not finished. */
    private val started = ArrayList<ActivityController<out Activity>>()

    /**
     * Android's part: creates and sets up each activity of the app that the code started, and
     * destroys each that finished. An intent for another app (a browser) is left to Android.
     */
    private fun runActivities(activity: Activity) {
        while (true) {
            // Each call pops one recorded intent, so the loop drains every start request made
            // since the last pass and stops at null.
            val intent = shadowOf(activity.application).nextStartedActivity ?: break
            // An intent without a component, such as one opening a browser, is already popped and
            // is simply dropped here.
            val name = intent.component?.className ?: continue
            // The class must be on the test classpath, and setup() takes the new activity through
            // create, start and resume.
            started += Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup()
        }
        // Finished activities are paused, stopped and destroyed, and are dropped from started
        // because the lambda returns isFinishing.
        started.removeAll { it.get().isFinishing.also { finished -> if (finished) it.pause().stop().destroy() } }
    }

    /** Lets ms of real time pass while the main looper runs its posted and delayed tasks, and Android its activities. */
    private fun runMainLooper(ms: Long, activity: Activity) {
        // The wait uses wall-clock time, so wait 500 gives about 50 rounds of a 10 ms sleep and 10
        // ms of looper time.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            runActivities(activity)
        }
    }

    private fun session(script: File) {
        // Every message a plugin sends to Dart is printed and answered with success(null), so
        // plugin code waiting on a Dart reply can go on.
        val messenger = InProcessMessenger { channel, method, args, callback ->
            println("event $channel $method ${json(args)}")
            callback?.success(null)
        }
        val registry = InProcessViewRegistry()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The device's part: an ANDROID_ID, and the servers the app talks to on this machine.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "example-device")
        // The servers start before any plugin attaches, so requests made during attach already
        // reach them.
        GameServer.start()
        AdConfigServer.start()
        TransactionLog.logUrl = GameServer.URL + "/develop/log"
        val binding = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger, registry)
        val plugins = plugins()
        // Engine attach comes before activity attach, the same order the engine uses.
        plugins.forEach { it.onAttachedToEngine(binding) }
        val activityBinding = object : ActivityPluginBinding {
            override fun getActivity() = activity
        }
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(activityBinding) }
        // Blank lines and lines starting with # are skipped; any other line must be a single JSON
        // object, or JSONObject throws and the run fails.
        for (line in script.readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val step = JSONObject(line)
            // A step without args decodes to null.
            val args = decode(step.opt("args"))
            when {
                // Keys are tested in the order channel, view, wait, activity, so a line carrying
                // several keys acts only on the first; a line with none of them only runs
                // activities.
                step.has("channel") -> {
                    val channel = step.getString("channel")
                    val method = step.getString("method")
                    println("call $channel $method ${json(args)}")
                    // The reply prints whenever the plugin answers, which may come later, during a
                    // wait step, if the plugin replies asynchronously.
                    messenger.deliver(channel, method, args, object : MethodChannel.Result {
                        override fun success(result: Any?) = println("reply $channel $method success ${json(result)}")
                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                            println("reply $channel $method error $errorCode $errorMessage ${json(errorDetails)}")
                        override fun notImplemented() = println("reply $channel $method notImplemented")
                    })
                }
                step.has("view") -> {
                    val type = step.getString("view")
                    val id = step.getInt("id")
                    val view = registry.create(type, activity, id, args)
                    // the engine shows the view on screen
                    activity.addContentView(view.view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                    println("view $type $id ${view.view.javaClass.name}")
                }
                step.has("wait") -> runMainLooper(step.getLong("wait"), activity)
                // the engine detaches the plugins from the activity, or attaches them again
                step.has("activity") -> {
                    println("activity ${step.getString("activity")}")
                    plugins.filterIsInstance<ActivityAware>().forEach {
                        // Any value other than detach reattaches with the same binding.
                        if (step.getString("activity") == "detach") it.onDetachedFromActivity() else it.onAttachedToActivity(activityBinding)
                    }
                }
            }
            // Activities started by this step are created before the next line runs.
            runActivities(activity)
        }
        // The final 2 seconds let delayed replies and events print before done.
        runMainLooper(2000, activity)
        println("done")
    }

    companion object {
        /** JSON as StandardMessageCodec would decode it: objects, arrays, Int, Long, Double. */
        fun decode(value: Any?): Any? = when (value) {
            // Both Kotlin null and JSONObject.NULL become null, as Dart null would arrive.
            null, JSONObject.NULL -> null
            is JSONObject -> HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = decode(value.get(it)) } }
            is JSONArray -> ArrayList<Any?>().also { list -> for (i in 0 until value.length()) list.add(decode(value.get(i))) }
            else -> value
        }

        /**
         * Strings are quoted and everything else goes through wrap; for example, the string x
         * prints as "x", and a map with a = 1 prints as {"a":1}.
         */
        fun json(value: Any?): String = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            else -> JSONObject.wrap(value).toString()
        }
    }
}
