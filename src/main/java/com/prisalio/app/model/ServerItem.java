/*
 * Describes one server: its id, display name and country, its connection details and a
 * premium-only flag.
 */
package com.prisalio.app.model;

/** One VPN server as returned by the backend. */
public class ServerItem {
    public String id;
    public String name;
    public String host;
    public String publicKey;
    public String endpoint;
    public String country;
    public boolean isPremium;
}
