/*
 * Runs the app from its launcher intent, grants any permission prompt, then polls the main looper.
 * Each round sleeps 100 ms of real time and advances the looper by 100 ms. When the current screen
 * has started an activity with a component, that activity is built and the quiet count resets. It
 * stops after 50 quiet rounds, and open prints each screen's name and its WebView's last loaded
 * URL.
 */
package com.a815q.rosedaddy;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone for the README's start: taps the app's icon, allows the permission prompt and runs the looper
 * until the next screen settles, printing each screen and the URL its WebView loads. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void tapIcon() throws Exception {
        // Sends the app's Log output to standard out next to the printed screens.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        ShadowActivity.PermissionsRequest prompt = shadowOf(screen).getLastRequestedPermission();
        if (prompt != null) {
            shadowOf(app).grantPermissions(prompt.requestedPermissions);
            screen.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }

        for (int quiet = 0; quiet < 50; quiet++) {
            // Real time lets work on other threads, such as network calls, finish before the
            // looper is advanced.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Intents without a component, such as the permission prompt or external views, are
            // skipped.
            if (next != null && next.getComponent() != null) {
                screen = open(next);
                quiet = 0;
            }
        }
    }

    private Activity open(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the component is not an Activity.
        Class<? extends Activity> screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        // Screens without this view give null and print only their name.
        WebView webView = screen.findViewById(R.id.webView);
        System.out.println("screen: " + screenClass.getSimpleName() + (webView == null ? "" : ", loads " + shadowOf(webView).getLastLoadedUrl()));
        return screen;
    }
}
