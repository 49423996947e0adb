/*
 * Exercises PageWebViewClient and JsChromeClient on a Robolectric WebView by calling their
 * callbacks directly. Every listener call is recorded as a string in seen. The page tests pin down
 * which URLs count as the current page: finish and error events for other pages are dropped, and
 * each reported error is followed by a not-loading state. The scheme test checks that
 * custom-scheme and intercepted URLs are overridden. The dialog test routes JS alerts and confirms
 * through a MethodChannel on an in-process messenger that answers from a queue of replies.
 */
package app.webview

import android.app.Activity
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import io.flutter.plugin.common.InProcessMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewClientsTest {
    private val webView = WebView(Robolectric.buildActivity(Activity::class.java).setup().get())
    private val seen = mutableListOf<String>()
    /**
     * Each listener appends a tagged line, so a single list shows the order of callbacks across
     * all kinds.
     */
    private val client = PageWebViewClient().apply {
        customSchemes = listOf("app")
        pageStateListener = { url, loading -> seen += "state $url $loading" }
        pageLoadedListener = { url, status -> seen += "loaded $url $status" }
        errorListener = { url, code -> seen += "error $url $code" }
        customSchemeListener = { url -> seen += "scheme $url" }
    }

    /**
     * A minimal main-frame GET request with no headers; only the URL differs between uses.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun pageLoadReportsStateAndLoaded() {
        client.onPageStarted(webView, "https://a.test/p?q=1#top", null)
        client.onPageFinished(webView, "https://a.test/p?q=1#other")
        client.onPageFinished(webView, "https://a.test/elsewhere")
        // A finish whose fragment differs still matches the started page, so it reports loaded
        // with status 200 and then a false state; the finish for /elsewhere adds nothing.
        assertEquals(listOf("state https://a.test/p?q=1#top true", "loaded https://a.test/p?q=1#other 200",
            "state https://a.test/p?q=1#other false"), seen)
    }

    @Test
    fun errorsAreReportedForTheCurrentPageOnly() {
        client.onPageStarted(webView, "https://a.test/p#x", null)
        seen.clear()
        val response = WebResourceResponse("text/html", "utf-8", 500, "Error", emptyMap(), null)
        client.onReceivedHttpError(webView, request("https://a.test/img.png"), response)
        client.onReceivedHttpError(webView, request("https://a.test/p"), response)
        // The image error is dropped because it is not the current page. The page's own 500 is
        // reported with the request's URL and is followed by a false loading state.
        assertEquals(listOf("error https://a.test/p 500", "state https://a.test/p false"), seen)
    }

    @Test
    fun aPageWhoseUrlDoesNotParseStillReportsItsLoadAndErrors() {
        val url = "https://a.test/a b"
        client.onPageStarted(webView, url, null)
        client.onPageFinished(webView, url)
        client.onReceivedHttpError(webView, request(url), WebResourceResponse("text/html", "utf-8", 404, "Not found", emptyMap(), null))
        client.onReceivedError(webView, request(url), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "down"
        })
        // Even with a space in the URL, every event still comes through: the finish reports 200,
        // and both the HTTP 404 and the error code -2 are each followed by a false state.
        assertEquals(listOf("state $url true", "loaded $url 200", "state $url false", "error $url 404", "state $url false",
            "error $url -2", "state $url false"), seen)
    }

    @Test
    fun customSchemesAreBlockedAndReported() {
        // The app scheme is in customSchemes, so loading is overridden and customSchemeListener is
        // told; plain https is allowed through.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("app://buy?id=3")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://a.test/next")))
        // The interceptor blocks by its own rule without a scheme report, which is why seen ends
        // with only the app URL.
        client.urlInterceptor = { url -> url.contains("block") }
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://a.test/block")))
        assertEquals(listOf("scheme app://buy?id=3"), seen)
    }

    @Test
    fun dialogsFollowTheDartReply() {
        // Replies are taken in order: true for the alert, the string "true" for the first confirm,
        // and null for the second.
        val replies = ArrayDeque<Any?>(listOf(true, "true", null))
        val calls = mutableListOf<String>()
        val messenger = InProcessMessenger { channel, method, args, callback ->
            calls += "$channel $method $args"
            callback?.success(replies.removeFirst())
        }
        val chrome = JsChromeClient(MethodChannel(messenger, "web"))
        val results = List(4) { JsResult {} }
        assertTrue(chrome.onJsAlert(webView, "u", "hi", results[0]))
        assertTrue(chrome.onJsConfirm(webView, "u", "sure?", results[1]))
        chrome.onJsConfirm(webView, "u", "sure?", results[2])
        // The error path of a ResultCallback calls its function with false, so it cancels the
        // result it drives.
        JsChromeClient.ResultCallback { if (it) results[3].confirm() else results[3].cancel() }.error("E", null, null)
        assertTrue(results[0].result)
        // Only the alert ends confirmed; the string reply, the null reply and the error callback
        // all cancel.
        assertEquals(listOf(false, true, true, true), results.map { shadowOf(it).wasCancelled() })
        chrome.onConsoleMessage(ConsoleMessage("warn", "s.js", 1, ConsoleMessage.MessageLevel.WARNING))
        chrome.onConsoleMessage(ConsoleMessage("bad", "s.js", 2, ConsoleMessage.MessageLevel.ERROR))
        // The warning is not sent over the channel; the error reaches onJsError as a map of
        // message, line and source URL.
        assertEquals("web onJsError {message=bad, line=2, url=s.js}", calls.last())
        // Four channel calls in total: the alert, the two confirms and the one console error.
        assertEquals(4, calls.size)
    }
}
