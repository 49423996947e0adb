/*
 * Refresh task that completes a weakly held PendingRequest once the store holds a response for its
 * zone. It clears the request's queued entries, computes two values from the stored response
 * through AdCalculator and hands them to deliver. pendingRef is public and assigned from outside;
 * while it is null or its request has been collected, refresh does nothing, and release never does
 * anything.
 */
package com.amoad;

import android.content.Context;

import java.lang.ref.WeakReference;

final class PendingRequestTask extends BaseAdTask {
    public WeakReference<PendingRequest> pendingRef;

    public PendingRequestTask(final Context context, final String zoneId, final String adType) {
        super(context, zoneId, adType);
    }

    @Override
    public final void refresh() {
        if (pendingRef != null) {
            final PendingRequest pending = pendingRef.get();
            // Before the zone's response arrives there is nothing to deliver: the store delivers it then.
            if (pending != null && AdResponseStore.getInstance(pending.store.context).getResponse(pending.zoneId) != null) {
                // 既存コールバックを取りだしてコールバックしない
                pending.pending.clear();

                // コールバックを呼び出す
                final AdResponse rankResponse = AdResponseStore.getInstance(pending.store.context).getResponse(pending.zoneId);
                // The rank input takes the response's id, type and priority; the score computed
                // below uses ttl in place of priority.
                final int rankavl = AdCalculator.computeRank(rankResponse.adId,
                                                             rankResponse.adType,
                                                             rankResponse.priority);
                final AdResponse scoreResponse = AdResponseStore.getInstance(pending.store.context).getResponse(pending.zoneId);
                final int actavl = AdCalculator.computeScore(scoreResponse.adId,
                                                             scoreResponse.adType,
                                                             scoreResponse.ttl);
                pending.deliver(rankavl, actavl);
            }
        }
    }

    @Override
    public final void release() {
        // PendingRequestは何もしない
    }
}
