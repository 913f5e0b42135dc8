/*
 * Shows driver instructions for one of three job kinds in a WebView with JavaScript on, choosing a
 * bundled HTML page and action-bar title from the integer "action" extra. Links in the page open
 * the dialer for tel: or load in the same view for http and https. The up button closes the
 * screen, and the same action value picks the tracked screen name.
 */
package com.calreren.driverphase2.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calreren.driverphase2.R;

public class InstructionsActivity extends BaseActionBarActivity {

    /**
     * Values of the "action" extra; any other value, including the default 0, leaves the page
     * empty and the title unchanged.
     */
    public static final int ACTION_DA = 1;
    public static final int ACTION_GL = 2;
    public static final int ACTION_DEBC = 3;

    private WebView webView;
    private int action;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_instructions);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            // Returning true for every URL keeps all navigation in this handler: tel: goes to the
            // dialer without loading, http and https reload in this view, and other schemes are
            // dropped.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        action = getIntent().getIntExtra("action", 0);

        loadInstructions(action);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadInstructions(int action) {
        if (action == ACTION_DA) {
            getSupportActionBar().setTitle(getString(R.string.da_job));
            webView.loadUrl("file:///android_asset/instructions/da.html");
        } else if (action == ACTION_GL) {
            getSupportActionBar().setTitle(getString(R.string.gl_job_short));
            webView.loadUrl("file:///android_asset/instructions/gl.html");
        } else if (action == ACTION_DEBC) {
            getSupportActionBar().setTitle(R.string.debc_job_short);
            webView.loadUrl("file:///android_asset/instructions/debc.html");
        }
    }

    @Override
    public void trackScreenView() {
        if (mTracker != null) {
            // A screen name is set only for the three known actions before the superclass tracks
            // the view.
            if (this.action == ACTION_DA) {
                mTracker.setScreenName("DA Trip Instructions");
            } else if (this.action == ACTION_GL) {
                mTracker.setScreenName("GL Trip Instructions");
            } else if (this.action == ACTION_DEBC) {
                mTracker.setScreenName("DEBC Trip Instructions");
            }
        }
        super.trackScreenView();
    }
}
