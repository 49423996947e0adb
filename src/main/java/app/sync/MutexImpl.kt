/*
 * Implements a suspending mutex whose single AtomicReference is either a plain holder or a Waiters
 * queue. An uncontended lock CASes the unlocked holder to a locked one. Under contention the
 * holder is first swapped for a Waiters object, and lockers enqueue under that object's monitor.
 * unlock hands ownership straight to the first live waiter, so the state stays Waiters until the
 * queue empties and tryUnlock resets it.
 */
package app.sync

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume

/**
 * The state is an EmptyHolder while nobody waits (Mutexes.unlockedState(), Mutexes.lockedState()
 * or the owner), else a Waiters queue that records the current owner. Waiters are resumed first in,
 * first out.
 */
class MutexImpl(locked: Boolean) : Lock {
    private val state = AtomicReference<Any>(if (locked) Mutexes.lockedState() else Mutexes.unlockedState())

    private class Waiter(val owner: Any?, val cont: CancellableContinuation<Unit>)

    private class Waiters(@Volatile var owner: Any) {
        val queue = ArrayDeque<Waiter>()
    }

    override val isLocked: Boolean
        get() {
            val current = state.get()
            // A Waiters state always counts as locked, even while ownership is passing from one
            // waiter to the next.
            return current !is EmptyHolder || current.value !== Mutexes.unlockedResult()
        }

    override suspend fun lock(owner: Any?) {
        while (true) {
            val current = state.get()
            if (current is EmptyHolder) {
                if (current.value === Mutexes.unlockedResult()) {
                    // A null owner is stored as the shared locked state, so a later unlock cannot
                    // check its owner.
                    val next = if (owner == null) Mutexes.lockedState() else EmptyHolder(owner)
                    if (state.compareAndSet(current, next)) return
                } else {
                    // The lock is held but nobody waits yet: a Waiters that carries the current
                    // owner is swapped in, and a failed CAS only means the loop retries.
                    state.compareAndSet(current, Waiters(current.value ?: Mutexes.lockedResult()))
                }
                continue
            }
            val waiters = current as Waiters
            var queued = false
            suspendCancellableCoroutine<Unit> { cont ->
                val waiter = Waiter(owner, cont)
                synchronized(waiters) {
                    // The state is rechecked under the monitor; if tryUnlock has already freed
                    // this Waiters, the waiter is not queued, resumes at once, and the loop
                    // retries.
                    if (state.get() === waiters) {
                        waiters.queue.addLast(waiter)
                        queued = true
                    }
                }
                if (queued) {
                    // A cancelled waiter leaves the queue, and tryUnlock also skips any waiter
                    // that is no longer active.
                    cont.invokeOnCancellation { synchronized(waiters) { waiters.queue.remove(waiter) } }
                } else {
                    cont.resume(Unit)
                }
            }
            // Being resumed after queueing means tryUnlock has already made this waiter the owner.
            if (queued) return
        }
    }

    override fun unlock(owner: Any?) {
        while (true) {
            val current = state.get()
            if (current is EmptyHolder) {
                // Unlocking a free mutex throws IllegalStateException; a null owner skips only the
                // owner comparison.
                check(current.value !== Mutexes.unlockedResult()) { "Mutex is not locked" }
                if (owner != null) {
                    check(current.value === owner) { "Mutex is locked by ${current.value} but expected $owner" }
                }
                if (state.compareAndSet(current, Mutexes.unlockedState())) return
                continue
            }
            val waiters = current as Waiters
            if (owner != null) {
                check(waiters.owner === owner) { "Mutex is locked by ${waiters.owner} but expected $owner" }
            }
            // unlockFailResult means a waiter slipped in before the reset, so the loop retries
            // against the new queue.
            if (tryUnlock(waiters) !== Mutexes.unlockFailResult()) return
        }
    }

    /** Hands the lock to the first waiter, or frees it; a waiter arriving meanwhile fails the attempt. */
    private fun tryUnlock(waiters: Waiters): Any {
        val next = synchronized(waiters) {
            var first = waiters.queue.pollFirst()
            while (first != null && !first.cont.isActive) first = waiters.queue.pollFirst()
            if (first == null) {
                // This CAS runs inside the same monitor lock uses to enqueue, so a waiter is
                // either already queued or sees the new state and retries.
                if (!state.compareAndSet(waiters, Mutexes.unlockedState())) return Mutexes.unlockFailResult()
                return Mutexes.unlockedResult()
            }
            waiters.owner = first.owner ?: Mutexes.lockedResult()
            first
        }
        // The waiter is resumed outside the monitor, after owner is already set.
        next.cont.resume(Unit)
        return Mutexes.lockedResult()
    }
}
