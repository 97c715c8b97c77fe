/*
 * Names the server, the device and the client public key to register.
 */
package com.prisalio.app.model;

/** Body sent to POST api/wg/register. */
public class WgRegisterRequest {
    public String serverId;
    public String deviceId;
    public String clientPublicKey;
}
