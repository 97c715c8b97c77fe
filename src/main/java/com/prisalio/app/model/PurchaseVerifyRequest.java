/*
 * Carries a store purchase token with its product, price and currency so the server can verify it.
 */
package com.prisalio.app.model;

/** Body sent to POST api/purchase/verify. */
public class PurchaseVerifyRequest {
    public String deviceId;
    public String productId;
    public String token;
    public String price;
    public String currency;
}
