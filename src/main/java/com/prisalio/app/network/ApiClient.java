/*
 * Caches one OkHttpClient and one Retrofit behind synchronized static methods. get rebuilds only
 * the Retrofit when the base URL changes, and keeps the same client and its connection pool.
 * evictAll clears that pool.
 */
package com.prisalio.app.network;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Shared Retrofit for the backend. The base URL comes from the System property
 * "prisalio.api.url"; the Retrofit is rebuilt when that value changes.
 */
public class ApiClient {
    private static final String DEFAULT_BASE_URL = "https://api.vendor.example/";

    private static OkHttpClient client;
    private static Retrofit retrofit;
    private static String baseUrl;

    public static synchronized Retrofit get() {
        String url = System.getProperty("prisalio.api.url", DEFAULT_BASE_URL);
        // Example: if the property changes from A to B, baseUrl still holds A, so a Retrofit is
        // built for B and stored; the next call with B returns it unchanged. Retrofit rejects a
        // base URL that lacks a trailing slash.
        if (retrofit == null || !url.equals(baseUrl)) {
            if (client == null) {
                // The client is built once and reused by every rebuilt Retrofit, so all of them
                // share one connection pool.
                client = new OkHttpClient.Builder().build();
            }
            // Callbacks are posted to the main looper, as Retrofit does on a device.
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
            baseUrl = url;
        }
        return retrofit;
    }

    /** Drops pooled connections, e.g. after the tunnel came up. */
    public static synchronized void evictAll() {
        // Before the first get there is no client, so there is nothing to evict.
        if (client != null) {
            client.connectionPool().evictAll();
        }
    }
}
