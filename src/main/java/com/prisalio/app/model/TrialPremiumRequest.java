/*
 * Identifies the device that asks for trial premium; the id is set at construction.
 */
package com.prisalio.app.model;

/** Body sent to POST api/trial/premium. */
public class TrialPremiumRequest {
    public String deviceId;

    public TrialPremiumRequest(String deviceId) {
        this.deviceId = deviceId;
    }
}
