/*
 * Walks the driver's account flows through the real activities under Robolectric, against the stub
 * server. It covers where the splash routes, login checks and refusals, runtime permissions, the
 * update prompt, the drawer and notification routing, the profile's car picker, going on and off
 * duty, logout and forced logout, and the undo bar. Screens are followed by waiting for the next
 * started activity and closing the ones that finished. Dialogs are found by polling for a showing
 * MaterialDialog whose title or content matches. Server state (expired tokens, minimum app
 * version, seeded trips) is changed between steps to reach each path.
 */
package com.calreren.driverphase2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calreren.driverphase2.AppTestCase;
import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.location.LocationService;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.services.DriverService;
import com.calreren.driverphase2.services.SettingsService;
import com.calreren.driverphase2.stubserver.StubServer;
import com.calreren.driverphase2.ui.fragments.CompletedJobsFragment;
import com.calreren.driverphase2.ui.fragments.GreetingSignListFragment;
import com.calreren.driverphase2.ui.fragments.JobsFragment;
import com.calreren.driverphase2.ui.fragments.MessagesFragment;
import com.calreren.driverphase2.ui.fragments.ProfileFragment;
import com.calreren.driverphase2.ui.views.bar.UndoBarView;
import com.dradavex.stickyswipelist.StickySwipeListVew;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The driver's account from the launcher: splash, login, home and drawer, profile, duty, car, logout. */
public class AccountTest extends AppTestCase {
    private static final String USER2 = "mlopez";  // no trip under way
    private static final String PASSWORD2 = "route66";
    /**
     * Fifteen hours in milliseconds; setting the last login this far back makes the stored session
     * count as expired, which sends the splash to login and forces a logout on resume.
     */
    private static final long HOURS_15 = 15 * 3600_000L;

    @Test
    public void splashRoutesByStoredSessionAndToken() {
        // Log in once so a session is stored, then age it; the splash routes to login.
        close(login());
        DriverService.setLastLogin(System.currentTimeMillis() - HOURS_15);
        Activity screen = start(new Intent(Intent.ACTION_MAIN));
        assertTrue(screen instanceof LoginActivity);

        // valid session: the token is checked, home opens and routes the notification the app came with
        close(screen);
        // A fresh last-login time makes the stored session valid again.
        DriverService.setLastLogin(System.currentTimeMillis());
        screen = start(new Intent(Intent.ACTION_MAIN).putExtra("action", "TripChange")
                .putExtra("id_trip", 5004L).putExtra("trip_code", "FC5004"));
        assertTrue(screen instanceof HomeActivity);
        // Home forwards the extras it was started with: the TripChange action opens that trip's
        // details with id 5004.
        Intent details = waitForStart(screen);
        assertEquals(TripDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(5004L, details.getLongExtra("id_trip", 0));

        // the server refuses the token and the stored password no longer works: login, session cleared
        close(screen);
        server.expireAllTokens();
        SettingsService.setLastPassword("changed");
        assertTrue(start(new Intent(Intent.ACTION_MAIN)) instanceof LoginActivity);
        // The refused re-login also clears the stored driver.
        assertNull(DriverService.getDriver());
    }

    @Test
    public void loginIgnoresBlankFieldsAndShowsTheServersRefusal() {
        Activity screen = launch();
        // A password of only a space counts as blank: no request is made, so after the wait
        // neither a spinner nor an error dialog is showing.
        fill(screen, COMPANY, USER, " ");
        screen.findViewById(R.id.login_btn).performClick();
        idle(500);
        assertTrue(showing().isEmpty());

        fill(screen, COMPANY, USER, "wrong");
        screen.findViewById(R.id.login_btn).performClick();
        dialog("Invalid company, username or password");
        assertEquals(1, showing().size());  // the spinner is gone
        assertFalse(screen.isFinishing());
    }

    @Test
    public void loginCarriesOnOnceThePermissionsAreGranted() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With these permissions denied, the login screen asks for them as soon as it opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        Activity screen = start(new Intent(Intent.ACTION_MAIN));
        answerPermissions(screen, permissions, PackageManager.PERMISSION_DENIED);  // asked on start, refused
        dialog("You must allow app to access permissions to login");

        fill(screen, COMPANY, USER, PASSWORD);
        screen.findViewById(R.id.login_btn).performClick();
        // The login click asks again; the grant is set both in the shadow and in the answer, so
        // login goes on to home.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        answerPermissions(screen, permissions, PackageManager.PERMISSION_GRANTED);
        assertTrue(nextScreen(screen) instanceof HomeActivity);
    }

    @Test
    public void outdatedAppShowsTheUpdatePrompt() {
        // A minimum version above the app's own makes the server treat the app as outdated, so
        // login stops at the update prompt.
        server.setMinAppVersion("99.0");
        Activity screen = login();
        assertTrue(screen instanceof LoginActivity);
        // The negative button closes the prompt; pressing login again brings it back.
        dialog(screen.getString(R.string.app_update_msg)).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(showing().isEmpty());  // the login's spinner went with the prompt: the screen can be used again
        screen.findViewById(R.id.login_btn).performClick();
        dialog(screen.getString(R.string.app_update_msg)).getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button opens the store page for the app's package and finishes the login
        // screen.
        assertEquals("market://details?id=com.calreren.driverphase2",
                shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void drawerOpensEachScreenAndHomeRoutesNotifications() {
        HomeActivity home = (HomeActivity) login(COMPANY, USER2, PASSWORD2);
        assertNotNull(home.getSupportActionBar());
        assertTrue(content(home) instanceof JobsFragment);
        // Drawer rows 0 to 4 map to these fragments in order, and each click must replace the
        // content.
        Class<?>[] screens = {ProfileFragment.class, JobsFragment.class, CompletedJobsFragment.class,
                MessagesFragment.class, GreetingSignListFragment.class};
        for (int row = 0; row < screens.length; row++) {
            drawerRow(home, row);
            assertEquals(screens[row], content(home).getClass());
        }

        // A new intent to a running home switches the content by its action: DriverUnassign shows
        // jobs, Message shows messages.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(home,
                new Intent(home, HomeActivity.class).putExtra("action", "DriverUnassign"));
        assertTrue(content(home) instanceof JobsFragment);
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(home,
                new Intent(home, HomeActivity.class).putExtra("action", "Message"));
        assertTrue(content(home) instanceof MessagesFragment);
    }

    @Test
    public void profileShowsTheDriverCompanyAndChosenCar() {
        HomeActivity home = (HomeActivity) login(COMPANY, USER2, PASSWORD2);
        drawerRow(home, 0);
        assertEquals(USER2, home.getSupportActionBar().getTitle());
        assertEquals(COMPANY, text(home, R.id.profile_company));
        // Without a chosen car the profile shows the no-car text.
        assertEquals(home.getString(R.string.no_car), text(home, R.id.profile_car));

        home.findViewById(R.id.profile_car_holder).performClick();
        MaterialDialog picker = dialog(home.getString(R.string.title_activity_car_search));
        // "No car" is listed first, so index 2 picks the second real car; the server then records
        // car 202.
        assertEquals("No car", picker.getItems().get(0).toString());
        pick(picker, 2);
        waitUntil(() -> server.selectedCar(USER2) == 202);
        waitUntil(() -> text(home, R.id.profile_car).startsWith("SUV-07"));  // told by the CarChangedIntent

        home.findViewById(R.id.profile_car_holder).performClick();
        // Index 0 is "No car", which clears the selection, so the server stores 0.
        pick(dialog(home.getString(R.string.title_activity_car_search)), 0);
        waitUntil(() -> server.selectedCar(USER2) == 0);
        waitUntil(() -> text(home, R.id.profile_car).equals(home.getString(R.string.no_car)));
    }

    @Test
    public void dutyNeedsACarAndHighAccuracyAndRunsTheLocationService() {
        HomeActivity home = (HomeActivity) login(COMPANY, USER2, PASSWORD2);
        drawerRow(home, 0);
        setLocationMode(Settings.Secure.LOCATION_MODE_OFF);
        // Drains the services already started, so the later call only sees the ones started from
        // here on.
        lastService(true);

        tap(home.findViewById(R.id.duty_switch));
        // With no car and location off, the duty switch first offers to open the location
        // settings.
        dialog(home.getString(R.string.no_car_location_service_duty)).getActionButton(DialogAction.POSITIVE).performClick();
        Intent settings = waitForStart(home);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        setLocationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Returning from settings, even cancelled, with the mode now at high accuracy, leads on to
        // the car picker.
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        MaterialDialog picker = dialog(home.getString(R.string.title_activity_car_search));
        assertFalse(picker.getItems().toString().contains("No car"));  // going on duty needs a real car
        assertFalse(server.isOnDuty(USER2));
        // With "No car" absent, index 0 is the first real car, 201.
        pick(picker, 0);
        waitUntil(() -> server.isOnDuty(USER2) && DriverService.getOnDuty());
        waitUntil(() -> text(home, R.id.duty_switch).equals(home.getString(R.string.on_duty_caps)));
        assertEquals(201, server.selectedCar(USER2));
        assertEquals(LocationService.class.getName(), lastService(true));

        // Drains earlier stops so the later check sees only the stop caused by going off duty.
        lastService(false);
        tap(home.findViewById(R.id.duty_switch));
        // Going off duty asks to confirm vehicle usage; confirming stops the location service and
        // the switch shows off duty.
        dialog(home.getString(R.string.confirm_vehicle_usage)).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(server.isOnDuty(USER2));
        assertEquals(home.getString(R.string.off_duty_caps), text(home, R.id.duty_switch));
        assertEquals(LocationService.class.getName(), lastService(false));
    }

    @Test
    public void logoutConfirmsEndsTheSessionAndRemembersTheLogin() {
        Activity screen = launch();
        fill(screen, COMPANY, USER2, PASSWORD2);
        ((CheckBox) screen.findViewById(R.id.remember_input)).setChecked(true);
        screen.findViewById(R.id.login_btn).performClick();
        Activity login = logout((HomeActivity) nextScreen(screen));
        assertNull(DriverService.getDriver());
        assertEquals("", SettingsService.getAccessToken());
        assertEquals(COMPANY, text(login, R.id.company));
        assertEquals(USER2, text(login, R.id.username));
        assertEquals("", text(login, R.id.password));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getAll().containsValue(PASSWORD2));

        ((CheckBox) login.findViewById(R.id.remember_input)).setChecked(false);
        fill(login, COMPANY, USER2, PASSWORD2);
        login.findViewById(R.id.login_btn).performClick();
        Activity next = logout((HomeActivity) nextScreen(login));
        assertEquals("", text(next, R.id.company));
        assertEquals("", text(next, R.id.username));
    }

    @Test
    public void logoutIsRefusedDuringAGlJob() throws Exception {
        // The seed text is edited before the server restarts: the non-greedy pattern spans from
        // trip 5008's id to its first ReservationState, and replaces the value "assigned" with
        // driver_is_on_the_way while keeping the text in between.
        String seed = new String(Files.readAllBytes(StubServer.DEFAULT_DATA), "UTF-8");
        // trip 5008, a GL trip, is under way
        restartServer(seed.replaceFirst(
                "(\"IdTrip\": 5008,[\\s\\S]*?\"ReservationState\": \")assigned", "$1driver_is_on_the_way"));
        HomeActivity home = (HomeActivity) login();
        // Waits until the app lists 5008 as an active job, which logout is refused against.
        waitUntil(() -> DriverAnywhere.getApp().activeJobs.stream().anyMatch(trip -> trip.IdTrip == 5008));
        drawerRow(home, 0);
        home.findViewById(R.id.logout_btn).performClick();
        dialog(home.getString(R.string.logout_not_possible_error));
        // Logout was refused, so the driver stays stored.
        assertNotNull(DriverService.getDriver());
    }

    @Test
    public void expiredSessionOrFailedReloginForcesALogout() {
        HomeActivity home = (HomeActivity) login(COMPANY, USER2, PASSWORD2);
        toBackground();
        // Aging the session while in the background, then returning, makes the app log out on
        // resume.
        DriverService.setLastLogin(System.currentTimeMillis() - HOURS_15);
        toForeground();
        idle(250);
        assertForcedOut(home);

        home = (HomeActivity) login(COMPANY, USER2, PASSWORD2);
        server.expireAllTokens();
        SettingsService.setLastPassword("changed");
        drawerRow(home, 2);  // completed jobs: a request with the refused token
        // The refused silent re-login shows the forced-logout dialog; confirming it leads to
        // login.
        dialog(home.getString(R.string.fore_logout)).getActionButton(DialogAction.POSITIVE).performClick();
        assertForcedOut(home);
    }

    @Test
    public void barsShowTheirText() {
        HomeActivity home = (HomeActivity) login();
        ListView list = ((StickySwipeListVew) home.findViewById(R.id.content_holder)).getWrappedList();
        // The row exists once the job list has loaded trip 5002.
        waitUntil(() -> row(list, 5002) != null);
        row(list, 5002).findViewById(R.id.accept_button).performClick();
        UndoBarView bar = bar(home);
        TextView message = bar.findViewById(R.id.undobar_message);
        assertEquals(home.getString(R.string.bar_trip_accepted), message.getText().toString());
        // The bar counts down first, and the server shows the trip accepted only after that,
        // followed by the accepted text.
        waitUntil(() -> message.getText().toString().equals("Accepting trip in 3…"));
        waitUntil(() -> "accepted".equals(server.trip(5002).get("ReservationState").getAsString()));
        waitUntil(() -> message.getText().toString().equals(home.getString(R.string.bar_accepted)));
        waitUntil(() -> bar.getVisibility() == View.GONE);  // hidden once done

        // This bar shows its text with the icon visible and the undo button hidden.
        home.showToastMessage(1, home.getString(R.string.job_updated));
        UndoBarView toast = bar(home);
        assertEquals(home.getString(R.string.job_updated), ((TextView) toast.findViewById(R.id.undobar_message)).getText().toString());
        assertEquals(View.VISIBLE, toast.findViewById(R.id.undobar_icon).getVisibility());
        assertEquals(View.GONE, toast.findViewById(R.id.undobar_button).getVisibility());
    }

    /* helpers */

    /** Starts the app with the intent and returns the screen the splash routes to. */
    private Activity start(Intent intent) {
        // MainActivity is the splash; nextScreen waits for wherever it routes.
        return nextScreen(open(MainActivity.class, intent));
    }

    /** The screen the activity opens next (waits for it); a finished activity is closed as the system does. */
    private Activity nextScreen(Activity from) {
        // Peeking leaves the started intent in the queue for next() to open.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        // Only a screen that finished itself is closed; one that stays under the next screen is
        // kept.
        if (from.isFinishing()) {
            close(from);
        }
        return next(from);
    }

    /**
     * Unlike nextScreen, this takes the intent without opening its activity, for targets checked
     * only by action or extras.
     */
    private Intent waitForStart(Activity from) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The user answers the system's permission request the screen made. */
    private void answerPermissions(Activity screen, String[] permissions, int answer) {
        // The screen's permission request shows up as a for-result start; its entry is also taken
        // from the plain queue so nextScreen won't mistake it for the next screen.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).getNextStartedActivity();
        // One answer for each of the three permissions, in the order of the names, sent back as
        // the platform's permission result extras.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer, answer, answer}));
    }

    private void assertForcedOut(HomeActivity home) {
        // Takes the next started activity, which must be login, while home finishes and the driver
        // is cleared.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertNull(DriverService.getDriver());
        close(home);
    }

    private Activity logout(HomeActivity home) {
        drawerRow(home, 0);
        home.findViewById(R.id.logout_btn).performClick();
        dialog(home.getString(R.string.confirm_logout)).getActionButton(DialogAction.POSITIVE).performClick();
        Activity login = nextScreen(home);
        assertTrue(login instanceof LoginActivity);
        return login;
    }

    private static void fill(Activity screen, String company, String user, String password) {
        ((EditText) screen.findViewById(R.id.company)).setText(company);
        ((EditText) screen.findViewById(R.id.username)).setText(user);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void drawerRow(HomeActivity home, int row) {
        // The drawer fragment's view is itself the ListView; it is clicked by position with a null
        // view and id 0, then given 300 ms for the content switch.
        ListView drawer = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, row, 0);
        idle(300);
    }

    private static android.support.v4.app.Fragment content(HomeActivity home) {
        // Runs pending transactions so the fragment just chosen is the one found.
        home.getSupportFragmentManager().executePendingTransactions();
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Scans the adapter's items and skips anything that isn't a TripSummary; returns null while
     * there is no adapter or the trip is not loaded, which callers poll on.
     */
    private static View row(ListView list, long idTrip) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof TripSummary && ((TripSummary) adapter.getItem(i)).IdTrip == idTrip) {
                return adapter.getView(i, null, list);
            }
        }
        return null;
    }

    /** The message bar shown last in the screen's content. */
    private static UndoBarView bar(Activity screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Walks from the last child, so the most recently added bar is returned.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof UndoBarView) {
                return (UndoBarView) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * ShadowDialog keeps every dialog ever shown, so only the ones still showing are kept.
     */
    private static List<MaterialDialog> showing() {
        List<MaterialDialog> dialogs = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof MaterialDialog) {
                dialogs.add((MaterialDialog) d);
            }
        }
        return dialogs;
    }

    /** The showing dialog whose title or message is the text (waits for it). */
    private MaterialDialog dialog(String text) {
        // A one-element array lets the lambda hand the match out.
        MaterialDialog[] found = new MaterialDialog[1];
        waitUntil(() -> {
            for (MaterialDialog d : showing()) {
                // The text must equal either the content or the title exactly.
                if (text.equals(d.getContentView().getText().toString())
                        || text.equals(d.getTitleView().getText().toString())) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void pick(MaterialDialog picker, int item) {
        // Selects the index and confirms, then waits 300 ms for the request the choice sends.
        picker.setSelectedIndex(item);
        picker.getActionButton(DialogAction.POSITIVE).performClick();
        idle(300);
    }

    /** The class of the service started (or stopped) last, null when none was. */
    private static String lastService(boolean started) {
        String last = null;
        // Drains the whole queue and keeps the last entry, so every call also clears the earlier
        // entries; the result is null when the queue was empty.
        for (Intent i; (i = started ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            last = i.getComponent().getClassName();
        }
        return last;
    }
}
