/*
 * One application-wide store maps each zone to its latest response and to the requests waiting for
 * it. Callers register with await and then call fetch. onResponse stores the response and runs
 * every queued callback for that zone in registration order.
 */
package com.amoad;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The latest ad server response per zone, and the requests waiting for one. Used on the main thread. */
final class AdResponseStore {
    private static AdResponseStore instance;
    final Context context;
    private final Map<String, AdResponse> responses = new HashMap<>();
    private final Map<String, List<PendingRequest>> waiting = new HashMap<>();

    private AdResponseStore(Context context) {
        this.context = context;
    }

    static synchronized AdResponseStore getInstance(Context context) {
        if (instance == null) {
            instance = new AdResponseStore(context.getApplicationContext());
        }
        return instance;
    }

    AdResponse getResponse(String zoneId) {
        return responses.get(zoneId);
    }

    void fetch(String zoneId) {
        AMoAdServer.request(this, zoneId);
    }

    void await(PendingRequest request) {
        List<PendingRequest> list = waiting.get(request.zoneId);
        if (list == null) {
            waiting.put(request.zoneId, list = new ArrayList<>());
        }
        list.add(request);
    }

    void onResponse(String zoneId, AdResponse response) {
        // Stored before the callbacks run, because bindNativeView reads it back through
        // getResponse.
        responses.put(zoneId, response);
        // The list is removed first, so a callback that awaits the same zone again starts a new
        // queue for the next response.
        final List<PendingRequest> list = waiting.remove(zoneId);
        if (list != null) {
            for (PendingRequest request : list) {
                for (Runnable callback : request.pending) {
                    callback.run();
                }
                request.pending.clear();
            }
        }
    }
}
