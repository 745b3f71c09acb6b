// Part of the host stand-in: counts the background work (thread pools, async tasks) still running, so the
// start can let it finish before the next user action, as a user would wait for a progress bar; and the work the
// client does once that is done (a progress dialog closing), run after the action.
package standin;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class Background {
    private static final AtomicInteger RUNNING = new AtomicInteger();
    private static final Queue<Runnable> AFTER_ACTION = new ConcurrentLinkedQueue<>();

    private Background() {
    }

    public static Runnable track(Runnable work) {
        RUNNING.incrementAndGet();
        return () -> {
            try {
                work.run();
            } finally {
                RUNNING.decrementAndGet();
            }
        };
    }

    /** Work the client does in its next request: after the current action and its background work. */
    public static void afterAction(Runnable work) {
        AFTER_ACTION.add(work);
    }

    public static void clearAfterAction() {
        AFTER_ACTION.clear();
    }

    /** Waits for the background work, then runs the deferred work (and waits for what it starts) until none is left. */
    public static void settle() {
        awaitIdle();
        for (Runnable work = AFTER_ACTION.poll(); work != null; work = AFTER_ACTION.poll()) {
            work.run();
            awaitIdle();
        }
    }

    /** Waits until no tracked work runs (at most a minute). */
    public static void awaitIdle() {
        long end = System.currentTimeMillis() + 60_000L;
        while (RUNNING.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
