/*
 * Read-only tunnel settings that are filled from JSON into private fields; there are no setters or
 * constructor.
 */
package com.prisalio.app.model;

/** Body of POST api/wg/register: the tunnel settings for this device. */
public class WgRegisterResponse {
    private String address;
    private String dns;
    private String endpoint;
    private int mtu;

    public String getAddress() {
        return address;
    }

    public String getDns() {
        return dns;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * An absent mtu value reads as 0.
     */
    public int getMtu() {
        return mtu;
    }
}
