/*
 * computeRank returns the priority and computeScore returns the ttl, except that a null adId makes
 * either one 0.
 */
package com.amoad;

/** The values a pending request is delivered with; both are 0 when the zone has no ad. */
final class AdCalculator {
    static int computeRank(String adId, String adType, int priority) {
        return adId == null ? 0 : priority;
    }

    static int computeScore(String adId, String adType, int ttl) {
        return adId == null ? 0 : ttl;
    }
}
