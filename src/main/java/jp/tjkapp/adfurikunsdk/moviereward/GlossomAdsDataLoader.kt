/*
 * Reads an HTTP response for the Glossom loading flow. The constructors copy the listener, URL,
 * method, both timeouts (default 15000) and a compression flag into inherited fields. task reads
 * the body into a GlossomAdsResponse. The second constructor also takes a raw parameter string and
 * nulls mParams and mJsonObject.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection

class GlossomAdsDataLoader : GlossomAdsLoader {

    internal constructor(
        listener: OnLoaderFinishListener?,
        url: String?,
        httpMethod: HttpMethod,
        readTimeout: Int = 15000,
        connectionTimeout: Int = 15000,
        bodyCompression: Int = 0) {
        mListener = listener
        mUrl = url
        mHttpMethod = httpMethod
        mReadTimeout = readTimeout
        mConnectionTimeout = connectionTimeout
        mBodyCompression = bodyCompression
    }

    internal constructor(
        listener: OnLoaderFinishListener?,
        url: String?,
        httpMethod: HttpMethod,
        paramsString: String?,
        readTimeout: Int = 15000,
        connectionTimeout: Int = 15000,
        bodyCompression: Int = 0) {
        mListener = listener
        mUrl = url
        mHttpMethod = httpMethod
        mParamsString = paramsString
        mParams = null
        mJsonObject = null
        mReadTimeout = readTimeout
        mConnectionTimeout = connectionTimeout
        mBodyCompression = bodyCompression
    }

    /**
     * With a null connection the response object is left untouched.
     */
    override fun task(connection: HttpURLConnection?, data: GlossomAdsResponse?, body: String?) {
        var reader: BufferedReader? = null

        try {
            if (connection != null) {
                reader =
                    BufferedReader(InputStreamReader(connection.getInputStream(), "UTF-8"))

                var line: String?
                val sb = StringBuilder()
                // readLine drops line terminators, so a multi-line body is joined with no
                // newlines.
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }

                data?.setData(sb.toString())

                data?.setResponseCode(connection.getResponseCode())
                // Body and code are stored, but success is set only for exactly 200, so 201 or 204
                // stay unsuccessful.
                if (data?.getResponseCode() == 200) {
                    data?.setSuccess(true)
                }
            }
        } finally {
            // The reader is closed even when reading throws, and the exception still reaches the
            // caller.
            GlossomAdsUtils.close(reader)
        }
    }
}
