/*
 * Declares one GET call for the location lookup, resolved against whatever base URL the Retrofit
 * instance was built with.
 */
package com.prisalio.app.network;

import com.prisalio.app.model.LocationResponse;

import retrofit2.Call;
import retrofit2.http.GET;

/** The IP lookup service (base URL chosen by LocationActivity). */
public interface IpApiService {
    @GET("json/")
    Call<LocationResponse> getLocation();
}
