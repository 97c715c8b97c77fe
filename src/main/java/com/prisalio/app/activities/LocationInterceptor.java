/*
 * OkHttp interceptor that hands the whole chain to LocationActivity.addApiHeaders and returns its
 * response, letting any IOException propagate.
 */
package com.prisalio.app.activities;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class LocationInterceptor implements Interceptor {
    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        return LocationActivity.addApiHeaders(chain);
    }
}
