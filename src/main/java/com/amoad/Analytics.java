package com.amoad;

/** Impression and click tracking handle of a request. */
public final class Analytics {
}
