/*
 * Wraps the list of servers the backend returns for a device.
 */
package com.prisalio.app.model;

import java.util.List;

/** Body of GET api/servers. */
public class ServersResponse {
    public List<ServerItem> servers;
}
