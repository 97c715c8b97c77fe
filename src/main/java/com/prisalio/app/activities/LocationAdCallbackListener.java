/*
 * Serves as both a map-click listener and an ad callback for one activity. Map clicks go to
 * LocationActivity whatever the mode. An ad closing goes to ServerActivity for mode 1 and to
 * SplashActivity otherwise, so the stored activity must be the type that the path in use casts to.
 */
package com.prisalio.app.activities;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.prisalio.app.ads.AdsManager;
import com.prisalio.app.ads.AppOpenManager;

public final class LocationAdCallbackListener implements GoogleMap.OnMapClickListener, AdsManager.InterstitialCallback, AppOpenManager.ShowCallback {
    public final int mode;

    public final androidx.appcompat.app.AppCompatActivity activity;

    public LocationAdCallbackListener(androidx.appcompat.app.AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onAdClosed() {
        switch (mode) {
            case 1:
                ServerActivity.finishWithTransition((ServerActivity) activity);
                return;
            // Mode 0 and any value other than 1 end up here.
            default:
                SplashActivity.runGoMain((SplashActivity) activity);
                return;
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        LocationActivity.callMapClick((LocationActivity) activity, latLng);
    }
}
