package com.braberix.util;

public class ThreadUtils {
    private ThreadUtils() {
        super();
    }

    /**
     * Sleeps for at least the number of milliseconds specified, unless interrupted; an interrupt
     * ends the sleep early and stays set on the thread
     *
     * @param ms the minimum amount of time to sleep, in milliseconds
     */
    public static void sleepAtLeast(long ms) {
        // The deadline is fixed once, so an early wake-up only sleeps for the time still
        // remaining.
        long deadline = System.currentTimeMillis() + ms;
        long remaining;
        while ((remaining = deadline - System.currentTimeMillis()) > 0) {
            try {
                Thread.sleep(remaining);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
