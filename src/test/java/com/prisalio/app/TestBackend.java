/*
 * Starts one BackendServer per test JVM on the first call and publishes its url through two system
 * properties; later calls return the same server. waitFor lets tests block until asynchronous
 * replies have been delivered.
 */
package com.prisalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** The backend stand-in on loopback, started once for the test run, and a wait for its replies. */
public final class TestBackend {
    private static BackendServer server;

    public static synchronized BackendServer start() throws Exception {
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("prisalio.api.url", server.url());
            System.setProperty("prisalio.ipapi.url", server.url());
        }
        return server;
    }

    /** Runs the main looper (replies are posted to it) until the condition holds; false after 5 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        // 500 rounds of 10 ms looper time plus 10 ms real sleep; the condition is checked after
        // each idle, so a condition already true still costs one round.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it, then gives up.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private TestBackend() {}
}
