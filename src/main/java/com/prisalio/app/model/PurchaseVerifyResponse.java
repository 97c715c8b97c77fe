/*
 * Reports whether verification succeeded and the subscription expiry that results.
 */
package com.prisalio.app.model;

/** Body of POST api/purchase/verify. */
public class PurchaseVerifyResponse {
    public boolean ok;
    /** Milliseconds since the epoch. */
    public long subscriptionExpiry;
}
