/*
 * Shows the live status of the flight tied to one trip. onCreate takes the trip summary and a
 * position from the intent, finishes with an error when the trip is missing, and requests the
 * flight status. The success event fills the views, and a matching trip-change push reloads them.
 * Position selects which end of the trip is shown throughout: above zero uses the last status and
 * last routing with the departure fields, otherwise the first with the arrival fields. The track
 * button opens a flight-tracking web page for that routing's flight.
 */
package com.calreren.driverphase2.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.FlightStatus;
import com.calreren.driverphase2.models.GCMMessage;
import com.calreren.driverphase2.models.RouteFlightInfo;
import com.calreren.driverphase2.models.Routing;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.network.GetFlightStatus;
import com.calreren.driverphase2.utils.TripHelper;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class FlightInfoActivity extends BaseActionBarActivity {

	private TextView jobIdText;
	private TextView passengerNameText;
	private TextView jobTimeText;
	private Button updateButton;
	private TextView airlineText;
	private TextView flightStatusText;
	private TextView scheduleText;
	private TextView arriveText;
	private TextView terminalText;
	private Button trackFlightButton;
	private View emptyHolder;
	private View scrollView;
	private TripSummary tripSummary;
	/**
	 * Zero, the default, selects the first stop; any value above zero selects the last.
	 */
	private int position;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_flight_info);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		jobIdText = (TextView) findViewById(R.id.job_id);
		passengerNameText = (TextView) findViewById(R.id.passenger_name);
		jobTimeText = (TextView) findViewById(R.id.job_time);
		updateButton = (Button) findViewById(R.id.update_btn);
		// Hidden at start and never shown again by this activity.
		updateButton.setVisibility(View.GONE);
		airlineText = (TextView) findViewById(R.id.flight_airline_text);
		flightStatusText = (TextView) findViewById(R.id.flight_status_status);
		scheduleText = (TextView) findViewById(R.id.flight_status_schedule);
		arriveText = (TextView) findViewById(R.id.flight_status_arrive);
		terminalText = (TextView) findViewById(R.id.flight_status_terminal);
		trackFlightButton = (Button) findViewById(R.id.track_flight_btn);
		emptyHolder = findViewById(R.id.empty_holder);
		scrollView = findViewById(R.id.scroll_view);

		tripSummary = (TripSummary) getIntent().getSerializableExtra("trip");
		position = getIntent().getIntExtra("position", 0);
		if (tripSummary == null) {
			finishWithError();
			return;
		}
		emptyHolder.setVisibility(View.GONE);
		// Base-class content display is switched off while the first request is out;
		// onFlightStatusLoaded switches it on.
		showContent(false, false);
		loadFlightStatus();

		// Registered after the early return, so with no trip the button never gets a listener.
		trackFlightButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				openFlightTracker();
			}
		});
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Used on push updates; it hides the content again so stale values aren't shown during the
	 * reload.
	 */
	private void reloadFlightStatus() {
		showContent(false);
		loadFlightStatus();
	}

	private void loadFlightStatus() {
		new GetFlightStatus(tripSummary.IdTrip, tripSummary.TripCode).execute();
	}

	@Subscribe
	public void onFlightStatusLoaded(NetworkEvents.GetFlightStatusSuccess event) {
		// An empty list is passed as null; showFlightStatus treats both the same way and shows the
		// empty holder.
		if (event.content.size() > 0) {
			showFlightStatus(event.content);
		} else {
			showFlightStatus(null);
		}
		showContent(true);
	}

	private void showFlightStatus(List<FlightStatus> flightStatuses) {
		// The trip header fields are filled even when there is no flight data.
		jobIdText.setText("#" + tripSummary.TripConfNumber);
		passengerNameText.setText(TripHelper.getPassengerName(this, tripSummary));
		jobTimeText.setText(TripHelper.getTripDateTime(this, tripSummary));
		TripHelper.setTripTextColor(this, tripSummary, jobTimeText);

		if (flightStatuses != null && flightStatuses.size() > 0) {
			scrollView.setVisibility(View.VISIBLE);
			emptyHolder.setVisibility(View.GONE);
			// With a single status both branches pick the same element; with several, a nonzero
			// position picks the last one.
			FlightStatus flightStatus = position > 0 ? flightStatuses.get(flightStatuses.size() - 1) : flightStatuses.get(0);
			String airlineData = "";
			if (!TextUtils.isEmpty(flightStatus.AirlineName)) {
				airlineData += flightStatus.AirlineName;
			}
			if (!TextUtils.isEmpty(flightStatus.FlightNumber)) {
				airlineData += " " + flightStatus.FlightNumber;
			}
			airlineText.setText(airlineData);

			if (!TextUtils.isEmpty(flightStatus.FlightStatus)) {
				flightStatusText.setText(flightStatus.FlightStatus);
			} else {
				// Each field is explicitly cleared when missing, so a reload never leaves the
				// previous flight's value behind.
				flightStatusText.setText("");
			}
			if (position > 0) {
				// The departure side uses the scheduled and estimated departure times and the
				// departure terminal and gate.
				if (!TextUtils.isEmpty(TripHelper.getFlightInfoTime(flightStatus.FlightScheduledDepartureDateTime))) {
					scheduleText.setText(TripHelper.getFlightInfoTime(flightStatus.FlightScheduledDepartureDateTime));
				} else {
					scheduleText.setText("");
				}
				if (!TextUtils.isEmpty(TripHelper.getFlightInfoTime(flightStatus.FlightEstimatedDepartureDateTime))) {
					arriveText.setText(TripHelper.getFlightInfoTime(flightStatus.FlightEstimatedDepartureDateTime));
				} else {
					arriveText.setText("");
				}

				String terminalData = "";
				if (!TextUtils.isEmpty(flightStatus.FlightDepartureTerminal)) {
					terminalData += flightStatus.FlightDepartureTerminal;
				}
				if (!TextUtils.isEmpty(flightStatus.FlightDepartureGate)) {
					terminalData += " " + flightStatus.FlightDepartureGate;
				}
				terminalText.setText(terminalData);

			} else {
				// The arrival side mirrors the branch above, using the matching arrival fields.
				if (!TextUtils.isEmpty(TripHelper.getFlightInfoTime(flightStatus.FlightScheduledArrivaleDateTime))) {
					scheduleText.setText(TripHelper.getFlightInfoTime(flightStatus.FlightScheduledArrivaleDateTime));
				} else {
					scheduleText.setText("");
				}
				if (!TextUtils.isEmpty(TripHelper.getFlightInfoTime(flightStatus.FlightEstimatedArrivalDateTime))) {
					arriveText.setText(TripHelper.getFlightInfoTime(flightStatus.FlightEstimatedArrivalDateTime));
				} else {
					arriveText.setText("");
				}
				// Terminal and gate are joined with a space, so "B" and "12" give "B 12"; a gate
				// with no terminal starts with a space.
				String terminalData = "";
				if (!TextUtils.isEmpty(flightStatus.FlightArrivalTerminal)) {
					terminalData += flightStatus.FlightArrivalTerminal;
				}
				if (!TextUtils.isEmpty(flightStatus.FlightArrivalGate)) {
					terminalData += " " + flightStatus.FlightArrivalGate;
				}
				terminalText.setText(terminalData);
			}
		} else {
			scrollView.setVisibility(View.GONE);
			emptyHolder.setVisibility(View.VISIBLE);
		}
	}

	@Override public void trackScreenView() {
		if (mTracker != null) {
			mTracker.setScreenName("Trip Flight Info");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	@Override protected void onGcmReceived(GCMMessage msg) {
		// Reloads only for a trip-change push that names this trip's id and code, with the code
		// compared ignoring case; every message still reaches the base class.
		if ("TripChange".equalsIgnoreCase(msg.PnType) && msg.IdTrip != 0 && !TextUtils.isEmpty(msg.TripCode)) {
			if (tripSummary != null && msg.IdTrip == tripSummary.IdTrip && msg.TripCode.equalsIgnoreCase(tripSummary.TripCode)) {
				reloadFlightStatus();
			}
		}
		super.onGcmReceived(msg);
	}

	private void openFlightTracker() {
		if (tripSummary.TripRoutings == null) {return;}
		// Applies the same end-selection rule as showFlightStatus, to the routings instead of the
		// statuses.
		Routing routing = position > 0 ? tripSummary.TripRoutings.get(tripSummary.TripRoutings.size() - 1) : tripSummary.TripRoutings.get(0);
		if (routing == null) {return;}

		RouteFlightInfo flightRouteInfo = routing.RouteFlightInfo_2;
		if (flightRouteInfo == null) {return;}

		// Airline code and number are joined without a separator, so "AB" and "123" give "AB123",
		// which becomes the last path segment of the tracker page.
		String flightNumber = flightRouteInfo.AirlineCode + flightRouteInfo.Number;
		if (TextUtils.isEmpty(flightNumber)) {return;}

		Uri uri = Uri.parse("https://flightaware.com/live/flight/" + flightNumber);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Starts the view intent only if some app can handle it, so a device without a browser
		// does nothing instead of throwing.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}
}
