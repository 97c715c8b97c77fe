/*
 * Maps the lookup service's JSON; the SerializedName annotations bind the snake_case keys, and
 * country holds the country_name value.
 */
package com.prisalio.app.model;

import com.google.gson.annotations.SerializedName;

/** Body of the IP lookup GET json/. */
public class LocationResponse {
    public String ip;
    @SerializedName("country_code")
    public String countryCode;
    public Double latitude;
    public Double longitude;
    public String city;
    public String region;
    @SerializedName("country_name")
    public String country;
}
