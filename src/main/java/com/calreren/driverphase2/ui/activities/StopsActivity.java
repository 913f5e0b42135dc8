/*
 * Lists the stops of the TripDetails passed in as "trip", in the order TripHelper gives them. From
 * each row, the stop's address can be opened as a maps web search. The activity finishes when no
 * trip extra is present.
 */
package com.calreren.driverphase2.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.adapters.StopsAdapter;
import com.calreren.driverphase2.models.Routing;
import com.calreren.driverphase2.models.TripDetails;
import com.calreren.driverphase2.utils.TripHelper;

public class StopsActivity extends BaseActionBarActivity {

    /**
     * Set only from the "trip" extra; the adapter and the maps listener both read it.
     */
    TripDetails trip;
    ListView stopsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stops);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        stopsList = (ListView) findViewById(R.id.stops_list);

        Bundle b = getIntent().getExtras();
        // Both a missing bundle and a missing "trip" entry lead to finish().
        if (b != null && b.getSerializable("trip") != null) {
            trip = (TripDetails) b.getSerializable("trip");
        } else {
            finish();
        }
        showStops();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showStops() {
        StopsAdapter adapter = new StopsAdapter(this, TripHelper.getStops(trip));
        adapter.setListener(new StopsAdapter.StopsListener() {
            @Override
            public void onOpenInMaps(Routing routing) {
                // Builds a maps search URL from the stop; whether the trip is a GL trip is passed
                // to getSearchAddress along with the routing.
                String uri = "http://maps.google.co.in/maps?q=" + TripHelper.getSearchAddress(routing, TripHelper.isGlTrip(trip));
                // The base class helper opens the built URL.
                startOpenInMapsUrl(uri);
            }
        });
        // Each time the screen is built, a new adapter is attached that wraps the current trip's
        // stops.
        stopsList.setAdapter(adapter);
    }

    @Override
    public void trackScreenView() {
        if (mTracker != null) {
            mTracker.setScreenName("Trip Stops");
        }
        super.trackScreenView();
    }
}
