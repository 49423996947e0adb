/*
 * Queues analytics events in files and sends them over HTTP, one at a time, on a single lazily
 * started handler thread. A sendEvent call fills the URL placeholders, then either sends at once
 * or posts addEvent, which writes a JSON record to the event queue and calls sendNextEvent.
 * sendNextEvent copies the queue head into currentEvent and starts a loader. The shared finish
 * listener then removes the record, retries it in place with growing waits, or moves it to the
 * retry queue, which retryQueueTask drains back into the event queue. initialize must run first,
 * because the queues and replaceParams stay null until it does.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import android.os.HandlerThread
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Event sender backed by three file-based queues: "event" for pending sends, "retry_event" for
 * failures that wait a fixed interval, and "discarded_event" for logs sent later through
 * CytazoEventSender. Queue work is posted to one HandlerThread. Only one request is in flight
 * at a time: RUNNING blocks sendNextEvent until the loader callback ends the event.
 */
object GlossomAdsEventTracker {

    /**
     * The public sendEvent overloads always pass POST, so GET only reaches a request through a
     * record or through defaultSendType.
     */
    const val SEND_TYPE_GET = "GET"
    const val SEND_TYPE_POST = "POST"

    /**
     * sendCurrentEvent uses this only when a record's sendType is null or blank;
     * initialize(sendType) changes it only for exactly "GET" or "POST".
     */
    private var defaultSendType = SEND_TYPE_GET

    /**
     * RUNNING is set before a request and stops sendNextEvent from starting another. It returns to
     * IDLE in finishCurrentEvent or after a failed load. PAUSE, set by onPause, keeps
     * isSendingBlocked true and stops finishCurrentEvent from scheduling the next send until
     * onResume.
     */
    private var trackerStat = TrackerStat.IDLE
    private var eventListener: GlossomAdsEventListener? = null
    /**
     * All three queues stay null until initialize. Until then, adds, trims and drains do nothing
     * and nothing is sent.
     */
    private var eventQueue: GlossomAdsFileBasedQueue? = null
    private var retryQueue: GlossomAdsFileBasedQueue? = null
    private var discardedQueue: GlossomAdsFileBasedQueue? = null

    /**
     * In-place retries stop when the count stored before an attempt reaches this value. With 5, a
     * record gets its first send plus five retries, and the sixth failure finishes it.
     */
    private var maxRetryCount = 5
    /**
     * Seconds. The in-place wait is n*n*retrySleepTime seconds, where n is the stored count before
     * it is incremented. With 30, n=0 waits 0 s, n=1 waits 30 s, n=2 waits 120 s and n=4 waits 480
     * s.
     */
    private var retrySleepTime = 30
    /**
     * trimQueue drops one head entry when a queue holds more than this after an add. With 500, the
     * 501st add brings the queue back to 500.
     */
    private var maxQueuingEventCount = 500

    /**
     * Set when a record with a URL is sent. sendNextEvent uses it to hold back the same record for
     * 3 seconds.
     */
    private var lastSendTime: Long = 0
    /**
     * The record being sent. It stays in the file queue until finishCurrentEvent removes it, so
     * the getters below read it while the request is in flight and inside the finish callback.
     */
    private var currentEvent: JSONObject? = null
    /**
     * The retry-queue head that retryQueueTask is waiting on; it is cleared once the record is
     * moved.
     */
    private var currentRetryEvent: JSONObject? = null

    private var eventHandler: Handler? = null

    /**
     * Created once and shared by every queued send, so its outcome logic always acts on whatever
     * currentEvent holds when the loader calls back.
     */
    private var loaderFinishListener: GlossomAdsLoader.OnLoaderFinishListener? = null

    /**
     * initialize replaces this with an empty map on every call, and the replace-param setters do
     * nothing before that.
     */
    private var replaceParams: HashMap<String,String>? = null

    /**
     * In megabytes: deleteOversizedFiles compares file length in KB against this value times 1024.
     */
    private var maxFileSize: Float = 1.0F

    // イベントログに出力するステータス統計値
    private val startTime: Long = System.currentTimeMillis()
    /**
     * Stamped just before the loader starts. The finish listener subtracts it to get lastLatency
     * in seconds.
     */
    private var lastRequestTime: Long  = 0
    /**
     * Counts successful queued sends that had a URL. It is never reset and is reported in
     * statistics.
     */
    private var incrementCount: Int = 0
    /**
     * Grows by one when an in-place retry reaches maxRetryCount for a record that has a URL.
     */
    private var failedEventCount: Int = 0
    /**
     * These last* values and lastErrorReason go into the next outgoing body that has an "event"
     * object, and addStatistics then resets them to empty. lastLatency is never reset.
     */
    private var lastFailedEventId: String = ""
    private var lastFailedEventType: String = ""
    private var lastEventId: String = ""
    private var lastEventType: String = ""
    private var lastLatency: Float = 0F
    private var lastErrorReason: String = ""

    /**
     * IDLE allows a send, RUNNING means one request or in-place retry owns the tracker, and PAUSE
     * means sending was stopped by onPause.
     */
    enum class TrackerStat {
        IDLE, RUNNING, PAUSE
    }

    /**
     * These are fixed instances, so onPause and scheduleRetryQueue can cancel them with
     * removeCallbacks.
     */
    private val sendNextEventTask = Runnable { sendNextEvent() }
    private val retryEventTask = Runnable { retryEvent() }

    /**
     * Runs on the handler thread and handles only the retry-queue head. When the head is due, it
     * moves the record to the event queue and reposts itself right away. When it is not due yet,
     * it reposts itself after the remaining wait. An exception, such as a non-numeric
     * next_retry_time, ends the chain until scheduleRetryQueue posts it again.
     */
    private val retryQueueTask = object : Runnable {
        override fun run() {
            try {
                val queue = retryQueue ?: return
                if (queue.isEmpty()) return
                if (currentRetryEvent == null) {
                    currentRetryEvent = queue.peek()
                }
                val retryEvent = currentRetryEvent ?: return
                val now = System.currentTimeMillis()
                // A record without next_retry_time gets the current time as its default and is
                // treated as due.
                val nextRetryTimeStr = retryEvent.optString("next_retry_time",now.toString())
                val nextRetryTime = nextRetryTimeStr.toLong()
                if (now >= nextRetryTime) {
                    eventQueue?.let{
                        it.add(retryEvent)
                        trimQueue(it)
                        getEventHandler()?.post(sendNextEventTask)
                    }
                    // The count is taken before the remove below, so it includes this record.
                    // Three pending records give resend_event_count "3".
                    postResendEvent(queue.size)
                    queue.remove(retryEvent)
                    currentRetryEvent = null
                    // Posting itself again lets the chain drain further due records without
                    // waiting.
                    getEventHandler()?.post(this)
                } else {
                    // RetryQueueをチェック
                    val diff = nextRetryTime - now
                    // Records behind the head are not looked at until the head is moved. For
                    // example, a head due in 30 000 ms delays the whole queue by 30 s, even if a
                    // later record is due sooner.
                    getEventHandler()?.postDelayed(this, if (diff > 0) diff else 0)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Chooses the outcome of a queued send. On success, or on a failure with a blank URL, the
     * record is finished. On a failure with a positive retry_interval, a copy goes to the retry
     * queue and the record is finished. On any other failure, the record is retried in place. A
     * null response counts as a failure with a blank URL.
     */
    private fun getLoaderFinishListener(): GlossomAdsLoader.OnLoaderFinishListener {
        if (loaderFinishListener == null) {
            loaderFinishListener = object : GlossomAdsLoader.OnLoaderFinishListener {
                override fun finishLoad(response: GlossomAdsResponse?) {
                    val requestUrl = response?.requestUrl ?: ""
                    val responseCode = response?.responseCode ?: 0
                    val isTimeout = response?.isTimeout ?: false
                    val isSuccess = response?.isSuccess ?: false

                    // Latencyの計算
                    if(!requestUrl.isBlank()) {
                        val currentTime = System.currentTimeMillis()
                        // A request stamped at 10 000 ms that finishes at 10 250 ms gives a
                        // latency of 0.25.
                        lastLatency = (currentTime - lastRequestTime).toFloat() / 1000F
                    }

                    if (isTimeout || !isSuccess) {
                        // 送信失敗
                        val reason = response?.errorMessage ?: ""
                        LogUtil.detail("cytazo", "failed to send event url = " + GlossomAdsUtils.decode(requestUrl) + ", reason = " + reason)
                        if (!requestUrl.isBlank()) {
                            lastErrorReason = reason
                            // エラーイベント情報の更新
                            lastFailedEventId = getEventId()
                            lastFailedEventType = requestUrl
                            // Retry interval
                            val retryInterval = getRetryInterval()
                            if (retryInterval > 0) {
                                // postRetryEvent captures currentEvent before finishCurrentEvent
                                // clears it, so this call has to come first.
                                postRetryEvent(reason, retryInterval)
                                finishCurrentEvent()
                                return
                            } else {
                                // Retryする
                                GlossomAdsPreferencesUtil.setInt(CytazoSdk.appContext, "GlossomAdsLibrary", "response_code", responseCode)
                                GlossomAdsPreferencesUtil.setBoolean(CytazoSdk.appContext, "GlossomAdsLibrary", "is_timeout", isTimeout)
                                // trackerStat stays RUNNING and currentEvent stays set, so
                                // sendNextEvent starts no other record while the retry is pending.
                                retryCurrentEvent()
                            }
                        } else {
                            // リトライしない場合
                            eventListener?.let {
                                val decodeUrl = GlossomAdsUtils.decode(requestUrl)
                                // A blank decoded URL skips only the listener callback;
                                // finishCurrentEvent below still runs.
                                if (decodeUrl.isBlank()){
                                    LogUtil.detail("cytazo","send finish event failed. decoded url is null")
                                    return@let
                                }
                                it.onFinishEvent(decodeUrl, false, getUniqueId())
                            }
                            finishCurrentEvent()
                        }
                    } else {
                        // 送信完了
                        if (!requestUrl.isBlank()) {
                            // キューイベント数の更新
                            incrementCount++
                            lastEventId = getEventId()
                            lastEventType = requestUrl
                        }
                        eventListener?.let {
                            val decodeUrl = GlossomAdsUtils.decode(requestUrl)
                            if (decodeUrl.isBlank()){
                                LogUtil.detail("cytazo","send finish event failed. decoded url is null")
                                return@let
                            }
                            it.onFinishEvent(decodeUrl, true, getUniqueId())
                        }
                        LogUtil.detail("cytazo", "send event url = " + GlossomAdsUtils.decode(requestUrl))
                        finishCurrentEvent()
                    }
                }
            }
        }
        // This is non-null, because it is assigned above on the first call.
        return loaderFinishListener!!
    }

    /**
     * Returns currentEvent if it is set. Otherwise it peeks at the queue head without removing it,
     * and returns null when there is no queue or the queue is empty.
     */
    @Synchronized
    private fun getCurrentEvent(): JSONObject? {
        var event = this.currentEvent
        if (event == null) {
            val queue = eventQueue
            if (queue != null && queue.size > 0) {
                event = queue.peek()
            }
        }
        return event
    }

    /**
     * Removes the record and resets the stored retry count, response code and timeout flag, so the
     * next record starts with no retry history. In PAUSE, trackerStat is left as it is and nothing
     * is scheduled; onResume restarts sending.
     */
    private fun finishCurrentEvent() {
        removeCurrentEvent()
        GlossomAdsPreferencesUtil.setInt(CytazoSdk.appContext, "GlossomAdsLibrary", "eventRetry", 0)
        GlossomAdsPreferencesUtil.setInt(CytazoSdk.appContext, "GlossomAdsLibrary", "response_code", -1)
        GlossomAdsPreferencesUtil.setBoolean(CytazoSdk.appContext, "GlossomAdsLibrary", "is_timeout", false)

        if (trackerStat == TrackerStat.PAUSE) {
            return
        }
        trackerStat = TrackerStat.IDLE
        getEventHandler()?.post(sendNextEventTask)
    }

    /**
     * Starts one HandlerThread on first use. Every task posted here, including queue writes, sends
     * and retry polling, runs in order on that thread.
     */
    fun getEventHandler(): Handler? {
        if (eventHandler == null) {
            val ht = HandlerThread("glossomAdsLibraryEvent")
            ht.start()
            val looper = ht.looper
            eventHandler = Handler(looper)
        }
        return eventHandler
    }

    /**
     * The value is stored as a string. When there is no current event, or the value is blank or
     * does not parse, the result is 0.
     */
    fun getBodyCompression(): Int {
        try {
            val currentEvent = this.currentEvent ?: return 0
            val compressionStr = currentEvent.optString("bodyCompression", "0")
            if (compressionStr.isBlank()) return 0
            return compressionStr.toInt()
        } catch (e: Exception) {}
        return 0
    }

    /**
     * The "pramString" key must match the one written by addEvent, saveDiscardedEvent,
     * addRetryEvent and resendRetryEvent.
     */
    fun getEventParams(): String? {
        return this.currentEvent?.optString("pramString", "")
    }

    /**
     * Like the getters around it, this returns null when there is no current event and "" when the
     * key is missing.
     */
    fun getUniqueId(): String? {
        return this.currentEvent?.optString("uniqueId", "")
    }

    fun getEventSendType(): String? {
        return this.currentEvent?.optString("sendType", "")
    }

    fun getEventUrl(): String? {
        return this.currentEvent?.optString("url", "")
    }

    /**
     * This is the failure time in epoch seconds, written only by addRetryEvent. Other records give
     * -1, so addStatistics reports the retry count for them instead.
     */
    fun getFailedTime(): Int {
        try {
            val currentEvent = this.currentEvent ?: return -1
            val failedTimeStr = currentEvent.optString("failed_time", "-1")
            if (failedTimeStr.isBlank()) return -1
            return failedTimeStr.toInt()
        } catch (e: Exception) {}
        return -1
    }

    /**
     * Reads "id" from the JSON in the record's params, and gives "" when the params are blank or
     * are not valid JSON.
     */
    fun getEventId(): String {
        try {
            val params = this.currentEvent?.optString("pramString", "") ?: ""
            val jsonObj: JSONObject
            if (!params.isBlank()) {
                jsonObj = JSONObject(params)
                return jsonObj.optString("id", "")
            }
        } catch (e: JSONException) {}
        return ""
    }

    fun getLastErrorReason(): String {
        try {
            return this.currentEvent?.optString("last_error_reason", "") ?: ""
        } catch (e: Exception) {}
        return ""
    }

    /**
     * In milliseconds. It gives -1 when there is no current event or the value is missing or not a
     * number, and -1 leads to an in-place retry.
     */
    fun getRetryInterval(): Long {
        try {
            val currentEvent = this.currentEvent ?: return -1L
            val retryInterval = currentEvent.optString("retry_interval", "-1")
            if (retryInterval.isBlank()) return -1L
            return retryInterval.toLong()
        } catch (e: Exception) {}
        return -1L
    }

    /**
     * Replaces every occurrence of a single key: the first entry the HashMap iterator yields. For
     * example, {"__UID__"→"a b"} turns "x?u=__UID__" into "x?u=" followed by encode("a b").
     */
    private fun appendFirstParam(url: String?, params: HashMap<String,String>?): String {
        if (url == null || url.isBlank()) return ""
        var data = url
        // 埋め込むパラメータが存在しない場合は何もせず返す
        if (params == null) return data

        val paramsIterator = params.entries.iterator()
        if (paramsIterator.hasNext()) {
            val param = paramsIterator.next()
            val key = param.key
            val value = param.value
            data = data.replace(key, GlossomAdsUtils.encode(value), false)
        }
        return data
    }

    /**
     * An unknown or blank sendType keeps the current default, and the full initialize runs in
     * every case.
     */
    fun initialize(sendType: String) {
        if (!sendType.isBlank()) {
            // sendTypeが正しい場合のみ設定
            if (SEND_TYPE_GET == sendType || SEND_TYPE_POST == sendType) {
                defaultSendType = sendType
            }
        }
        initialize()
    }

    /**
     * Clears the map and copies in the new entries, so earlier keys are dropped. A null argument
     * leaves the map unchanged.
     */
    fun setReplaceParam(params: HashMap<String,String>?) {
        if (params == null) return
        this.replaceParams?.clear()
        this.replaceParams?.putAll(params)
    }

    fun addReplaceParam(key: String, value: String) {
        this.replaceParams?.put(key,value)
    }

    fun removeReplaceParam(key: String?) {
        key?.let { this.replaceParams?.remove(it) }
    }

    /**
     * Runs on the handler thread through postEvent. It builds a flat string map, appends it to the
     * file queue and trims it, then calls sendNextEvent even if the add threw.
     */
    private fun addEvent(sendType: String, url: String?, key: String?, event: String?, uniqueId: String?, bodyCompression: Int, retry_interval: Long) {
        try {
            if (eventQueue != null) {
                val data = HashMap<String,String>()
                data.put("sendType", sendType)
                data.put("url", url ?: "")
                if (uniqueId != null && !uniqueId.isBlank()) data.put("uniqueId", uniqueId)
                // The body is stored only for POST, so a GET record loses it.
                if (SEND_TYPE_POST == sendType && key != null && !key.isBlank() && event != null && !event.isBlank()) {
                    data.put(key, event)
                }
                data.put("bodyCompression", "" + bodyCompression)
                data.put("retry_interval", retry_interval.toString())
                val obj = JSONObject(data)
                eventQueue?.let {
                    it.add(obj)
                    trimQueue(it)
                }
            }
        } catch (e: Exception) {}

        sendNextEvent()
    }

    /**
     * Posting to the handler keeps the file write on the queue thread.
     */
    fun addDiscardedEvent(params: String) {
        val handler = getEventHandler()
        handler?.post {
            saveDiscardedEvent(params)
        }
    }

    private fun saveDiscardedEvent(params: String) {
        try {
            discardedQueue?.let {
                val data = HashMap<String,String>()
                data.put("pramString", params)
                val obj = JSONObject(data)
                it.add(obj)
                trimQueue(it)
            }
        } catch (e: Exception) {}
    }

    /**
     * The lock covers only the post; the queue is drained later on the handler thread.
     */
    @Synchronized
    fun sendDiscardedEvent(getInfo: GetInfo) {
        val handler = getEventHandler()
        handler?.post {
            sendDiscardedEvents(getInfo)
        }
    }

    /**
     * Polls records one by one, removing each before it is sent. Setting mLatestGetInfo comes
     * before any sendEvent call. A record whose pramString is not JSON throws, which ends the loop
     * and leaves the later records in the queue.
     */
    private fun sendDiscardedEvents(getInfo: GetInfo) {
        try {
            val queue = discardedQueue ?: return
            if (queue.size > 0) {
                CytazoEventSender.mLatestGetInfo = getInfo
                var obj = queue.poll()
                while (obj != null) {
                    val params = JSONObject(obj.optString("pramString", ""))
                    if (!params.toString().isBlank()) {
                        val id = params.optString("id", "")
                        // When the record has no sdk_time_ms, the time of sending is used instead.
                        val sdk_time_ms = params.optLong("sdk_time_ms", System.currentTimeMillis())
                        val applicationLogs = params.optJSONArray("application_log")
                        if (applicationLogs != null) {
                            CytazoEventSender.sendEvent(applicationLogs, id, sdk_time_ms)
                        }
                    }
                    obj = queue.poll()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Removes at most one head entry per call. If setMaxQueuingEventCount lowers the limit, a
     * larger queue shrinks by one entry per add.
     */
    private fun trimQueue(queue: GlossomAdsFileBasedQueue) {
        try {
            val currentSize = queue.size
            if (currentSize > maxQueuingEventCount) {
                queue.remove()
            }
        } catch (e: Exception) {}
    }

    /**
     * Deletes a whole file, with every event in it, once it grows past the limit. With maxFileSize
     * 1.0, a file over 1 048 576 bytes is deleted. It checks the three ".q" files in the cache
     * directory named after the queues.
     */
    private fun deleteOversizedFiles() {
        try {
            maxFileSize = FileUtil.getEventMaxFileSize()
            val context = CytazoSdk.appContext ?: return
            val thresold = maxFileSize * 1024.0

            // イベントキューのファイルサイズを超えている場合には削除
            val eventFile = File(context.applicationContext.cacheDir.absolutePath, "event.q")
            if(eventFile.exists() && (eventFile.length().toDouble() / 1024) > thresold){
                eventFile.delete()
            }
            val retryfile = File(context.applicationContext.cacheDir.absolutePath, "retry_event.q")
            if(retryfile.exists() && (retryfile.length().toDouble() / 1024) > thresold){
                retryfile.delete()
            }
            val discardedFile = File(context.applicationContext.cacheDir.absolutePath, "discarded_event.q")
            if(discardedFile.exists() && (discardedFile.length().toDouble() / 1024) > thresold){
                discardedFile.delete()
            }
        } catch (e: Exception) {}
    }

    /**
     * Empties the queues but leaves currentEvent, trackerStat and the stored retry count
     * unchanged.
     */
    fun clearEventData() {
        try {
            eventQueue?.clear()
            retryQueue?.clear()
            discardedQueue?.clear()
        } catch (e: Exception) {}
    }

    private fun scheduleFileCleanup() {
        val handler = getEventHandler()
        handler?.post {
            deleteOversizedFiles()
        }
    }

    /**
     * The file cleanup is only posted, so it runs later on the handler thread. The queues are
     * created once and reused on later calls, while replaceParams is reset every time. If a stored
     * retry count is above 0, currentEvent is restored from the queue head, so onResume retries
     * that record.
     */
    fun initialize() {
        scheduleFileCleanup()

        trackerStat = TrackerStat.IDLE

        replaceParams = HashMap<String, String>()

        if(eventQueue == null) eventQueue = GlossomAdsFileBasedQueue.getInstance("event", CytazoSdk.appContext, getEventHandler())
        if(retryQueue == null) retryQueue = GlossomAdsFileBasedQueue.getInstance("retry_event", CytazoSdk.appContext, getEventHandler())
        if(discardedQueue == null) discardedQueue = GlossomAdsFileBasedQueue.getInstance("discarded_event", CytazoSdk.appContext, getEventHandler())
        if (isRetrying()) {
            currentEvent = getCurrentEvent()
        }
    }

    fun setGlossomAdsEventListener(listener: GlossomAdsEventListener?) {
        eventListener = listener
    }

    /**
     * No checks are made on this value. Zero or a negative value makes trimQueue drop the head
     * entry on every add.
     */
    fun setMaxQueuingEventCount(count: Int) {
        maxQueuingEventCount = count
    }

    fun setMaxRetryCount(count: Int) {
        maxRetryCount = count
    }

    /**
     * In seconds; see retrySleepTime for the wait formula.
     */
    fun setRetrySleepTime(time: Int) {
        retrySleepTime = time
    }

    /**
     * Kept in preferences under "eventRetry", so the count survives a process restart.
     */
    fun getRetryCount(): Int {
        return GlossomAdsPreferencesUtil.getInt(CytazoSdk.appContext, "GlossomAdsLibrary", "eventRetry", 0)
    }

    fun getRetryTask(): Runnable {
        return retryEventTask
    }

    fun getSendNextEventTask(): Runnable {
        return sendNextEventTask
    }

    private fun incrementRetryCount() {
        val retry = getRetryCount() + 1
        GlossomAdsPreferencesUtil.setInt(CytazoSdk.appContext, "GlossomAdsLibrary", "eventRetry", retry)
    }

    /**
     * True from the first in-place retry until finishCurrentEvent resets the count to 0.
     */
    fun isRetrying(): Boolean {
        return getRetryCount() > 0
    }

    /**
     * Sending is also blocked when the device reports no network connection; the records simply
     * wait in the queue.
     */
    fun isSendingBlocked(): Boolean {
        return trackerStat == TrackerStat.PAUSE || !GlossomAdsUtils.isConnected(CytazoSdk.appContext)
    }

    /**
     * Cancels pending sends and retry polling. A request already in flight is not cancelled, and
     * when it finishes, finishCurrentEvent sees PAUSE and schedules nothing.
     */
    fun onPause() {

        val handler = getEventHandler()
        handler?.let {
            it.removeCallbacks(sendNextEventTask)
            it.removeCallbacks(retryEventTask)
            it.removeCallbacks(retryQueueTask)
        }
        trackerStat = TrackerStat.PAUSE
    }

    /**
     * With a stored retry count, this resumes the in-place retry, which uses another retry count.
     * Otherwise it sets IDLE and posts a send. In both cases it restarts retry-queue polling.
     */
    fun onResume() {
        if (isRetrying()) {
            retryCurrentEvent()
        }
        else {
            trackerStat = TrackerStat.IDLE
            getEventHandler()?.post(sendNextEventTask)
        }
        scheduleRetryQueue()
    }

    /**
     * Removing the task before posting keeps a single retryQueueTask chain running. An empty or
     * missing retry queue leaves polling stopped.
     */
    fun scheduleRetryQueue() {
        val handler = getEventHandler()
        handler?.let {
            it.removeCallbacks(retryQueueTask)
            val queue = retryQueue ?: return
            if (queue.isEmpty()) return
            it.post(retryQueueTask)
        }
    }

    /**
     * Runs when the wait ends. It calls sendCurrentEvent rather than sendNextEvent, so the same
     * record is sent again under the RUNNING state without being read from the queue again.
     */
    private fun retryEvent() {
        if (isSendingBlocked()) return
        val retryCount = GlossomAdsPreferencesUtil.getInt(CytazoSdk.appContext, "GlossomAdsLibrary", "eventRetry", 0)
        val responseCode = GlossomAdsPreferencesUtil.getInt(CytazoSdk.appContext, "GlossomAdsLibrary", "response_code",-1)
        val isTimeout = GlossomAdsPreferencesUtil.getBoolean(CytazoSdk.appContext, "GlossomAdsLibrary", "is_timeout", false)
        eventListener?.let {
            val decodeUrl = GlossomAdsUtils.decode(getEventUrl())
            if (decodeUrl.isBlank()){
                LogUtil.detail("cytazo","retry event failed. decoded url is null")
                return@let
            }
            it.onRetryEvent(decodeUrl, retryCount, responseCode, isTimeout, getUniqueId())
        }
        LogUtil.detail("cytazo", "retry event request (url = " + GlossomAdsUtils.decode(getEventUrl()) + ", count = " + retryCount + ")")
        sendCurrentEvent()
    }

    private fun retryCurrentEvent() {
        if (!GlossomAdsUtils.isConnected(CytazoSdk.appContext)) return
        trackerStat = TrackerStat.RUNNING
        val retryCount = getRetryCount()
        incrementRetryCount()
        // 失敗度数の更新
        if (retryCount == maxRetryCount) {
            val url = getEventUrl()
            if (url != null && !url.isBlank()) {
                failedEventCount ++
            }
        }
        if (retryCount < maxRetryCount) {
            if (!GlossomAdsUtils.isConnected(CytazoSdk.appContext)) return
            // For example, retryCount 3 with retrySleepTime 30 gives 3*3*30*1000 = 270 000 ms.
            val sleepTime = retryCount * retryCount * retrySleepTime * 1000
            LogUtil.detail("cytazo", "wait before retry event(" + (sleepTime / 1000) + " sec)")
            GlossomAdsHandlerUtils.postDelayed(getEventHandler(), getRetryTask(), sleepTime.toLong())
        } else {
            eventListener?.let {
                val decodeUrl = GlossomAdsUtils.decode(getEventUrl())
                if (decodeUrl.isBlank()){
                    LogUtil.detail("cytazo","send finish event failed. decoded url is null")
                    return@let
                }
                it.onFinishEvent(decodeUrl, false, getUniqueId())
            }
            finishCurrentEvent()
        }
    }

    /**
     * The event is looked up in the file queue by the JSON object held in currentEvent.
     */
    private fun removeCurrentEvent() {
        val event = this.currentEvent
        if (event != null) {
            val queue = eventQueue
            queue?.remove(event)
        }
        currentEvent = null
    }

    fun sendEvent(url: String?, params: JSONObject?) {
        sendEvent(url, params?.toString())
    }

    fun sendEvent(url: String?, params: JSONObject?, defaultSendType: Boolean, uniqueId: String? = null, compression: Int = 0, retry_interval: Long = 0) {
        sendEvent(url, params?.toString(), defaultSendType, uniqueId, compression, retry_interval)
    }

    /**
     * A blank URL is ignored. Placeholders are filled at call time, so __SDK_TIME__ holds the time
     * of the call, not the time of sending. defaultSendType=true sends at once and bypasses the
     * queue; false queues a record under the "pramString" key.
     */
    fun sendEvent(url: String?, params: String?, defaultSendType: Boolean = false, uniqueId: String? = null, compression: Int = 0, retry_interval: Long = 0) {
        if (url == null || url.isBlank()) {
            return
        }
        val tUrl = replaceTemplateParams(url)
        val type = SEND_TYPE_POST
        if (defaultSendType) {
            sendRequest(type, tUrl, params, compression)
        } else {
            postEvent(type, tUrl, "pramString", params, uniqueId, compression, retry_interval)
        }
    }

    /**
     * The result goes to eventListener alone, so the queued currentEvent is left as it is.
     * getUniqueId here returns the queued event's id, not this request's.
     */
    private fun sendRequest(sendType: String, url: String, params: String?, compression: Int) {
        eventListener?.let {
            it.onStartEvent(url, getUniqueId())
        }
        val listener = object : GlossomAdsLoader.OnLoaderFinishListener {
            override fun finishLoad(response: GlossomAdsResponse?) {
                eventListener?.onFinishEvent(url, response?.isSuccess ?: false, getUniqueId())
            }
        }
        val loader: GlossomAdsLoader
        if (SEND_TYPE_GET == sendType) {
            loader = GlossomAdsDataLoader(listener, url, GlossomAdsLoader.HttpMethod.GET, 15000, 15000, compression)
        } else {
            loader = GlossomAdsDataLoader(listener, url, GlossomAdsLoader.HttpMethod.POST, params, 15000, 15000, compression)
        }
        // When load() returns false, the failure is reported right away and the listener above is
        // never called.
        if (!loader.load()) {
            eventListener?.let {
                it.onFinishEvent(url, false, getUniqueId())
            }
        }
    }

    /**
     * currentRetryEvent is captured now, because retryQueueTask clears it right after this call.
     */
    private fun postResendEvent(count: Int) {
        val retryEvent = currentRetryEvent
        getEventHandler()?.post {
            resendRetryEvent(count, retryEvent)
        }
    }

    /**
     * Builds a fresh event-queue record from a retry record. For POST records, it sets sdk_time
     * (seconds) and sdk_time_ms to the current time and replaces the body's "event" with an info
     * object carrying resend_event_count. It then calls sendNextEvent directly, since it is
     * already on the handler thread.
     */
    private fun resendRetryEvent(count: Int, retryEvent: JSONObject?) {
        try {
            if (retryEvent != null) {
                eventQueue?.let {
                    val queue = it
                    val data = HashMap<String, String>()
                    val refSendType = retryEvent.optString("sendType")
                    data.put("sendType", refSendType)
                    val refUrl = retryEvent.optString("url")
                    data.put("url", refUrl)
                    val refUniqueId = retryEvent.optString("uniqueId")
                    if (refUniqueId != null && !refUniqueId.isBlank()) data.put("uniqueId", refUniqueId)
                    val refParams = retryEvent.optString("pramString", "")
                    val refParamsJson = JSONObject(refParams)
                    if (SEND_TYPE_POST == refSendType) {
                        val refParamsJsonString = refParamsJson.toString()
                        if (!refParamsJsonString.isBlank()) {
                            val sdk_time_ms = System.currentTimeMillis()
                            refParamsJson.put("sdk_time", sdk_time_ms / 1000)
                            refParamsJson.put("sdk_time_ms", sdk_time_ms)
                            // statisticsには書き込まずに、systemEvent内のextに書き込む
                            val event = JSONObject()
                            event.put("type", "info")
                            val ext = JSONObject()
                            ext.put("information_type", "resend_event")
                            val information = JSONArray()
                            information.put(JSONObject().put("key", "resend_event_count").put("value", count.toString()))
                            ext.put("information", information)
                            event.put("ext", ext)
                            refParamsJson.put("event", event)
                            refParams?.let { data.put("pramString", refParamsJson.toString()) }
                        }
                    }
                    // 現在のイベントのretry_intervalを引き継ぐ
                    val interval: Long = this.currentEvent?.optString("retry_interval", "-1")?.toLong() ?: -1L
                    data.put("bodyCompression", "" + getBodyCompression())
                    data.put("retry_interval", interval.toString())
                    val obj = JSONObject(data)
                    queue.add(obj)
                    trimQueue(queue)
                    sendNextEvent()
                }
            }
        } catch (e: Exception) {}
    }

    /**
     * currentEvent is captured before finishCurrentEvent clears it.
     */
    private fun postRetryEvent(reason: String?, retryInterval: Long) {
        val event = currentEvent
        getEventHandler()?.post {
            addRetryEvent(retryInterval, reason, event)
        }
    }

    /**
     * Stores failed_time in seconds and next_retry_time in milliseconds. For example, a failure at
     * time t with retryInterval 60000 gives t+60000, so retryQueueTask waits 60 s once this record
     * reaches the head. scheduleRetryQueue then restarts polling.
     */
    private fun addRetryEvent(retryInterval: Long, reason: String?, event: JSONObject?) {
        try {
            if (event != null){
                retryQueue?.let {
                    val queue = it
                    val data = HashMap<String, String>()

                    val refSendType = event.optString("sendType")
                    data.put("sendType", refSendType)
                    val refUrl = event.optString("url")
                    data.put("url", refUrl)
                    val refUniqueId = event.optString("uniqueId")
                    if (refUniqueId != null && !refUniqueId.isBlank()) data.put("uniqueId", refUniqueId)
                    val refParams = event.optString("pramString")
                    // The body is kept only for POST records that have one.
                    if (SEND_TYPE_POST == refSendType && refParams != null && !refParams.isBlank()) data.put("pramString", refParams)
                    data.put("bodyCompression", event.optString("bodyCompression", "0"))
                    data.put("retry_interval", retryInterval.toString())
                    val errorReason = if (reason != null) reason else ""
                    data.put("last_error_reason", errorReason)
                    val failed_time = (System.currentTimeMillis() / 1000)
                    data.put("failed_time", failed_time.toString())
                    data.put("next_retry_time", (System.currentTimeMillis() + retryInterval).toString())
                    val obj = JSONObject(data)
                    queue.add(obj)
                    trimQueue(queue)
                    scheduleRetryQueue()
                }
            }
        } catch (e: Exception) {}
    }

    /**
     * Posting here means queue writes and sendNextEvent always run one after another on the
     * handler thread.
     */
    private fun postEvent(sendType: String,url: String?,key: String?,event: String?,uniqueId: String?, compression: Int, retry_interval: Long) {
        getEventHandler()?.post {
            addEvent(sendType, url, key, event, uniqueId, compression, retry_interval)
        }
    }

    /**
     * Sends currentEvent with statistics added to its body. onStartEvent fires even when the URL
     * turns out to be blank. When load() fails, the record stays at the head and the retry count
     * is unchanged. The 1 s retry then hits the 3 s same-event hold in sendNextEvent and waits
     * about 3 s more.
     */
    private fun sendCurrentEvent() {
        val eventUrl = getEventUrl()
        if (eventUrl != null && !eventUrl.isBlank()) {
            lastSendTime = System.currentTimeMillis()
        }
        val url = getEventUrl()
        val params = addStatistics(getEventParams())
        val compression = getBodyCompression()
        eventListener?.let { 
            it.onStartEvent(url, getUniqueId())
        }
        if (url == null || url.isBlank()) {
            eventListener?.let { it.onFinishEvent("", false, getUniqueId()) }
            finishCurrentEvent()
            return
        }
        var sendType = getEventSendType()
        if (sendType == null || sendType.isBlank()) {
            // Records written by addEvent always carry a sendType, so this fallback applies only
            // to records whose value is blank.
            sendType = defaultSendType
        }
        if (CytazoSdk.appContext == null) return
        val requestUrl = getEventUrl()
        if (requestUrl != null && !requestUrl.isBlank()) {
            lastRequestTime = System.currentTimeMillis()
        }
        val loader: GlossomAdsLoader
        if (SEND_TYPE_GET == sendType) {
            loader = GlossomAdsDataLoader(getLoaderFinishListener(), url, GlossomAdsLoader.HttpMethod.GET, 15000, 15000, compression)
        } else {
            loader = GlossomAdsDataLoader(getLoaderFinishListener(), url, GlossomAdsLoader.HttpMethod.POST, params, 15000, 15000, compression)
        }

        if(!loader.load()) {
            eventListener?.let {
                val decodeUrl = GlossomAdsUtils.decode(url)
                if(decodeUrl.isBlank()){
                    LogUtil.detail("cytazo","send finish event failed. decoded url is null")
                }else{
                    it.onFinishEvent(decodeUrl, false, this.getUniqueId())
                }
            }
            loader.cancel()
            trackerStat = TrackerStat.IDLE
            GlossomAdsHandlerUtils.postDelayed(getEventHandler(), sendNextEventTask, 1000L)
        }
    }

    /**
     * The order of the checks matters. An empty queue resets the throttle, a record equal to the
     * last one sent within 3 s is put off by 3 s, and anything else is marked RUNNING and sent.
     */
    private fun sendNextEvent() {
        if (TrackerStat.RUNNING == trackerStat || isSendingBlocked()) return
        val prevEvent = this.currentEvent
        this.currentEvent = getCurrentEvent()
        if (this.currentEvent == null) {
            clear()
        } else if (isSameEvent(prevEvent) && System.currentTimeMillis() < lastSendTime + 3 * 1000) {
            GlossomAdsHandlerUtils.postDelayed(getEventHandler(), getSendNextEventTask(), 3 * 1000L)
            trackerStat = TrackerStat.IDLE
        } else {
            trackerStat = TrackerStat.RUNNING
            sendCurrentEvent()
        }
    }

    /**
     * A GET or untyped record counts as the same when the URL matches; a POST record needs the
     * same URL and the same raw pramString.
     */
    private fun isSameEvent(prevEvent: JSONObject?): Boolean {
        var result = false
        if (prevEvent != null && this.currentEvent != null) {
            val currentType = getEventSendType()
            val isSameUrl = prevEvent.optString("url", "") == getEventUrl()
            if (currentType == null || currentType.isBlank() || SEND_TYPE_GET == currentType) {
                result = isSameUrl
            } else {
                if (isSameUrl && prevEvent.optString("pramString", "") == getEventParams()) {
                    result = true
                }
            }
        }
        return result
    }

    /**
     * replaceParams are applied first, then the device placeholders, each URL-encoded and matched
     * case-sensitively. The placeholders that need a context stay as literal text when appContext
     * is null.
     */
    private fun replaceTemplateParams(url: String?): String {
        var data = appendFirstParam(url, replaceParams)
        val ts = System.currentTimeMillis() / 1000
        val ua = GlossomAdsDevice.getUserAgent(CytazoSdk.appContext, false, true)
        val osVer = GlossomAdsDevice.getOsVersion()
        val os = GlossomAdsDevice.getOsName()
        val modelName = GlossomAdsDevice.getModelName()

        data = data.replace("__SDK_TIME__", GlossomAdsUtils.encode(ts.toString()), false)
        data = data.replace("__USER_AGENT__", GlossomAdsUtils.encode(ua), false)
        data = data.replace("__OS_VERSION__", GlossomAdsUtils.encode(osVer), false)
        data = data.replace("__OS__", GlossomAdsUtils.encode(os), false)
        data = data.replace("__MODEL__", GlossomAdsUtils.encode(modelName), false)
        data = data.replace("__HARDWARE_VERSION__", GlossomAdsUtils.encode("1"), false)
        data = data.replace("__MAKER__", GlossomAdsUtils.encode(GlossomAdsDevice.getMakerName()), false)
        if (CytazoSdk.appContext != null) {
            data = data.replace("__LANGUAGE__", GlossomAdsUtils.encode(GlossomAdsDevice.getLocalLanguage(CytazoSdk.appContext)), false)
            data = data.replace("__DEVICE_TYPE__", GlossomAdsUtils.encode(GlossomAdsDevice.getDeviceType(CytazoSdk.appContext).toString()), false)
            data = data.replace("__COUNTRY__", GlossomAdsUtils.encode(GlossomAdsDevice.getCountryName(CytazoSdk.appContext)), false)
            data = data.replace("__CONNECTION_TYPE__", GlossomAdsUtils.encode(GlossomAdsDevice.getConnectionType(CytazoSdk.appContext).toString()), false)
            data = data.replace("__CARRIER_NAME__", GlossomAdsUtils.encode(GlossomAdsDevice.getCarrierName(CytazoSdk.appContext)), false)
            data = data.replace("__APP_VERSION__", GlossomAdsUtils.encode(GlossomAdsDevice.getAppVersionName(CytazoSdk.appContext)), false)
            data = data.replace("__APP_BUNDLE__", GlossomAdsUtils.encode(GlossomAdsDevice.getAppName(CytazoSdk.appContext)), false)
            data = data.replace("__IFA__", GlossomAdsUtils.encode(GlossomAdsDevice.getPreferencesAdvertisingId(CytazoSdk.appContext)), false)
        }
        return data
    }

    /**
     * Changes the body only when it is JSON with an "event" object; otherwise the params come back
     * unchanged, and invalid JSON is returned as it was. A record with failed_time gets
     * resend_interval, so failed_time 1000 at 1090 s gives 90. Other records get retry_count.
     * runtime is in seconds since the object was loaded.
     */
    private fun addStatistics(params: String?): String? {
        var data = params
        try {
            if (data != null && !data.isBlank()) {
                val pramsJson = JSONObject(data)
                val curTime = System.currentTimeMillis()
                pramsJson.put("event_send_time", curTime / 1000)
                val systemEvent = pramsJson.optJSONObject("event")
                if (systemEvent != null) {
                    val status = JSONObject()
                    val failedTime = getFailedTime()
                    if (failedTime > 0) {
                        status.put("failed_time", failedTime)
                        val interval = System.currentTimeMillis() / 1000 - failedTime
                        status.put("resend_interval", interval)
                        status.put("last_error_reason", getLastErrorReason())
                    } else {
                        status.put("retry_count", getRetryCount())
                        status.put("last_error_reason", lastErrorReason)
                    }
                    systemEvent.put("status", status)
                    // statisticsの更新
                    val statistics = JSONObject()
                    // Add statistics
                    val runtime = (System.currentTimeMillis() - startTime) / 1000F
                    statistics.put("runtime", runtime.toInt())
                    statistics.put("increment_count", incrementCount)
                    statistics.put("failed_event_count", failedEventCount)
                    statistics.put("last_failed_event_id", lastFailedEventId)
                    statistics.put("last_failed_event_type", lastFailedEventType)
                    statistics.put("last_latency", lastLatency)
                    statistics.put("last_event_id", lastEventId)
                    statistics.put("last_event_type", lastEventType)
                    val queuingEventCount = if (eventQueue == null) 0 else eventQueue!!.size
                    statistics.put("queuing_event_count", queuingEventCount)
                    val retryEventCount = if (retryQueue == null) 0 else retryQueue!!.size
                    statistics.put("resend_event_count", retryEventCount)
                    // statisticsは毎回上書きする
                    systemEvent.put("statistics", statistics)
                    // 状態を更新
                    lastFailedEventId = ""
                    lastFailedEventType = ""
                    lastEventId = ""
                    lastEventType = ""
                    lastErrorReason = ""
                    data = pramsJson.toString()
                }
            }
        } catch (e: JSONException) {}
        return data
    }

    /**
     * Resetting lastSendTime lets the next record go out without the 3 s same-event hold.
     */
    fun clear() {
        lastSendTime = 0
        trackerStat = TrackerStat.IDLE
    }

    /**
     * A non-null value here is what getCurrentEvent returns, so sendNextEvent sends it instead of
     * peeking at the queue head.
     */
    fun setCurrentEvent(event: JSONObject?) {
        this.currentEvent = event
    }

    /**
     * onStartEvent fires for each send attempt, onRetryEvent before each in-place retry, and
     * onFinishEvent for each final outcome or failed load. URLs are decoded, except in sendRequest
     * and in the blank-URL case.
     */
    interface GlossomAdsEventListener {
        fun onStartEvent(url: String?, uniqueId: String?)
        fun onRetryEvent(url: String?, retryCount: Int, responseCode: Int, isTimeout: Boolean, uniqueId: String?)
        fun onFinishEvent(url: String?, success: Boolean, uniqueId: String?)
    }
}
