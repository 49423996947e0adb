/*
 * Collects transaction, request and error records as JSON objects and POSTs them to logUrl one at
 * a time from a single background loop. beginTran opens a TranEntry, makes it current and queues
 * it at once; succeed or fail later queues the same object again with its result. startRequest and
 * endRequest bracket a RequestEntry, which is queued only when it finishes. All state is static:
 * pendingQueue holds entries waiting to be sent, tranEntries and requestEntries hold open records,
 * and LogContext holds attributes added to every payload. Nothing is recorded while enabled is
 * false.
 */
package core;

import android.text.TextUtils;

import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import http.HttpCallback;
import http.HttpClient;
import http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionLog {

    /**
     * True while a flush loop is active; it is read and written only under the pendingQueue lock,
     * so at most one loop runs.
     */
    public static boolean running = false;
    /**
     * The head entry stays queued while it is being sent and is removed only after a response, or
     * when it is skipped as done. Every access locks on the queue itself.
     */
    public static final Queue<LogEntry> pendingQueue = new ArrayDeque<>();
    /**
     * Open transactions, looked up by api; beginTran keeps at most one per api.
     */
    public static final List<TranEntry> tranEntries = new ArrayList<>();
    public static final List<RequestEntry> requestEntries = new ArrayList<>();
    /**
     * Sentinel that findTran returns instead of null, so callers can call field and fail methods
     * without a null check; unregister never queues it.
     */
    public static final TranEntry notFound = new TranEntry("not_found", "");
    /**
     * Every public recording method checks this flag, and the send loop checks it on each pass.
     * Clearing it stops the loop and leaves queued entries unsent.
     */
    public static boolean enabled = false;
    /**
     * Where the entries are posted.
     */
    public static String logUrl = "https://sdk-sandbox.example/develop/log";
    /**
     * The most recently begun transaction; it is not reset when that transaction ends. Request and
     * error entries with no matching api take their api and tran_id from it.
     */
    public static TranEntry current = notFound;

    public static TranEntry getNotFound() {
        return TransactionLog.notFound;
    }

    public static TranEntry getCurrent() {
        return TransactionLog.current;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enqueue(LogEntry logEntry) {
        synchronized (pendingQueue) {
            pendingQueue.add(logEntry);
        }
        // The add happens under the lock before flush reads running, so either the active loop
        // sees the entry or flush starts a new loop.
        flush();
    }

    /**
     * Claims running under the lock and starts one background loop; callers that find it already
     * set return at once.
     */
    public static void flush() {
        synchronized (pendingQueue) {
            if (running) {
                return;
            }
            running = true;
        }
        AsyncRunner.runAsync(() -> {
            // set while an entry is being sent, cleared by the response callback
            final boolean[] isWaiting = { false };
            // Each pass exits when nothing is queued or in flight, sleeps 100 ms while a send is
            // outstanding, or starts sending the head entry.
            while (TransactionLog.isEnabled()) {
                synchronized (pendingQueue) {
                    if (pendingQueue.isEmpty() && !isWaiting[0]) {
                        running = false;
                        return;
                    }
                }
                if (isWaiting[0]) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignore) {
                    }
                    continue;
                }
                isWaiting[0] = true;
                LogEntry logEntry;
                synchronized (pendingQueue) {
                    // Peek rather than poll, so an entry whose send gets no response stays at the
                    // head and is retried.
                    logEntry = pendingQueue.peek();
                }
                // A completed transaction that is still queued twice is sent once. prepare() marks
                // it completed when it goes out, a send with no response clears the mark, and this
                // check drops the duplicate copy.
                if (logEntry.isDone()) {
                    synchronized (pendingQueue) {
                        pendingQueue.poll();
                    }
                    isWaiting[0] = false;
                    Logger.info("GLDev",
                            "isCompleted:" + logEntry.getField("api") + ", " + logEntry.getField("result"));
                    continue;
                }
                // Example: a TranEntry is queued by beginTran and again by succeed. If succeed ran
                // before the first send, prepare marks the entry completed and the payload carries
                // result OK; after the response the second copy is found done and dropped. If
                // succeed had not run yet, the first send has an empty result and the later copy
                // is sent with it.
                logEntry.prepare();
                HttpClient client = new HttpClient();
                // The common attributes are written into the entry object itself before it is
                // serialized, so the payload reflects the entry's fields at send time, not at
                // enqueue time.
                client.setBody(logEntry.toJsonWithCommon());
                Logger.info("GLDev",
                        "Request:" + logEntry.getField("api") + ", " + logEntry.getField("result"));
                client.request("POST",
                        logUrl,
                        new HttpCallback() {
                            @Override
                            public void onResponse(HttpResponse response, String error) {
                                // With no response the head entry stays queued, not done, and is
                                // resent after a 10 second pause. Any response, whatever its
                                // status, removes the entry.
                                if (response == null) {
                                    if (logEntry instanceof TranEntry) {
                                        ((TranEntry) logEntry).completed = false;
                                    }
                                    try {
                                        Thread.sleep(10000);
                                    } catch (InterruptedException ignore) {
                                    }
                                } else {
                                    synchronized (pendingQueue) {
                                        pendingQueue.poll();
                                    }
                                }
                                isWaiting[0] = false;
                            }
                        }, 3000);
            }
            // Reached only when enabled turns false; running is cleared so a later flush can start
            // again.
            synchronized (pendingQueue) {
                TransactionLog.running = false;
            }
        });
    }

    /**
     * Finds the open request by URL path; a URL with no open request is ignored.
     */
    public static void endRequest(String url, String endMsg) {
        if (!TransactionLog.enabled) {
            return;
        }
        TransactionLog.RequestEntry requestEntry = findRequest(url);
        if (requestEntry != null) {
            requestEntry.finish(endMsg);
        }
    }

    public static void logError(String error) {
        if (!TransactionLog.enabled) {
            return;
        }
        ErrorEntry errorEntry = new ErrorEntry(error);
        TransactionLog.enqueue(errorEntry);
    }

    /**
     * Queues an error tagged with the current transaction, then fails the transaction for api with
     * code 0. If no transaction matches, findTran returns notFound, whose unregister does nothing,
     * so only the error entry is sent.
     */
    public static void logTranError(String error, String api) {
        if (!TransactionLog.enabled) {
            return;
        }
        ErrorEntry errorEntry = new ErrorEntry(error);
        enqueue(errorEntry);
        TranEntry tranEntry = findTran(api);
        tranEntry.failWithCode(0, error);
    }

    /**
     * Matches on the path part only, so of several open requests to the same path, the first one
     * added wins.
     */
    public static RequestEntry findRequest(String url) {
        String urlPath = RequestEntry.urlPath(url);
        synchronized (requestEntries) {
            return requestEntries.stream()
                    .filter(request -> request.getField("req_url").equals(urlPath)).findFirst().orElse(null);
        }
    }

    /**
     * Returns the sentinel rather than null; callers test for it by identity.
     */
    public static TranEntry findTran(String api) {
        TranEntry notFound = TransactionLog.getNotFound();
        synchronized (tranEntries) {
            return tranEntries.stream()
                    .filter(tran -> tran.getField("api").equals(api))
                    .findFirst().orElse(notFound);
        }
    }

    /**
     * Runs once per process, keyed on lifecycle_id being set. commonAttr is stored first, so the
     * fixed keys that follow override any same-named entries in it.
     */
    public static void initLifecycle(String appId, String storeType, Map<String, String> commonAttr) {
        if (LogContext.get("lifecycle_id") != null) {
            // already initialized.
            return;
        }
        LogContext.putAll(commonAttr);
        LogContext.put("platform", "android");
        LogContext.put("appid", appId);
        LogContext.put("storeType", storeType);
        LogContext.put("lifecycle_id", UUID.randomUUID().toString());
    }

    public static void startRequest(String url, String header, String startMsg, String api) {
        if (!TransactionLog.enabled) {
            return;
        }
        RequestEntry entry = new RequestEntry(url, header, startMsg, api);
        synchronized (requestEntries) {
            requestEntries.add(entry);
        }
    }

    public static void startTran(String api) {
        beginTran(api, "", true);
    }

    public static void startTranWithMessage(String api, String message) {
        beginTran(api, message, true);
    }

    /**
     * A second begin for an api that is still open logs a double-execution error and drops the
     * older entry from tranEntries, which leaves its result unsent; the new entry becomes current.
     * With register false the entry is tracked but is queued only by succeed or fail.
     */
    public static void beginTran(String api, String message, boolean register) {
        if (!TransactionLog.enabled) {
            return;
        }
        if (findTran(api) != notFound) {
            // double execution
            logError("double execution. api = " + api);
            synchronized (tranEntries) {
                tranEntries.remove(findTran(api));
            }
        }
        TranEntry entry = new TranEntry(api, message);
        TransactionLog.current = entry;
        synchronized (tranEntries) {
            tranEntries.add(entry);
        }
        if (register) {
            enqueue(entry);
        }
    }

    /**
     * The JSON object is the payload. The constructor seeds the eight shared keys with empty
     * strings so every key is present even when a subclass never sets it.
     */
    public abstract static class LogEntry extends JSONObject {
        public LogEntry() {
            try {
                this.put("api", "");
                this.put("start_msg", "");
                this.put("start_time", "");
                this.put("result", "");
                this.put("end_msg", "");
                this.put("end_time", "");
                this.put("req_url", "");
                this.put("req_header", "");
            } catch (JSONException ignore) {
            }
        }

        /**
         * Timestamp.toString gives the JDBC escape format in the local time zone, with fractional
         * seconds.
         */
        public static String now() {
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            return timestamp.toString();
        }

        /**
         * Hook run just before each send attempt; it does nothing by default.
         */
        public void prepare() {
        }

        /**
         * Some LogContext keys are sent under other names, for example storeType as store_type;
         * any missing attribute is sent as an empty string.
         */
        public String toJsonWithCommon() {
            try {
                this.put("lifecycle_id", LogContext.getOr("lifecycle_id", ""));
                this.put("appid", LogContext.getOr("appid", ""));
                this.put("device_id", LogContext.getOr("device_id", ""));
                this.put("device_model", LogContext.getOr("device_model", ""));
                this.put("store_type", LogContext.getOr("storeType", ""));
                this.put("version", LogContext.getOr("gamelib_version", ""));
                this.put("uuid", LogContext.getOr("uuid", ""));
                this.put("xuid", LogContext.getOr("xuid", ""));
                this.put("platform", LogContext.getOr("platform", ""));
            } catch (JSONException ignore) {
            }
            return this.toString();
        }

        public String getField(String key) {
            try {
                return this.getString(key);
            } catch (JSONException ex) {
                return "";
            }
        }

        /**
         * Entries other than transactions are never skipped as done.
         */
        public boolean isDone() {
            return false;
        }
    }

    /**
     * A plain HashMap with no locking, shared by every entry's serialization.
     */
    public static class LogContext {
        public static final Map<String, String> values = new HashMap<>();

        public static String get(String key) {
            return values.get(key);
        }

        public static String getOr(String key, String default_) {
            String result = values.get(key);
            if (result == null) {
                return default_;
            }
            return result;
        }

        public static void put(String key, String value) {
            values.put(key, value);
        }

        public static void putAll(Map<String, String> map) {
            values.putAll(map);
        }
    }

    public static class RequestEntry extends LogEntry {
        /**
         * Keeps everything from the first "/v1.0/" to the end, query included: a URL ending
         * .../v1.0/user?id=1 yields /v1.0/user?id=1. A URL without that segment gives index -1 and
         * substring throws StringIndexOutOfBoundsException.
         */
        public static String urlPath(String url) {
            int pathIdx = url.indexOf("/v1.0/");
            return url.substring(pathIdx);
        }

        /**
         * Links to the open transaction named by api when there is one, otherwise to current.
         * Current may be notFound, which gives api not_found and the sentinel's own tran_id.
         */
        public RequestEntry(String url, String header, String startMsg, String api) {
            super();
            try {
                this.put("type", "request");
                LogEntry tran = TransactionLog.getCurrent();
                if (!TextUtils.isEmpty(api) && TransactionLog.findTran(api) != TransactionLog.getNotFound()) {
                    tran = TransactionLog.findTran(api);
                }
                this.put("req_url", urlPath(url));
                this.put("api", tran.getField("api"));
                this.put("tran_id", tran.getField("tran_id"));
                this.put("req_header", header);
                this.put("start_msg", startMsg == null ? "" : startMsg);
                this.put("start_time", LogEntry.now());
            } catch (JSONException ignore) {
            }
        }

        /**
         * Fills the end fields, queues the entry and drops it from the open list, so a later
         * endRequest for the same path matches the next open request.
         */
        public void finish(String endMsg) {
            try {
                this.put("end_msg", endMsg);
                this.put("end_time", LogEntry.now());
                TransactionLog.enqueue(this);
                synchronized (requestEntries) {
                    requestEntries.remove(this);
                }
            } catch (JSONException ignore) {
            }
        }
    }

    /**
     * start_time and end_time are equal until succeed or fail sets the end.
     */
    public static class TranEntry extends LogEntry {
        public TranEntry(String api, String startMsg) {
            super();
            try {
                this.put("type", "tran");
                this.put("tran_id", UUID.randomUUID().toString());
                this.put("api", api);
                this.put("start_msg", startMsg);
                String now = LogEntry.now();
                this.put("start_time", now);
                this.put("end_time", now);
            } catch (JSONException ignore) {
            }
        }

        @Override
        public void prepare() {
            // result is non-empty only after succeed or fail, so a copy sent before that stays not
            // completed.
            if (!TextUtils.isEmpty(this.getField("result"))) {
                this.completed = true;
            }
        }

        /**
         * Set by prepare when a finished entry is sent and reset by the send callback when no
         * response arrives, so the retry is not skipped.
         */
        public boolean completed = false;

        /**
         * Queues the entry a second time, now carrying its result, and closes it; the sentinel is
         * never queued or removed.
         */
        public final void unregister() {
            if (this == TransactionLog.notFound) {
                return;
            }
            TransactionLog.enqueue(this);
            synchronized (tranEntries) {
                tranEntries.remove(this);
            }
        }

        public void fail(String code, String msg) {
            try {
                this.put("result", "NG");
                // For example, failWithCode(0, "timeout") stores end_msg "code=0, msg=timeout".
                this.put("end_msg", "code=" + code + ", msg=" + msg);
                this.put("end_time", LogEntry.now());
            } catch (JSONException ignore) {
            }
            unregister();
        }

        public void succeed(String msg) {
            try {
                this.put("result", "OK");
                this.put("end_msg", msg);
                this.put("end_time", LogEntry.now());
            } catch (JSONException ignore) {
            }
            unregister();
        }

        @Override
        public boolean isDone() {
            return completed;
        }

        public void failWithCode(int code, String errMsg) {
            fail(code + "", errMsg);
        }

        public void complete() {
            succeed("");
        }
    }

    public static class ErrorEntry extends LogEntry {
        /**
         * Tagged with the current transaction; only the end fields are set, so the start fields
         * stay empty.
         */
        public ErrorEntry(String exception) {
            super();
            try {
                LogEntry tran = TransactionLog.getCurrent();
                this.put("type", "error");
                this.put("api", tran.getField("api"));
                this.put("tran_id", tran.getField("tran_id"));
                this.put("end_msg", exception);
                this.put("end_time", LogEntry.now());
            } catch (JSONException ignore) {
            }
        }
    }

}
