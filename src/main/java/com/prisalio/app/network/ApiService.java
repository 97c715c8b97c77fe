/*
 * Declares the backend endpoints as Retrofit calls. Each method returns a Call that the caller
 * runs, and bodies are converted by the Gson converter set up in ApiClient. The two server
 * endpoints take the device id as a query parameter.
 */
package com.prisalio.app.network;

import com.prisalio.app.model.AutoSelectResponse;
import com.prisalio.app.model.DeviceResponse;
import com.prisalio.app.model.EnsureDeviceRequest;
import com.prisalio.app.model.PurchaseVerifyRequest;
import com.prisalio.app.model.PurchaseVerifyResponse;
import com.prisalio.app.model.ServersResponse;
import com.prisalio.app.model.SettingsResponse;
import com.prisalio.app.model.TrialPremiumRequest;
import com.prisalio.app.model.TrialPremiumResponse;
import com.prisalio.app.model.WgRegisterRequest;
import com.prisalio.app.model.WgRegisterResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/** The backend API. */
public interface ApiService {
    /**
     * The paths have no leading slash, so they resolve beneath the base URL's path and not at its
     * host root.
     */
    @POST("api/device/ensure")
    Call<DeviceResponse> ensureDevice(@Body EnsureDeviceRequest request);

    @GET("api/settings")
    Call<SettingsResponse> getSettings();

    /**
     * Retrofit URL-encodes the deviceId value into the query string and leaves the parameter out
     * when the value is null.
     */
    @GET("api/servers/auto-select")
    Call<AutoSelectResponse> autoSelectServer(@Query("deviceId") String deviceId);

    @GET("api/servers")
    Call<ServersResponse> getServers(@Query("deviceId") String deviceId);

    @POST("api/wg/register")
    Call<WgRegisterResponse> wgRegister(@Body WgRegisterRequest request);

    @POST("api/purchase/verify")
    Call<PurchaseVerifyResponse> verifyPurchase(@Body PurchaseVerifyRequest request);

    /** Answers HTTP 429 past the daily cap. */
    @POST("api/trial/premium")
    Call<TrialPremiumResponse> setTrialPremium(@Body TrialPremiumRequest request);
}
