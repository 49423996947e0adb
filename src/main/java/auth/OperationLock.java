/*
 * A non-blocking busy flag. tryAcquire returns true only to the caller that flips it from free to
 * busy and returns false at once otherwise. release frees it no matter who calls it.
 */
package auth;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lets one operation run at a time; whoever acquired it releases it when the operation ends.
 */
public class OperationLock {

    private final AtomicBoolean busy = new AtomicBoolean(false);

    public boolean tryAcquire() {
        return busy.compareAndSet(false, true);
    }

    public void release() {
        busy.set(false);
    }
}
