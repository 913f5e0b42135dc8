/*
 * Gives Robolectric tests a running app backed by an in-process stub server. Before each test,
 * system properties point the app at the server, permissions are granted and the manifest's
 * content providers are created. Tests open screens through open, launch, login and follow, which
 * record every ActivityController. The pause, close, background and foreground helpers and the
 * after-test teardown use those controllers to drive lifecycles. idle and waitUntil run the main
 * looper in real time so the app's background requests can post their results, and push and tap
 * feed in messages and touches.
 */
package com.calreren.driverphase2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.calreren.driverphase2.notification.FcmMessagingService;
import com.calreren.driverphase2.stubserver.StubServer;
import com.calreren.driverphase2.ui.activities.MainActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.nineoldandroids.animation.ValueAnimator;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Base of the app's job tests: the replacement server runs in-process on a free port, the app's service
 * settings point at it, and the app is driven from its launcher like a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class AppTestCase {

    /**
     * Credentials login() types on the launcher screen; they must match a driver in the server's
     * seed data for the login to reach home.
     */
    protected static final String COMPANY = "FLEETCO";
    protected static final String USER = "jsmith";
    protected static final String PASSWORD = "drive123";

    protected StubServer server;
    /**
     * Every controller opened during the test, in opening order. toForeground relies on that
     * order, and stopAll tears them all down.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Starts with port 0 and the default seed. The URLs are read back from the started server,
        // because the port is only known then.
        pointAt(StubServer.start(0, StubServer.DEFAULT_DATA));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startContentProviders();
        // animations a former test left running would hold up the library's frame loop for this one
        ValueAnimator.clearAllAnimations();
    }

    /** Replaces the running server by one seeded with the given data, and points the app at it. */
    protected void restartServer(String seedJson) throws Exception {
        // The old server is stopped first, then pointAt replaces the system properties the app's
        // service settings come from.
        server.stop();
        pointAt(StubServer.start(0, seedJson));
    }

    private void pointAt(StubServer started) {
        server = started;
        System.setProperty("da.service.url", server.serviceUrl());
        System.setProperty("da.google.url", server.googleUrl());
    }

    /**
     * The manifest's content providers, created as the system does at the app's start (Robolectric creates
     * one only when it is first queried; Picasso.get() needs its PicassoProvider started). FileProvider's
     * static cache of roots would still point at the files directory of the test before.
     */
    @SuppressWarnings("unchecked")
    private static void startContentProviders() throws Exception {
        // The field is private, so it is reached by reflection. It is cleared before any provider
        // is created.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Context app = RuntimeEnvironment.getApplication();
        // Each provider from the package's GET_PROVIDERS listing is created with its own
        // ProviderInfo, so authorities match the manifest.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    @After
    public void stopAll() {
        // activities left running would stay registered on the event bus of the next test
        for (ActivityController<?> controller : controllers) {
            // Caught per controller, so one failure does not leave the later activities running.
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed
            }
        }
        // Lets work posted during teardown run while the server still answers, before the server
        // is stopped.
        idle(200);
        server.stop();
    }

    /** Opens an activity with the intent, through its whole start (create, start, resume). */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Recorded so that stopAll, pause, close and the background helpers can find it.
        controllers.add(controller);
        return controller.get();
    }

    /** Starts the app from its launcher and follows the screens it opens. */
    protected Activity launch() {
        return follow(open(MainActivity.class, new Intent(Intent.ACTION_MAIN)));
    }

    /** Logs in from the launcher as the seed's first driver and returns the screen reached (home). */
    protected Activity login() {
        return login(COMPANY, USER, PASSWORD);
    }

    protected Activity login(String company, String user, String password) {
        Activity screen = launch();
        ((EditText) screen.findViewById(R.id.company)).setText(company);
        ((EditText) screen.findViewById(R.id.username)).setText(user);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.login_btn).performClick();
        return follow(screen);
    }

    /**
     * Runs the main looper (and lets the app's requests finish) until the activity opens no more screens;
     * returns the last one opened, or the activity itself.
     */
    protected Activity follow(Activity current) {
        // quiet counts rounds in a row without a new screen. Twelve rounds of at least 250 ms
        // (about 3 s) end the loop, and each new screen resets the count to zero.
        for (int quiet = 0; quiet < 12; quiet++) {
            idle(250);
            Intent next = shadowOf(current).getNextStartedActivity();
            // Intents with no component are skipped, since classOf needs a class name to open.
            if (next != null && next.getComponent() != null) {
                if (current.isFinishing()) {
                    pause(current); // a finished screen hears no more events (paused before the next resumes)
                }
                current = open(classOf(next), next);
                quiet = 0;
            }
        }
        return current;
    }

    /** The next screen the activity started, opened (null when it started none). */
    protected Activity next(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : open(classOf(next), next);
    }

    /** The next screen the activity started, opened over it as the system does: the activity is paused first. */
    protected Activity nextOver(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        pause(from);
        return open(classOf(next), next);
    }

    private void pause(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            // Matched by identity, since one activity class may be opened more than once.
            if (controller.get() == activity) {
                controller.pause();
            }
        }
    }

    /** Sends the app to the background, as the home button does: the screens still open are paused. */
    protected void toBackground() {
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isFinishing()) {
                controller.pause();
            }
        }
    }

    /** Brings the app back to the front: the screen opened last that is still open resumes. */
    protected void toForeground() {
        // Walks from the newest controller, so the most recently opened screen that is not
        // finishing resumes. Nothing resumes when all of them are finishing.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isFinishing()) {
                controllers.get(i).resume();
                return;
            }
        }
    }

    /** Closes a screen as the system does once it has finished: paused, stopped and destroyed (its window gone). */
    protected void close(Activity activity) {
        // Iterates over a copy because matching controllers are removed from the list inside the
        // loop.
        for (ActivityController<?> controller : new ArrayList<>(controllers)) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
                // Removed so that stopAll does not tear the activity down a second time.
                controllers.remove(controller);
            }
        }
    }

    /** Runs the main looper for the given time, letting background requests post their results. */
    protected void idle(long millis) {
        // Runs in wall-clock time, because background threads need real time to answer. Each round
        // advances the looper 50 ms and sleeps 10 ms, and at least one round runs even when millis
        // is 0.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds (fails after 30 s). */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before each round, so one that already holds returns at
            // once without idling.
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            idle(50);
        }
    }

    /** Hands the push service a message made of the given data keys and values. */
    protected void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("driver");
        // Arguments come in key and value pairs, so the count must be even; an odd count fails
        // when reading the value after the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A fresh service is created for each message and given the message directly; the idle
        // afterwards lets the app act on it.
        Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(message.build());
        idle(100);
    }

    /** A finger down and up on the view. */
    protected static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events are at (1, 1) in the view's coordinates and 50 ms apart, well short of a
        // long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    protected static void setLocationMode(int mode) {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Resolves the started component's class by name. A missing class becomes an unchecked
            // failure.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
