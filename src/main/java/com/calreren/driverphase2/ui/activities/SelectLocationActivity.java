/*
 * Lets the user choose an address, either by typing free text and pressing select or by tapping a
 * suggestion. A timer started in onResume and cancelled in onPause checks the search field once a
 * second and starts an address search when the text has changed and has at least three characters.
 * The search's success event refills the list adapter. Tapping a row fetches that place's details;
 * the details event builds a comma-separated address and returns it under LOCATION_NAME_KEY, the
 * same way the select button returns the raw text.
 */
package com.calreren.driverphase2.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.GoogleAutocompleteAddress;
import com.calreren.driverphase2.models.GooglePlacesAddress;
import com.calreren.driverphase2.network.nonapi.GetGooglePlaceDetails;
import com.calreren.driverphase2.network.nonapi.SearchGoogleAddresses;
import com.calreren.driverphase2.utils.PlaceIconResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;

public class SelectLocationActivity extends BaseActionBarActivity {

    /**
     * Result extra that holds the chosen address text, whether it was typed or built from place
     * details.
     */
    public static final String LOCATION_NAME_KEY = "location_name";

    private ListView addressList;
    private Button selectButton;
    private EditText searchInput;

    private Timer searchTimer;
    /**
     * Last term sent to the search. It starts empty, so the first term of three or more characters
     * triggers a search.
     */
    private String lastQuery = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_location);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        addressList = (ListView) findViewById(R.id.select_list);
        selectButton = (Button) findViewById(R.id.select);
        searchInput = (EditText) findViewById(R.id.search);

        addressList.setAdapter(new AddressAdapter());

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the typed text as is, with no length check and no lookup.
                locationSelected(searchInput.getText().toString());
            }
        });

    }

    public void locationSelected(String location) {
        Intent intent = new Intent();
        intent.putExtra(LOCATION_NAME_KEY, location);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // polls the search field once a second, reading it on the main thread
        searchTimer = new Timer();
        // A new Timer is made on each resume because onPause cancels and drops the old one, and a
        // cancelled java.util.Timer can't be scheduled again.
        searchTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searchIfChanged();
                    }
                });
            }
        }, 1000, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling stops the polling while the screen is hidden; clearing the field lets
        // onResume start a fresh timer.
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void searchIfChanged() {
        String term = searchInput.getText().toString();
        // The unchanged-text check runs before the length check, and a short term is never stored.
        // Example: typing "ab" sends nothing and lastQuery stays empty; typing "abc" then sends
        // one search.
        if (term.equals(lastQuery)) {
            return;
        }
        if (term.length() < 3) {
            return;
        }
        lastQuery = term;
        new SearchGoogleAddresses(term).execute();
    }

    @Subscribe
    public void on(NetworkEvents.GoogleAddressSuccess event) {
        ((AddressAdapter)addressList.getAdapter()).setAddresses(event.content);
    }

    @Subscribe
    public void on(NetworkEvents.GooglePlaceDetailsSuccess event) {
        dismissLoadingDialog();
        GooglePlacesAddress address = event.content;
        // Joins street, city and country with ", ". State is used only when city is missing.
        // Example: street "Main St", city "Springfield", state "IL" and country "US" give "Main
        // St, Springfield, US".
        StringBuilder builder = new StringBuilder();
        if (!isNullOrEmpty(address.street)) {
            builder.append(address.street).append(", ");
        }
        if (!isNullOrEmpty(address.city)) {
            builder.append(address.city).append(", ");
        }
        if (isNullOrEmpty(address.city) && !isNullOrEmpty(address.state)) {
            builder.append(address.state).append(", ");
        }
        if (!isNullOrEmpty(address.country)) {
            builder.append(address.country).append(", ");
        }
        // Removes the trailing ", ". If every part is empty the builder stays empty and an empty
        // string is returned as the location.
        if (builder.length() >= 2) {
            builder.delete(builder.length() - 2, builder.length());
        }
        locationSelected(builder.toString());
    }

    private boolean isNullOrEmpty(String text) {
        return text == null || "".equals(text);
    }

    class AddressAdapter extends BaseAdapter {
        private ArrayList<GoogleAutocompleteAddress> addresses = new ArrayList<GoogleAutocompleteAddress>();

        /**
         * Replaces the contents instead of adding to them, so each result set fully replaces the
         * last one.
         */
        public void setAddresses(List<GoogleAutocompleteAddress> addresses) {
            this.addresses.clear();
            this.addresses.addAll(addresses);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return addresses.size();
        }

        @Override
        public Object getItem(int i) {
            return addresses.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id; rows have no stable ids.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Recycled rows are reused. The click listener is reset on every bind so the position
            // it captures matches the row now shown.
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_location_item, viewGroup, false);
            }
            bindAddressView(view, addresses.get(position));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A row click looks the place up; its address is returned once the details
                    // arrive (GooglePlaceDetailsSuccess).
                    showLoadingDialog();
                    new GetGooglePlaceDetails(addresses.get(position).id).execute();
                }
            });
            return view;
        }

        public void bindAddressView(View itemView, GoogleAutocompleteAddress address) {
            TextView addressText = (TextView) itemView.findViewById(R.id.address);
            ImageView addressImage = (ImageView) itemView.findViewById(R.id.icon);
            addressText.setText(address.description);
            // The icon is chosen from the suggestion's place types.
            addressImage.setImageResource(PlaceIconResolver.resolveIconFrom(address.types));
        }
    }
}
