/*
 * The device record the backend returns, with premium state given both as a flag and as two expiry
 * values.
 */
package com.prisalio.app.model;

/** Body of POST api/device/ensure. */
public class DeviceResponse {
    public Device device;

    public static class Device {
        public String deviceId;
        public boolean premium;
        /** Milliseconds since the epoch; may be null. */
        public Long subscriptionExpiry;
        /** ISO "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" or null. */
        public String premiumUntil;
    }
}
