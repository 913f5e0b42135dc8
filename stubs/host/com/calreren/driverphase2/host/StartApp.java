// Host stand-in: Robolectric plays the Android device here. This starts the app as a launcher would
// (the application from the manifest, MainActivity, the main looper run), follows the screens it opens
// and prints the screen it reaches. With -Dda.service.url/-Dda.google.url it talks to the replacement
// server (stubs/server); with -Dda.user=company/user/password it also logs in from the login screen.
package com.calreren.driverphase2.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.ui.activities.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Robolectric treats these permissions as denied until its shadow grants them, so they are
        // granted before the app starts, as if the user had accepted each prompt on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startContentProviders();
        Activity screen = follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        String user = System.getProperty("da.user");
        if (user != null && screen.findViewById(R.id.login_btn) != null) {
            String[] parts = user.split("/", 3);
            ((EditText) screen.findViewById(R.id.company)).setText(parts[0]);
            ((EditText) screen.findViewById(R.id.username)).setText(parts[1]);
            ((EditText) screen.findViewById(R.id.password)).setText(parts[2]);
            screen.findViewById(R.id.login_btn).performClick();
            screen = follow(screen);
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        print(screen.getWindow().getDecorView(), "  ");
    }

    /** The manifest's content providers, created as the system does at the app's start (Picasso needs its own). */
    @SuppressWarnings("unchecked")
    private static void startContentProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /** Runs the main looper (and the app's background requests) until the app stops opening screens. */
    private static Activity follow(Activity current) throws InterruptedException {
        for (int quiet = 0; quiet < 30; quiet++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Robolectric only records an activity the app starts and never opens it, unlike
            // Android, so the next screen is built here from the recorded intent; quiet goes back
            // to 0 so the waiting starts over for that screen.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null) {
                current = Robolectric.buildActivity(classOf(next), next).setup().get();
                quiet = 0;
            } else {
                Thread.sleep(100);
            }
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0 || !id.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
