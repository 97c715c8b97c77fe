/*
 * Carries the one server the backend picked for the device.
 */
package com.prisalio.app.model;

/** Body of GET api/servers/auto-select. */
public class AutoSelectResponse {
    public ServerItem server;
}
