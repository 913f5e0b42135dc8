/*
 * Exercises the greeting-sign screens through Robolectric with two custom shadows.
 * RecordingWebView keeps every URL loaded, so the javascript setLine calls that fill the HTML
 * template can be read back. StyledTypeface makes isBold and isItalic follow the typeface style.
 * Before each test the URL list is emptied and MediaStoreStandIn is registered for the media store
 * authority; it answers the camera flow's call with a fixed content Uri and remembers the file
 * path it was given. Tests open the list through the drawer, show and share a trip's sign, and
 * build, save and edit a new sign. Helpers drive the toolbar menu and the logo dialog, and wait
 * out asynchronous loading.
 */
package com.calreren.driverphase2.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calreren.driverphase2.AppTestCase;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.ui.views.greetingsign.InputOverlay;
import com.calreren.driverphase2.utils.EditTextUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Greeting signs from the drawer: the list, a trip's sign and its sharing, a new sign styled, saved and edited. */
@Config(shadows = {GreetingSignTest.RecordingWebView.class, GreetingSignTest.StyledTypeface.class})
public class GreetingSignTest extends AppTestCase {

    // The recorded URL list is static and would otherwise carry calls from an earlier test. The
    // provider is built anew, so each test's camera request reaches a fresh MediaStoreStandIn
    // under MediaStore.AUTHORITY.
    @Before
    public void forgetUrls() {
        RecordingWebView.urls.clear();
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
    }

    @Test
    public void listShowsTheOpenTripsFromYesterdayToTomorrowAndOpensTheirSigns() {
        HomeActivity home = (HomeActivity) login();
        ListView list = openList(home);
        List<Long> ids = new ArrayList<>();
        // trips() keeps only TripSummary items in adapter order and skips any other rows, so the
        // ids list reflects the displayed order.
        for (TripSummary trip : trips(list)) {
            ids.add(trip.IdTrip);
        }
        // by pickup; closed trips and those of today-3 and today+2 are left out
        assertEquals(Arrays.asList(5005L, 5001L, 5004L, 5002L, 5003L, 5008L), ids);
        // row() builds the view through the adapter rather than reading laid-out children, so it
        // works for rows off screen too.
        View row = row(list, 5004);
        assertEquals("Claire Dubois", ((TextView) row.findViewById(R.id.passenger_name)).getText().toString());
        assertEquals("Use the family name only.", ((TextView) row.findViewById(R.id.notes)).getText().toString());
        // When a trip has no notes, its notes holder is hidden entirely rather than shown empty.
        assertEquals(View.GONE, row(list, 5001).findViewById(R.id.notes_holder).getVisibility());
        assertTrue(toolbar(home).getMenu().findItem(R.id.action_new).isVisible());

        // The button starts GreetingSignActivity, which carries the chosen TripSummary as the
        // serializable "trip" extra.
        row.findViewById(R.id.show_greeting_sign_btn).performClick();
        Activity sign = nextOver(home);
        assertTrue(sign instanceof GreetingSignActivity);
        assertEquals(5004L, ((TripSummary) sign.getIntent().getSerializableExtra("trip")).IdTrip);
    }

    @Test
    public void tripsSignIsRenderedInTheTemplateSharedAsAnImageAndClearedOnTheNextStart() throws Exception {
        HomeActivity home = (HomeActivity) login();
        ListView list = openList(home);
        row(list, 5008).findViewById(R.id.show_greeting_sign_btn).performClick();  // a GL trip
        Activity screen = nextOver(home);
        WebView web = screen.findViewById(R.id.webview);
        // The sign is a local asset template; its three lines are injected through javascript
        // calls only after the page has finished loading.
        assertEquals("file:///android_asset/greeting/template.html", shadowOf(web).getLastLoadedUrl());
        Map<String, String> lines = rendered(web);
        assertEquals("<div align='center' style='font-family:sans-serif;font-size:36px;color:#212121;font-weight:bold;'>Welcome</div>",
                lines.get("1"));
        assertEquals("<div align='center' style='font-family:sans-serif;font-size:48px;color:#000000;font-weight:bold;'>Grace Okafor</div>",
                lines.get("2"));
        assertEquals("<div align='center' style='font-family:serif;font-size:28px;color:#1565C0;font-style:italic;'>Okafor Legal</div>",
                lines.get("3"));
        ImageView logo = screen.findViewById(R.id.dradavex_logo);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(R.drawable.ground_link_ot_block_blue, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // A trip's sign has no edit action; only a saved custom sign shows one, as the third test
        // checks.
        assertFalse(toolbar(screen).getMenu().findItem(R.id.action_edit).isVisible());

        toolbar(screen).getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calreren.driverphase2.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/greeting/gs_5008.png"));
        // signsDir may fall back to internal storage; the rendered image is expected to be the
        // first and only file listed there.
        File[] saved = signsDir(screen).listFiles();
        assertEquals("gs_5008.png", saved[0].getName());
        // The first four bytes must be the PNG signature, which shows an actual PNG was written
        // and not an empty or other file.
        byte[] head = Arrays.copyOf(Files.readAllBytes(saved[0].toPath()), 4);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);

        // After both screens close and the app starts again, the greeting directory is emptied on
        // that start. The finished screen is still usable here, because signsDir only reads paths
        // from it.
        close(screen);
        close(home);
        assertTrue(launch() instanceof HomeActivity);
        waitUntil(() -> signsDir(screen).listFiles().length == 0);
    }

    @Test
    public void newSignStartsFromTheDefaultIsStyledGivenALogoSavedShownEditedAndALineCleared() throws Exception {
        HomeActivity home = (HomeActivity) login();
        openList(home);
        toolbar(home).getMenu().performIdentifierAction(R.id.action_new, 0);
        Activity screen = nextOver(home);
        EditText line1 = screen.findViewById(R.id.line1);
        EditText line2 = screen.findViewById(R.id.line2);
        EditText line3 = screen.findViewById(R.id.line3);
        waitUntil(() -> line3.getText().toString().equals(COMPANY));
        assertEquals("Welcome", line1.getText().toString());
        assertTrue(EditTextUtils.isBold(line1));
        assertEquals(0xFF212121, line1.getCurrentTextColor());
        assertEquals("Passenger name", line2.getHint().toString());

        // nothing to save while every line is empty
        line1.setText("");
        line3.setText("");
        menu(screen, R.id.action_save);
        assertEquals(screen.getString(R.string.greeting_sign_empty_error), ShadowToast.getTextOfLatestToast());
        line1.setText("Welcome");
        line3.setText(COMPANY);

        // line 2 (bold by default) in the editor, opened while the keyboard is up: typed, italic, underlined,
        // and red from the colours keyboard
        InputMethodManager keyboard = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(line1, 0);
        line2.performClick();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_holder).getVisibility());
        EditText editor = screen.findViewById(R.id.edit_text);
        // (Robolectric's activity reports the focus it is told, not the window's)
        shadowOf(screen).setCurrentFocus(screen.getWindow().getDecorView().findFocus());
        assertTrue(editor.hasFocus());
        // The accessory bar with the style buttons appears only while the editor holds focus.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.input_accessory).getVisibility());
        editor.setText("Mr. Carter");
        screen.findViewById(R.id.italic).performClick();
        screen.findViewById(R.id.underline).performClick();
        screen.findViewById(R.id.color).performClick();
        assertEquals("Choose font color", ((TextView) screen.findViewById(R.id.back_toolbar_text)).getText().toString());
        PopupWindow colors = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) ((ViewGroup) colors.getContentView()).getChildAt(1)).getChildAt(0).performClick();
        assertEquals(0xFFD32F2F, editor.getCurrentTextColor());
        // Back leaves the colours keyboard and brings the main toolbar back.
        screen.findViewById(R.id.back).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.toolbar).getVisibility());
        screen.findViewById(R.id.button).performClick();  // done
        assertEquals(View.GONE, screen.findViewById(R.id.edit_holder).getVisibility());
        assertEquals("Mr. Carter", line2.getText().toString());
        assertEquals(Typeface.BOLD_ITALIC, line2.getTypeface().getStyle());
        assertTrue(EditTextUtils.isUnderline(line2));
        assertEquals(0xFFD32F2F, line2.getCurrentTextColor());
        // the editor opens with the line's own underline, and done gives the line just the editor's
        line1.performClick();
        assertFalse(EditTextUtils.isUnderline(editor));
        screen.findViewById(R.id.button).performClick();
        assertFalse(EditTextUtils.isUnderline(line1));
        line2.performClick();
        assertTrue(EditTextUtils.isUnderline(editor));
        screen.findViewById(R.id.button).performClick();
        assertTrue(EditTextUtils.isUnderline(line2));

        // the logo from the camera, which writes the photo where the request says
        logoFrom(screen, 0, MediaStore.ACTION_IMAGE_CAPTURE, null, 24);
        menu(screen, R.id.action_save);
        WebView web = screen.findViewById(R.id.webview);
        Map<String, String> lines = rendered(web);
        // The line html lists its style in a fixed order: font family, size, colour, bold, italic,
        // then underline.
        assertEquals("<div align='center' style='font-family:sans-serif;font-size:48px;color:#D32F2F;font-weight:bold;"
                + "font-style:italic;text-decoration:underline;'>Mr. Carter</div>", lines.get("2"));
        assertTrue(lines.get("3").endsWith("'>FLEETCO</div>"));
        // Once saved, the sign view shows the camera image, which can be told apart by its 24 px
        // width.
        assertLogo(screen, R.id.dradavex_logo, 24);

        // edited: the saved sign back in the form, a logo from the gallery
        assertTrue(toolbar(screen).getMenu().findItem(R.id.action_edit).isVisible());
        menu(screen, R.id.action_edit);
        EditText edit2 = screen.findViewById(R.id.line2);
        assertEquals("Mr. Carter", edit2.getText().toString());
        assertEquals(0xFFD32F2F, edit2.getCurrentTextColor());
        assertTrue(EditTextUtils.isItalic(edit2));
        // Option 1 is the gallery with a file in the cache directory, and 32 px tells the new logo
        // from the camera's 24 px one.
        logoFrom(screen, 1, Intent.ACTION_PICK, new File(screen.getCacheDir(), "picked.jpg"), 32);
        menu(screen, R.id.action_save);
        assertTrue(rendered(screen.findViewById(R.id.webview)).get("2").contains(">Mr. Carter<"));
        assertLogo(screen, R.id.dradavex_logo, 32);

        // a line cleared and saved stays cleared
        menu(screen, R.id.action_edit);
        ((EditText) screen.findViewById(R.id.line3)).setText("");
        menu(screen, R.id.action_save);
        menu(screen, R.id.action_edit);
        assertEquals("", ((EditText) screen.findViewById(R.id.line3)).getText().toString());
        assertEquals("Mr. Carter", ((EditText) screen.findViewById(R.id.line2)).getText().toString());
    }

    @Test
    public void overlayAskedForNoInputMethodNeedsNone() {
        Activity screen = launch();
        // Passing false asks the overlay for no input method. The position callback is a no-op,
        // because only the popup's mode is checked.
        InputOverlay overlay = new InputOverlay(screen, false, (position, keyboardHeight, bottomInset) -> { });
        // onResume is given the activity and an anchor view before showAccessory, the order in
        // which the overlay is driven here.
        overlay.onResume(screen, new View(screen));
        overlay.showAccessory();
        assertEquals(PopupWindow.INPUT_METHOD_NOT_NEEDED,
                shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getInputMethodMode());
    }

    /* helpers */

    /** Records every URL a WebView loads (Robolectric keeps only the last), the javascript: calls included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it is shared by every WebView in the test; both forgetUrls and rendered()
         * clear it.
         */
        static final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            // The URL is recorded, then handed to the superclass, so getLastLoadedUrl keeps
            // working.
            urls.add(url);
            super.loadUrl(url, headers);
        }
    }

    /**
     * Stand-in for the device's media store, which gives the camera a content Uri for the app's file:// output
     * (what Android does for apps targeting SDK 28): it scans the file named and answers with its Uri.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Handed back from every call; logoFrom expects it as the camera request's EXTRA_OUTPUT.
         */
        static final Uri URI = Uri.parse("content://media/external/images/media/1");
        /**
         * The arg of the last call, which is the file path the camera should write. logoFrom
         * writes its JPEG there, and the app reads the photo from that file.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only call() is used by the code under test; the other provider methods return null
            // or 0.
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, URI);
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded, so Robolectric's buildContentProvider
            // can register it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Robolectric's legacy Typeface keeps its style apart from the field isBold()/isItalic() read: they read it here. */
    @Implements(Typeface.class)
    public static class StyledTypeface extends ShadowLegacyTypeface {
        @Implementation
        protected boolean isBold() {
            // Tests the style bit, so BOLD_ITALIC (3) gives true here for BOLD (1), and also for
            // ITALIC (2) in isItalic.
            return (getStyle() & Typeface.BOLD) != 0;
        }

        @Implementation
        protected boolean isItalic() {
            return (getStyle() & Typeface.ITALIC) != 0;
        }
    }

    /** The template finishes loading; returns the line html each setLineN call gave it (by N). */
    private Map<String, String> rendered(WebView web) {
        // The shadow WebView never finishes a page by itself. After a short idle the list is
        // cleared and the client's onPageFinished is invoked with the last URL, so only the
        // setLine calls it triggers are collected.
        idle(200);
        RecordingWebView.urls.clear();
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        Map<String, String> lines = new java.util.HashMap<>();
        waitUntil(() -> {
            for (String url : RecordingWebView.urls) {
                if (url.startsWith("javascript:setLine")) {
                    // The prefix javascript:setLine is 18 characters long, so character 18 is the
                    // line number and the html starts at 21, after the opening parenthesis and
                    // quote. The last two characters are dropped, and escaped quotes are
                    // unescaped. This only handles line numbers of one digit.
                    lines.put(url.substring(18, 19), url.substring(21, url.length() - 2).replace("\\\"", "\""));
                }
            }
            // Each scan rereads the whole list and overwrites the same keys, so the wait ends once
            // calls for three distinct lines have been seen.
            return lines.size() == 3;
        });
        return lines;
    }

    private ListView openList(HomeActivity home) {
        // The drawer fragment's view is itself the ListView, and position 4 opens the
        // greeting-sign list. Idling before and after the wait lets the list's layout settle.
        ListView drawer = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, 4, 0);
        idle(300);
        ListView list = home.findViewById(R.id.content_holder);
        waitUntil(() -> trips(list).size() > 0);
        idle(300);
        return list;
    }

    private static List<TripSummary> trips(ListView list) {
        List<TripSummary> trips = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter yields an empty list, so waitUntil keeps polling instead of failing
        // before the adapter is set.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof TripSummary) {
                trips.add((TripSummary) adapter.getItem(i));
            }
        }
        return trips;
    }

    private static View row(ListView list, long idTrip) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof TripSummary && ((TripSummary) item).IdTrip == idTrip) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        // Returns null when the trip is not listed, so a caller fails with a NullPointerException
        // on its findViewById.
        return null;
    }

    private static Toolbar toolbar(Activity screen) {
        return screen.findViewById(R.id.ab_toolbar);
    }

    private void menu(Activity screen, int item) {
        toolbar(screen).getMenu().performIdentifierAction(item, 0);
        // The 300 ms idle lets the asynchronous save or edit work behind the item finish before
        // the caller checks the screen.
        idle(300);
    }

    /**
     * Picks the logo dialog's option; a camera or gallery app installed for the action answers with a small JPEG
     * (the camera writes it to the request's output, the gallery returns the file given).
     */
    private void logoFrom(Activity screen, int option, String action, File picked, int width) throws Exception {
        // An activity is registered for the action so that the app's request resolves. The gallery
        // filter also needs the content scheme, because the pick request carries
        // EXTERNAL_CONTENT_URI as its data, while the camera request has none.
        ComponentName app = new ComponentName("com.example.photos", "com.example.photos.Main");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (picked != null) {
            filter.addDataScheme("content");
        }
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(app, filter);
        screen.findViewById(R.id.set_logo_text_view).performClick();
        idle(200);
        RecyclerView options = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        // The option position picks the logo source in the dialog: 0 for the camera and 1 for the
        // gallery, as the callers use it.
        options.findViewHolderForAdapterPosition(option).itemView.performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        // The camera writes to the path the app passed to MediaStoreStandIn, and the gallery
        // returns the given file.
        File image = picked != null ? picked : new File(MediaStoreStandIn.scanned);
        assertEquals(picked != null ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStoreStandIn.URI,
                picked != null ? request.getData() : request.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A width by 16 JPEG with one coloured pixel; the width alone lets assertLogo tell one
        // logo from another.
        BufferedImage jpeg = new BufferedImage(width, 16, BufferedImage.TYPE_INT_RGB);
        jpeg.setRGB(1, 1, 0x3366CC);
        ImageIO.write(jpeg, "jpg", image);
        // A camera result carries no data, because the photo is already at the requested output; a
        // gallery result carries the file's Uri.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, picked != null ? new Intent().setData(Uri.fromFile(picked)) : null);
        assertLogo(screen, R.id.logo_image, width);
    }

    private void assertLogo(Activity screen, int id, int width) {
        ImageView logo = screen.findViewById(id);
        // Polls until a drawable of the expected intrinsic width is shown, so an earlier logo does
        // not pass.
        waitUntil(() -> logo.getDrawable() != null && logo.getDrawable().getIntrinsicWidth() == width);
        assertEquals(View.VISIBLE, logo.getVisibility());
    }

    private static File signsDir(Activity screen) {
        File dir = new File(screen.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), screen.getPackageName() + "/greeting");
        // Signs are looked for under the external pictures directory, then under the internal
        // files directory, in a <package>/greeting subfolder.
        return dir.exists() ? dir : new File(screen.getFilesDir(), screen.getPackageName() + "/greeting");
    }
}
