/*
 * Starts each task on its own new, unpooled thread.
 */
package core;

public final class AsyncRunner {

    /**
     * Runs the task on a new background thread.
     */
    public static void runAsync(Runnable r) {
        new Thread(r).start();
    }
}
