/*
 * Holds one zone's request together with its store. The constructor queues the request in pending,
 * and deliver runs that same request on the calling thread.
 */
package com.amoad;

import java.util.ArrayList;
import java.util.List;

/** A request waiting for its zone's response: the store runs the queued callbacks when the response arrives. */
final class PendingRequest {
    final List<Runnable> pending = new ArrayList<>();
    final AdResponseStore store;
    final String zoneId;
    private final Runnable request;

    PendingRequest(AdResponseStore store, String zoneId, Runnable request) {
        this.store = store;
        this.zoneId = zoneId;
        this.request = request;
        pending.add(request);
    }

    void deliver(int rankavl, int actavl) {
        request.run();
    }
}
