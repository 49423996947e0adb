/*
 * Immutable answer for one zone. bindNativeView uses adId to choose Empty or Success and gives
 * videoUrl to a video view.
 */
package com.amoad;

/** The ad server's answer for a zone; a null adId means the zone has no ad. */
final class AdResponse {
    final String adId;
    final String adType;
    final int priority;
    final int ttl;
    final String videoUrl;

    AdResponse(String adId, String adType, int priority, int ttl, String videoUrl) {
        this.adId = adId;
        this.adType = adType;
        this.priority = priority;
        this.ttl = ttl;
        this.videoUrl = videoUrl;
    }
}
