/*
 * Runs one HTTP request per load call on a new thread. Subclasses set the fields, and task reads
 * the answer into the response. Timeouts and other errors are written into the response instead of
 * being thrown, so the listener still gets a response on every path once the thread runs.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPOutputStream
import org.json.JSONObject

/**
 * One HTTP request on its own thread. Subclasses read the body in task(); the listener always
 * gets the response, with requestUrl set, on that thread.
 */
abstract class GlossomAdsLoader {
    interface OnLoaderFinishListener {
        fun finishLoad(response: GlossomAdsResponse?)
    }

    enum class HttpMethod { GET, POST }

    protected var mListener: OnLoaderFinishListener? = null
    protected var mUrl: String? = null
    protected var mHttpMethod: HttpMethod = HttpMethod.GET
    /**
     * Both timeouts are in milliseconds, 15 seconds each.
     */
    protected var mReadTimeout: Int = 15000
    protected var mConnectionTimeout: Int = 15000
    /**
     * Any non-zero value gzips a POST body and sends a gzip Content-Encoding header.
     */
    protected var mBodyCompression: Int = 0
    protected var mParamsString: String? = null
    protected var mParams: Map<String, String>? = null
    protected var mJsonObject: JSONObject? = null

    /**
     * Written on the request thread and read by cancel on another thread, which is why it is
     * volatile.
     */
    @Volatile
    private var connection: HttpURLConnection? = null

    abstract fun task(connection: HttpURLConnection?, data: GlossomAdsResponse?, body: String?)

    fun load(): Boolean {
        // Without a URL nothing starts and the call returns false; true only means the thread
        // started, not that the request succeeded.
        val url = mUrl ?: return false
        return try {
            Thread { request(url) }.start()
            true
        } catch (e: Exception) {
            false
        }
    }

    fun cancel() {
        // Disconnecting from another thread makes a blocked read throw, and request records that
        // as an error; before a connection exists, this does nothing.
        connection?.disconnect()
    }

    private fun request(url: String) {
        val response = GlossomAdsResponse()
        response.requestUrl = url
        var c: HttpURLConnection? = null
        try {
            c = URL(url).openConnection() as HttpURLConnection
            connection = c
            c.requestMethod = mHttpMethod.name
            c.readTimeout = mReadTimeout
            c.connectTimeout = mConnectionTimeout
            // A raw params string is sent in place of the JSON object when both are set.
            val body = mParamsString ?: mJsonObject?.toString()
            // A GET never writes a body, even when one is set.
            if (mHttpMethod == HttpMethod.POST && body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                if (mBodyCompression != 0) c.setRequestProperty("Content-Encoding", "gzip")
                val out = if (mBodyCompression != 0) GZIPOutputStream(c.outputStream) else c.outputStream
                // use closes the stream, which for gzip also writes the trailer, before task reads
                // the answer.
                out.use { it.write(body.toByteArray()) }
            }
            task(c, response, body)
        } catch (e: SocketTimeoutException) {
            response.isTimeout = true
            response.errorMessage = e.toString()
        } catch (e: Exception) {
            // getInputStream throws for a 4xx or 5xx answer.
            response.errorMessage = e.toString()
            try {
                // The status is read again here because a failed body read can still leave a
                // status code; if this read fails too, the code stays 0.
                c?.let { response.responseCode = it.responseCode }
            } catch (_: Exception) {
            }
        } finally {
            // The connection is closed before the listener is called, so task must read everything
            // it needs.
            c?.disconnect()
        }
        mListener?.finishLoad(response)
    }
}
