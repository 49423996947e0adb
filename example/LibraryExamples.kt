/*
 * Drives three library pieces directly, with Robolectric standing in for the platform, and prints
 * what each one does. webView calls PageWebViewClient and JsChromeClient in the order a page load
 * would, while an in-process messenger plays the Dart side. mutex makes two coroutines on one
 * thread contend for a MutexImpl. gate flips the network state and the permission under
 * AndroidTransportGate.
 */
import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import app.sync.Mutexes
import app.webview.JsChromeClient
import app.webview.PageWebViewClient
import io.flutter.plugin.common.InProcessMessenger
import io.flutter.plugin.common.MethodChannel
import io.sentry.NoOpLogger
import io.sentry.android.core.AndroidTransportGate
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** One short example for each library piece; each does the host's part and no more. */
object LibraryExamples {
    /** The WebView engine's part: drives the clients' callbacks as a page loads and runs scripts. */
    fun webView() {
        // The Dart side confirms an alert (true) and answers a confirm with a non-Boolean.
        val messenger = InProcessMessenger { channel, method, args, callback ->
            println("event $channel $method ${ExampleHost.json(args)}")
            callback?.success(if (method == "onJsAlert") true else "yes")
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val webView = WebView(activity)
        val client = PageWebViewClient().apply {
            customSchemes = listOf("app")
            pageStateListener = { url, loading -> println("page state $url loading=$loading") }
            pageLoadedListener = { url, status -> println("page loaded $url $status") }
            errorListener = { url, code -> println("page error $url $code") }
            customSchemeListener = { url -> println("custom scheme $url") }
        }
        // The chrome client sends its JavaScript callbacks as methods on this channel, so they
        // reach the messenger lambda above.
        val chrome = JsChromeClient(MethodChannel(messenger, "app/webview"))
        webView.webViewClient = client
        webView.webChromeClient = chrome

        val page = "https://site.test/shop?item=1#top"
        println("engine: page starts $page")
        client.onPageStarted(webView, page, null)
        println("engine: page finishes")
        client.onPageFinished(webView, page)
        println("engine: HTTP 404 on the page, then on an image")
        // The first 404 is on the page URL without its fragment and the second is on an image, so
        // the output shows how the client treats each.
        client.onReceivedHttpError(webView, request("https://site.test/shop?item=1"), response(404))
        client.onReceivedHttpError(webView, request("https://site.test/logo.png"), response(404))
        println("engine: link app://open?id=7 blocked=" + client.shouldOverrideUrlLoading(webView, request("app://open?id=7")))
        println("engine: console error")
        chrome.onConsoleMessage(ConsoleMessage("x is undefined", page, 12, ConsoleMessage.MessageLevel.ERROR))
        // The listener is empty, so outcome reads the state through the Robolectric shadow rather
        // than through a callback.
        val alert = JsResult {}
        chrome.onJsAlert(webView, page, "Saved", alert)
        println("alert " + outcome(alert))
        val confirm = JsResult {}
        chrome.onJsConfirm(webView, page, "Leave?", confirm)
        println("confirm " + outcome(confirm))
    }

    /**
     * runBlocking runs both coroutines on one thread, so they switch only at yield and at a
     * suspending lock.
     */
    fun mutex() = runBlocking {
        val mutex = Mutexes.createMutex()
        val jobs = listOf("first", "second").map { owner ->
            launch {
                println("$owner locks")
                // Traced run: first locks at once and yields. second then suspends in lock, which
                // turns the state into a queue. first's unlock as second fails its owner check,
                // and its own unlock hands the lock to second. second's wrong unlock fails the
                // same way, and its real unlock frees the lock, so the last line prints
                // locked=false.
                mutex.lock(owner)
                println("$owner holds the lock, locked=${mutex.isLocked}")
                yield()
                try {
                    mutex.unlock(if (owner == "first") "second" else "first")
                } catch (e: IllegalStateException) {
                    println("unlock by the wrong owner fails: ${e.message}")
                }
                mutex.unlock(owner)
                println("$owner unlocked")
            }
        }
        jobs.forEach { it.join() }
        println("locked=${mutex.isLocked}")
    }

    fun gate() {
        val app = RuntimeEnvironment.getApplication()
        val gate = AndroidTransportGate(app, NoOpLogger.getInstance())
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The permission is granted first so that isConnected reads the shadowed network info.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        for (state in listOf(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.DetailedState.DISCONNECTED)) {
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                state, ConnectivityManager.TYPE_WIFI, 0, true, state == NetworkInfo.DetailedState.CONNECTED))
            println("network $state: isConnected=${gate.isConnected()}")
        }
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        println("no ACCESS_NETWORK_STATE permission: isConnected=${gate.isConnected()}")
    }

    /**
     * Every request is a main-frame GET with a user gesture, so only the URL differs between
     * calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun response(status: Int) = WebResourceResponse("text/html", "utf-8", status, "Error", emptyMap(), null)

    private fun outcome(result: JsResult) =
        if (shadowOf(result).wasCancelled()) "cancelled" else if (result.result) "confirmed" else "pending"
}
