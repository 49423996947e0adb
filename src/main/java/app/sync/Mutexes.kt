/*
 * Creates Lock instances and exposes marker symbols and EmptyHolder states, each built once so
 * every accessor call returns the same instance. The suppression lets this file use the internal
 * Symbol class from kotlinx.coroutines.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_FUNCTION_RETURN_TYPE")

package app.sync

import kotlinx.coroutines.internal.Symbol

object Mutexes {
    private val LOCK_FAIL = Symbol("LOCK_FAIL")
    private val UNLOCK_FAIL = Symbol("UNLOCK_FAIL")
    private val LOCKED = Symbol("LOCKED")
    private val UNLOCKED = Symbol("UNLOCKED")

    /**
     * The initial state comes only from the locked flag passed to MutexImpl.
     */
    fun createMutex(locked: Boolean = false): Lock {
        return MutexImpl(locked)
    }

    private val LOCKED_STATE = EmptyHolder(LOCKED)

    private val UNLOCKED_STATE = EmptyHolder(UNLOCKED)

    fun lockedState(): EmptyHolder = LOCKED_STATE

    fun unlockedState(): EmptyHolder = UNLOCKED_STATE

    fun lockedResult(): Symbol = LOCKED

    fun unlockedResult(): Symbol = UNLOCKED

    fun unlockFailResult(): Symbol = UNLOCK_FAIL
}
