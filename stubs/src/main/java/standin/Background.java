// Part of the host stand-in: counts the background work (thread pools, async tasks) still running, so the
// start can let it finish before the next user action, as a user would wait for a progress bar.
package standin;

import java.util.concurrent.atomic.AtomicInteger;

public final class Background {
    private static final AtomicInteger RUNNING = new AtomicInteger();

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
