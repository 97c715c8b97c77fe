/*
 * Produces a repeatable ping per server id and maps a ping to a display colour by threshold.
 */
package com.prisalio.app.utils;

import java.util.Objects;

/** Simulated ping values for the server list; no network measurement is made. */
public class PingUtils {

    /**
     * Derived from the id's hash, so the same id always gives the same value: 40-119 ms, or
     * 20 ms less for premium servers.
     */
    public static int getSimulatedPing(String id, boolean premium) {
        // floorMod keeps the offset in 0..79 even for negative hashes, so premium values span
        // 20..99 ms; a null id hashes to 0, giving 40, or 20 with premium.
        int ping = 40 + Math.floorMod(Objects.hashCode(id), 80);
        return premium ? ping - 20 : ping;
    }

    /** Green below 80 ms, amber below 150 ms, red otherwise. */
    public static int getPingColor(int ping) {
        if (ping < 80) {
            return 0xFF4CAF50;
        } else if (ping < 150) {
            return 0xFFFFC107;
        }
        return 0xFFFF5252;
    }
}
