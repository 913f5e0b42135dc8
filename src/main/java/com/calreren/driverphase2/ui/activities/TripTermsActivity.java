/*
 * Shows the terms of one trip. onCreate reads the TripDetails passed as the "trip" extra, wires
 * the close button and asks GetTripTerms for the terms using the trip's IdTrip and TripCode. The
 * answer comes back as a success or failure NetworkEvents object to the two @Subscribe methods. On
 * success the HTML text is rendered; on failure an error is shown; in both cases the content is
 * revealed. While the window has focus it is kept full screen.
 */
package com.calreren.driverphase2.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.TripDetails;
import com.calreren.driverphase2.models.TripTermsResponse;
import com.calreren.driverphase2.network.GetTripTerms;

import org.greenrobot.eventbus.Subscribe;

public class TripTermsActivity extends BaseActionBarActivity {
    private ImageButton closeButton;
    private TextView termsText;

    private TripDetails tripDetails;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry a TripDetails under "trip", because loadTerms reads its fields at
        // the end of onCreate and a missing extra fails there.
        tripDetails = (TripDetails)getIntent().getSerializableExtra("trip");
        setContentView(R.layout.activity_trip_terms);
        closeButton = (ImageButton) findViewById(R.id.close_btn);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Passing 0, 0 right after finish turns off the exit animation, so the screen
                // closes at once.
                overridePendingTransition(0, 0);
            }
        });

        termsText = (TextView) findViewById(R.id.terms_text);
        loadTerms();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, so the bars are hidden again after a dialog or a system popup
        // has shown them. The flag set depends on API level: KitKat and later add
        // IMMERSIVE_STICKY, so swiped-in bars hide again by themselves. Jelly Bean gets the same
        // layout flags without it. Older versions can only hide the navigation bar.
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
        }
    }

    private void loadTerms () {
        new GetTripTerms(tripDetails.IdTrip, tripDetails.TripCode).execute();
    }


    @Subscribe
    @SuppressWarnings("unused")
    public void on (NetworkEvents.GetTripTermsSuccess event) {
        // A null payload leaves the text view unchanged, but the content is still shown below.
        if (event.content != null) {
            TripTermsResponse terms = event.content;
            // The terms arrive as HTML, so their tags render as formatting and are not shown as
            // raw text.
            termsText.setText(Html.fromHtml(terms.Text));
        }
        showContent(true);
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void on (NetworkEvents.GetTripTermsFailure event) {
        // The content is revealed before the error message, so failure never leaves the screen
        // stuck in its loading state.
        showContent(true);
        showErrorMessage(event.content);
    }

    @Override
    public void trackScreenView() {
        // The screen name is set only when a tracker exists; the base tracking call runs either
        // way.
        if (mTracker != null) {
            mTracker.setScreenName("Trip Terms");
        }
        super.trackScreenView();
    }
}
