package com.google.crypto.tink.jwt;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class a_2 {
    // Outlined helper: builds WgVpnService's notification channel.
    public static NotificationChannel d() {
        return new NotificationChannel("vpn_channel", "VPN Service", NotificationManager.IMPORTANCE_LOW);
    }

    // Outlined helper: sets the channel's description.
    public static void t(NotificationChannel channel) {
        channel.setDescription("VPN connection status");
    }

    // Outlined helper: starts the given service in the foreground.
    public static ComponentName w(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }
}
