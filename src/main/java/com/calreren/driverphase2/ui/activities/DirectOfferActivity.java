/*
 * Shows a time-limited direct trip offer and sends the driver's accept or reject. onCreate reads
 * the trip id and response time from the intent, starts a one-second countdown on the shared
 * handler and requests trip details. When the details arrive as an event, they fill the screen,
 * start a looping sound and a pulsing background, and only then enable the buttons. Accepting
 * stops the alerts, and after the server confirms, the screen waits for either a matching push
 * message or a 30-second timer that polls the assignment. Every exit sets a result and finishes;
 * onDestroy clears the app-wide isInOffer flag and any pending runnables.
 */
package com.calreren.driverphase2.ui.activities;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.GCMMessage;
import com.calreren.driverphase2.models.RNTripDetails;
import com.calreren.driverphase2.models.Routing;
import com.calreren.driverphase2.network.AcceptDirectOffer;
import com.calreren.driverphase2.network.CheckAssign;
import com.calreren.driverphase2.network.GetDirectTripDetails;
import com.calreren.driverphase2.network.RejectDirectOffer;
import com.calreren.driverphase2.ui.views.DonutProgress;
import com.calreren.driverphase2.utils.TripHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.Period;

public class DirectOfferActivity extends BaseActionBarActivity {

	public static final String STATUS_PENDING = "Pending";

	public static final String STATUS_NOT_AWARDED = "NotAwarded";

	/**
	 * Matched case-insensitively against the status returned by the assignment check; any other
	 * status, or a null response, counts as not assigned.
	 */
	public static final String STATUS_AWARDED = "Awarded";

	private long tripId;
	private long timeToRespond;
	/**
	 * Counts down from timeToRespond by one per tick and also drives the donut progress, whose max
	 * is timeToRespond.
	 */
	private long secondsLeft;
	private RNTripDetails tripDetails;
	private Button acceptButton;
	private Button rejectButton;
	private TextView timeoutText;
	private DonutProgress timerView;
	private ImageView mapImage;
	private TextView pickupText;
	private TextView dropoffText;
	private TextView jobIdText;
	private TextView jobDescriptionText;
	private MediaPlayer player;
	private View mainContent;
	private ValueAnimator pulseAnimator;
	private Period remaining;
	/**
	 * Delay after a successful accept before the assignment is polled, giving a push message time
	 * to arrive first.
	 */
	private final int timeoutMillis = 30000;
	/**
	 * Created on the main thread, so the tick and timeout runnables run on the UI thread and can
	 * touch views; both are removed in onDestroy.
	 */
	private final Handler handler = new Handler();

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_direct_offer);

		acceptButton = (Button) findViewById(R.id.accept_button);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				acceptOffer();
			}
		});

		rejectButton = (Button) findViewById(R.id.reject_button);
		rejectButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				rejectOffer();
			}
		});

		timeoutText = (TextView) findViewById(R.id.timeout);
		timerView = (DonutProgress) findViewById(R.id.timer);
		pickupText = (TextView) findViewById(R.id.puckup_address);
		dropoffText = (TextView) findViewById(R.id.dropoff_address);
		jobIdText = (TextView) findViewById(R.id.job_id);
		jobDescriptionText = (TextView) findViewById(R.id.job_description);
		mainContent = findViewById(R.id.main_content);
		mapImage = (ImageView) findViewById(R.id.map_image);

		tripId = getIntent().getLongExtra("id_trip", 0);
		timeToRespond = getIntent().getLongExtra("time_to_respond", 0);

		// Offers with fewer than three seconds left are closed at once, without loading details;
		// secondsLeft is seeded here for the countdown.
		if ((secondsLeft = timeToRespond) < 3) {
			finish();
			return;
		}

		startCountdown();
		loadTripDetails();
		// Set only once the offer is live; the early finish above leaves it untouched, and
		// onDestroy resets it.
		DriverAnywhere.getApp().isInOffer = true;
	}

	@Override public void onDestroy() {
		DriverAnywhere.getApp().isInOffer = false;
		handler.removeCallbacks(tickRunnable);
		handler.removeCallbacks(timeoutRunnable);

		try {
			if (player != null) {
				if (player.isPlaying()) {
					player.stop();
				}
				player.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Back is swallowed so the offer can only end by accept, reject, expiry or an error dialog.
	 */
	@Override public void onBackPressed() {}

	private void loadTripDetails() {
		// Buttons stay disabled until showTripDetails runs, which guarantees tripDetails is
		// non-null when acceptOffer or rejectOffer reads IdTrip.
		acceptButton.setEnabled(false);
		rejectButton.setEnabled(false);
		new GetDirectTripDetails(tripId).execute();
	}

	@Subscribe
	public void onTripDetailsLoaded(NetworkEvents.GetDirectTripDetailsSucces event) {
		tripDetails = event.content;

		showTripDetails(tripDetails);
		startAlertSound();
		startPulseAnimation();
	}

	@Subscribe
	public void onTripDetailsFailed(NetworkEvents.GetDirectTripDetailsFailure event) {
		// An error code of 1 or HTTP 400 is treated as an offer that can't be shown, and
		// confirming the dialog ends the screen with RESULT_CANCELED; other failures only show a
		// message and leave the screen open.
		if (event.content.errorCode == 1 || event.content.statusCode == 400) {

			showAlertDialog(
					null,
					!TextUtils.isEmpty(event.content.error) ? event.content.error : getString(R.string.common_error),
					false,
					new AlertDialogListener() {
						@Override public void onConfirmed() {
							setResult(RESULT_CANCELED);
							finish();
						}
					},
					"BAD_DIRECT_OFFER"
			);

		} else {
			showErrorMessage(event.content.error);
		}
	}

	private void showTripDetails(@NonNull RNTripDetails tripDetails) {
		// Without routings, the address, id and description texts keep their layout defaults, but
		// the map and buttons below are still set up.
		if (tripDetails.TripRoutings != null) {
			Routing pickupRouting = TripHelper.getPickup(tripDetails.TripRoutings);
			if (pickupRouting != null) {
				pickupText.setText(TripHelper.getStopAddress(pickupRouting));
			} else {
				pickupText.setVisibility(View.GONE);
			}

			Routing dropoffRouting = TripHelper.getDropoff(tripDetails.TripRoutings);
			if (dropoffRouting != null) {
				dropoffText.setText(TripHelper.getStopAddress(dropoffRouting));
				dropoffText.setVisibility(View.VISIBLE);
			} else {
				dropoffText.setVisibility(View.GONE);
			}

			jobIdText.setText("#" + tripDetails.IdTrip);

			// Builds the description as the passenger name, then the date-time on a second line;
			// either part is dropped when empty, so with no name the text starts with a newline.
			String title = "";
			String passengerName = TripHelper.getPassengerName(this, tripDetails);
			if (!TextUtils.isEmpty(passengerName)) {
				title += passengerName;
			}

			String tripDateTime = TripHelper.getTripDateTime(this, tripDetails);
			if (!TextUtils.isEmpty(tripDateTime)) {
				title += "\n" + tripDateTime;
			}
			jobDescriptionText.setText(title);
		}

		// Static map request centred on the trip's Lat/Lng with a marker there; URLEncodedUtils
		// percent-encodes each value, so the comma and pipe reach the server encoded.
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("center", tripDetails.Lat + "," + tripDetails.Lng));
		urlParameters.add(new BasicNameValuePair("zoom", "18"));
		urlParameters.add(new BasicNameValuePair("size", "200x200"));
		urlParameters.add(new BasicNameValuePair("scale", "2"));
		urlParameters.add(new BasicNameValuePair("markers", "color:orange|" + tripDetails.Lat + "," + tripDetails.Lng));
		urlParameters.add(new BasicNameValuePair("key", getString(R.string.google_maps_key)));

		String url = com.calreren.driverphase2.Const.googleApiUrl() + "/maps/api/staticmap?" + URLEncodedUtils.format(urlParameters, "UTF-8");

		Picasso.get()
		       .load(url)
		       .into(mapImage);

		acceptButton.setEnabled(true);
		rejectButton.setEnabled(true);
	}

	private void startCountdown() {
		timerView.setMax((int) timeToRespond);
		updateCountdown();
	}

	private void updateCountdown() {
		// Period splits the milliseconds into fields; for example, 75 seconds gives 1 minute 15
		// seconds, shown as "01:15".
		remaining = new Period(secondsLeft * 1000);
		timeoutText.setText(formatCountdown(remaining));
		timerView.setProgress((int) secondsLeft);

		// Each call posts the next tick, so the chain runs once a second until it reaches zero or
		// stopAlerts removes it. Expiry finishes with RESULT_OK, the same as a reject.
		if (secondsLeft == 0) {
			Toast.makeText(getApplicationContext(), getString(R.string.offer_expired), Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		} else {
			handler.postDelayed(tickRunnable, 1000);
		}
	}

	/**
	 * Zero-pads minutes and seconds to two digits each, so 5 seconds formats as "00:05".
	 */
	@NonNull private static String formatCountdown(Period remaining) {
		return (remaining.getMinutes() < 10 ? "0" : "") + remaining.getMinutes()
				+ ":" + (remaining.getSeconds() < 10 ? "0" : "") + remaining.getSeconds();
	}

	private void acceptOffer() {
		// Stopping the alerts also stops the countdown, so the offer can't expire while the
		// request is in flight.
		stopAlerts();
		showLoadingDialog();
		new AcceptDirectOffer(tripDetails.IdTrip).execute();
	}

	@Subscribe
	public void onAcceptSuccess(NetworkEvents.AcceptDirectOfferSuccess event) {
		// The loading dialog stays up through this wait; it is dismissed when the assignment check
		// returns.
		handler.postDelayed(timeoutRunnable, timeoutMillis);
	}

	private void rejectOffer() {
		stopAlerts();
		showLoadingDialog();
		new RejectDirectOffer(tripDetails.IdTrip).execute();
	}

	@Subscribe
	public void onRejectSuccess(NetworkEvents.RejectDirectOfferSuccess event) {
		setResult(RESULT_OK);
		finish();
	}

	private void checkAssignment() {
		new CheckAssign(tripDetails.IdTrip).execute();
	}

	@Subscribe
	public void onCheckAssignSuccess(NetworkEvents.CheckAssignSuccess event) {
		dismissLoadingDialog();
		// Only Awarded opens the trip; any other outcome shows a toast and closes.
		if (event.content != null && STATUS_AWARDED.equalsIgnoreCase(event.content.status)) {
			onOfferAssigned(event.content.id, event.content.code);
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.no_assign), Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
			finish();
		}
	}

	private void startPulseAnimation() {
		// Animates the root view's background between two ARGB colours every 300 ms, reversing
		// forever until stopAlerts cancels it; ArgbEvaluator blends per channel instead of
		// interpolating the raw int.
		pulseAnimator = ObjectAnimator.ofInt(mainContent, "backgroundColor", 0xFF263238, 0xFF0B79B0);
		pulseAnimator.setDuration(300);
		pulseAnimator.setEvaluator(new ArgbEvaluator());
		pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
		pulseAnimator.start();
	}

	private void startAlertSound() {
		try {
			// A failure here is only logged and leaves player null, which stopAlerts and onDestroy
			// check for.
			player = MediaPlayer.create(DirectOfferActivity.this, R.raw.asap);
			player.setLooping(true);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopAlerts() {
		handler.removeCallbacks(tickRunnable);
		if (pulseAnimator != null) {
			pulseAnimator.cancel();
		}
		// Cancelling leaves the animator's last colour on the view, so the base colour is set
		// explicitly.
		mainContent.setBackgroundColor(getResources().getColor(R.color.base_color));

		if (player != null) {
			try {
				if (player.isPlaying()) {
					player.stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override protected void onGcmReceived(GCMMessage msg) {
		// Push messages are ignored until details have loaded, before which the driver cannot have
		// accepted.
		if (tripDetails == null) {
			return;
		}

		// Either a driver-assign or a trip-change push for this offer's trip counts as assignment;
		// the pending poll is cancelled so checkAssignment does not run afterwards.
		if ("DriverAssign".equalsIgnoreCase(msg.PnType) || "TripChange".equalsIgnoreCase(msg.PnType)) {
			if (msg.IdTrip != tripId) {
				return;
			}

			handler.removeCallbacks(timeoutRunnable);
			onOfferAssigned(msg.IdTrip, msg.TripCode);
		}
	}

	private void onOfferAssigned(long tripId, String tripCode) {
		Toast.makeText(getApplicationContext(), getString(R.string.offer_assign), Toast.LENGTH_SHORT).show();
		startTripDetailsActivity(tripId, tripCode);
		setResult(RESULT_OK);
		finish();
	}

	private final Runnable tickRunnable = new Runnable() {

		public void run() {
			secondsLeft--;
			updateCountdown();
		}
	};

	private final Runnable timeoutRunnable = new Runnable() {

		public void run() {
			// Fires timeoutMillis after a successful accept if no matching push arrived.
			checkAssignment();
		}
	};

	@Override public void trackScreenView() {
		if (mTracker != null) {
			mTracker.setScreenName("Direct Offer");
		}
		super.trackScreenView();
	}
}
