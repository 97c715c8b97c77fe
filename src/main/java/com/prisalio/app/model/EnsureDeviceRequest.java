/*
 * Pairs the device id with the app version in one request body filled at construction.
 */
package com.prisalio.app.model;

/** Body sent to POST api/device/ensure. */
public class EnsureDeviceRequest {
    public String deviceId;
    public String appVersion;

    public EnsureDeviceRequest(String deviceId, String appVersion) {
        this.deviceId = deviceId;
        this.appVersion = appVersion;
    }
}
