/*
 * Keeps a named, thread-safe queue of JSON objects mirrored to a file named after the queue with a
 * ".q" suffix in the app cache directory, so queued items outlive the process. getInstance hands
 * out one queue per name and creates it on the first request. Construction reads any existing file
 * back through loadFromFile. Every mutating call, and peek, rewrites the whole file from
 * serialize() through flush, which separates objects with the #CYTAZO_EVENT_QUEUE marker. Reading
 * the file splits on that same marker, so the two must stay in step.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Handler

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

import org.json.JSONObject

class GlossomAdsFileBasedQueue private constructor(name: String, dir: String, handler: Handler?): ConcurrentLinkedQueue<JSONObject>() {
    companion object {
        /**
         * Registry keyed by queue name, created lazily inside the synchronized getInstance.
         */
        private var instances: ConcurrentHashMap<String, GlossomAdsFileBasedQueue>? = null

        @JvmStatic
        @Synchronized
        fun getInstance(name: String, context: Context?, handler: Handler?): GlossomAdsFileBasedQueue? {
            if (instances == null) {
                instances = ConcurrentHashMap()
            }
            instances?.let { i ->
                if (i.containsKey(name)) {
                    i[name]?.let { return it }
                }

                context?.let { c ->
                    val dir = c.applicationContext.cacheDir.absolutePath
                    val queue = GlossomAdsFileBasedQueue(name, dir, handler)
                    i.put(name, queue)
                    return queue
                }
            }

            return null
        }

        /**
         * Lines are joined without separators, which works because each object was written as
         * single-line JSON. The text is then split on the marker and blank pieces are skipped. Any
         * read or parse failure stops loading but keeps the objects already offered. Each offer
         * goes through the overridden offer, so the file is rewritten after every restored object.
         */
        private fun loadFromFile(queue: GlossomAdsFileBasedQueue) {
            try {
                if (!queue.getFilePath().isBlank()) {
                    val fis = FileInputStream(queue.getFilePath())
                    val br = BufferedReader(InputStreamReader(fis))
                    var str = ""
                    var line = br.readLine()
                    while (line != null) {
                        str += line
                        line = br.readLine()
                    }
                    br.close()

                    if (!str.isBlank()) {
                        val strArray: List<String> = str.split("#CYTAZO_EVENT_QUEUE")

                        strArray.forEach { s ->
                            if (!s.isBlank()) {
                                val jo = JSONObject(s)
                                queue.offer(jo)
                            }
                        }
                    }
                }
            } catch (ignore: Exception) {
                return
            }
        }

    }


    private var file: File? = null

    init {
        file = File(dir, "$name.q")

        // The existing file is loaded here, before anything can be added and flushed over it.
        if (file != null && file!!.exists()) {
            loadFromFile(this)
        }
    }

    /**
     * Deleting the file means a later constructor for this name starts empty. The next flush
     * recreates the file.
     */
    override fun clear() {
        super.clear()

        file?.let {
            it.delete()
        }
    }

    /**
     * Two objects give {"a":1}#CYTAZO_EVENT_QUEUE{"b":2}#CYTAZO_EVENT_QUEUE.
     */
    fun serialize(): String {
        // The objects are serialized in the order in which the iterator returns them
        var ret = ""
        for (obj in this.iterator()) {
            // Add '#CYTAZO_EVENT_QUEUE' token to split my string
            ret += "$obj#CYTAZO_EVENT_QUEUE"
        }

        return ret
    }

    /**
     * Replaces the file contents with the full serialized queue, creating missing parent
     * directories and the file first. On a write failure it calls itself with count + 1 while
     * count is below 3, so a call starting from 0 makes at most four attempts. The monitor on the
     * file is reentrant, so the nested call does not block.
     */
    fun flush(count: Int = 0) {
        file?.let{ f ->
            synchronized(f) {
                if (!f.exists()) {
                    LogUtil.detail("cytazo", "GlossomAdsFileBasedQueue file is not exists. make: ${f.path}")

                    f.parentFile?.let { pf ->

                        if (!pf.exists()) {
                            pf.mkdirs()
                        }
                    }

                    try {
                        f.createNewFile()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                try {
                    FileWriter(file).use { it.write(serialize()) }
                } catch (e: Exception) {
                    if (count < 3) {
                        LogUtil.detail("cytazo", "GlossomAdsFileBasedQueue cannot write ${f.path}, retry: $count")
                        flush(count + 1)
                    }

                    LogUtil.detail("cytazo", "GlossomAdsFileBasedQueue cannot write ${f.path}")
                }
            }
        }

    }

    override fun add(element: JSONObject): Boolean {
        val ret = super.add(element)
        flush()

        return ret
    }

    override fun contains(element: JSONObject): Boolean {
        return super.contains(element)
    }

    override fun offer(element: JSONObject): Boolean {
        val ret = super.offer(element)
        flush()

        return ret
    }

    /**
     * peek leaves the queue unchanged but still rewrites the file.
     */
    override fun peek(): JSONObject? {
        val ret = super.peek()
        flush()

        return ret
    }

    override fun poll(): JSONObject? {
        val ret = super.poll()
        flush()

        return ret
    }

    override fun remove(element: JSONObject): Boolean {
        val ret = super.remove(element)
        flush()

        return ret
    }

    override fun remove(): JSONObject? {
        val ret = super.remove()
        flush()

        return ret
    }

    fun getFilePath(): String {
        // An empty path makes loadFromFile skip reading.
        return file?.path ?: ""
    }

}
