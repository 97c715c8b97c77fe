/*
 * Reports whether the trial succeeded, when trial premium ends, and a message from the server.
 */
package com.prisalio.app.model;

/** Body of POST api/trial/premium. */
public class TrialPremiumResponse {
    public boolean ok;
    /** Milliseconds since the epoch. */
    public long premiumUntil;
    public String message;
}
