/*
 * Tracks the page a WebView is loading and reports its lifecycle to optional listeners. When a
 * load starts, it stores the URL without its fragment, injects every script from JsScripts, and
 * signals "loading". Finish and error callbacks report only when their URL, also without its
 * fragment, matches that stored value. Navigation to listed custom schemes is consumed and
 * reported, and other navigations can be decided by urlInterceptor.
 */
package app.webview

import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URI
import java.net.URISyntaxException

class PageWebViewClient() : WebViewClient() {
    var customSchemes = listOf<String>()
    var currentUrl: String? = null
    var pageStateListener: ((String, Boolean) -> Unit)? = null
    var customSchemeListener: ((String) -> Unit)? = null
    var pageLoadedListener: ((String, Int) -> Unit)? = null
    var errorListener: ((String, Int) -> Unit)? = null
    var urlInterceptor: ((String) -> Boolean)? = null

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        currentUrl = try {
            val uri = URI(url!!)
            URI(uri.scheme, uri.authority, uri.path, uri.query, null).toString()
        } catch (e: URISyntaxException) {
            url
        }
        super.onPageStarted(view, url, favicon)
        //Run JavaScript in page's context
        if (view != null) {
            // Scripts are injected again at every page start, because each new document starts
            // without them.
            for (script in JsScripts.scripts.all()) {
                view.evaluateJavascript(script) { value -> onJsEvaluated(value) }
            }
        }
        // True marks the page as loading; the finish and error handlers send false.
        pageStateListener?.invoke(url!!, true)
    }

    fun onJsEvaluated(value: String?) {
        // Script results are not used
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return super.shouldOverrideUrlLoading(view, url)
    }


    override fun shouldOverrideUrlLoading(view: WebView, pRequest: WebResourceRequest): Boolean {
        // A navigation whose scheme is listed never loads in the WebView, and only the listener
        // sees its URL.
        if (customSchemes.contains(pRequest.url.scheme!!)) {
            customSchemeListener?.invoke(pRequest.url.toString())
            return true
        } else {
            val interceptor = urlInterceptor
            // When set, the interceptor's return value alone decides, and true stops the load.
            if (interceptor != null) return interceptor.invoke(pRequest.url.toString())
            return super.shouldOverrideUrlLoading(view, pRequest)
        }
    }


    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Cookies are written to storage after each finished load.
        CookieManager.getInstance().flush()
        // A finish whose URL differs from the page that started is ignored, and a matching one is
        // reported with a fixed status of 200.
        if (currentUrl == withoutFragment(url!!)) {
            pageLoadedListener?.invoke(url, 200)
            pageStateListener?.invoke(url, false)
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        val url = request.url.toString()
        CookieManager.getInstance().flush()
        // HTTP errors from requests other than the current page, such as subresources, are ignored
        // here.
        if (currentUrl == withoutFragment(url)) {
            errorListener?.invoke(url, errorResponse.statusCode)
            pageStateListener?.invoke(url, false)
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)
        val url = request.url.toString()
        CookieManager.getInstance().flush()
        // As with HTTP errors, only a failure of the current page is reported, here with the
        // WebView error code.
        if (currentUrl == withoutFragment(url)) {
            errorListener?.invoke(url, error.errorCode)
            pageStateListener?.invoke(url, false)
        }
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    /**
     * The url as onPageStarted keeps it in currentUrl: without its fragment, or as given when it
     * doesn't parse.
     */
    private fun withoutFragment(url: String): String = try {
        val uri = URI(url)
        URI(uri.scheme, uri.authority, uri.path, uri.query, null).toString()
    } catch (e: URISyntaxException) {
        url
    }
}
