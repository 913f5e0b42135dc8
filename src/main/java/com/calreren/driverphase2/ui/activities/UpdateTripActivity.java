/*
 * Lets a driver edit a trip's times, mileage, costs, notes, extra stops, attachments and
 * signature, and in closeout mode finalizes the trip and may hand off to payment. Loading starts
 * in onCreate with GetCloseoutDetails; its success event fills the form, and the follow-up
 * requests each report back through a @Subscribe handler that updates fields and lists. These
 * follow-up requests cover extra stops, attachments, wait time, processing details and payment
 * availability. Saving is a chain: saveTrip sends the extra stops, their result leads to a payment
 * check in closeout or straight to updateTrip, and UpdateTripSuccess either finishes or opens
 * payment. The app-wide wait time and currUpdateJob are shared state read and written here, and a
 * local broadcast receiver, registered only between onResume and onPause, feeds timer ticks to the
 * screen.
 */
package com.calreren.driverphase2.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.doomonafireball.betterpickers.timepicker.TimePickerBuilder;
import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment;
import com.dradavex.clearedittext.ClearEditText;
import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.WaitTimeService;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.Attachment;
import com.calreren.driverphase2.models.CloseoutDetailResponse;
import com.calreren.driverphase2.models.Driver;
import com.calreren.driverphase2.models.ExtraStop;
import com.calreren.driverphase2.models.GCMMessage;
import com.calreren.driverphase2.models.PaymentProcessDetailResponse;
import com.calreren.driverphase2.models.Transition;
import com.calreren.driverphase2.models.TripDetails;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.models.WaitTime;
import com.calreren.driverphase2.models.WaitTimeResponse;
import com.calreren.driverphase2.network.AddExtraStops;
import com.calreren.driverphase2.network.CheckPaymentAvailability;
import com.calreren.driverphase2.network.GetAttachments;
import com.calreren.driverphase2.network.GetCloseoutDetails;
import com.calreren.driverphase2.network.GetExtraStops;
import com.calreren.driverphase2.network.GetProcessingDetails;
import com.calreren.driverphase2.network.GetWaitTime;
import com.calreren.driverphase2.network.RemoveAttachment;
import com.calreren.driverphase2.network.RemoveExtraStops;
import com.calreren.driverphase2.network.UpdateTrip;
import com.calreren.driverphase2.services.DriverService;
import com.calreren.driverphase2.ui.views.WaitTimeBar;
import com.calreren.driverphase2.ui.views.bar.ToastBar;
import com.calreren.driverphase2.utils.DateHelper;
import com.calreren.driverphase2.utils.DriverUtils;
import com.calreren.driverphase2.utils.PriceTextWatcher;
import com.calreren.driverphase2.utils.StringHelper;
import com.calreren.driverphase2.utils.TripHelper;
import com.calreren.driverphase2.utils.TripStates;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;

/**
 * Implements TripChangeListener so trip updates delivered through the base activity reload this
 * screen when they match this trip's id and code.
 */
public class UpdateTripActivity extends BaseActionBarActivity implements BaseActionBarActivity.TripChangeListener {

	/**
	 * Each of the six time rows has a read-only input opened by a time picker, an add button that
	 * stamps the current time, and a delete button. setTimeField and confirmDeleteTime swap which
	 * of add and delete is visible. Rows are addressed by index 1 to 6: garage out, ETA, spot, in
	 * car, drop off, garage in.
	 */
	private EditText garageOutTimeInput;
	private Button garageOutAddButton;
	private ImageButton garageOutDeleteButton;
	private EditText etaTimeInput;
	private Button etaAddButton;
	private ImageButton etaDeleteButton;
	private EditText spotTimeInput;
	private Button spotAddButton;
	private ImageButton spotDeleteButton;
	private EditText inCarTimeInput;
	private Button inCarAddButton;
	private ImageButton inCarDeleteButton;
	private EditText dropOffTimeInput;
	private Button dropOffAddButton;
	private ImageButton dropOffDeleteButton;
	private EditText garageInTimeInput;
	private Button garageInAddButton;
	private ImageButton garageInDeleteButton;
	/**
	 * Mileage rows use index 1 for in and 2 for out in setMileageField and confirmDeleteMileage;
	 * their delete buttons follow the text through bindDeleteButton.
	 */
	private EditText mileageInInput;
	private ImageButton mileageInDeleteButton;
	private EditText mileageOutInput;
	private ImageButton mileageOutDeleteButton;
	/**
	 * extraStopsForm holds one inflated row per entry in extraStops; stopsInput is never typed
	 * into and only acts as the tap target that opens the location picker.
	 */
	private LinearLayout extraStopsForm;
	private EditText stopsInput;
	private View waitingTimeHolder;
	private TextView waitTimeFullText;
	private Button waitTimeButton;
	private ProgressBar waitTimeProgress;
	private Button attachFileButton;
	private View attachmentsHolder;
	private LinearLayout attachmentsForm;
	private View signatureHolder;
	private Button signatureFileButton;
	private LinearLayout signatureForm;
	private Button collectPaymentButton;
	private View collectPaymentHolder;
	private TextView collectPaymentInfo;
	private TextView tripPriceText;
	private TextView tripPriceLabel;

	private LayoutInflater layoutInflater;

	/**
	 * Set true once closeout details arrive, either in closeout mode or when the app's current
	 * wait time belongs to this trip.
	 */
	private boolean waitTimeOpen;
	/**
	 * Marked when the wait timer is toggled from this screen or an update succeeds; finish copies
	 * it, together with the closeout flag, into the app's shouldReloadJobs.
	 */
	private boolean tripChanged;
	private long tripId;
	private String tripCode;
	/**
	 * Read from the "closeout" extra. It switches the screen into finalize mode: a different
	 * title, a confirm dialog on submit, a payment check before showing content and again before
	 * saving, and hidden wait time and signature sections.
	 */
	private boolean closeout;
	private TextView tripNumberText;
	private TextView passengerNameText;
	private TextView jobTimeText;
	private Button submitButton;
	private ClearEditText notesInput;
	/**
	 * Taken from closeoutDetails.Trip whenever that is non-null, so a load without a trip keeps
	 * the previous one; refreshTripDetails returns early while this is still null.
	 */
	private TripDetails trip;
	/**
	 * Last loaded server details. updateTrip writes the form values back into its charge, mileage
	 * and time parts before sending them, and the delete confirmations change fields in it
	 * directly.
	 */
	private CloseoutDetailResponse closeoutDetails;

	/**
	 * Cost rows are addressed by id 1 to 5 in confirmDeleteCost: tolls, parking, gratuity, misc 1
	 * and misc 2. Both misc rows have a free-text name next to the amount.
	 */
	private View tripCostsHolder;
	private EditText tollsInput;
	private ImageButton tollsDeleteButton;
	private EditText parkingInput;
	private ImageButton parkingDeleteButton;
	private EditText gratuityInput;
	private ImageButton gratuityDeleteButton;
	private EditText misc1NameInput;
	private EditText misc1ValueInput;
	private ImageButton misc1DeleteButton;
	private EditText misc2NameInput;
	private EditText misc2ValueInput;
	private ImageButton misc2DeleteButton;
	private WaitTimeBar waitTimeBar;

	/**
	 * Stops currently listed on screen, which saveTrip sends. Entries are added only through
	 * addItemView and removed only through removeItemView, which keeps rows and list in step.
	 */
	private List<ExtraStop> extraStops = new ArrayList<>();

	private String attachedFileNameFormat;

	/**
	 * Image attachments shown in attachmentsForm; its size drives the holder visibility and the
	 * ten-file limit in updateAttachmentsState.
	 */
	private List<Attachment> attachments = new ArrayList<>();

	private String signatureAddedText;

	/**
	 * Signature attachments; it is handed to the signature screen, and a new signature result
	 * empties it first so a single signature row is listed.
	 */
	private List<Attachment> signatures = new ArrayList<>();

	/**
	 * Both flags come from the CheckPaymentAvailability response; finishOrCollectPayment uses them
	 * to force, offer or skip payment, and refreshTripDetails uses them to enable submit.
	 */
	private boolean paymentAvailable;

	private boolean paymentRequired;

	/**
	 * Carries the choice made in updateTrip over to UpdateTripSuccess, which then opens payment
	 * instead of finishing.
	 */
	private boolean payAfterUpdate = false;

	/**
	 * Maps each listed stop or attachment object to its inflated row, so RemoveAttachmentSuccess
	 * can find and detach the row once the server confirms.
	 */
	private HashMap<Object, View> viewsByItem = new HashMap<>();

	/**
	 * Null until GetProcessingDetailsSuccess; loadProcessingDetails disables the collect payment
	 * button and the success handler re-enables it after setting this.
	 */
	private PaymentProcessDetailResponse paymentProcessDetails;

	/**
	 * 24-hour pattern with a fixed US locale so digits stay ASCII. setTimeToNow uses it, e.g. 2:07
	 * pm becomes "14:07", which setTimeField may then convert for 12-hour drivers.
	 */
	final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing id extra leaves tripId at 0, and a missing closeout extra means a normal
		// update.
		tripId = getIntent().getLongExtra("id_trip", 0);
		tripCode = getIntent().getStringExtra("trip_code");
		closeout = getIntent().getBooleanExtra("closeout", false);
		layoutInflater = getLayoutInflater();

		setContentView(R.layout.activity_update_trip);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar()
				.setTitle(closeout ? getString(R.string.finalize_title) : getString(R.string.title_activity_update_trip));
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close);

		// hide the unneeded update button
		findViewById(R.id.update_btn).setVisibility(View.GONE);

		tripNumberText = (TextView) findViewById(R.id.job_id);
		passengerNameText = (TextView) findViewById(R.id.passenger_name);
		jobTimeText = (TextView) findViewById(R.id.job_time);
		submitButton = (Button) findViewById(R.id.submit_btn);
		// In closeout mode the save runs only after the driver confirms finalizing; otherwise it
		// starts at once. Either way saveTrip begins the save chain.
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (closeout) {
					showConfirmDialog(null, getString(R.string.confirm_finalize), getString(R.string.yes),
							getString(R.string.no), true, new ConfirmDialogListener() {
						@Override
						public void onConfirmed() {
							saveTrip();
						}

						@Override
						public void onCanceled() {
						}
					}, "CONFIRM_CLOSEOUT");
				} else {
					saveTrip();
				}
			}
		});

		// Each price input gets a PriceTextWatcher, and each delete button routes to
		// confirmDeleteCost with the row's id.
		tripCostsHolder = findViewById(R.id.trip_costs_holder);
		tollsInput = (EditText) findViewById(R.id.cost_tolls_value_input);
		new PriceTextWatcher(tollsInput);
		tollsDeleteButton = (ImageButton) findViewById(R.id.cost_tolls_delete);
		tollsDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				confirmDeleteCost(1);
			}
		});
		parkingInput = (EditText) findViewById(R.id.cost_parking_value_input);
		new PriceTextWatcher(parkingInput);
		parkingDeleteButton = (ImageButton) findViewById(R.id.cost_parking_delete);
		parkingDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				confirmDeleteCost(2);
			}
		});
		gratuityInput = (EditText) findViewById(R.id.cost_gratuity_value_input);
		new PriceTextWatcher(gratuityInput);
		gratuityDeleteButton = (ImageButton) findViewById(R.id.cost_gratuity_delete);
		gratuityDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				confirmDeleteCost(3);
			}
		});
		misc1NameInput = (EditText) findViewById(R.id.costs_misc1_name_input);
		misc1ValueInput = (EditText) findViewById(R.id.costs_misc1_value_input);
		new PriceTextWatcher(misc1ValueInput);
		misc1DeleteButton = (ImageButton) findViewById(R.id.cost_misc1_delete);
		// Next on the misc name keyboard moves focus to its value field; returning false leaves
		// the event unconsumed.
		misc1NameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					misc1ValueInput.requestFocus();
				}
				return false;
			}
		});
		misc1DeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				confirmDeleteCost(4);
			}
		});

		misc2NameInput = (EditText) findViewById(R.id.costs_misc2_name_input);
		misc2ValueInput = (EditText) findViewById(R.id.costs_misc2_value_input);
		new PriceTextWatcher(misc2ValueInput);
		misc2DeleteButton = (ImageButton) findViewById(R.id.cost_misc2_delete);
		misc2NameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					misc2ValueInput.requestFocus();
				}
				return false;
			}
		});
		misc2DeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				confirmDeleteCost(5);
			}
		});
		// The index given to bindTimePicker must match the one given to setTimeToNow and
		// confirmDeleteTime for the same row, since all three address rows by that number.
		garageOutTimeInput = (EditText) findViewById(R.id.time_garout_input);
		garageOutAddButton = (Button) findViewById(R.id.time_garout_add);
		garageOutDeleteButton = (ImageButton) findViewById(R.id.time_garout_delete);
		bindTimePicker(garageOutTimeInput, 1);
		garageOutAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				setTimeToNow(1);
			}
		});
		garageOutDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				confirmDeleteTime(1);
			}
		});
		etaTimeInput = (EditText) findViewById(R.id.time_eta_input);
		etaAddButton = (Button) findViewById(R.id.time_eta_add);
		etaDeleteButton = (ImageButton) findViewById(R.id.time_eta_delete);
		bindTimePicker(etaTimeInput, 2);
		etaAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				setTimeToNow(2);
			}
		});
		etaDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				confirmDeleteTime(2);
			}
		});
		spotTimeInput = (EditText) findViewById(R.id.time_spot_input);
		spotAddButton = (Button) findViewById(R.id.time_spot_add);
		spotDeleteButton = (ImageButton) findViewById(R.id.time_spot_delete);
		bindTimePicker(spotTimeInput, 3);
		spotAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				setTimeToNow(3);
			}
		});
		spotDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				confirmDeleteTime(3);
			}
		});
		inCarTimeInput = (EditText) findViewById(R.id.time_incar_input);
		inCarAddButton = (Button) findViewById(R.id.time_incar_add);
		inCarDeleteButton = (ImageButton) findViewById(R.id.time_incar_delete);
		bindTimePicker(inCarTimeInput, 4);
		inCarAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				setTimeToNow(4);
			}
		});
		inCarDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				confirmDeleteTime(4);
			}
		});
		dropOffTimeInput = (EditText) findViewById(R.id.time_dropoff_input);
		dropOffAddButton = (Button) findViewById(R.id.time_dropoff_add);
		dropOffDeleteButton = (ImageButton) findViewById(R.id.time_dropoff_delete);
		bindTimePicker(dropOffTimeInput, 5);
		dropOffAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				setTimeToNow(5);
			}
		});
		dropOffDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				confirmDeleteTime(5);
			}
		});
		garageInTimeInput = (EditText) findViewById(R.id.time_garin_input);
		garageInAddButton = (Button) findViewById(R.id.time_garin_add);
		garageInDeleteButton = (ImageButton) findViewById(R.id.time_garin_delete);
		bindTimePicker(garageInTimeInput, 6);
		garageInAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				setTimeToNow(6);
			}
		});
		garageInDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				confirmDeleteTime(6);
			}
		});
		// Mileage fields stay editable as text; their delete buttons appear only while the field
		// has text, and clearing goes through a confirmation.
		mileageInInput = (EditText) findViewById(R.id.mile_in_value_input);
		mileageInDeleteButton = (ImageButton) findViewById(R.id.mile_in_delete);
		bindDeleteButton(mileageInInput, mileageInDeleteButton);
		mileageInDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				confirmDeleteMileage(1);
			}
		});
		mileageOutInput = (EditText) findViewById(R.id.mile_out_value_input);
		mileageOutDeleteButton = (ImageButton) findViewById(R.id.mile_out_delete);
		bindDeleteButton(mileageOutInput, mileageOutDeleteButton);
		mileageOutDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				confirmDeleteMileage(2);
			}
		});
		extraStopsForm = (LinearLayout) findViewById(R.id.extra_stops_form);
		stopsInput = (EditText) findViewById(R.id.stops_input);
		// Touch focus is off so a tap opens SelectLocationActivity instead of the keyboard. The
		// result returns under request code 1271, which onActivityResult turns into a stop row.
		stopsInput.setFocusableInTouchMode(false);
		stopsInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent addStopIntent = new Intent(UpdateTripActivity.this, SelectLocationActivity.class);
				startActivityForResult(addStopIntent, 1271);
			}
		});

		// Auto clear is off, so the clear icon only opens a confirmation, and the text is cleared
		// only when the driver confirms.
		notesInput = (ClearEditText) findViewById(R.id.notes_input);
		notesInput.setAutoClear(false);
		notesInput.setClearEditListener(new ClearEditText.ClearEditTextListener() {

			@Override
			public void didClearText() {
				showConfirmDialog(getString(R.string.delete_entry_title), getString(R.string.delete_entry_description),
						getString(R.string.yes), getString(R.string.dismiss), true, new ConfirmDialogListener() {

					@Override
					public void onConfirmed() {
						notesInput.clearText();
					}

					@Override
					public void onCanceled() {
						// do nothing
					}

				}, "CLEAR_NOTES");
			}
		});


		waitTimeBar = (WaitTimeBar) findViewById(R.id.wait_time_view);
		// The bar's stop acts on whichever trip the app's current wait time belongs to. It reads
		// this from shared state and does nothing when no timer is stored.
		waitTimeBar.setListener(new WaitTimeBar.Listener() {
			@Override
			public void onWaitTimeStop() {
				if(DriverAnywhere.getApp().getWaitTime()!=null) {
					tripChanged = true;
					stopWaitTime(DriverAnywhere.getApp().getWaitTime().tripSummary, false);
				}
			}
		});

		waitingTimeHolder = findViewById(R.id.waiting_time_holder);
		waitTimeFullText = (TextView) findViewById(R.id.wait_time_text_full);
		waitTimeProgress = (ProgressBar) findViewById(R.id.wait_time_progress);
		waitTimeButton = (Button) findViewById(R.id.wait_time_btn);

		// Shows the spinner in place of the button until onWaitTimeStart or onWaitTimeEnd restores
		// it; isWaitTimeRunning decides whether this tap stops or starts the timer for this trip.
		waitTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				waitTimeProgress.setVisibility(View.VISIBLE);
				waitTimeButton.setVisibility(View.GONE);
				if (isWaitTimeRunning()) {
					stopWaitTime(trip, false);
				} else {
					startWaitTime(trip);
				}
				tripChanged = true;
			}
		});

		attachmentsForm = (LinearLayout) findViewById(R.id.attachments_holder_form);
		attachmentsHolder = findViewById(R.id.attachments_holder);
		attachedFileNameFormat = getString(R.string.attached_file_name);

		signatureAddedText = getString(R.string.signature_added);

		attachFileButton = (Button) findViewById(R.id.attach_file_btn);
		// Attach and signature buttons hand the current trip to base class flows; their results
		// come back through onActivityResult.
		attachFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showUploadMenu(trip);
			}
		});

		signatureHolder = findViewById(R.id.signature_holder);
		signatureForm = (LinearLayout) findViewById(R.id.signature_holder_form);
		signatureFileButton = (Button) findViewById(R.id.signature_file_btn);
		signatureFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startSignatureActivity(trip, signatures);
			}
		});

		collectPaymentHolder = findViewById(R.id.collect_payment_holder);
		collectPaymentButton = (Button) findViewById(R.id.collect_payment_btn);
		// Charges the amount from paymentProcessDetails, which is filled only by
		// GetProcessingDetailsSuccess; the button stays disabled until then.
		collectPaymentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startCollectPaymentActivity(trip, paymentProcessDetails.AmountToCharge);
			}
		});
		collectPaymentInfo = (TextView) findViewById(R.id.collect_payment_info);
		tripPriceText = (TextView) findViewById(R.id.trip_price);
		tripPriceLabel = (TextView) findViewById(R.id.trip_price_label);

		// The listener lets onTripUpdate reload this screen, and onDestroy removes it. The content
		// stays hidden until the closeout details arrive.
		setTripChangeListener(this);
		showContent(false, false);
		loadCloseoutDetails(tripId, tripCode);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The home arrow, shown as a close icon, goes through the same exit confirmation as the
		// back key instead of finishing directly.
		switch (item.getItemId()) {
			case android.R.id.home:
				confirmExit();
				return true;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are processed, apart from a canceled location pick, which still
		// returns focus to the stops form below.
		if (resultCode == RESULT_OK) {
			// Request 501 results carry an uploaded attachment, which is added as an image row
			// with a confirmation toast.
			if (requestCode == 501) {
				if (data != null && data.getExtras() != null) {
					final Attachment attachment = (Attachment) data.getSerializableExtra("attachment");
					if (attachment != null) {
						addItemView(attachmentsForm, R.layout.attachment_item, attachment);
						updateAttachmentsState();
						new ToastBar.Builder(this)
						.setMessage(1, getString(R.string.upload_successfull))
						.show();
					}
				}
			}
			// For 502 the new signature replaces any listed one: list and form are emptied before
			// the row is added, so one signature row shows.
			if (requestCode == 502) {
				if (data != null && data.getExtras() != null) {
					final Attachment attachment = (Attachment) data.getSerializableExtra("attachment");
					if (attachment != null) {
						signatures.clear();
						signatureForm.removeAllViews();
						addItemView(signatureForm, R.layout.signature_item, attachment);
						new ToastBar.Builder(this)
								.setMessage(1, getString(R.string.signature_upload_successfull))
								.show();
					}
				}
			}
			// The chosen name passes through stopsInput into addTypedExtraStop, which ignores
			// empty text, so a null name adds no stop.
			if (requestCode == 1271) {
				final String stopName = data.getStringExtra(SelectLocationActivity.LOCATION_NAME_KEY);
				stopsInput.setText((stopName != null ? stopName : ""));
				addTypedExtraStop();
				extraStopsForm.requestFocus();
			}
		}

		if (resultCode == RESULT_CANCELED && requestCode == 1271) {
			extraStopsForm.requestFocus();
		}

	}

	@Override
	public void onBackPressed() {
		confirmExit();
	}

	/**
	 * The tick receiver is unregistered before the superclass pause, so no tick reaches a paused
	 * screen.
	 */
	@Override
	public void onPause() {
		unregisterUpdateJob();
		super.onPause();
	}

	/**
	 * Registration happens after the superclass resume, mirroring onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		registerUpdateJob();
	}

	/**
	 * Clears the app's current update job and unregisters the tick receiver. It pairs with
	 * registerUpdateJob in onResume.
	 */
	private void unregisterUpdateJob() {
		DriverAnywhere.getApp().currUpdateJob = 0;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(waitTimeTickReceiver);
	}

	/**
	 * Marks this trip as the one being edited in app state and listens for timer ticks. With an
	 * open wait time for this trip, the bar shows and the timer service restarts if it has
	 * stopped; otherwise the bar hides.
	 */
	private void registerUpdateJob() {
		DriverAnywhere.getApp().currUpdateJob = tripId;
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(waitTimeTickReceiver,
						new IntentFilter("com.calreren.driverphase2.WaitTimeTick"));

		if (DriverAnywhere.getApp().getWaitTime() != null && DriverAnywhere.getApp().getWaitTime().waitTimeResponse != null &&
				DriverAnywhere.getApp().getWaitTime().waitTimeResponse.OpenWaitTime &&
				DriverAnywhere.getApp().getWaitTime().tripSummary.IdTrip == tripId) {

			waitTimeBar.show();

			if(!WaitTimeService.isServiceRunning()) {
				startWaitTimeService();
			}
		} else {
			waitTimeBar.hide(false);
		}

	}

	/**
	 * Exit paths through finish flag the job list for reload when something changed or when the
	 * screen was a closeout.
	 */
	@Override
	public void finish() {
		DriverAnywhere.getApp().shouldReloadJobs = tripChanged || closeout;
		super.finish();
	}

	@Override
	public void onDestroy() {
		removeTripChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Confirming drops unsaved edits; only submit saves.
	 */
	private void confirmExit() {
		showConfirmDialog(getString(R.string.exit_update_msg_title), getString(R.string.exit_update_msg_text),
				getString(R.string.ok), getString(R.string.cancel), true, new ConfirmDialogListener() {
			@Override
			public void onConfirmed() {
				finish();
			}

			@Override
			public void onCanceled() {
			}
		}, "CONFIRM_EXTI");
	}

	/**
	 * The result arrives as GetCloseOutDetailsSuccess. Push messages and trip updates for this
	 * trip also call this to reload.
	 */
	private void loadCloseoutDetails(final long tripId, final String tripCode) {
		new GetCloseoutDetails(tripId, tripCode).execute();
	}

	/**
	 * Fills the form from the server details. Amounts are set only when above zero and text only
	 * when non-empty, so a zero toll leaves the field blank. Nothing is cleared here, so a field
	 * with no server value keeps what it holds.
	 */
	@Subscribe
	public void on(final NetworkEvents.GetCloseOutDetailsSuccess event) {
		closeoutDetails = event.content;
		if (closeoutDetails.Trip != null) {
			trip = closeoutDetails.Trip;
		}
		if (closeoutDetails.TripCharges_2 != null) {
			if (closeoutDetails.TripCharges_2.Tolls > 0) {
				tollsInput.setText(StringHelper.formatPrice(closeoutDetails.TripCharges_2.Tolls));
			}
			if (closeoutDetails.TripCharges_2.Parking > 0) {
				parkingInput.setText(StringHelper.formatPrice(closeoutDetails.TripCharges_2.Parking));
			}
			if (closeoutDetails.TripCharges_2.ExtraGr > 0) {
				gratuityInput.setText(StringHelper.formatPrice(closeoutDetails.TripCharges_2.ExtraGr));
			}
			if (!TextUtils.isEmpty(closeoutDetails.TripCharges_2.Misc1Descr)) {
				misc1NameInput.setText(closeoutDetails.TripCharges_2.Misc1Descr);
			}
			if (closeoutDetails.TripCharges_2.Misc1 > 0) {
				misc1ValueInput.setText(StringHelper.formatPrice(closeoutDetails.TripCharges_2.Misc1));
			}
			if (!TextUtils.isEmpty(closeoutDetails.TripCharges_2.Misc2Descr)) {
				misc2NameInput.setText(closeoutDetails.TripCharges_2.Misc2Descr);
			}
			if (closeoutDetails.TripCharges_2.Misc2 > 0) {
				misc2ValueInput.setText(StringHelper.formatPrice(closeoutDetails.TripCharges_2.Misc2));
			}
		}
		if (closeoutDetails.TripMiscellaneous_2 != null) {
			if (closeoutDetails.TripMiscellaneous_2.MillesIn != null) {
				setMileageField(1, closeoutDetails.TripMiscellaneous_2.MillesIn);
			}
			if (closeoutDetails.TripMiscellaneous_2.MillesOut != null) {
				setMileageField(2, closeoutDetails.TripMiscellaneous_2.MillesOut);
			}
		}
		if (closeoutDetails.TripTimes_2 != null) {
			if (!TextUtils.isEmpty(closeoutDetails.TripTimes_2.TripGarageTimeOut)) {
				setTimeField(1, closeoutDetails.TripTimes_2.TripGarageTimeOut);
			}
			if (!TextUtils.isEmpty(closeoutDetails.TripTimes_2.TripETAToPickup)) {
				setTimeField(2, closeoutDetails.TripTimes_2.TripETAToPickup);
			}
			if (!TextUtils.isEmpty(closeoutDetails.TripTimes_2.TripSpotTime)) {
				setTimeField(3, closeoutDetails.TripTimes_2.TripSpotTime);
			}
			if (!TextUtils.isEmpty(closeoutDetails.TripTimes_2.TripInCarTime)) {
				setTimeField(4, closeoutDetails.TripTimes_2.TripInCarTime);
			}
			if (!TextUtils.isEmpty(closeoutDetails.TripTimes_2.TripDOTime)) {
				setTimeField(5, closeoutDetails.TripTimes_2.TripDOTime);
			}
			if (!TextUtils.isEmpty(closeoutDetails.TripTimes_2.TripGarageTimeIn)) {
				setTimeField(6, closeoutDetails.TripTimes_2.TripGarageTimeIn);
			}
		}
		// In closeout mode the form stays hidden until payment availability is known, and passing
		// true makes that result show the form rather than continue a save. Otherwise the other
		// loads start and the form shows at once.
		if (closeout) {
			waitTimeOpen = true;
			checkPaymentAvailability(true);
		} else {
			if (DriverAnywhere.getApp().getWaitTime() != null &&
					DriverAnywhere.getApp().getWaitTime().tripSummary.IdTrip == tripId) {
				waitTimeOpen = true;
			}
			// The wait time is fetched only while the driver is at pickup.
			if (TripHelper.driverAtPickup(trip)) {
				loadWaitTime();
			}
			loadExtraStops();
			loadAttachments();
			refreshTripDetails();
			showContent(true);
		}
	}

	/**
	 * Called with true when closeout details first load and with false once extra stops are saved;
	 * the success handler branches on the matching flag in its event.
	 */
	private void checkPaymentAvailability(final boolean required) {
		new CheckPaymentAvailability(tripId, tripCode, required).execute();
	}

	/**
	 * A required flag in the event means the initial closeout load, so the remaining data loads
	 * and the form shows; otherwise the save goes on through finishOrCollectPayment.
	 */
	@Subscribe
	public void on(final NetworkEvents.CheckPaymentAvailabilitySuccess event) {
		paymentRequired = event.content.response.IsRequired;
		paymentAvailable = event.content.response.IsAvailable;
		if (event.content.required) {
			loadExtraStops();
			loadAttachments();
			refreshTripDetails();
			showContent(true);
		} else {
			finishOrCollectPayment();
		}

	}

	/**
	 * Copies each form field into closeoutDetails and sends it with UpdateTrip. Empty or null
	 * price fields become 0 and empty names become "", so clearing a field sends zero or blank.
	 * Times pass through formatTimeInput to reach 24-hour form.
	 */
	private void updateTrip(final boolean payAfter) {
		final String notes = notesInput.getText() != null ? notesInput.getText().toString() : "";
		if (closeoutDetails.TripCharges_2 != null) {
			closeoutDetails.TripCharges_2.Tolls = tollsInput.getText() != null ? TextUtils.isEmpty(tollsInput.getText()
					.toString()) ? 0 : StringHelper.cleanPriceString(tollsInput.getText().toString()) : 0;
			closeoutDetails.TripCharges_2.Parking = parkingInput.getText() != null ? TextUtils.isEmpty(parkingInput
					.getText().toString()) ? 0 : StringHelper.cleanPriceString(parkingInput.getText().toString()) : 0;

			closeoutDetails.TripCharges_2.ExtraGr = gratuityInput.getText() != null ? TextUtils.isEmpty(gratuityInput
					.getText().toString()) ? 0 : StringHelper.cleanPriceString(gratuityInput.getText().toString()) : 0;
			closeoutDetails.TripCharges_2.Misc1Descr = misc1NameInput.getText() != null ? TextUtils
					.isEmpty(misc1NameInput.getText().toString()) ? "" : misc1NameInput.getText().toString()
					: "";
			closeoutDetails.TripCharges_2.Misc1 = misc1ValueInput.getText() != null ? TextUtils
					.isEmpty(misc1ValueInput.getText().toString()) ? 0 : StringHelper.cleanPriceString(misc1ValueInput
					.getText().toString()) : 0;
			closeoutDetails.TripCharges_2.Misc2Descr = misc2NameInput.getText() != null ? TextUtils
					.isEmpty(misc2NameInput.getText().toString()) ? "" : misc2NameInput.getText().toString()
					: "";
			closeoutDetails.TripCharges_2.Misc2 = misc2ValueInput.getText() != null ? TextUtils
					.isEmpty(misc2ValueInput.getText().toString()) ? 0 : StringHelper.cleanPriceString(misc2ValueInput
					.getText().toString()) : 0;
		}
		if (closeoutDetails.TripMiscellaneous_2 != null) {
			closeoutDetails.TripMiscellaneous_2.MillesIn = mileageInInput.getText() != null ? mileageInInput.getText()
					.toString() : "";
			closeoutDetails.TripMiscellaneous_2.MillesOut = mileageOutInput.getText() != null ? mileageOutInput
					.getText().toString() : "";
		}
		if (closeoutDetails.TripTimes_2 != null) {
			closeoutDetails.TripTimes_2.TripGarageTimeOut = formatTimeInput(garageOutTimeInput.getText());
			closeoutDetails.TripTimes_2.TripETAToPickup = formatTimeInput(etaTimeInput.getText());
			closeoutDetails.TripTimes_2.TripSpotTime = formatTimeInput(spotTimeInput.getText());
			closeoutDetails.TripTimes_2.TripInCarTime = formatTimeInput(inCarTimeInput.getText());
			closeoutDetails.TripTimes_2.TripDOTime = formatTimeInput(dropOffTimeInput.getText());
			closeoutDetails.TripTimes_2.TripGarageTimeIn = formatTimeInput(garageInTimeInput.getText());
		}
		// Closeout is requested only in closeout mode for a trip whose TripCloseOut is "No". When
		// payment follows, the update is sent without closeout and PaymentActivity receives the
		// closeout flag instead.
		final boolean closeout = this.closeout && "No".equalsIgnoreCase(closeoutDetails.Trip.TripCloseOut);
		this.payAfterUpdate = payAfter;
		new UpdateTrip(payAfter ? false : closeout, tripId, tripCode, null, notes, closeoutDetails.TripCharges_2,
				closeoutDetails.TripMiscellaneous_2, closeoutDetails.TripTimes_2).execute();
	}

	/**
	 * Either path marks the trip changed; payAfterUpdate is reset before opening payment so a
	 * later update finishes normally.
	 */
	@Override
	@Subscribe
	public void on(final NetworkEvents.UpdateTripSuccess event) {
		tripChanged = true;
		if (payAfterUpdate) {
			payAfterUpdate = false;
			startPaymentActivity(closeoutDetails.Trip);
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Inputs hold time in the driver's display mode, so 12-hour text is converted back to 24-hour
	 * before saving; an empty field yields "", which sends the time blank.
	 */
	private String formatTimeInput(final Editable text) {
		if (!TextUtils.isEmpty(text)) {
			if (DriverUtils.time24hMode(DriverService.getDriver())) {
				return text.toString();
			} else {
				return DateHelper.format12hTo24h(text.toString());
			}
		}
		return "";
	}

	/**
	 * The current clock time is formatted as "HH:mm" and then displayed through setTimeField like
	 * a picked time.
	 */
	private void setTimeToNow(final int buttonId) {
		final Calendar now = Calendar.getInstance();
		setTimeField(buttonId, timeFormat.format(now.getTime()));
	}

	/**
	 * Takes time in 24-hour form, as the picker and timeFormat produce, and converts it for
	 * 12-hour drivers before display. Filling a row hides its add button and shows its delete
	 * button; an index outside 1 to 6 changes nothing.
	 */
	private void setTimeField(final int buttonId, String time) {
		if (!DriverUtils.time24hMode(DriverService.getDriver())) {
			time = DateHelper.format24hTo12h(time);
		}
		switch (buttonId) {
			case 1:
				garageOutTimeInput.setText(time);
				garageOutAddButton.setVisibility(View.GONE);
				garageOutDeleteButton.setVisibility(View.VISIBLE);
				break;
			case 2:
				etaTimeInput.setText(time);
				etaAddButton.setVisibility(View.GONE);
				etaDeleteButton.setVisibility(View.VISIBLE);
				break;
			case 3:
				spotTimeInput.setText(time);
				spotAddButton.setVisibility(View.GONE);
				spotDeleteButton.setVisibility(View.VISIBLE);
				break;
			case 4:
				inCarTimeInput.setText(time);
				inCarAddButton.setVisibility(View.GONE);
				inCarDeleteButton.setVisibility(View.VISIBLE);
				break;
			case 5:
				dropOffTimeInput.setText(time);
				dropOffAddButton.setVisibility(View.GONE);
				dropOffDeleteButton.setVisibility(View.VISIBLE);
				break;
			case 6:
				garageInTimeInput.setText(time);
				garageInAddButton.setVisibility(View.GONE);
				garageInDeleteButton.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	/**
	 * Clearing changes only the input and buttons; the blank value reaches the server as ""
	 * through formatTimeInput on the next save.
	 */
	private void confirmDeleteTime(final int buttonId) {
		showConfirmDialog(getString(R.string.confirm_delete_entry_title),
				getString(R.string.confirm_delete_entry_text), getString(R.string.yes), getString(R.string.dismiss),
				true, new ConfirmDialogListener() {
					@Override
					public void onConfirmed() {
						switch (buttonId) {
							case 1:
								garageOutTimeInput.setText("");
								garageOutAddButton.setVisibility(View.VISIBLE);
								garageOutDeleteButton.setVisibility(View.GONE);
								break;
							case 2:
								etaTimeInput.setText("");
								etaAddButton.setVisibility(View.VISIBLE);
								etaDeleteButton.setVisibility(View.GONE);
								break;
							case 3:
								spotTimeInput.setText("");
								spotAddButton.setVisibility(View.VISIBLE);
								spotDeleteButton.setVisibility(View.GONE);
								break;
							case 4:
								inCarTimeInput.setText("");
								inCarAddButton.setVisibility(View.VISIBLE);
								inCarDeleteButton.setVisibility(View.GONE);
								break;
							case 5:
								dropOffTimeInput.setText("");
								dropOffAddButton.setVisibility(View.VISIBLE);
								dropOffDeleteButton.setVisibility(View.GONE);
								break;
							case 6:
								garageInTimeInput.setText("");
								garageInAddButton.setVisibility(View.VISIBLE);
								garageInDeleteButton.setVisibility(View.GONE);
								break;
							default:
								break;
						}
					}

					@Override
					public void onCanceled() {
					}
				}, "DELETE_TIME");

	}

	/**
	 * With no key listener and no focus the field is read-only, so picker, add button and delete
	 * are the only ways to change it.
	 */
	private void bindTimePicker(final EditText input, final int index) {
		input.setKeyListener(null);
		input.setFocusable(false);
		input.setClickable(true);
		input.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				new TimePickerBuilder().setFragmentManager(getSupportFragmentManager())
						.setIn24hMode(DriverUtils.time24hMode(DriverService.getDriver()))
						.addTimePickerDialogHandler(new TimePickerDialogFragment.TimePickerDialogHandler() {

							@Override
							public void onDialogTimeSet(final int reference, final int hourOfDay,
														final int minute) {
								// Pads both parts to two digits, e.g. hour 9 and minute 5 give
								// "09:05", the 24-hour input that setTimeField expects.
								final String time = String.format("%02d", hourOfDay) + ":"
										+ String.format("%02d", minute);
								setTimeField(index, time);
							}

						}).setStyleResId(R.style.DABetterPickerDialog).show();
			}
		});
	}

	/**
	 * Redraws the header and applies mode and permission rules. It runs after each load, after
	 * payment availability, and after each wait time start or stop.
	 */
	private void refreshTripDetails() {
		if (trip == null) {
			return;
		}

		tripNumberText.setText(String.format(getString(R.string.trip_number_holder), trip.TripConfNumber));
		passengerNameText.setText(TripHelper.getPassengerName(this, trip));
		jobTimeText.setText(TripHelper.getTripDateTime(this, trip));
		TripHelper.setTripTextColor(this, trip, jobTimeText);
		Log.i("DriverAnywhere", "NOTES " + closeoutDetails.Trip.TripDriverNotes);
		// Stops stored in the driver notes after a system tag are cut off before display, so the
		// notes field shows only the text above the tag.
		final String driverNotes = stripStopsFromNotes(closeoutDetails.Trip.TripDriverNotes);
		Log.i("DriverAnywhere", "NOTES EXTRACTED " + driverNotes);
		if (!TextUtils.isEmpty(driverNotes)) {
			notesInput.setText(driverNotes);
		}
		if (closeout) {
			waitingTimeHolder.setVisibility(View.GONE);
			signatureHolder.setVisibility(View.GONE);
			submitButton.setText(getString(R.string.confirm));
			// A trip already closed out with no payment available or required cannot be submitted
			// again; in every other closeout case submit is enabled.
			if ((("Yes".equalsIgnoreCase(closeoutDetails.Trip.TripCloseOut)) && (!paymentAvailable && !paymentRequired))) {
				submitButton.setEnabled(false);
			} else {
				submitButton.setEnabled(true);
			}
		}

		Driver driver = DriverService.getDriver();
		// Cost fields show only for drivers who may view rate data. Without edit rights they are
		// disabled and their delete buttons hidden; with them each delete button follows whether
		// its field has text.
		if (DriverUtils.canViewRateData(driver)) {
			tollsInput.setEnabled(DriverUtils.canEditRateData(driver));
			parkingInput.setEnabled(DriverUtils.canEditRateData(driver));
			gratuityInput.setEnabled(DriverUtils.canEditRateData(driver));
			misc1NameInput.setEnabled(DriverUtils.canEditRateData(driver));
			misc1ValueInput.setEnabled(DriverUtils.canEditRateData(driver));
			misc2NameInput.setEnabled(DriverUtils.canEditRateData(driver));
			misc2ValueInput.setEnabled(DriverUtils.canEditRateData(driver));
			if (DriverUtils.canEditRateData(driver)) {
				bindButtonToText(tollsInput, tollsDeleteButton);
				bindButtonToText(parkingInput, parkingDeleteButton);
				bindButtonToText(gratuityInput, gratuityDeleteButton);
				bindButtonToText(misc1ValueInput, misc1DeleteButton);
				bindButtonToText(misc2ValueInput, misc2DeleteButton);
				bindButtonToText(tollsInput, tollsDeleteButton);
			} else {
				tollsDeleteButton.setVisibility(View.GONE);
				parkingDeleteButton.setVisibility(View.GONE);
				gratuityDeleteButton.setVisibility(View.GONE);
				misc1DeleteButton.setVisibility(View.GONE);
				misc2DeleteButton.setVisibility(View.GONE);
			}
			tripCostsHolder.setVisibility(View.VISIBLE);
		} else {
			tripCostsHolder.setVisibility(View.GONE);
		}

		// Without permission to edit trip times, the inputs are disabled and every add and delete
		// button in the time rows is hidden.
		garageOutTimeInput.setEnabled(DriverUtils.canEditTripTimes(driver));
		etaTimeInput.setEnabled(DriverUtils.canEditTripTimes(driver));
		spotTimeInput.setEnabled(DriverUtils.canEditTripTimes(driver));
		inCarTimeInput.setEnabled(DriverUtils.canEditTripTimes(driver));
		dropOffTimeInput.setEnabled(DriverUtils.canEditTripTimes(driver));
		garageInTimeInput.setEnabled(DriverUtils.canEditTripTimes(driver));
		if (!DriverUtils.canEditTripTimes(driver)) {
			garageOutAddButton.setVisibility(View.GONE);
			garageOutDeleteButton.setVisibility(View.GONE);
			etaAddButton.setVisibility(View.GONE);
			etaDeleteButton.setVisibility(View.GONE);
			spotAddButton.setVisibility(View.GONE);
			spotDeleteButton.setVisibility(View.GONE);
			inCarAddButton.setVisibility(View.GONE);
			inCarDeleteButton.setVisibility(View.GONE);
			dropOffAddButton.setVisibility(View.GONE);
			dropOffDeleteButton.setVisibility(View.GONE);
			garageInAddButton.setVisibility(View.GONE);
			garageInDeleteButton.setVisibility(View.GONE);
		}
		// Intermediate payment is offered only outside closeout. DA, GL and DEBC trips get an
		// explanatory line, and the success handler keeps their button disabled.
		if (TripHelper.canTakeIntermediatePayment(trip, driver) && !closeout) {
			collectPaymentHolder.setVisibility(View.VISIBLE);
			loadProcessingDetails();
			if ((TripHelper.isDATrip(trip) || TripHelper.isGlTrip(trip) || TripHelper.isDEBCTrip(trip))) {
				if (TripHelper.isDATrip(trip)) {
					collectPaymentInfo.setText(getString(R.string.collect_payment_da_info));
				} else if (TripHelper.isGlTrip(trip)) {
					collectPaymentInfo.setText(getString(R.string.collect_payment_gl_info));
				} else if (TripHelper.isDEBCTrip(trip)) {
					collectPaymentInfo.setText(getString(R.string.collect_payment_debc_info));
				}
				collectPaymentInfo.setVisibility(View.VISIBLE);
			} else {
				collectPaymentInfo.setVisibility(View.GONE);
			}
		} else {
			collectPaymentHolder.setVisibility(View.GONE);
		}
	}

	private void loadProcessingDetails() {
		// disable the collect payment button until we load processing details
		collectPaymentButton.setEnabled(false);

		// The result arrives as GetProcessingDetailsSuccess, which sets the price text and
		// re-enables the button.
		new GetProcessingDetails(trip.IdTrip, trip.TripCode, trip).execute();
	}

	@Override
	@Subscribe
	public void on(NetworkEvents.GetProcessingDetailsSuccess event) {

		paymentProcessDetails = event.content.response;

		tripPriceText.setText(StringHelper.formatPrice(paymentProcessDetails.AmountToCharge, true));

		// keep payment disabled for DA, GL and DEBC trips
		if (!TripHelper.isDATrip(trip) && !TripHelper.isGlTrip(trip) && !TripHelper.isDEBCTrip(trip)) {
			collectPaymentButton.setEnabled(true);
		}
	}

	/**
	 * Unlike bindDeleteButton, this also sets the button state right away, so a prefilled field
	 * shows its delete button without waiting for an edit.
	 */
	private void bindButtonToText(final EditText input, final View button) {
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				updateButtonVisibility(input, button);
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}
		});
		updateButtonVisibility(input, button);
	}

	private void updateButtonVisibility(final EditText input, final View button) {
		if (!TextUtils.isEmpty(input.getText().toString())) {
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.GONE);
		}
	}

	/**
	 * Zeroes the matching charge in closeoutDetails as well as clearing the input. Misc rows clear
	 * both name and value.
	 */
	private void confirmDeleteCost(final int id) {
		showConfirmDialog(getString(R.string.confirm_delete_entry_title),
				getString(R.string.confirm_delete_entry_text), getString(R.string.yes), getString(R.string.dismiss),
				true, new ConfirmDialogListener() {
					@Override
					public void onConfirmed() {
						switch (id) {
							case 1:
								closeoutDetails.TripCharges_2.Tolls = 0;
								tollsInput.setText("");
								break;
							case 2:
								closeoutDetails.TripCharges_2.Parking = 0;
								parkingInput.setText("");
								break;
							case 3:
								closeoutDetails.TripCharges_2.ExtraGr = 0;
								gratuityInput.setText("");
								break;
							case 4:
								closeoutDetails.TripCharges_2.Misc1 = 0;
								closeoutDetails.TripCharges_2.Misc1Descr = " ";
								misc1NameInput.setText("");
								misc1ValueInput.setText("");
								break;
							case 5:
								closeoutDetails.TripCharges_2.Misc2 = 0;
								closeoutDetails.TripCharges_2.Misc2Descr = "         ";
								misc2NameInput.setText("");
								misc2ValueInput.setText("");
								break;
							default:
								break;
						}
					}

					@Override
					public void onCanceled() {
					}

				}, "DELETE_COST");
	}

	/**
	 * Visibility changes only on later text edits; the button keeps its current state until the
	 * first change.
	 */
	private void bindDeleteButton(final EditText input, final ImageButton button) {
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				if (s != null && s.length() > 0) {
					button.setVisibility(View.VISIBLE);
				} else {
					button.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}
		});
	}

	/**
	 * Values from the server are placed as given; an id other than 1 or 2 changes nothing.
	 */
	private void setMileageField(final int id, final String value) {
		switch (id) {
			case 1:
				mileageInInput.setText(value);
				break;
			case 2:
				mileageOutInput.setText(value);
				break;
			default:
				break;
		}
	}

	/**
	 * Sets the mileage to null in closeoutDetails and clears the input. The next save overwrites
	 * it with the input's text, which is then empty.
	 */
	private void confirmDeleteMileage(final int id) {
		showConfirmDialog(getString(R.string.confirm_delete_entry_title),
				getString(R.string.confirm_delete_entry_text), getString(R.string.yes), getString(R.string.dismiss),
				true, new ConfirmDialogListener() {
					@Override
					public void onConfirmed() {
						switch (id) {
							case 1:
								closeoutDetails.TripMiscellaneous_2.MillesIn = null;
								mileageInInput.setText("");
								break;
							case 2:
								closeoutDetails.TripMiscellaneous_2.MillesOut = null;
								mileageOutInput.setText("");
								break;
							default:
								break;
						}
					}

					@Override
					public void onCanceled() {
					}

				}, "DELETE_COST");
	}

	/**
	 * The result arrives as GetExtraStopsSuccess.
	 */
	private void loadExtraStops() {
		new GetExtraStops(tripId, tripCode).execute();
	}

	/**
	 * Rebuilds the stop list from scratch and keeps only stops the driver added, so stops from
	 * other sources are not in extraStops when saveTrip sends it.
	 */
	@Subscribe
	public void on(NetworkEvents.GetExtraStopsSuccess event) {
		extraStops.clear();
		extraStopsForm.removeAllViews();
		for (final ExtraStop stop : event.content) {
			if (stop.IsAddedByDriver) {
				addItemView(extraStopsForm, R.layout.extra_stop_item, stop);
			}
		}
	}

	/**
	 * A blank input adds nothing; otherwise a new stop holding only the typed description is
	 * listed and the input is cleared for the next pick.
	 */
	private void addTypedExtraStop() {
		if (this.stopsInput.getText() != null && !TextUtils.isEmpty(stopsInput.getText().toString())) {
			final ExtraStop stop = new ExtraStop();
			stop.StopDescr = stopsInput.getText().toString();
			addItemView(extraStopsForm, R.layout.extra_stop_item, stop);
			stopsInput.setText("");
		}
	}

	/**
	 * Stops can be added while fewer than nine are listed; reaching nine disables the input, and
	 * removing one enables it again.
	 */
	private void updateStopsInputEnabled() {
		stopsInput.setEnabled(extraStops.size() < 9);
	}

	/**
	 * The attachment section hides when empty, and attaching is allowed while fewer than ten
	 * images are listed.
	 */
	private void updateAttachmentsState() {
		if (attachments.size() == 0) {
			attachmentsHolder.setVisibility(View.GONE);
		} else {
			attachmentsHolder.setVisibility(View.VISIBLE);
		}
		attachFileButton.setEnabled(attachments.size() < 10);
	}

	/**
	 * With no stops listed, RemoveExtraStops clears them on the server instead of sending an empty
	 * list. Success and failure both continue the chain, so a stop error is shown but the trip
	 * update still runs.
	 */
	private void saveTrip() {
		showLoadingDialog();
		if (this.extraStops != null && this.extraStops.size() > 0) {
			new AddExtraStops(tripId, tripCode, this.extraStops).execute();
		} else {
			new RemoveExtraStops(tripId, tripCode).execute();
		}
	}

	/**
	 * In closeout the next step is the payment check with false, which leads to
	 * finishOrCollectPayment; otherwise the trip is updated directly.
	 */
	@Subscribe
	public void on(NetworkEvents.AddExtraStopsSuccess event) {
		if (closeout) {
			checkPaymentAvailability(false);
		} else {
			updateTrip(false);
		}
	}

	/**
	 * The error is shown, then the save continues exactly as on success.
	 */
	@Subscribe
	public void on(NetworkEvents.AddExtraStopsFailure event) {
		showErrorMessage(event.content);
		if (closeout) {
			checkPaymentAvailability(false);
		} else {
			updateTrip(false);
		}
	}

	/**
	 * Same continuation as after adding stops.
	 */
	@Subscribe
	public void on(NetworkEvents.RemoveExtraStopsSuccess event) {
		if (closeout) {
			checkPaymentAvailability(false);
		} else {
			updateTrip(false);
		}
	}

	/**
	 * The error is shown, then the save continues as on success.
	 */
	@Subscribe
	public void on(NetworkEvents.RemoveExtraStopsFailure event) {
		showErrorMessage(event.content);
		if (closeout) {
			checkPaymentAvailability(false);
		} else {
			updateTrip(false);
		}
	}

	/**
	 * Payment applies only in closeout for a driver who can take payment on a trip not yet paid.
	 * Required payment saves and opens payment without asking; available payment asks, and either
	 * answer still saves; in every other case the trip is just saved.
	 */
	private void finishOrCollectPayment() {
		DriverAnywhere.getApp().shouldReloadJobs = tripChanged;
		if (closeout && DriverUtils.canTakePayment(DriverService.getDriver()) &&
				!TripHelper.isPaymentCollected(closeoutDetails.Trip)) {
			if (paymentRequired) {
				this.updateTrip(true);
			} else if (paymentAvailable) {
				showConfirmDialog(null, getString(R.string.confirm_collect_payment), getString(R.string.yes),
						getString(R.string.no), false, new ConfirmDialogListener() {
							@Override
							public void onConfirmed() {
								updateTrip(true);
							}

							@Override
							public void onCanceled() {
								updateTrip(false);
							}
						}, "COLLECT_PAYMENT_YN");
			} else {
				this.updateTrip(false);
			}
		} else {
			this.updateTrip(false);
		}
	}

	/**
	 * Inflates a row for a stop or attachment, records the item in its list by type, sets its
	 * label, and wires a remove button with a confirmation whose text depends on the type.
	 */
	private void addItemView(final LinearLayout container, final int layout, final Object item) {
		final View view = layoutInflater.inflate(layout, null, false);
		container.addView(view);
		String dialogTitle = "";
		String dialogMessage = "";

		if (item instanceof ExtraStop) {
			dialogTitle = getString(R.string.confirm_delete_entry_title);
			dialogMessage = getString(R.string.confirm_delete_entry_text);
			extraStops.add(((ExtraStop) item));
			final TextView label = (TextView) view.findViewById(R.id.stop_label);
			final ExtraStop stop = (ExtraStop) item;
			if (stop != null) {
				label.setText(stop.StopDescr);
			}
			updateStopsInputEnabled();
		} else if (item instanceof Attachment) {
			dialogTitle = getString(R.string.confirm_delete_attachment_title);
			final Attachment attachment = (Attachment) item;
			String label = "";
			// Signature rows get the fixed added text plus the signing time when one is known;
			// image attachments use their description, or the file name format filled with the id
			// when the description is empty.
			if (Attachment.TYPE_SIGNATURE_TERMS.equalsIgnoreCase(attachment.Category)) {
				dialogMessage = getString(R.string.confirm_delete_signature_text);
				signatures.add((Attachment) item);
				label = signatureAddedText;
				final TextView dateLabel = (TextView) view.findViewById(R.id.attachment_label);
				if (!TextUtils.isEmpty(attachment.CreatedAt)) {
					dateLabel.setText(" - " + TripHelper.getSignatureTime(attachment.CreatedAt));
				}
			} else if (Attachment.TYPE_ATTACHMENT.equalsIgnoreCase(attachment.Category)) {
				dialogMessage = getString(R.string.confirm_delete_attachment_text);
				attachments.add((Attachment) item);
				// Attachments of another category get a row too but join neither list, so they do
				// not count toward the ten-file limit.
				label = TextUtils.isEmpty(attachment.Description) ? String.format(attachedFileNameFormat, attachment.Id) : attachment.Description;
			} else {
				dialogMessage = getString(R.string.confirm_delete_attachment_text);
				label = TextUtils.isEmpty(attachment.Description) ? String.format(attachedFileNameFormat, attachment.Id) : attachment.Description;
			}
			final TextView titleView = (TextView) view.findViewById(R.id.attachment_title);
			titleView.setText(Html.fromHtml("<u>" + label + "</u>"));
			titleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					startAttachmentActivity((Attachment) item);
				}
			});
		} else {
			dialogTitle = getString(R.string.confirm_delete_entry_title);
			dialogMessage = getString(R.string.confirm_delete_entry_text);
		}
		final String ftitle = dialogTitle;
		final String fmessage = dialogMessage;
		final ImageButton removeButton = (ImageButton) view.findViewById(R.id.remove_btn);
		// After confirmation, removeItemView decides whether removal is local or goes to the
		// server.
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showConfirmDialog(ftitle, fmessage, getString(R.string.yes),
						getString(R.string.dismiss), true, new ConfirmDialogListener() {

					@Override
					public void onConfirmed() {
						removeItemView(container, view, item);
					}

					@Override
					public void onCanceled() {
					}
				}, "DELETE_ENTRY");
			}
		});
		// The item object is the key, so RemoveAttachmentSuccess must look up the same object it
		// finds in its lists.
		viewsByItem.put(item, view);

	}

	/**
	 * Stops are removed at once and only locally; the server learns of it on the next save.
	 * Attachments are deleted on the server first, and their row stays until
	 * RemoveAttachmentSuccess arrives.
	 */
	private void removeItemView(final LinearLayout container, final View view, final Object item) {
		if (item instanceof ExtraStop) {
			if (extraStops.contains(item)) {
				extraStops.remove(item);
			}
			updateStopsInputEnabled();
			container.removeView(view);
		}
		if (item instanceof Attachment) {
			final Attachment attachment = (Attachment) item;
			viewsByItem.put(attachment.Id, view);
			showLoadingDialog();
			new RemoveAttachment(tripId, attachment.Id).execute();
		}
	}

	/**
	 * The returned id is matched against the image attachment list, then the signature list, and a
	 * row is removed only when a match is found.
	 */
	@Subscribe
	public void on(NetworkEvents.RemoveAttachmentSuccess event) {
		dismissLoadingDialog();
		Long attachmentId = event.content;
		Attachment attachment = null;
		for (final Attachment a : attachments) {
			if (a.Id == attachmentId) {
				attachment = a;
				break;
			}
		}
		for (final Attachment a : signatures) {
			if (attachment == null && a.Id == attachmentId) {
				attachment = a;
			}
		}
		// Removal is tried on both lists because the match may come from either; the row from
		// viewsByItem is detached from whichever form holds it.
		if (attachment != null) {
			attachments.remove(attachment);
			signatures.remove(attachment);
			final View view = viewsByItem.remove(attachment);
			if (view != null && view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		// Runs even when no match was found, so the holder and attach button still reflect the
		// list.
		updateAttachmentsState();
	}

	/**
	 * The spinner replaces the wait time button until success or failure restores it.
	 */
	private void loadWaitTime() {
		waitTimeProgress.setVisibility(View.VISIBLE);
		waitTimeButton.setVisibility(View.GONE);
		new GetWaitTime(tripId, tripCode, trip).execute();
	}

	/**
	 * Shows the total elapsed time. When the server reports an open wait time, it becomes the
	 * app's current wait time, the screen switches to the running state, and the timer service
	 * starts so ticks arrive.
	 */
	@Subscribe
	public void on(NetworkEvents.GetWaitTimeSuccess event) {
		waitTimeFullText.setText(DateHelper.getTotalElaspedFormat(event.content.response));
		if (event.content.response.OpenWaitTime) {
			WaitTime waitTime = new WaitTime(trip, event.content.response);
			DriverAnywhere.getApp().setWaitTime(waitTime);
			onWaitTimeStart(trip, event.content.response, true);
			startWaitTimeService();
		}
		waitTimeButton.setVisibility(View.VISIBLE);
		waitTimeProgress.setVisibility(View.GONE);
	}

	/**
	 * The button comes back so the driver can try again.
	 */
	@Subscribe
	public void on(final NetworkEvents.GetWaitTimeFailure event) {
		showErrorMessage(event.content);
		waitTimeButton.setVisibility(View.VISIBLE);
		waitTimeProgress.setVisibility(View.GONE);
	}

	/**
	 * success true means the timer now runs, so the button offers Stop. Events for other trips
	 * are ignored.
	 */
	@Override
	public void onWaitTimeStart(final TripSummary summary, final WaitTimeResponse data, final boolean success) {
		super.onWaitTimeStart(summary, data, success);
		if (tripId == summary.IdTrip) {
			if (success) {
				waitTimeButton.setText("Stop");
				waitTimeProgress.setVisibility(View.GONE);
				waitTimeButton.setVisibility(View.VISIBLE);
				// Copies the new reservation state into the trip so refreshTripDetails redraws
				// with it.
				trip.ReservationState = data.ReservationState;
				refreshTripDetails();
				if(success && DriverAnywhere.getApp().getWaitTime() != null) {
					waitTimeBar.show();
				}
			} else {
				waitTimeButton.setText("Start");
				waitTimeProgress.setVisibility(View.GONE);
				waitTimeButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Handles only results for this trip that carry data. A stop moves the button back to Start,
	 * hides the bar and copies the new state; a failed stop leaves the button on Stop.
	 */
	@Override
	protected void onWaitTimeEnd(TripSummary summary, WaitTimeResponse data, boolean stop) {
		super.onWaitTimeEnd(summary, data, stop);
		// Read before it is overwritten so the transition check below can compare old and new
		// state.
		String oldState = trip.ReservationState;

		if (tripId == summary.IdTrip && data != null) {
			if (stop) {
				if(TripHelper.isGlTrip(summary) && "driving_passenger".equalsIgnoreCase(data.ReservationState) && "driver_is_waiting_at_pickup".equalsIgnoreCase(oldState)) {
					showToastMessage(1, "Trip " + trip.IdTrip + " changed to: " + TripStates.getInstance().getState(data.ReservationState));
				}
				trip.ReservationState = data.ReservationState;
				waitTimeButton.setText("Start");
				waitTimeProgress.setVisibility(View.GONE);
				waitTimeButton.setVisibility(View.VISIBLE);
				if(stop) {
					waitTimeBar.hide();
				}
				refreshTripDetails();
			} else {
				waitTimeButton.setText("Stop");
				waitTimeProgress.setVisibility(View.GONE);
				waitTimeButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The tick text updates only while the app's current wait time belongs to this trip.
	 */
	@Override
	protected void onWaitTimeTick(String currTime) {
		super.onWaitTimeTick(currTime);

		if(DriverAnywhere.getApp().getWaitTime() != null && DriverAnywhere.getApp().getWaitTime().tripSummary.IdTrip == tripId) {
			waitTimeFullText.setText(currTime);
			waitTimeBar.updateMessage(currTime);
		}
	}

	/**
	 * True only when the stored wait time is for this trip and is still open.
	 */
	private boolean isWaitTimeRunning() {
		return DriverAnywhere.getApp().getWaitTime() != null && DriverAnywhere.getApp().getWaitTime().tripSummary.IdTrip == tripId
				&& DriverAnywhere.getApp().getWaitTime().waitTimeResponse.OpenWaitTime;
	}

	/**
	 * The attach button stays disabled until the list loads or fails; updateAttachmentsState then
	 * enables it while fewer than ten images are listed.
	 */
	private void loadAttachments() {
		attachFileButton.setEnabled(false);
		new GetAttachments(tripId).execute();
	}

	/**
	 * Only signature and image attachments are shown. The image and signature rows and both lists
	 * are rebuilt from scratch.
	 */
	@Subscribe
	public void on(NetworkEvents.GetAttachmentsSuccess event) {
		attachmentsForm.removeAllViews();
		signatureForm.removeAllViews();
		attachments.clear();
		signatures.clear();
		for (final Attachment attachment : event.content) {
			if (Attachment.TYPE_SIGNATURE_TERMS.equalsIgnoreCase(attachment.Category)) {
				addItemView(signatureForm, R.layout.signature_item, attachment);
			} else if (Attachment.TYPE_ATTACHMENT.equalsIgnoreCase(attachment.Category)) {
				addItemView(attachmentsForm, R.layout.attachment_item, attachment);
			}
		}
		updateAttachmentsState();
	}

	/**
	 * The error is shown and the attachment state is refreshed, re-enabling the attach button.
	 */
	@Subscribe
	public void on(NetworkEvents.GetAttachmentFailure event) {
		showErrorMessage(event.content);
		updateAttachmentsState();
	}

	/**
	 * The payment screen receives the trip, the closeout flag and whether payment is required.
	 */
	@Override
	public void startPaymentActivity(final TripSummary summary) {
		final Intent intent = new Intent(this, PaymentActivity.class);
		final Bundle b = new Bundle();
		b.putSerializable("trip", summary);
		b.putBoolean("closeout", closeout);
		b.putBoolean("paymentRequired", paymentRequired);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * A TripChange push for this trip's id and code reloads the screen and stops here; every other
	 * message, including changes to other trips, goes to the superclass.
	 */
	@Override
	protected void onGcmReceived(final GCMMessage message) {
		if (("TripChange".equalsIgnoreCase(message.PnType)) && message.IdTrip != 0
				&& !TextUtils.isEmpty(message.TripCode)) {
			if (trip != null
					&& (message.IdTrip == trip.IdTrip && message.TripCode.equalsIgnoreCase(trip.TripCode))) {
				showContent(false);
				loadCloseoutDetails(trip.IdTrip, trip.TripCode);
				return;
			}
		}
		super.onGcmReceived(message);
	}

	/**
	 * Only onTripUpdate reacts among the listener callbacks; the rest are left empty.
	 */
	@Override
	public void onTripUpdateStart(TripSummary summary) {
		//Nothing to do
	}

	/**
	 * A match needs both the id and the trip code; the content hides while the details reload.
	 */
	@Override
	public void onTripUpdate(TripSummary summary, Transition transition, boolean success, boolean shouldHide) {
		if (summary.IdTrip == tripId && summary.TripCode.equalsIgnoreCase(tripCode)) {
			showContent(false);
			loadCloseoutDetails(tripId, tripCode);
		}
	}

	@Override
	public void onWaitTimeUpdate(TripSummary summary) {
		//Nothing to do
	}

	@Override
	public void onTripAccepted(TripSummary summary, boolean success) {
		//Nothing to do
	}

	@Override
	public void onTripRejected(TripSummary summary, boolean success) {
		//Nothing to do
	}

	@Override
	public void onTripUndo(TripSummary summary) {
		//Nothing to do
	}

	@Override
	public void onTripHide(TripSummary summary) {
		//Nothing to do
	}

	@Override
	@Subscribe
	public void on(final NetworkEvents.StopWaitTimeSuccess event) {
		super.on(event);
	}

	@Override
	@Subscribe
	public void on(final NetworkEvents.StopWaitTimeFailure event) {
		super.on(event);
	}

	/**
	 * Returns the text before the stops tag. For example, "Gate B\n----STOPS----\nMain St" gives
	 * "Gate B\n". Notes that start with the tag give "", which refreshTripDetails does not
	 * display. Notes made only of the tag split into no chunks and come back whole. Empty or null
	 * notes return null.
	 */
	private String stripStopsFromNotes(final String driverNotes) {
		if (!TextUtils.isEmpty(driverNotes)) {
			final String stopsSystemTag = "----STOPS----\n";
			if (driverNotes.contains(stopsSystemTag)) {
				final String[] chunks = driverNotes.split(stopsSystemTag);
				if (chunks.length > 0) {
					return chunks[0];
				}
			}
			return driverNotes;
		}
		return null;
	}

	/**
	 * Names the screen on the tracker, when one exists, before the base tracking runs.
	 */
	@Override
	public void trackScreenView() {
		if (mTracker != null) {
			mTracker.setScreenName("Update Trip");
		}
		super.trackScreenView();
	}
	
	/**
	 * Registered for the wait time tick broadcast only between onResume and onPause; ticks
	 * arriving while finishing or without a "time" extra are ignored.
	 */
	private final BroadcastReceiver waitTimeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if(isFinishing()) {
				return;
			}
			if(intent.getStringExtra("time") != null) {
				onWaitTimeTick(intent.getStringExtra("time"));
			}
		}
	};

}
