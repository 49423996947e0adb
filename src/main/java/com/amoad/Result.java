/*
 * Outcome kinds: a success, an empty answer, or a failure.
 */
package com.amoad;

enum Result { Success, Empty, Failure }
