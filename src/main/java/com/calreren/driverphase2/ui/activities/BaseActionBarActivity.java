/*
 * Serves as the shared base for the driver app's screens. It manages the MaterialDialog alerts,
 * confirmations and loading spinner, and it drives the trip workflows: accepting, rejecting and
 * changing trip status, going on and off duty, choosing a car, wait time, notes, message threads
 * and payments. Each workflow starts a network call with execute() and finishes in an @Subscribe
 * handler for the matching success or failure event. The activity is registered on the event bus
 * only between onResume and onPause. Steps share state through fields such as pendingTrip, undoBar
 * and statusChangeAfterStop, and through DriverService and the application object; subclasses
 * follow results through the listener interfaces declared at the end.
 */
package com.calreren.driverphase2.ui.activities;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calreren.driverphase2.Const;
import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.DriverWakeReceiver;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.WaitTimeService;
import com.calreren.driverphase2.adapters.AttachmentAdapter;
import com.calreren.driverphase2.events.EventBus;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.location.LocationHelper;
import com.calreren.driverphase2.location.LocationService;
import com.calreren.driverphase2.models.Attachment;
import com.calreren.driverphase2.models.Car;
import com.calreren.driverphase2.models.Driver;
import com.calreren.driverphase2.models.GCMMessage;
import com.calreren.driverphase2.models.MessageThread;
import com.calreren.driverphase2.models.Transition;
import com.calreren.driverphase2.models.TransitionResponse;
import com.calreren.driverphase2.models.TripDetails;
import com.calreren.driverphase2.models.TripStateListResponse;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.models.WaitTime;
import com.calreren.driverphase2.models.WaitTimeResponse;
import com.calreren.driverphase2.network.AcceptTrip;
import com.calreren.driverphase2.network.AcknowledgeThread;
import com.calreren.driverphase2.network.ArchiveThread;
import com.calreren.driverphase2.network.GetCars;
import com.calreren.driverphase2.network.GetProcessingDetails;
import com.calreren.driverphase2.network.GetTripDetails;
import com.calreren.driverphase2.network.GetTripTransition;
import com.calreren.driverphase2.network.PutOffDuty;
import com.calreren.driverphase2.network.PutOnDuty;
import com.calreren.driverphase2.network.RejectTrip;
import com.calreren.driverphase2.network.SelectCar;
import com.calreren.driverphase2.network.StartWaitTime;
import com.calreren.driverphase2.network.StopWaitTime;
import com.calreren.driverphase2.network.UpdateTrip;
import com.calreren.driverphase2.network.UpdateTripState;
import com.calreren.driverphase2.services.DriverService;
import com.calreren.driverphase2.services.SettingsService;
import com.calreren.driverphase2.ui.fragments.StatusChangeDialogFragment;
import com.calreren.driverphase2.ui.views.bar.ProgressUndoBar;
import com.calreren.driverphase2.ui.views.bar.ToastBar;
import com.calreren.driverphase2.utils.DriverUtils;
import com.calreren.driverphase2.utils.TripHelper;

import java.io.Serializable;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;

/**
 * Subclasses inherit the event handlers, so any screen extending this one reacts to the shared
 * network events while it is resumed, and can override the protected hooks to add its own
 * behaviour.
 */
public class BaseActionBarActivity extends AppCompatActivity {
	/**
	 * Written only through setIsLoading, which also invalidates the options menu so menu
	 * preparation in subclasses can read the new value.
	 */
	protected boolean isLoading;
	/**
	 * Set by stopWaitTime and read when the stop succeeds, to decide whether the status change
	 * dialog opens right after; showStatusChangeDialog resets it to false before fetching
	 * transitions.
	 */
	private boolean statusChangeAfterStop = false;
	/**
	 * Notified when a thread is acknowledged or archived; null means those results only show a
	 * toast.
	 */
	protected MessageThreadListener messageThreadListener;
	protected GoogleAnalytics googleAnalytics;
	protected Tracker mTracker;
	/**
	 * Public so screens can plug in a job list refresh; onGcmReceived calls it for assign,
	 * unassign and trip change notifications, and a null value skips the refresh.
	 */
	public JobRefreshListener jobRefreshListener = null;
	/**
	 * Replaced by every acceptTrip, rejectTrip and onStatusChange call, so an older bar is no
	 * longer reachable from here once a newer one is created.
	 */
	private ProgressUndoBar undoBar;
	/**
	 * Trip whose status update is on hold until the driver is on duty, has a car and has high
	 * accuracy location. canUpdateStatus sets it, PutOnDutySuccess and the request 112 result
	 * consume it, and cancel buttons, failures, going off duty and opening the update or closeout
	 * screen clear it.
	 */
	private TripSummary pendingTrip;
	/**
	 * Holds at most one listener; setTripChangeListener replaces it and removeTripChangeListener
	 * clears it only for the same instance, so a screen removing itself cannot drop a newer
	 * listener.
	 */
	private TripChangeListener tripChangeListener;
	/**
	 * Same single-listener rule as the trip listener; onDutyStateChanged is the only caller.
	 */
	private DutyStatusListener dutyStatusListener;
	public static final String ALERT_DIALOG_TAG = "alert_dialog";
	public static final String CONFIRM_DIALOG_TAG = "confirm_dialog";
	public static final String PROGRESS_DIALOG_TAG = "progress_dialog";
	/**
	 * One field per dialog kind: each show method dismisses the previous dialog of that kind
	 * before building a new one, so at most one of each is tracked and dismissDialogs can close
	 * them all.
	 */
	private MaterialDialog loadingDialog;
	private MaterialDialog alertDialog;
	private MaterialDialog confirmDialog;
	public static final String STATUS_CHANGE_DILAGO = "status_change_dialog";
	private MaterialDialog phoneNumberDialog;
	private MaterialDialog notesDialog;
	/**
	 * True between onResume and onPause.
	 */
	private boolean resumed = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The analytics instance reports activity start and stop in onStart and onStop, while the
		// tracker from the application object sends the screen views.
		googleAnalytics = GoogleAnalytics.getInstance(this);
		mTracker = DriverAnywhere.getApp().getDefaultTracker();
	}


	@Override
	public void onDestroy() {
		// Dialogs are dismissed before super.onDestroy so none stays attached to the window being
		// torn down.
		dismissDialogs();
		super.onDestroy();
	}

	/**
	 * Whether Appsee may be initialized.
	 */
	protected boolean canAppSee() {
		return Const.APPSEE;
	}

	/**
	 * Null fields are skipped, so this is safe to call before any dialog was shown; the dialogs
	 * are dismissed but the fields keep their references.
	 */
	public void dismissDialogs() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		if (confirmDialog != null) {
			confirmDialog.dismiss();
		}
		if (notesDialog != null) {
			notesDialog.dismiss();
		}
		if (phoneNumberDialog != null) {
			phoneNumberDialog.dismiss();
		}
		dismissLoadingDialog();
	}


	public void showLoadingDialog() {
		showLoadingDialog(getString(R.string.please_wait), null);
	}


	public void showLoadingDialog(String message) {
		showLoadingDialog(message, null);
	}


	/**
	 * The spinner is indeterminate and not cancelable, so the user cannot close it; every path
	 * that shows it must end in dismissLoadingDialog, which the network handlers do on success and
	 * failure. Any exception while building or showing is printed and swallowed, and the field
	 * then keeps the previous, already dismissed dialog. The tag argument is not read.
	 */
	public void showLoadingDialog(String message, String tag) {
		try {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			loadingDialog = new MaterialDialog.Builder(this)
					.content(message)
					.cancelable(false)
					.progress(true, 0)
					.show();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}


	public void showAlertDialog(String title, String message, boolean canCancel, final AlertDialogListener listener, String tag) {
		showAlertDialog(title, message, getString(R.string.ok), canCancel, listener, tag);
	}


	/**
	 * Only the positive button calls the listener; when canCancel is true, closing by back or
	 * outside touch calls nothing. A null listener gives a plain informational dialog.
	 */
	public void showAlertDialog(String title, String message, String actionLabel, boolean canCancel, final AlertDialogListener listener, String tag) {
		try {
			if (alertDialog != null) {
				alertDialog.dismiss();
			}
			alertDialog = new MaterialDialog.Builder(this)
					.title(title)
					.content(message)
					.positiveText(actionLabel)
					.cancelable(canCancel)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							if (listener != null) {
								listener.onConfirmed();
							}
						}
					})
					.show();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void showAlertDialog(String message, final AlertDialogListener listener) {
		showAlertDialog(null, message, true, listener, null);
	}


	public void showAlertDialog(String message) {
		showAlertDialog(null, message, true, null, null);
	}


	/**
	 * The dialog is built and only shown after the content view is adjusted, so the line limit
	 * applies before first display. Positive maps to onConfirmed, negative to onCanceled; closing
	 * by cancel calls neither.
	 */
	public void showConfirmDialog(String title, String message, String positiveButton, String negativeButton, boolean canCancel, final ConfirmDialogListener listener, String tag, int maxLines) {
		try {
			if (confirmDialog != null) {
				confirmDialog.dismiss();
			}
			confirmDialog = new MaterialDialog.Builder(this)
					.title(title)
					.content(message)
					.positiveText(positiveButton)
					.negativeText(negativeButton)
					.cancelable(canCancel)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							if (listener != null) {
								listener.onConfirmed();
							}
						}
					})
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							if (listener != null) {
								listener.onCanceled();
							}
						}
					})
					.build();
			// A maxLines of zero or less leaves the message unlimited; otherwise long text is cut
			// with an ellipsis, e.g. maxLines 3 shows three lines ending in "…".
			if (maxLines > 0 && confirmDialog.getContentView() != null) {
				confirmDialog.getContentView().setMaxLines(maxLines);
				confirmDialog.getContentView().setEllipsize(TextUtils.TruncateAt.END);
			}
			confirmDialog.show();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}


	public void showConfirmDialog(String title, String message, String positiveButton, String negativeButton, boolean canCancel, final ConfirmDialogListener listener, String tag) {
		showConfirmDialog(title, message, positiveButton, negativeButton, canCancel, listener, tag, 0);
	}


	public void showConfirmDialog(String message, String positiveButton, String negativeButton, final ConfirmDialogListener listener) {
		showConfirmDialog(null, message, positiveButton, negativeButton, true, listener, null);
	}


	public void showConfirmDialog(String message, final ConfirmDialogListener listener) {
		showConfirmDialog(null, message, getString(R.string.ok), getString(R.string.cancel), true, listener, null);
	}


	/**
	 * Switches between the views with ids content_holder and progress_holder; if the layout lacks
	 * either one nothing changes. The animate flag is not read here.
	 */
	protected void showContent(boolean showContent, boolean animate) {
		final View contentHolder = findViewById(R.id.content_holder);
		final View progressHolder = findViewById(R.id.progress_holder);

		if (contentHolder != null && progressHolder != null) {
			if (showContent) {
				progressHolder.setVisibility(View.GONE);
				contentHolder.setVisibility(View.VISIBLE);
			}
			else {
				contentHolder.setVisibility(View.GONE);
				progressHolder.setVisibility(View.VISIBLE);
			}
		}
	}


	protected void showContent(boolean showContent) {
		showContent(showContent, true);
	}


	/**
	 * ContextCompat starts the location service as a foreground service on Android 8 and later and
	 * as a normal service before that; the wake receiver's refreshing is started alongside it.
	 */
	public void startGPSService() {
		ContextCompat.startForegroundService(this, new Intent(this, LocationService.class));
		DriverWakeReceiver.startRefreshing(this);
	}


	/**
	 * Counterpart of startGPSService: stops both the location service and the wake receiver's
	 * refreshing.
	 */
	public void stopGPSService() {
		stopService(new Intent(this, LocationService.class));
		DriverWakeReceiver.stopRefreshing(this);
	}


	/**
	 * Stops only the location service, leaving the wake receiver's refreshing running.
	 */
	public void stopGPSServiceAndKeepDriverWake() {
		stopService(new Intent(this, LocationService.class));
	}


	/**
	 * Only sends the request; the duty flag in DriverService changes in the success handlers.
	 * Going off duty drops any held trip first, so it is not resumed after a later on-duty
	 * success.
	 */
	public void putOnDuty(boolean onDuty) {
		if (onDuty) {
			new PutOnDuty().execute();
		}
		else {
			pendingTrip = null;
			new PutOffDuty().execute();
		}
	}


	@Subscribe
	public void on(NetworkEvents.PutOnDutySuccess event) {
		DriverService.setOnDuty(true);
		if (pendingTrip != null) {
			updateJobStatus(pendingTrip);
			pendingTrip = null;
		}
		onDutyStateChanged();
	}


	@Subscribe
	public void on(NetworkEvents.PutOnDutyFailure event) {
		// The held trip is dropped because the update it waited for can no longer proceed;
		// onDutyStateChanged still runs so a duty switch can fall back to the real state.
		showErrorMessage(event.content);
		pendingTrip = null;
		onDutyStateChanged();
	}


	@Subscribe
	public void on(NetworkEvents.PutOffDutySuccess success) {
		// After going off duty the driver is asked whether they still use the car, unless a car is
		// stored whose id is Car.ID_NONE. A null car also triggers the question.
		DriverService.setOnDuty(false);
		Car car = DriverService.getCar();
		if (car != null) {
			Log.i("DriverAnywhere", "CAR " + car.IdCar);
		}
		if (car == null || car.IdCar != Car.ID_NONE) {
			showStillUsingCarDialog();
		}
		onDutyStateChanged();
	}


	@Subscribe
	public void on(NetworkEvents.PutOffDutyFailure event) {
		// Listeners are refreshed before the error is shown so the duty UI reflects the unchanged
		// state.
		onDutyStateChanged();
		showErrorMessage(event.content);
	}


	/**
	 * Called after every duty attempt and from the dismiss listeners of the location, car and
	 * picker dialogs, so the listener and the location service follow the stored duty flag.
	 */
	protected void onDutyStateChanged() {
		if (dutyStatusListener != null) {
			dutyStatusListener.onDutyChanged();
		}
		updateLocationService();
	}


	protected void onCarSelected() {
		// Tells other components in the process, through a local broadcast, that the car changed,
		// then re-evaluates the location service.
		Intent intent = new Intent("com.calreren.drivephase2.CarChangedIntent");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		updateLocationService();
	}


	/**
	 * While the driver is waiting for the passenger, the wait time must be stopped first;
	 * confirming stops it with showStatusChange true, so the status dialog opens once the stop
	 * succeeds. Otherwise the allowed transitions are fetched and shown by the
	 * GetTripTransitionsSuccess handler.
	 */
	public void showStatusChangeDialog(final TripSummary trip) {
		if ("driver_is_waiting_for_passenger".equalsIgnoreCase(trip.ReservationState)) {
			showConfirmDialog(getString(R.string.stop_wait_time_confirm), new ConfirmDialogListener() {
				@Override
				public void onConfirmed() {
					stopWaitTime(trip, true);
				}


				@Override
				public void onCanceled() {

				}
			});
			return;
		}
		statusChangeAfterStop = false;
		showLoadingDialog();
		new GetTripTransition(trip.IdTrip, trip).execute();
	}


	@Subscribe
	public void on(NetworkEvents.GetTripTransitionsSuccess event) {
		final TripSummary trip = event.content.tripSummary;
		TransitionResponse response = event.content.response;
		dismissLoadingDialog();

		if (response != null && response.Transitions != null) {
			// A status dialog still shown from an earlier request is dismissed first, so only one
			// is on screen; the tag looked up here must match the one used in show.
			Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("STATUS_CHANGE_DIALOG");
			if (previousFragment != null) {
				((StatusChangeDialogFragment) previousFragment).dismissAllowingStateLoss();
			}
			try {
				Bundle bundle = new Bundle();
				bundle.putSerializable("transitions", response);
				bundle.putString("title", getString(R.string.set_status));
				StatusChangeDialogFragment dialogFragment = StatusChangeDialogFragment.newInstance(bundle);
				// The chosen transition goes to onStatusChange together with the trip captured
				// from this event, not from any field.
				dialogFragment.setStatusChangeDialogListener(new StatusChangeDialogFragment.Listener() {
					@Override
					public void onStatusChange(Transition transition) {
						BaseActionBarActivity.this.onStatusChange(trip, transition);
					}
				});
				dialogFragment.show(getSupportFragmentManager(), "STATUS_CHANGE_DIALOG");
			}
			catch (IllegalStateException e) {

			}
		}
	}


	/**
	 * Shows a confirmation to open the dialer or not
	 */
	public void callPhone(final TripSummary trip) {
		// Trips for which TripHelper.isGlTrip is true use a fixed number instead of the
		// passenger's phone; the chosen number appears in the confirmation text and is dialled
		// only on confirm.
		String number;
		if (TripHelper.isGlTrip(trip)) {
			number = "+15555550100";
		}
		else {
			number = trip.TripPassPhone;
		}
		final String finalNumber = number;
		showConfirmDialog(null, String.format(getString(R.string.confirm_call), number), getString(R.string.call), getString(R.string.cancel), true, new ConfirmDialogListener() {
			@Override
			public void onConfirmed() {
				doCall(finalNumber);
			}


			@Override
			public void onCanceled() {

			}
		}, "CONFIRM_CALL");
	}


	/**
	 * Shows a list of phone numbers if more than one to choose from
	 * @param numbers collection of phone numbers
	 * @param labels collection of labels corresponding to a phone number
	 */
	public void callPhone(final List<String> numbers, List<String> labels) {
		// Shows nothing unless both lists are non-null, non-empty and the same size, because the
		// picked label's position is used as the index into numbers; e.g. labels [Home, Work] with
		// numbers [A, B] dials B when Work is picked.
		if (numbers != null && numbers.size() > 0 && labels != null && labels.size() == numbers.size()) {
			String[] items = new String[labels.size()];
			labels.toArray(items);
			phoneNumberDialog = new MaterialDialog.Builder(this).title(R.string.title_select_number).items(items).itemsCallback(new MaterialDialog.ListCallback() {
				@Override
				public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
					doCall(numbers.get(position));
				}
			}).show();
		}
	}


	/**
	 * Opens the dialer with the given number
	 */
	public void doCall(String number) {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + number));
		startActivity(callIntent);
	}


	/**
	 * A zero last-login time means no session, so the result is false and sessionCheck logs out.
	 */
	protected boolean sessionValid() {
		DateTime now = new DateTime();
		if (DriverService.getLastLogin() != 0) {
			// The session lasts 14 hours from the stored time; since sessionSave stores the
			// current time on every pause, the window restarts each time a screen pauses. E.g.
			// stored at 08:00, a resume at 21:59 passes and one at 22:01 fails.
			return now.isBefore(new DateTime(DriverService.getLastLogin()).plusHours(14));
		}
		return false;
	}


	@Override
	public void onStart() {
		super.onStart();
		if (googleAnalytics != null) {
			googleAnalytics.reportActivityStart(this);
		}
	}


	@Override
	public void onStop() {
		super.onStop();
		if (googleAnalytics != null) {
			googleAnalytics.reportActivityStop(this);
		}
	}


	/**
	 * Unregistering here means network results that arrive while this screen is paused do not
	 * reach its handlers. The notification receiver is removed for the same reason, and the
	 * session time is saved last.
	 */
	@Override
	public void onPause() {
		super.onPause();
		EventBus.unregister(this);
		resumed = false;
		setAppBackground();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(gcmReceiver);
		sessionSave();
	}


	@Override
	public void onResume() {
		super.onResume();
		// The screen is kept on, the event bus and the notification receiver are registered, and
		// the session is checked, which may log out immediately if more than 14 hours passed since
		// the last save.
		keepScreenOn();
		EventBus.register(this);
		resumed = true;
		trackScreenView();
		setAppForeground();
		LocalBroadcastManager.getInstance(this).registerReceiver(gcmReceiver, new IntentFilter("com.calreren.driverphase2.GcmReceivedIntent"));
		sessionCheck();
	}


	@Subscribe
	public void on(NetworkEvents.ApiFailure event) {
		// Generic failures close the spinner and show a non-cancelable error with a plain OK
		// button.
		dismissLoadingDialog();
		showAlertDialog(getString(R.string.error_title), event.content, false, null, "ERROR");
	}


	@Subscribe
	public void on(NetworkEvents.NetworkFailure event) {
		dismissLoadingDialog();
		showAlertDialog(getString(R.string.error_title), event.content, false, null, "ERROR");
	}


	@Subscribe
	public void on(NetworkEvents.ReloginFailure event) {
		dismissLoadingDialog();
		// The alert cannot be cancelled, so the driver must press OK, which always leads to
		// doForceLogout.
		showAlertDialog(getString(R.string.error_title), getString(R.string.fore_logout), false, new AlertDialogListener() {
			@Override
			public void onConfirmed() {
				doForceLogout();
			}
		}, "FORCE_LOGOUT");
	}


	public void trackScreenView(String screenName) {
		if (mTracker != null) {
			mTracker.setScreenName(screenName);
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}


	/**
	 * Sends a screen view with whatever screen name the tracker currently holds.
	 */
	public void trackScreenView() {
		if (mTracker != null) {
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean hasCar = DriverUtils.hasCar(DriverService.getDriver());
		if (Const.DEBUG) {
			Log.i("DriverAnywhere", "RQ " + requestCode + " RC " + resultCode);
		}
		// Request 111 comes from the on-duty checks: with high accuracy now on, either go on duty
		// or, without a car, open the car picker with the same code; with location still off
		// nothing happens.
		if (requestCode == 111) {
			if (LocationHelper.isHighAccuracyEnabled(this) && hasCar) {
				putOnDuty(true);
			}
			else if (LocationHelper.isHighAccuracyEnabled(this) && !hasCar) {
				startCarSearchModal(requestCode, false);
			}
		}
		// Request 112 comes from canUpdateStatus: with location and car in place the held trip's
		// status flow resumes; without a car the picker opens with 112 and its success handler
		// continues.
		if (requestCode == 112) {
			if (LocationHelper.isHighAccuracyEnabled(this) && hasCar && pendingTrip != null) {
				updateJobStatus(pendingTrip);
			}
			else if (LocationHelper.isHighAccuracyEnabled(this) && !hasCar) {
				startCarSearchModal(requestCode, false);
			}
		}
		// Request 124 is used by the update and closeout screens; only RESULT_OK shows the
		// confirmation toast.
		if (requestCode == 124 && resultCode == Activity.RESULT_OK) {
			showJobUpdatedToast();
		}
		// Request 113 puts the driver off duty whatever the result code; request 114 puts them on
		// duty if location allows, otherwise a non-cancelable prompt sends them back to location
		// settings with the same code, repeating until high accuracy is on.
		if (requestCode == 113) {
			putOnDuty(false);
		}
		else if (requestCode == 114) {
			if (LocationHelper.isHighAccuracyEnabled(this)) {
				putOnDuty(true);
			}
			else {
				new MaterialDialog.Builder(this).cancelable(false).content(R.string.enable_high_accuracy).positiveText(R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						startLocationSettings(requestCode);
					}
				}).show();
			}
		}
	}


	/**
	 * Sets a flag on the application object that other app code can read to know whether a screen
	 * is visible; onPause clears it.
	 */
	protected void setAppForeground() {
		DriverAnywhere.getApp().appInForeground = true;
	}


	protected void setAppBackground() {
		DriverAnywhere.getApp().appInForeground = false;
	}


	/**
	 * Checks to see if the session is valid or not and logs user out if not
	 */
	protected void sessionCheck() {
		if (!sessionValid()) {
			doForceLogout();
		}
	}


	/**
	 * Saves session
	 */
	protected void sessionSave() {
		// Called from onPause, so the stored time is the last time a screen left the foreground
		// rather than the login moment.
		DriverService.setLastLogin(new DateTime().getMillis());
	}


	/**
	 * Performs a forceful logout.
	 */
	public void doForceLogout() {
		// Passes false to doLogout regardless of the remember-me setting.
		doLogout(false);
	}


	/**
	 * Performs a gentle logout.
	 */
	public void doLogout() {
		// Passes true only when remember-me is off.
		doLogout(!SettingsService.getRememberMe());
	}


	/**
	 * Logs out and returns to the login screen
	 * @param forceLogout passed on to the app's logout
	 */
	protected void doLogout(boolean forceLogout) {
		// The app logs out and location tracking stops before the login screen opens. CLEAR_TASK
		// with NEW_TASK removes every activity of the task so back cannot return to a logged-in
		// screen, and the zero transition skips the animation.
		DriverAnywhere.getApp().logout(forceLogout);
		stopGPSService();
		Intent loginIntent = new Intent(this, LoginActivity.class);
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(loginIntent);
		finish();
		overridePendingTransition(0, 0);
	}


	public void showButton(View button, boolean show) {
		showButton(button, show, true);
	}


	/**
	 * Fades by alpha rather than visibility, so a hidden button keeps its layout space; it is also
	 * disabled so it cannot be tapped. The animation runs only when alpha differs from the target
	 * and starts from the fixed end value, e.g. showing a button at alpha 0.5 jumps to 0 then
	 * fades to 1.
	 */
	public void showButton(View button, boolean show, boolean animate) {
		if (show) {
			if (button.getAlpha() != 1f) {
				// Showing
				if (animate) {
					ObjectAnimator.ofFloat(button, "alpha", 0f, 1f).start();
				}
				else {
					button.setAlpha(1f);
				}
			}
			button.setEnabled(true);
		}
		else {
			if (button.getAlpha() != 0f) {
				// Hiding
				if (animate) {
					ObjectAnimator.ofFloat(button, "alpha", 1f, 0f).start();
				}
				else {
					button.setAlpha(0f);
				}
			}
			button.setEnabled(false);
		}
	}


	/**
	 * Trip controls are disabled while the three-second undo bar runs. The accept request is sent
	 * only from the bar's onActionStart, and the result handlers below report back through the
	 * trip listener.
	 */
	public void acceptTrip(final TripSummary trip) {
		trip.controlsEnabled = false;
		undoBar = new ProgressUndoBar.Builder(this)
				.setMessage(getString(R.string.bar_trip_accepted))
				.setProgressMessage(getString(R.string.bar_trip_accepting))
				.setTimeoutMessage(getString(R.string.bar_trip_accepting_in))
				.setDuration(3000)
				.setListener(new ProgressUndoBar.Listener() {
					@Override
					public void onActionStart(ProgressUndoBar progressUndoBar) {
						new AcceptTrip(trip.IdTrip, trip.TripCode, trip).execute();
					}


					@Override
					public void onHide() {
						// Both hide and undo re-enable controls and tell the listener, so the trip
						// card can restore its state.
						trip.controlsEnabled = true;
						if (tripChangeListener != null) {
							tripChangeListener.onTripHide(trip);
						}
					}


					@Override
					public void onUndo(Serializable token) {
						trip.controlsEnabled = true;
						if (tripChangeListener != null) {
							tripChangeListener.onTripUndo(trip);
						}
					}
				}).create();
		undoBar.show(true);
	}


	@Subscribe
	public void on(NetworkEvents.AcceptTripSuccess event) {
		// Shows the success message on the current bar, hides it and tells the listener the accept
		// went through.
		final TripSummary trip = event.content;
		// undoBar holds only the bar created last, and the result handlers update that bar.
		undoBar.updateMessage(ProgressUndoBar.ACTION_SUCCESS, getString(R.string.bar_accepted));
		undoBar.hide();
		trip.controlsEnabled = true;
		if (tripChangeListener != null) {
			tripChangeListener.onTripAccepted(trip, true);
		}
	}


	@Subscribe
	public void on(NetworkEvents.AcceptTripFailure event) {
		final TripSummary trip = event.content.tripSummary;
		// The failure path also re-enables controls, reports success false to the listener and
		// then shows the server error in a dialog.
		undoBar.updateMessage(ProgressUndoBar.ACTION_ERROR, getString(R.string.bar_accepted));
		undoBar.hide();
		trip.controlsEnabled = true;
		if (tripChangeListener != null) {
			tripChangeListener.onTripAccepted(trip, false);
		}
		showErrorMessage(event.content.error);
	}


	/**
	 * Same undo bar flow as acceptTrip, but sends the reject request and reports through
	 * onTripRejected.
	 */
	public void rejectTrip(final TripSummary trip) {
		trip.controlsEnabled = false;
		undoBar = new ProgressUndoBar.Builder(this)
				.setMessage(getString(R.string.bar_trip_rejected))
				.setProgressMessage(getString(R.string.bar_trip_rejecting))
				.setTimeoutMessage(getString(R.string.bar_trip_rejecting_in))
				.setDuration(3000)
				.setListener(new ProgressUndoBar.Listener() {
					@Override
					public void onActionStart(ProgressUndoBar progressUndoBar) {
						new RejectTrip(trip.IdTrip, trip.TripCode, trip).execute();
					}


					@Override
					public void onHide() {
						trip.controlsEnabled = true;
						if (tripChangeListener != null) {
							tripChangeListener.onTripHide(trip);
						}
					}


					@Override
					public void onUndo(Serializable token) {
						trip.controlsEnabled = true;
						if (tripChangeListener != null) {
							tripChangeListener.onTripUndo(trip);
						}
					}
				}).create();
		undoBar.show(true);
	}


	@Subscribe
	public void on(NetworkEvents.RejectTripSuccess event) {
		final TripSummary trip = event.content;
		// Mirrors the accept success handler for rejection.
		undoBar.updateMessage(ProgressUndoBar.ACTION_SUCCESS, getString(R.string.bar_rejected));
		undoBar.hide();
		trip.controlsEnabled = true;
		if (tripChangeListener != null) {
			tripChangeListener.onTripRejected(trip, true);
		}
	}


	@Subscribe
	public void on(NetworkEvents.RejectTripFailure event) {
		final TripSummary trip = event.content.tripSummary;
		// Mirrors the accept failure handler for rejection.
		undoBar.updateMessage(ProgressUndoBar.ACTION_ERROR, getString(R.string.bar_rejected));
		undoBar.hide();
		trip.controlsEnabled = true;
		if (tripChangeListener != null) {
			tripChangeListener.onTripRejected(trip, false);
		}
		showErrorMessage(event.content.error);
	}


	/**
	 * Starts the job update process
	 * @param trip the trip to update
	 */
	public void updateJobStatus(final TripSummary trip) {
		updateJobStatus(trip, false);
	}


	/**
	 * Starts the job update process
	 * @param trip the trip to update
	 * @param skipCheck if true, we will skip the wait time check
	 */
	public void updateJobStatus(final TripSummary trip, boolean skipCheck) {
		// Waiting at pickup requires stopping the wait time first; confirming stops it and opens
		// the status dialog once the stop succeeds. skipCheck true, as onWaitTimeEnd passes,
		// bypasses this question and goes straight to the status dialog.
		if (!skipCheck && "driver_is_waiting_at_pickup".equalsIgnoreCase(trip.ReservationState)) {
			showConfirmDialog(getString(R.string.stop_wait_time_confirm), new ConfirmDialogListener() {
				@Override
				public void onConfirmed() {
					stopWaitTime(trip, true);
				}


				@Override
				public void onCanceled() {

				}
			});
			return;
		}
		showStatusChangeDialog(trip);
	}


	/**
	 * Controls are disabled and the listener told the update started before the bar appears. The
	 * status name is wrapped in a font tag for the bar's message text, and the timeout text keeps
	 * a %s slot for the countdown the bar fills in.
	 */
	public void onStatusChange(final TripSummary trip, final Transition status) {
		trip.controlsEnabled = false;
		if (tripChangeListener != null) {
			tripChangeListener.onTripUpdateStart(trip);
		}
		undoBar = new ProgressUndoBar.Builder(this)
				.setMessage("Changed to <font color=\"#00ACC1\">" + TripHelper.getSelectedStatusName(status) + "</font>")
				.setProgressMessage("Changing to <font color=\"#00ACC1\">" + TripHelper.getSelectedStatusName(status) + "</font>")
				.setTimeoutMessage("Changing to <font color=\"#00ACC1\">" + TripHelper.getSelectedStatusName(status) + "</font> in %s")
				.setDuration(3000)
				.setListener(new ProgressUndoBar.Listener() {
					@Override
					public void onHide() {
						trip.controlsEnabled = true;
						if (tripChangeListener != null) {
							tripChangeListener.onTripHide(trip);
						}
					}


					@Override
					public void onUndo(Serializable token) {
						trip.controlsEnabled = true;
						if (tripChangeListener != null) {
							tripChangeListener.onTripUndo(trip);
						}
						// Undoing also drops any held trip, so the status flow it came from is not
						// resumed.
						pendingTrip = null;
					}


					@Override
					public void onActionStart(ProgressUndoBar progressUndoBar) {
						// The transition name and the selected status are sent together with the
						// trip and transition, which come back in the result event.
						new UpdateTripState(trip.IdTrip, status.Transition, status.selectedStatus, trip, status).execute();
					}
				}).create();
		undoBar.show(true);
	}


	@Subscribe
	public void on(NetworkEvents.UpdateTripStateSuccess event) {
		// The server's reply drives local state: status id and description come from the chosen
		// status, and the reservation state from the response.
		final TripSummary trip = event.content.tripSummary;
		final Transition status = event.content.transition;
		final TripStateListResponse response = event.content.response;
		undoBar.updateMessage(ProgressUndoBar.ACTION_SUCCESS, "Status Updated");
		undoBar.hide();
		// A transition without a selected status leaves the trip's status fields unchanged.
		if (status.selectedStatus != null) {
			trip.TripStatus = String.valueOf(status.selectedStatus.StatusId);
			trip.TripStatusDescription = status.selectedStatus.StatusDescription;
		}
		// Stop the wait time once the driver is no longer waiting at pickup
		if ("driver_is_waiting_at_pickup".equalsIgnoreCase(trip.ReservationState) && !"driver_is_waiting_at_pickup".equalsIgnoreCase(response.ReservationState)) {
			stopWaitTimeService();
			DriverAnywhere.getApp().clearWaitTime();
		}
		// The old state is compared before this overwrite; moving the assignment above the wait
		// time check would stop the timer from ever being cleared.
		trip.ReservationState = response.ReservationState;
		// Job membership follows the new state: the trip joins activeJobs while TripHelper reports
		// an active job and leaves it otherwise, and the location service is then re-evaluated.
		DriverAnywhere.getApp().setInJob(TripHelper.driverInActiveJob(trip));
		if (DriverAnywhere.getApp().isInJob()) {
			DriverAnywhere.getApp().activeJobs.add(trip);
		}
		else {
			DriverAnywhere.getApp().activeJobs.remove(trip);
		}
		updateLocationService();
		// Entering the closing state opens the closeout screen on confirm, but only for drivers
		// DriverUtils allows to close out; declining reports the update like the normal path.
		if ("driver_is_closing_job".equalsIgnoreCase(response.ReservationState) && DriverUtils.canCloseout(DriverService.getDriver())) {
			showConfirmDialog(getString(R.string.finalize_message), new ConfirmDialogListener() {
				@Override
				public void onConfirmed() {
					startCloseoutTripActivity(trip.IdTrip, trip.TripCode);
				}


				@Override
				public void onCanceled() {
					if (tripChangeListener != null) {
						tripChangeListener.onTripUpdate(trip, status, true, response.Transitions == null || response.Transitions.size() == 0);
					}
				}
			});
		}
		else if (tripChangeListener != null) {
			// The last flag asks the listener to hide the status control when the server offers no
			// further transitions, e.g. a null or empty list gives true.
			boolean hideStatus = (response.Transitions == null || response.Transitions.size() <= 0);
			tripChangeListener.onTripUpdate(trip, status, true, hideStatus);
		}
	}


	@Subscribe
	public void on(NetworkEvents.UpdateTripStateFailure event) {
		// Failure clears the held trip and re-enables controls; the listener gets success false
		// and shouldHide false so the status control stays.
		final TripSummary trip = event.content.tripSummary;
		Transition transition = event.content.transition;
		undoBar.updateMessage(ProgressUndoBar.ACTION_ERROR, "Status Not Updated");
		undoBar.hide();
		pendingTrip = null;
		trip.controlsEnabled = true;
		if (tripChangeListener != null) {
			tripChangeListener.onTripUpdate(trip, transition, false, false);
		}
		showErrorMessage(event.content.error);
	}


	public void setTripChangeListener(@NonNull TripChangeListener listener) {
		this.tripChangeListener = listener;
	}


	public void removeTripChangeListener(@NonNull TripChangeListener listener) {
		if (tripChangeListener == listener) {
			tripChangeListener = null;
		}
	}


	/**
	 * Invalidating the menu makes the framework prepare the options menu again, so menu items can
	 * reflect the new loading flag.
	 */
	protected void setIsLoading(boolean isLoading) {
		this.isLoading = isLoading;
		supportInvalidateOptionsMenu();
	}


	public void setDutyStatusListener(@NonNull DutyStatusListener listener) {
		this.dutyStatusListener = listener;
	}


	public void removeDutyStatusListener(@NonNull DutyStatusListener listener) {
		if (dutyStatusListener == listener) {
			dutyStatusListener = null;
		}
	}


	/**
	 * All error messages use the same non-cancelable alert with an OK button and no listener.
	 */
	public void showErrorMessage(String error) {
		showAlertDialog(getString(R.string.error_title), error, false, null, "ERROR");
	}


	/**
	 * Clears the stored car and then runs the same broadcast and location refresh as a normal car
	 * change.
	 */
	protected void resetCar() {
		DriverService.setCar(null);
		onCarSelected();
	}


	/**
	 * The checked listener fires putOnDuty for every toggle, while the touch listener can block
	 * the toggle first. Returning true on ACTION_UP consumes the release, so the switch does not
	 * flip and no request is sent.
	 */
	public void setDutySwitchListener(SwitchCompat switchDuty) {
		switchDuty.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton switchCompat, boolean isChecked) {
				putOnDuty(isChecked);
			}
		});
		switchDuty.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					// Flipping on is blocked when canPutOnDuty fails, and that call has already
					// opened the dialog or picker the driver needs.
					if (!((SwitchCompat) view).isChecked()) {
						// Turning duty on
						return !canPutOnDuty();
					}
					else {
						// Turning off duty
						if (DriverAnywhere.getApp().isInJob()) {
							showAlertDialog(getString(R.string.in_job_off_duty_error));
							// A driver in an active job cannot go off duty; the alert explains and
							// the toggle is consumed.
							return true;
						}
					}
				}
				return false;
			}
		});
	}


	/**
	 * Checks run in a fixed order: missing car and location together give one combined dialog,
	 * then car alone opens the picker, then location alone opens the settings prompt. Each path
	 * uses request 111, so the on-duty flow resumes in onActivityResult or SelectCarSuccess; true
	 * means nothing is missing.
	 */
	public boolean canPutOnDuty() {
		boolean hasCar = DriverUtils.hasCar(DriverService.getDriver());
		if (!hasCar && !LocationHelper.isHighAccuracyEnabled(this)) {
			showLocationCarDialog(111);
			return false;
		}
		else if (!hasCar) {
			startCarSearchModal(111, false);
			return false;
		}
		else if (!LocationHelper.isHighAccuracyEnabled(this)) {
			showLocationServicesDialog(getString(R.string.no_location_service_duty), 111);
			return false;
		}
		return true;
	}


	/**
	 * Returns true only when the driver is on duty, has a car and has high accuracy location.
	 * Otherwise the trip is held in pendingTrip and a flow is started that later resumes its
	 * status update, either after going on duty or through request 112.
	 */
	public boolean canUpdateStatus(final TripSummary trip) {
		if (!DriverService.getOnDuty()) {
			showConfirmDialog(getString(R.string.on_duty_update), getString(R.string.go_on_duty), getString(R.string.dismiss), new ConfirmDialogListener() {
				@Override
				public void onConfirmed() {
					// Confirming holds the trip before trying to go on duty, so PutOnDutySuccess
					// can resume it; if canPutOnDuty fails, that call's own flow runs first.
					pendingTrip = trip;
					if (canPutOnDuty()) {
						putOnDuty(true);
					}
				}


				@Override
				public void onCanceled() {
					pendingTrip = null;
				}
			});
			return false;
		}
		else {
			boolean hasCar = DriverUtils.hasCar(DriverService.getDriver());
			if (!hasCar && !LocationHelper.isHighAccuracyEnabled(this)) {
				pendingTrip = trip;
				showLocationCarDialog(112);
				return false;
			}
			else if (!hasCar) {
				pendingTrip = trip;
				startCarSearchModal(112, false);
				return false;
			}
			else if (!LocationHelper.isHighAccuracyEnabled(this)) {
				pendingTrip = trip;
				showLocationServicesDialog(getString(R.string.no_location_services_status), 112);
				return false;
			}
			else {
				return true;
			}
		}
	}


	/**
	 * The message is parsed as HTML. The positive button opens location settings with the given
	 * request code; cancel drops the held trip. The dismiss listener runs for every close, so duty
	 * listeners resync however the dialog ends.
	 */
	public void showLocationServicesDialog(String message, final int action) {
		new MaterialDialog.Builder(this)
				.content(Html.fromHtml(message))
				.positiveText(R.string.enable_location_services)
				.negativeText(R.string.cancel)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						startLocationSettings(action);
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						pendingTrip = null;
					}
				})
				.dismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						onDutyStateChanged();
					}
				})
				.show();
	}


	/**
	 * Same shape as the location dialog but for a missing car and location together; its positive
	 * button also goes to location settings, and the car picker follows from the activity result.
	 */
	public void showLocationCarDialog(final int action) {
		new MaterialDialog.Builder(this)
				.content(R.string.no_car_location_service_duty)
				.positiveText(R.string.update_all)
				.negativeText(R.string.cancel)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						startLocationSettings(action);
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						pendingTrip = null;
					}
				})
				.dismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						onDutyStateChanged();
					}
				})
				.show();
	}


	/**
	 * The request code returns through onActivityResult, which decides how the interrupted flow
	 * continues.
	 */
	public void startLocationSettings(int requestCode) {
		startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
	}


	/**
	 * Shown after going off duty; the dialog cannot be cancelled. Yes keeps the car; No sends a
	 * car selection with request 113 and clears the stored car locally right away.
	 */
	public void showStillUsingCarDialog() {
		showConfirmDialog(null, getString(R.string.confirm_vehicle_usage), getString(R.string.yes), getString(R.string.no), false, new ConfirmDialogListener() {
			@Override
			public void onConfirmed() {

			}


			@Override
			public void onCanceled() {
				selectCar(new Car(), 113);
				resetCar();
			}
		}, "CONFIRM_VEHICLE");
	}


	/**
	 * Shows the spinner and fetches the car list; the action code and showEmpty travel with the
	 * request and come back in the result event.
	 */
	public void startCarSearchModal(int action, boolean showEmpty) {
		showLoadingDialog();
		new GetCars(action, showEmpty).execute();
	}


	@Subscribe
	public void on(NetworkEvents.GetCarsSuccess event) {
		dismissLoadingDialog();
		if (event.content.cars.size() > 0) {
			// Check to see if we are allowed to set a car as empty
			if (!event.content.canSetEmpty || DriverAnywhere.getApp().isInJob()) {
				// Remove the "no car chosen" option
				for (int i = 0; i < event.content.cars.size(); i++) {
					if (event.content.cars.get(i).IdCar == Car.ID_NONE) {
						event.content.cars.remove(i);
					}
				}
			}
			// The action code passed to the picker decides how SelectCarSuccess continues.
			showCarPickerDialog(event.content.cars, event.content.action);
		}
	}


	@Subscribe
	public void on(NetworkEvents.GetCarsFailure event) {
		pendingTrip = null;
		dismissLoadingDialog();
		showErrorMessage(event.content);
	}


	/**
	 * Preselects the entry whose id matches the driver's current car, falling back to the first
	 * entry; e.g. ids [5, 9] with the driver on 9 preselects index 1. The dismiss listener resyncs
	 * duty listeners however the picker closes.
	 */
	private void showCarPickerDialog(final List<Car> cars, final int action) {
		String[] carNames = new String[cars.size()];
		Driver driver = DriverService.getDriver();
		int defaultCar = 0;
		for (int i = 0; i < cars.size(); i++) {
			carNames[i] = cars.get(i).toString();
			if (cars.get(i).IdCar == driver.IdCar) {
				defaultCar = i;
			}
		}

		if (carNames.length > 0) {
			MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
					.title(R.string.title_activity_car_search)
					.items(carNames)
					.itemsCallbackSingleChoice(defaultCar, new MaterialDialog.ListCallbackSingleChoice() {
						@Override
						public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
							// Returning true lets the single-choice selection be accepted when the
							// save button is pressed.
							selectCar(cars.get(which), action);
							return true;
						}
					})
					.dismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							onDutyStateChanged();
						}
					})
					.positiveText(R.string.save_car)
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							pendingTrip = null;
						}
					})
					.onNeutral(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							pendingTrip = null;
						}
					});

			// Request 114 comes from setOnDutyIfNeeded; that picker gets no Cancel button, while
			// the others offer one that drops the held trip.
			if (action != 114) {
				builder.neutralText(R.string.cancel);
			}
			builder.show();
		}
	}


	private void selectCar(final Car car, final int action) {
		// Choosing no car while on duty would leave an on-duty driver without a car, so the driver
		// is asked to go off duty; confirming repeats the call with 113, which skips this check.
		// Request 113 itself never asks.
		if (car.IdCar == Car.ID_NONE && DriverService.getOnDuty() && action != 113) {
			showConfirmDialog(null, getString(R.string.no_car_error), getString(R.string.go_off_duty), getString(R.string.cancel), false, new ConfirmDialogListener() {
				@Override
				public void onConfirmed() {
					selectCar(car, 113);
				}


				@Override
				public void onCanceled() {

				}
			}, "NO_CAR_ERROR");
		}
		else {
			showLoadingDialog();
			new SelectCar(car, action).execute();
		}
	}


	@Subscribe
	public void on(NetworkEvents.SelectCarSuccess event) {
		dismissLoadingDialog();
		DriverService.setCar(event.content.car);
		onCarSelected();
		// Requests 111, 112 and 114 all continue by going on duty if high accuracy is on,
		// otherwise by opening location settings with the same code, so onActivityResult picks the
		// flow up again.
		if (event.content.action == 111) {
			// Continue the onDuty process
			if (LocationHelper.isHighAccuracyEnabled(this)) {
				putOnDuty(true);
			}
			else {
				startLocationSettings(event.content.action);
			}
		}
		else if (event.content.action == 112) {
			if (LocationHelper.isHighAccuracyEnabled(this)) {
				putOnDuty(true);
			}
			else {
				startLocationSettings(event.content.action);
			}
		}
		else if (event.content.action == 113) {
			// Request 113 ends with going off duty.
			putOnDuty(false);
		}
		else if (event.content.action == 114) {
			if (LocationHelper.isHighAccuracyEnabled(this)) {
				putOnDuty(true);
			}
			else {
				startLocationSettings(event.content.action);
			}
		}
	}


	@Subscribe
	public void on(NetworkEvents.SelectCarFailure event) {
		// A failed selection drops the held trip since its flow cannot continue.
		dismissLoadingDialog();
		pendingTrip = null;
		showErrorMessage(event.content);
	}


	private void showJobUpdatedToast() {
		showToastMessage(ProgressUndoBar.ACTION_SUCCESS, getString(R.string.job_updated));
	}


	public void showToastMessage(String message) {
		new ToastBar.Builder(this).setMessage(message).show();
	}


	/**
	 * The status code is passed to the toast bar with the message; callers here use
	 * ProgressUndoBar.ACTION_SUCCESS.
	 */
	public void showToastMessage(int statusCode, String message) {
		new ToastBar.Builder(this).setMessage(statusCode, message).show();
	}


	/**
	 * Starts the wait time process
	 * @param trip the trip to start the wait time on
	 */
	protected void startWaitTime(final TripSummary trip) {
		// Only sends the request; the stored wait time and the service start follow in the success
		// handler.
		new StartWaitTime(trip.IdTrip, trip).execute();
	}


	@Subscribe
	public void on(NetworkEvents.StartWaitTimeSuccess event) {
		final TripSummary trip = event.content.tripSummary;
		WaitTimeResponse response = event.content.response;
		// The wait time built from the trip and the server response is stored on the application
		// object before the service starts, so the service can read it.
		WaitTime waitTime = new WaitTime(trip, response);
		DriverAnywhere.getApp().setWaitTime(waitTime);

		// Start the wait timer service
		startWaitTimeService();
		// Subclasses learn the outcome through onWaitTimeStart; failure passes a null response and
		// false.
		onWaitTimeStart(trip, response, true);
	}


	@Subscribe
	public void on(NetworkEvents.StartWaitTimeFailure event) {
		final TripSummary trip = event.content.tripSummary;
		showErrorMessage(event.content.error);
		onWaitTimeStart(trip, null, false);
	}


	protected void stopWaitTime(final TripSummary trip, boolean showStatusChange) {
		// The flag is recorded before the request, so the success handler knows whether to reopen
		// the status dialog.
		statusChangeAfterStop = showStatusChange;
		new StopWaitTime(trip.IdTrip, trip).execute();
	}


	@Subscribe
	public void on(NetworkEvents.StopWaitTimeSuccess event) {
		final TripSummary trip = event.content.tripSummary;
		final WaitTimeResponse response = event.content.response;
		// A success event with a null response changes nothing and reopens no dialog.
		if (response != null) {
			stopWaitTimeService();
			DriverAnywhere.getApp().clearWaitTime();
			// The trip takes the state from the response before onWaitTimeEnd reads it, so that
			// hook sees the post-stop state.
			trip.ReservationState = response.ReservationState;
			onWaitTimeEnd(trip, response, true);
			if (tripChangeListener != null) {
				tripChangeListener.onWaitTimeUpdate(trip);
			}
			// Set by stopWaitTime calls from the confirm dialogs, so stopping there leads straight
			// into picking the next status.
			if (statusChangeAfterStop) {
				showStatusChangeDialog(trip);
			}
		}
	}


	@Subscribe
	public void on(NetworkEvents.StopWaitTimeFailure event) {
		// On failure the trip state is unchanged, so onWaitTimeEnd can still open the status flow
		// for a trip waiting at pickup.
		final TripSummary trip = event.content.tripSummary;
		showErrorMessage(event.content.error);
		onWaitTimeEnd(trip, null, false);
	}


	/**
	 * If the trip is still waiting at pickup, the status flow opens with the wait time check
	 * skipped, avoiding the stop question again; subclasses may override this.
	 */
	protected void onWaitTimeEnd(TripSummary trip, WaitTimeResponse response, boolean success) {
		if ("driver_is_waiting_at_pickup".equalsIgnoreCase(trip.ReservationState)) {
			updateJobStatus(trip, true);
		}
	}


	/**
	 * Empty hook for subclasses, called after a wait time start succeeds or fails.
	 */
	public void onWaitTimeStart(TripSummary trip, WaitTimeResponse response, boolean success) {

	}


	/**
	 * Empty hook for subclasses to show elapsed wait time.
	 */
	protected void onWaitTimeTick(String time) {}


	/**
	 * Starts the wait time service for updates
	 */
	public void startWaitTimeService() {
		// A plain started service; stopWaitTimeService stops it when the wait ends or the trip
		// leaves the waiting state.
		startService(new Intent(this, WaitTimeService.class));
	}


	protected void stopWaitTimeService() {
		stopService(new Intent(this, WaitTimeService.class));
	}


	/**
	 * Tries the maps app's own activity first, then any app that can view the URL, and only shows
	 * a toast asking to install maps when neither exists.
	 */
	public void startOpenInMapsUrl(String url) {
		Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		mapsIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		try {
			startActivity(mapsIntent);
		}
		catch (ActivityNotFoundException anfe) {
			try {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(viewIntent);
			}
			catch (ActivityNotFoundException anfe2) {
				Toast.makeText(this, getString(R.string.install_google_maps), Toast.LENGTH_LONG).show();
			}
		}
	}


	/**
	 * Starts the DirectOffer activity
	 */
	public void startDirectOfferActivity(Bundle bundle) {
		// Request 225 is also used for notification offers in onGcmReceived, and the slide-in
		// animation matches that path.
		Intent intent = new Intent(this, DirectOfferActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 225);
		overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_fade_out);
	}


	/**
	 * Starts the FlightInfo activity
	 * @param trip the trip
	 * @param flightType passed as the "position" extra
	 */
	public void startFlightInfoActivity(TripSummary trip, int flightType) {
		// The trip is passed serialized; flightType goes under the key position.
		Intent intent = new Intent(this, FlightInfoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("trip", trip);
		bundle.putInt("position", flightType);
		intent.putExtras(bundle);
		startActivity(intent);
	}


	/**
	 * The attachment adapter offers camera and gallery; either choice opens the attach screen and
	 * closes the chooser.
	 */
	public void showUploadMenu(final TripSummary trip) {
		final AttachmentAdapter adapter = new AttachmentAdapter(this);
		final MaterialDialog dialog = new MaterialDialog.Builder(this).adapter(adapter, new LinearLayoutManager(this)).show();
		adapter.setListener(new AttachmentAdapter.Listener() {
			@Override
			public void onTakePicture() {
				startAttachActivity(trip, 2);
				dialog.dismiss();
			}


			@Override
			public void onChooseFromGallery() {
				startAttachActivity(trip, 1);
				dialog.dismiss();
			}
		});
	}


	/**
	 * The source is passed as the action extra: 2 for camera and 1 for gallery, as showUploadMenu
	 * calls it; results come back with request 501.
	 */
	public void startAttachActivity(TripSummary trip, int source) {
		Intent intent = new Intent(this, AddAttachmentActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("trip", trip);
		bundle.putInt("action", source);
		intent.putExtras(bundle);
		startActivityForResult(intent, 501);
	}


	/**
	 * Response to a new GCM message. Parses it to determine which dialog to show based on
	 * the action it represents
	 * @param message the GCM message
	 */
	protected void onGcmReceived(final GCMMessage message) {
		String title = getString(R.string.app_name);
		String positiveButton = getString(R.string.view);
		String negativeButton = getString(R.string.dismiss);

		// The target screen is resolved once and used by the positive buttons.
		final Intent targetIntent = NotificationActivity.getTargetActivity(this, message);
		// An offer with a trip id opens its screen at once with request 225 and returns, so
		// neither the dialog nor the sound follows.
		if ("RideNow".equalsIgnoreCase(message.PnType) && message.IdTrip != 0) {
			// Just show the direct offer dialog
			startActivityForResult(targetIntent, 225);
			overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_fade_out);
			return;
		}
		else if ("DriverAssign".equalsIgnoreCase(message.PnType) && message.IdTrip != 0 && !TextUtils.isEmpty(message.TripCode)) {
			// Reset the jobs
			if (jobRefreshListener != null) {
				jobRefreshListener.update();
			}
			title = getString(R.string.new_job);
			positiveButton = !TextUtils.isEmpty(message.bt1Txt) ? message.bt1Txt : getString(R.string.view_job);
			negativeButton = !TextUtils.isEmpty(message.bt2Txt) ? message.bt2Txt : getString(R.string.view_later);
		}
		else if ("DriverUnassign".equalsIgnoreCase(message.PnType) && message.IdTrip != 0 && !TextUtils.isEmpty(message.TripCode)) {
			// Reset the jobs
			if (jobRefreshListener != null) {
				jobRefreshListener.update();
			}
			title = getString(R.string.new_job);
			negativeButton = getString(R.string.dismiss);
			// A null positive label leaves the dialog with only the dismiss button, so there is
			// nothing to open.
			positiveButton = null;
		}
		else if ("TripCancel".equalsIgnoreCase(message.PnType)) {
			// Cancelled trip
			negativeButton = getString(R.string.dismiss);
			positiveButton = null;
		}
		else if ("RideNowCxl".equalsIgnoreCase(message.PnType)) {
			// Cancelled offer
			negativeButton = getString(R.string.dismiss);
			positiveButton = null;
		}
		else if ("TripChange".equalsIgnoreCase(message.PnType) && message.IdTrip != 0 && !TextUtils.isEmpty(message.TripCode)) {
			// An update was made to a trip
			// Reset the jobs
			if (jobRefreshListener != null) {
				jobRefreshListener.update();
			}
			title = getString(R.string.trip_updated);
		}
		else if ("Message".equalsIgnoreCase(message.PnType)) {
			// Message Thread
			title = getString(R.string.new_message);
			positiveButton = !TextUtils.isEmpty(message.bt1Txt) ? message.bt1Txt : getString(R.string.view_message);
			negativeButton = !TextUtils.isEmpty(message.bt2Txt) ? message.bt2Txt : getString(R.string.view_later);
		}
		else if ("SettleRemind".equalsIgnoreCase(message.PnType)) {
			// Settlement Reminder
			positiveButton = !TextUtils.isEmpty(message.bt1Txt) ? message.bt1Txt : getString(R.string.settle_now);
			negativeButton = !TextUtils.isEmpty(message.bt2Txt) ? message.bt2Txt : getString(R.string.settle_later);
			// Zero means the server gave no response time, so the message gets a default of 60;
			// AskStatus below uses 120.
			if (message.TimeToRespond == 0) {
				// Default time to respond when none is given
				message.TimeToRespond = 60;
			}
		}
		else if ("StartWaitTime".equalsIgnoreCase(message.PnType) || "StopWaitTime".equalsIgnoreCase(message.PnType)) {
			// Start or Stop wait time
			positiveButton = !TextUtils.isEmpty(message.bt1Txt) ? message.bt1Txt : getString(R.string.yes);
			negativeButton = !TextUtils.isEmpty(message.bt2Txt) ? message.bt2Txt : getString(R.string.no);
			if (message.TimeToRespond == 0) {
				// Default time to respond when none is given
				message.TimeToRespond = 60;
			}
		}
		else if ("AskStatus".equalsIgnoreCase(message.PnType)) {
			// Ask the status of a trip
			positiveButton = !TextUtils.isEmpty(message.bt1Txt) ? message.bt1Txt : getString(R.string.yes);
			negativeButton = !TextUtils.isEmpty(message.bt2Txt) ? message.bt2Txt : getString(R.string.no);
			if (message.TimeToRespond == 0) {
				// Default time to respond when none is given
				message.TimeToRespond = 120;
			}
		}
		else {
			// Any other message type uses the button texts sent with it
			positiveButton = !TextUtils.isEmpty(message.bt1Txt) ? message.bt1Txt : getString(R.string.view);
			negativeButton = !TextUtils.isEmpty(message.bt2Txt) ? message.bt2Txt : getString(R.string.dismiss);
		}

		// Message notifications get their own dialog with an acknowledge button and text limited
		// to three lines; every other type goes through showConfirmDialog. Both store into
		// confirmDialog, so dismissDialogs closes them.
		if ("Message".equalsIgnoreCase(message.PnType)) {
			confirmDialog = new MaterialDialog.Builder(this)
					.title(title)
					.content(message.message)
					.positiveText(positiveButton)
					.negativeText(negativeButton)
					.neutralText(getString(R.string.msg_action_ack))
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							if ("DriverAssign".equalsIgnoreCase(message.PnType) || "DriverUnassign".equalsIgnoreCase(message.PnType)) {
								DriverAnywhere.getApp().shouldReloadJobs = true;
							}
							startActivity(targetIntent);
						}
					})
					.onNeutral(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							// Acknowledging from the notification sends no thread object, which is
							// why the acknowledge success handler checks for null.
							new AcknowledgeThread(message.IdThread, null).execute();
						}
					})
					.build();
			// Limit the message to three lines
			if (confirmDialog.getContentView() != null) {
				confirmDialog.getContentView().setMaxLines(3);
				confirmDialog.getContentView().setEllipsize(TextUtils.TruncateAt.END);
			}
			confirmDialog.show();
		}
		else {
			// Show the notification
			showConfirmDialog(title, message.message, positiveButton, negativeButton, true, new ConfirmDialogListener() {
				@Override
				public void onConfirmed() {
					startActivity(targetIntent);
				}


				@Override
				public void onCanceled() {

				}
			}, "GCM_MESSAGE_DIALOG", 0);
		}
		playNotificationSound();
	}


	/**
	 * The default notification sound is played once; any failure, including a missing ringtone, is
	 * printed and ignored.
	 */
	public void playNotificationSound(){
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
			ringtone.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Registered only while resumed, so only the visible screen reacts to a pushed message.
	 */
	private final BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A finishing activity must not show dialogs, so the broadcast is dropped.
			if (isFinishing()) {
				return;
			}
			if (Const.DEBUG) {
				Log.i("DriverAnywhere", "RECEIVED BROADCAST");
			}
			// Only broadcasts carrying a serialized message under the gcm key are handled; other
			// broadcasts are ignored.
			if (intent != null && intent.getExtras() != null && intent.getSerializableExtra("gcm") != null) {
				if (Const.DEBUG) {
					Log.i("DriverAnywhere", "HAS EXTRAS");
				}
				GCMMessage message = (GCMMessage) intent.getSerializableExtra("gcm");
				onGcmReceived(message);
			}
		}
	};


	/**
	 * Starts or stops the location service depending on the duty status
	 */
	public void updateLocationService() {
		// Called after duty changes, car changes and status updates so tracking follows the stored
		// duty flag; off duty also stops the wake receiver's refreshing.
		if (DriverService.getOnDuty()) {
			LocationHelper.setupLocationService(this);
		}
		else {
			stopGPSService();
		}
	}


	/**
	 * Asks the driver to go on duty if currently off duty
	 */
	public void setOnDutyIfNeeded(String header) {
		// Does nothing when already on duty. The alert cannot be cancelled; OK opens the car
		// picker with request 114, whose flow ends with going on duty.
		if (!DriverService.getOnDuty()) {
			showAlertDialog(null, String.format(getString(R.string.active_on_duty), header), getString(R.string.ok), false, new AlertDialogListener() {
				@Override
				public void onConfirmed() {
					startCarSearchModal(114, false);
				}
			}, "ON_DUTY_NEEDED");
		}
	}


	/**
	 * Opens trip details for a trip that is not completed, with action 1.
	 */
	public void startTripDetailsActivity(long tripId, String tripCode) {
		Bundle bundle = new Bundle();
		bundle.putLong("id_trip", tripId);
		bundle.putString("trip_code", tripCode);
		bundle.putBoolean("completed", false);
		bundle.putInt("action", 1);
		// Do the action
		Intent intent = new Intent(this, TripDetailsActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}


	/**
	 * Clears the held trip because editing the trip takes over from any pending status change; the
	 * result comes back with request 124.
	 */
	public void startUpdateTripActivity(long tripId, String tripCode) {
		Bundle bundle = new Bundle();
		bundle.putLong("id_trip", tripId);
		bundle.putString("trip_code", tripCode);
		Intent intent = new Intent(this, UpdateTripActivity.class);
		intent.putExtras(bundle);
		pendingTrip = null;
		startActivityForResult(intent, 124);
	}


	/**
	 * Same screen as the update path with the closeout extra; RESULT_OK under request 124 shows
	 * the job updated toast.
	 */
	public void startCloseoutTripActivity(long tripId, String tripCode) {
		Bundle bundle = new Bundle();
		bundle.putLong("id_trip", tripId);
		bundle.putString("trip_code", tripCode);
		bundle.putBoolean("closeout", true);
		Intent intent = new Intent(this, UpdateTripActivity.class);
		intent.putExtras(bundle);
		pendingTrip = null;
		startActivityForResult(intent, 124);
	}


	public void startTripStopsActivity(TripDetails tripDetails) {
		final Intent intent = new Intent(this, StopsActivity.class);
		final Bundle bundle = new Bundle();
		bundle.putSerializable("trip", tripDetails);
		intent.putExtras(bundle);
		startActivity(intent);
	}


	/**
	 * The charge amount is fetched first, and the payment screen opens only from the success
	 * handler.
	 */
	public void startCollectPaymentActivity(TripSummary trip) {
		showLoadingDialog();
		new GetProcessingDetails(trip.IdTrip, trip.TripCode, trip).execute();
	}


	@Subscribe
	public void on(NetworkEvents.GetProcessingDetailsSuccess event) {
		dismissLoadingDialog();
		// A null response closes the spinner and opens nothing.
		if (event.content.response != null) {
			startCollectPaymentActivity(event.content.tripSummary, event.content.response.AmountToCharge);
		}
	}


	@Subscribe
	public void on(NetworkEvents.GetProcessingDetailsFailure event) {
		dismissLoadingDialog();
		showErrorMessage(event.content);
	}


	public void startCollectPaymentActivity(TripSummary trip, double amountToCharge) {
		Intent intent = new Intent(this, CollectPaymentActivity.class);
		Bundle bundle = new Bundle();
		bundle.putDouble("amount_to_charge", amountToCharge);
		bundle.putSerializable("trip", trip);
		intent.putExtras(bundle);
		startActivity(intent);
	}


	public void startPaymentActivity(TripSummary trip) {
		final Intent intent = new Intent(this, PaymentActivity.class);
		final Bundle bundle = new Bundle();
		bundle.putSerializable("trip", trip);
		intent.putExtras(bundle);
		startActivity(intent);
	}


	public void startAttachmentActivity(Attachment attachment) {
		final Intent intent = new Intent(this, AttachmentActivity.class);
		final Bundle bundle = new Bundle();
		bundle.putSerializable("attachment", attachment);
		intent.putExtras(bundle);
		startActivity(intent);
	}


	/**
	 * Only the first attachment is passed as the existing signature; a null or empty list sends
	 * none. Results return with request 502.
	 */
	public void startSignatureActivity(TripDetails trip, List<Attachment> attachments) {
		final Intent intent = new Intent(this, SignatureActivity.class);
		final Bundle bundle = new Bundle();
		bundle.putSerializable("trip", trip);
		if (attachments != null && attachments.size() > 0) {
			bundle.putSerializable("signature", attachments.get(0));
		}
		intent.putExtras(bundle);
		startActivityForResult(intent, 502);
	}


	/**
	 * The toast uses the application context so it can outlive this activity, which finishes right
	 * after.
	 */
	protected void finishWithError() {
		Toast.makeText(getApplicationContext(), getString(R.string.common_error), Toast.LENGTH_SHORT).show();
		finish();
	}


	/**
	 * With clearStack the task is replaced by the home screen and this activity finishes;
	 * otherwise home is pushed on top.
	 */
	public void startHomeActivity(boolean clearStack) {
		Intent intent = new Intent(this, HomeActivity.class);
		if (clearStack) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		startActivity(intent);
		if (clearStack) {
			finish();
		}
	}


	/**
	 * Action 1 is used with an existing trip and action 2 for a new sign, where the trip is
	 * optional.
	 */
	public void startGreetingSignActivity(TripSummary trip) {
		Intent intent = new Intent(this, GreetingSignActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("action", 1);
		bundle.putSerializable("trip", trip);
		intent.putExtras(bundle);
		startActivity(intent);
	}


	public void startNewGreetingSignActivity(TripSummary trip) {
		Intent intent = new Intent(this, GreetingSignActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("action", 2);
		if (trip != null) {
			bundle.putSerializable("trip", trip);
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}


	/**
	 * Notes are edited on the full trip details, so they are fetched first and the dialog opens
	 * from the success handler.
	 */
	public void showNotesDialog(final TripSummary trip) {
		showLoadingDialog();
		new GetTripDetails(trip.IdTrip, trip.TripCode).execute();
	}


	@Subscribe
	public void on(final NetworkEvents.GetTripDetailsSuccess event) {
		dismissLoadingDialog();
		notesDialog = new MaterialDialog.Builder(this)
				.title(R.string.card_option_notes)
				.customView(R.layout.dialog_multiline, false)
				.positiveText(R.string.action_save)
				.negativeText(R.string.cancel)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						if (dialog.getCustomView() != null && dialog.getCustomView().findViewById(R.id.notes_input) != null && dialog.getCustomView().findViewById(R.id.notes_input) instanceof EditText) {
							EditText text = dialog.getCustomView().findViewById(R.id.notes_input);
							if (!TextUtils.isEmpty(text.getText().toString())) {
								updateTripNotes(event.content, text.getText().toString().trim());
							}
						}
					}
				})
				.build();
		// The text box is looked up by id and type before use, so a layout without it shows the
		// dialog without prefilling.
		if (notesDialog.getCustomView() != null && notesDialog.getCustomView().findViewById(R.id.notes_input) != null && notesDialog.getCustomView().findViewById(R.id.notes_input) instanceof EditText) {
			((EditText) notesDialog.getCustomView().findViewById(R.id.notes_input)).setText(event.content.TripDriverNotes);
		}
		notesDialog.show();
	}


	/**
	 * Sends the trip's other fields unchanged along with the new driver notes.
	 */
	private void updateTripNotes(final TripDetails trip, String newNotes) {
		showLoadingDialog();
		new UpdateTrip(false, trip.IdTrip, trip.TripCode, trip.TripNotes, newNotes, trip.TripCharges, trip.TripMiscellaneous, trip.TripTimes).execute();
	}


	@Subscribe
	public void on(NetworkEvents.UpdateTripSuccess event) {
		dismissLoadingDialog();
		showToastMessage(ProgressUndoBar.ACTION_SUCCESS, getString(R.string.note_added));
	}


	/**
	 * On Android 4.4 and later the bars hide with immersive mode, so a swipe reveals them without
	 * clearing the flags; on 4.1 to 4.3 the same flags apply without immersive; older versions
	 * only hide the navigation bar.
	 */
	public void enterFullScreen() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
					| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
					| View.SYSTEM_UI_FLAG_IMMERSIVE;
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
					| View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}
		else {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}


	/**
	 * The thread object travels with the request, so the success handler can mark it read and pass
	 * it on.
	 */
	public void acknowledgeThread(final MessageThread messageThread) {
		showLoadingDialog();
		new AcknowledgeThread(messageThread.Id, messageThread).execute();
	}


	@Subscribe
	public void on(NetworkEvents.AcknowledgeMessageThreadSuccess event) {
		dismissLoadingDialog();
		// No thread object when acknowledged from a notification
		if (event.content.messageThread == null) {
			showToastMessage(ProgressUndoBar.ACTION_SUCCESS, getString(R.string.msg_ack_ok));
		}
		else {
			// The thread is marked read before listeners hear of it, so they see the updated
			// state.
			event.content.messageThread.markAsRead();
			if (messageThreadListener != null) {
				messageThreadListener.onThreadAcknowledged(event.content.messageThread);
			}
			showToastMessage("Message acknowledged. You have notified dispatch");
		}
	}


	/**
	 * Archiving reports through onThreadDeleted and a toast once it succeeds.
	 */
	public void archiveThread(final MessageThread messageThread) {
		showLoadingDialog();
		new ArchiveThread(messageThread.Id, messageThread).execute();
	}


	@Subscribe
	public void on(NetworkEvents.ArchiveMessageThreadSuccess event) {
		dismissLoadingDialog();
		if (messageThreadListener != null) {
			messageThreadListener.onThreadDeleted(event.content.messageThread);
		}
		showToastMessage("Thread deleted");
	}


	public void setMessageThreadListener(MessageThreadListener listener) {
		this.messageThreadListener = listener;
	}


	/**
	 * The thread is passed serialized under the key thread.
	 */
	public void startMessageThreadActivity(MessageThread messageThread) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("thread", messageThread);
		Intent intent = new Intent(this, MessageThreadActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}


	/**
	 * The flag keeps the screen on only while this window is visible; onResume calls it each time.
	 */
	private void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


	/**
	 * Listener for trip state changes
	 */
	public interface TripChangeListener {
		/**
		 * Called before a status change bar appears, while the trip's controls are disabled.
		 */
		void onTripUpdateStart(TripSummary trip);
		void onTripAccepted(TripSummary trip, boolean success);
		void onTripRejected(TripSummary trip, boolean success);
		/**
		 * success false means the server rejected the change; shouldHide is true when no further
		 * transitions remain.
		 */
		void onTripUpdate(TripSummary trip, Transition transition, boolean success, boolean shouldHide);
		/**
		 * Called when an undo bar hides, with controls enabled again.
		 */
		void onTripHide(TripSummary trip);
		void onTripUndo(TripSummary trip);
		/**
		 * Called after a wait time stop succeeds and the trip's reservation state has been
		 * updated.
		 */
		void onWaitTimeUpdate(final TripSummary trip);
	}


	/**
	 * Called when the duty status changed
	 */
	public interface DutyStatusListener {
		/**
		 * Called after every duty attempt and after the location, car and picker dialogs close.
		 */
		void onDutyChanged();
	}


	public interface AlertDialogListener {
		/**
		 * Called only from the positive button, never on cancel.
		 */
		void onConfirmed();
	}


	public interface ConfirmDialogListener {
		/**
		 * Called from the positive button; onCanceled is called from the negative button only, not
		 * when the dialog is cancelled.
		 */
		void onConfirmed();
		void onCanceled();
	}


	public interface MessageThreadListener {
		void onNewMessageReceived();
		/**
		 * The thread passed has already been marked read.
		 */
		void onThreadAcknowledged(final MessageThread messageThread);
		void onThreadDeleted(final MessageThread messageThread);
	}


	/**
	 * Interface to notify that the trip data has changed
	 */
	public interface JobRefreshListener {
		/**
		 * Called when a notification about an assignment, unassignment or trip change arrives.
		 */
		void update();
	}

}
