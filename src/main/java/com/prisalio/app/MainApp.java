/*
 * Sets up app-wide state once per process start: on Android 8 and later it registers a
 * low-importance notification channel, then starts the ad managers.
 */
package com.prisalio.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.prisalio.app.ads.AdsManager;
import com.prisalio.app.ads.AppOpenManager;

public class MainApp extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        // Notification channels (Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Importance LOW makes notifications posted to the vpn_channel ID appear without
            // sound.
            NotificationChannel chan = new NotificationChannel("vpn_channel", "VPN", NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(chan);
        }
        // Preload ads managers
        AdsManager.init(this);
        AppOpenManager.preload(this);
    }
}
