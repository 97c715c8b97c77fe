package androidx.core.graphics;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class a_2 {
    // Outlined helper: builds the app's notification channel (MainApp registers it).
    public static NotificationChannel f() {
        return new NotificationChannel("vpn_channel", "VPN", NotificationManager.IMPORTANCE_LOW);
    }

    // Outlined helper: hides the launcher badge for the service's channel.
    public static void u(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
