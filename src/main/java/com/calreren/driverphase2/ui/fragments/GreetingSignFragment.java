/*
 * Shows a greeting sign for a trip, or for a sign object passed in, inside a WebView that loads a
 * bundled HTML template, and lets the user share a PNG snapshot of it. The trip and sign come from
 * the fragment arguments. Once the template finishes loading, a passed-in sign is rendered
 * directly; otherwise the sign is requested for the trip and rendered when a GreetingSignSuccess
 * event arrives. Each sign line becomes a styled HTML div that is handed to a setLineN JavaScript
 * function on the page. Sharing writes the content holder's drawing cache to a PNG file and sends
 * it through a FileProvider URI.
 */
package com.calreren.driverphase2.ui.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.events.EventBus;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.GreetingSignLines;
import com.calreren.driverphase2.models.GreetingSignObject;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.network.GetGreetingSign;
import com.calreren.driverphase2.ui.activities.BaseActionBarActivity;
import com.calreren.driverphase2.ui.activities.GreetingSignActivity;
import com.calreren.driverphase2.utils.TripHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class GreetingSignFragment extends BaseFragment {

    private WebView webView;
    private TripSummary trip;
    /**
     * When non-null, this is rendered instead of fetching a sign for the trip, and it is what
     * makes the edit menu item visible.
     */
    private GreetingSignObject sign;
    private ViewGroup contentHolder;

    public static GreetingSignFragment newInstance(Bundle args) {
        GreetingSignFragment fragment = new GreetingSignFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments() must not be null, so the fragment has to be built through newInstance
        // with a bundle; a missing key simply leaves the field null.
        trip = (TripSummary) getArguments().getSerializable("trip");
        sign = (GreetingSignObject) getArguments().getSerializable("sign");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_greeting_sign, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = (WebView) view.findViewById(R.id.webview);
        contentHolder = (ViewGroup) view.findViewById(R.id.content_holder);
        ImageView dradaVexLogo = (ImageView) contentHolder.findViewById(R.id.dradavex_logo);
        // Logo precedence: the GL trip logo, then the DEBC logo, then the sign's own image URI
        // loaded by Picasso, and otherwise the logo is hidden.
        boolean hasTripTypeLogo = (trip != null && (TripHelper.isGlTrip(trip) || TripHelper.isDEBCTrip(trip)));
        if (hasTripTypeLogo) {
            dradaVexLogo.setVisibility(View.VISIBLE);
            if (TripHelper.isGlTrip(trip)) {
                dradaVexLogo.setImageResource(R.drawable.ground_link_ot_block_blue);
            } else if (TripHelper.isDEBCTrip(trip)) {
                dradaVexLogo.setImageResource(R.drawable.boston_coach_greeting_sign_logo);
            }
        } else if (sign != null && !TextUtils.isEmpty(sign.imageUri)) {
            Uri imageUri = Uri.parse(sign.imageUri);
            if (imageUri != null) {
                Picasso.get().load(imageUri).into(dradaVexLogo);
                dradaVexLogo.setVisibility(View.VISIBLE);
            }
        } else {
            dradaVexLogo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The drawing cache is turned on here so that getLocalBitmapUri can later read
        // contentHolder.getDrawingCache() for sharing.
        contentHolder.setDrawingCacheEnabled(true);
        contentHolder.setDrawingCacheQuality(ViewGroup.DRAWING_CACHE_QUALITY_HIGH);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        webView.setDrawingCacheEnabled(true);
        webView.setDrawingCacheQuality(WebView.DRAWING_CACHE_QUALITY_HIGH);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Content stays hidden while the template loads, and showSign reveals it again.
                showContent(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Rendering waits for the page to finish, because renderLine calls setLine
                // functions on the loaded page; a passed-in sign wins over a fetch by trip.
                if (sign != null) {
                    showSign(sign);
                } else if (trip != null) {
                    loadGreetingSign();
                }
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The toolbar toggles when a finger lifts or the gesture is cancelled. Returning
                // false lets the WebView still handle the touch itself.
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (getActivity() instanceof GreetingSignActivity) {
                        ((GreetingSignActivity) getActivity()).toggleToolbar();
                    }
                }
                return false;
            }
        });
        // With neither a trip nor a sign, no page is loaded, so onPageFinished never runs and
        // nothing is rendered.
        if (trip != null || sign != null) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Pragma", "no-cache");
            headers.put("Cache-Control", "no-cache");
            webView.loadUrl("file:///android_asset/greeting/template.html", headers);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_greeting_sign, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.action_edit) != null) {
            // Edit is offered only for a sign passed in through the arguments, not for one fetched
            // by trip.
            menu.findItem(R.id.action_edit).setVisible(sign != null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                shareImage();
                return true;
            // After asking the activity to open the form, this breaks out to super, so the call's
            // result comes from the superclass.
            case R.id.action_edit:
                if (getActivity() instanceof GreetingSignActivity) {
                    ((GreetingSignActivity) getActivity()).loadGreetingsForm();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        supportInvalidateOptionsMenu();
        // Registration lasts from onResume to onPause and pairs with the unregister call there.
        EventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed and nulled here, so nothing should call renderLine after
        // onDestroy.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private void loadGreetingSign() {
        showContent(false);
        // The response comes back through on(GreetingSignSuccess), which renders the sign and
        // shows the content.
        new GetGreetingSign(trip.IdTrip, trip.TripCode).execute();
    }

    @Subscribe
    public void on(NetworkEvents.GreetingSignSuccess event) {
        // A success event with null content is ignored, and the content stays hidden.
        if (event.content != null) {
            showSign(event.content);
        }
    }

    private void showSign(GreetingSignObject sign) {
        // Only lines with LineIndex 1, 2 or 3 are rendered, in list order; others are skipped.
        // With null or empty Lines, the content is still shown, just with no lines set.
        if (sign.Lines != null && sign.Lines.size() > 0) {
            for (GreetingSignLines line : sign.Lines) {
                if (line.LineIndex == 1) {
                    renderLine(line);
                } if (line.LineIndex == 2) {
                    renderLine(line);
                } if (line.LineIndex == 3) {
                    renderLine(line);
                }
            }
        }
        showContent(true);
    }

    private void renderLine(GreetingSignLines line) {
        try {
            // A line with empty text is skipped, so its slot on the page is never set.
            if (TextUtils.isEmpty(line.Text)) {
                return;
            }
            StringBuilder builder = new StringBuilder();
            builder.append("<div align='center' ");
            builder.append("style='");
            if (!TextUtils.isEmpty(line.FontStyle)) {
                // Font family and size are HTML-encoded before they go into the style attribute.
                builder.append("font-family:" + TextUtils.htmlEncode(line.FontStyle) + ";");
            }
            if (!TextUtils.isEmpty(line.FontSize)) {
                builder.append("font-size:" + TextUtils.htmlEncode(line.FontSize) + ";");
            }
            // Only the low 24 bits of FontColor are kept. For example, 0xFF336699 masks to
            // 0x336699 and gives "#336699", and 255 gives "#0000FF".
            builder.append("color:" + String.format("#%06X", (0xFFFFFF & line.FontColor)) + ";");
            if (line.IsBold) {
                builder.append("font-weight:bold;");
            }
            if (line.IsItalic) {
                builder.append("font-style:italic;");
            }
            if (line.IsUnderlined) {
                builder.append("text-decoration:underline;");
            }
            // The text is trimmed, parsed as HTML to drop markup and decode entities, then
            // re-encoded as plain text. For example, "A &amp; <b>B</b>" becomes "A & B" and is
            // written as "A &amp; B".
            builder.append("'>").append(TextUtils.htmlEncode(Html.fromHtml(line.Text.trim()).toString())).append("</div>");

            webView.loadUrl("javascript:setLine" + line.LineIndex + "(\"" + escapeJs(builder.toString()) + "\")");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Escapes text for use inside a double-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again. For example, a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    private void shareImage() {
        // A null URI means there was no cached bitmap or the file could not be written, and either
        // case shows the common error toast.
        Uri uri = getLocalBitmapUri();
        if (uri != null) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("image/*");
            startActivity(Intent.createChooser(share, "Share With"));
        } else {
            if (getActivity() instanceof BaseActionBarActivity) {
                ((BaseActionBarActivity) getActivity()).showToastMessage(getString(R.string.common_error));
            }
        }
    }

    public Uri getLocalBitmapUri() {
        // With no drawing cache bitmap, null is returned and no file is written.
        Bitmap bmp = contentHolder.getDrawingCache();
        Uri bmpUri = null;
        if (bmp != null) {
            try {
                File file = getImageFile();
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                // The authority string must match a FileProvider declared for the app, or
                // getUriForFile throws.
                bmpUri = FileProvider.getUriForFile(getActivity(), "com.calreren.driverphase2.provider", file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bmpUri;
        }
        return null;
    }

    private File getImageFile() {
        String state = Environment.getExternalStorageState();
        // The name is keyed by trip id, so trip 42 gives gs_42.png and each share for the same
        // trip overwrites it; without a trip the file is gs__custom.png.
        String fileName = (trip != null ? Long.toString(trip.IdTrip) : "_custom");
        // App-specific external pictures storage is used when it is mounted, otherwise internal
        // files storage; both paths use a packageName/greeting subfolder.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + getActivity().getPackageName() + "/greeting", "gs_" + fileName + ".png");
        } else {
            return new File(getActivity().getFilesDir() + "/" + getActivity().getPackageName() + "/greeting", "gs_" + fileName + ".png");
        }
    }
}
