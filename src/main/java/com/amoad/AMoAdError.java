package com.amoad;

/** Detail of an image loading error. */
final class AMoAdError {
}
