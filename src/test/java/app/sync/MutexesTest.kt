/*
 * Checks the mutex that Mutexes.createMutex returns. Waiters take the lock in the order they
 * called lock, and unlock throws IllegalStateException unless the owner passed matches the current
 * holder. A mutex created locked has no owner. Coroutines launched UNDISPATCHED run straight into
 * their suspending lock call before the test goes on, so the queue order is fixed without sleeps
 * or yields.
 */
package app.sync

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class MutexesTest {
    @Test
    fun twoCoroutinesTakeTheLockInTurn() = runBlocking {
        val mutex = Mutexes.createMutex()
        val order = mutableListOf<String>()
        mutex.lock("a")
        // b is queued before c is launched, so b is first in line behind a.
        val b = launch(start = CoroutineStart.UNDISPATCHED) {
            mutex.lock("b")
            order += "b locked"
            mutex.unlock("b")
        }
        val c = launch(start = CoroutineStart.UNDISPATCHED) {
            mutex.lock("c")
            order += "c locked"
            mutex.unlock("c")
        }
        order += "a unlocks"
        mutex.unlock("a")
        b.join(); c.join()
        // b gets the lock only after a releases it, and c only after b releases it, so the entries
        // can only appear in this order.
        assertEquals(listOf("a unlocks", "b locked", "c locked"), order)
        assertFalse(mutex.isLocked)
    }

    @Test
    fun unlockChecksTheOwner() = runBlocking {
        val mutex = Mutexes.createMutex()
        expectFailure("Mutex is not locked") { mutex.unlock() }
        mutex.lock("a")
        assertTrue(mutex.isLocked)
        expectFailure("Mutex is locked by a but expected b") { mutex.unlock("b") }
        // A queued waiter is not the owner, so unlocking as w still reports a as the holder.
        val waiter = launch(start = CoroutineStart.UNDISPATCHED) { mutex.lock("w") }
        expectFailure("Mutex is locked by a but expected w") { mutex.unlock("w") }
        mutex.unlock("a")
        waiter.join()
        // Once a releases the lock, the waiter w becomes the owner, and a can no longer unlock it.
        expectFailure("Mutex is locked by w but expected a") { mutex.unlock("a") }
        mutex.unlock("w")
        assertFalse(mutex.isLocked)
    }

    @Test
    fun startsLockedWithNoOwner() = runBlocking {
        val mutex = Mutexes.createMutex(locked = true)
        assertTrue(mutex.isLocked)
        var got = false
        val job = launch { mutex.lock(null); got = true }
        // This job uses the default start, so one yield lets it reach lock and suspend; got
        // staying false shows that the initial lock holds.
        yield()
        assertFalse(got)
        // With no owner given, unlock works on a mutex that was created locked without an owner;
        // the job then takes the lock and keeps it.
        mutex.unlock()
        job.join()
        assertTrue(got && mutex.isLocked)
    }

    private fun expectFailure(message: String, block: () -> Unit) {
        try {
            block()
            fail("no failure")
        } catch (e: IllegalStateException) {
            assertEquals(message, e.message)
        }
    }
}
