package androidx.security.crypto;

import android.app.NotificationManager;
import android.content.Context;

public final class a_2 {
    // Outlined helper: looks up the NotificationManager system service.
    public static Object m(Context context) {
        return context.getSystemService(NotificationManager.class);
    }
}
