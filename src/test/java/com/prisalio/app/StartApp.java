/*
 * Walks the app's screens under Robolectric against a local BackendServer. It starts the server on
 * a free port and points both API system properties at it. It then builds each activity from the
 * intent that started it, runs the main looper until the next activity is started, and prints the
 * visible texts of that screen. The walk ends when no further activity starts in time or after ten
 * screens, and the server is stopped even if a step throws.
 */
package com.prisalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.BackendServer;

/**
 * Starts the app as a user would: the backend stand-in on loopback, then the manifest's LAUNCHER
 * activity, following each activity the app starts and printing each screen's visible texts.
 * Not part of the test run (README: mvn -q test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(0);
        System.setProperty("prisalio.api.url", backend.url());
        System.setProperty("prisalio.ipapi.url", backend.url());
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent next = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            for (int screens = 0; next != null && screens < 10; screens++) {
                Class<? extends Activity> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, next).setup().get();
                next = null;
                // Let network replies and posted work arrive, up to five seconds.
                for (int i = 0; i < 50 && next == null; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    // idleFor only advances Robolectric's clock; the short real sleep gives
                    // background threads time to post their replies to the looper.
                    Thread.sleep(20);
                    next = shadowOf(activity.getApplication()).getNextStartedActivity();
                }
                StringBuilder texts = new StringBuilder();
                collectTexts(activity.getWindow().getDecorView(), texts);
                System.out.println("== " + type.getSimpleName() + texts);
            }
        } finally {
            backend.stop();
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped; texts are gathered depth-first in child order.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n   ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
