/*
 * Shows the details of one trip and lets the driver accept, reject or update it. onCreate reads
 * the trip id, trip code, action and reload flag from the launching intent, binds every view and
 * hides the content. It then starts a GetTripDetails request, whose result comes back as a
 * GetTripDetailsSuccess event. That event stores the trip in tripDetails, and showTripDetails
 * renders it into the views before the content is shown. Click listeners, the trip change
 * callbacks and GCM messages all read that shared field, and they either reload, re-render or
 * finish the screen. finish() hands the reloadJobs flag on to the application and the caller.
 */
package com.calreren.driverphase2.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.Car;
import com.calreren.driverphase2.models.Driver;
import com.calreren.driverphase2.models.GCMMessage;
import com.calreren.driverphase2.models.Paxes;
import com.calreren.driverphase2.models.Routing;
import com.calreren.driverphase2.models.Transition;
import com.calreren.driverphase2.models.TripDetails;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.network.GetTripDetails;
import com.calreren.driverphase2.services.DriverService;
import com.calreren.driverphase2.utils.TripHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class TripDetailsActivity extends BaseActionBarActivity implements BaseActionBarActivity.TripChangeListener {

    /**
     * Key for the trip id extra; onCreate defaults it to 0 when it is absent.
     */
    public static final String EXTRA_ID_TRIP = "id_trip";

    /**
     * Key for the trip code extra; onCreate gets null when it is absent.
     */
    public static final String EXTRA_TRIP_CODE = "trip_code";

    /**
     * Key for the screen mode read in onCreate; openInstructions also uses it as the key when it
     * sends the job type to InstructionsActivity.
     */
    public static final String EXTRA_ACTION = "action";

    /**
     * The most recently loaded trip. It stays null until the first GetTripDetailsSuccess event and
     * is replaced on each reload. showTripDetails, every click listener and onGcmReceived read it
     * at the moment they run, not when they were created.
     */
    private TripDetails tripDetails;

    /**
     * Taken from the intent and never changed; each load and the update screen use it together
     * with tripCode.
     */
    private long tripId;

    private String tripCode;

    /**
     * Screen mode from the intent, defaulting to 1. isReadOnly treats 2 and 3 as read-only, which
     * hides the update button and stops the car warning icon from showing.
     */
    private int action;

    private TextView jobIdText;

    private TextView passengerNameText;

    private TextView jobTimeText;

    private Button updateButton;

    private TextView paxNumberText;

    private TextView infantSeatText;

    private TextView handicappedText;

    private TextView paymentCollectionText;

    private TextView greetingSignText1;

    private TextView suitcasesText;

    private TextView stopText;

    private TextView notesText;

    private TextView pickupAddressText;

    private View pickupHolder;

    private TextView dropoffAddressText;

    private View dropoffHolder;

    private TextView airlineText;

    private View airlineHolder;

    private View airlineDropoffHolder;

    private TextView airlineDropoffText;

    private View hourlyHolder;

    private TextView timeText;

    private View passengersHolder;

    private TextView passengersText;

    private View childSeatsHolder;

    private TextView childSeatsText;

    private View carHolder;

    private ImageView carIcon;

    private TextView carText;

    private View timeHolder;

    private View serviceHolder;

    private TextView serviceText;

    private View phoneHolder;

    private TextView phoneText;

    private View greetingSignHolder;

    private TextView greetingSignText;

    private LinearLayout stopsHolder;

    private View paymentHolder;

    private TextView paymentText;

    private ImageView originatingIcon;

    private View originatingHolder;

    private TextView originatingText;

    private View detailNotesHolder;

    private TextView detailNotesText;

    private View detailPaymentHolder;

    private TextView detailPaymentText;

    private View companyHolder;

    private TextView companyText;

    private View adtNotesHolder;

    private TextView adtNotesText;

    private View occasionHolder;

    private TextView occasionText;

    /**
     * Recomputed at the start of each showTripDetails call. An offered trip is neither booked nor
     * upcoming. Any other state, null included, counts as booked, and it is upcoming unless
     * TripHelper reports it completed. booked controls the phone row and upcoming controls the
     * flight rows.
     */
    private boolean booked;

    private boolean upcoming;

    /**
     * Resolved once in onCreate. cyanColor marks a feature tile that applies to the trip;
     * inactiveColor greys out one that does not.
     */
    private int inactiveColor;

    private int cyanColor;

    /**
     * Set on each render from TripHelper. The child seat tile shows childSeatType only when this
     * number is above 0; otherwise it shows a formatted 0.
     */
    private int relaChildSeatNumber;

    private String childSeatType;

    /**
     * Hidden in onCreate, and shown by showTripDetails only while the trip state is offered.
     */
    private View acceptRejectHolder;

    private Button acceptButton;

    private Button rejectButton;

    /**
     * Starts from the "reload_jobs" intent extra, default false. It becomes true after a
     * successful accept or reject. finish() copies it to the application and, when true, sets
     * RESULT_OK.
     */
    private boolean reloadJobs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_details);
        // Missing extras fall back to id 0, a null code and action 1; action 1 is not read-only.
        tripId = getIntent().getLongExtra(EXTRA_ID_TRIP, 0);
        tripCode = getIntent().getStringExtra(EXTRA_TRIP_CODE);
        action = getIntent().getIntExtra(EXTRA_ACTION, 1);
        reloadJobs = getIntent().getBooleanExtra("reload_jobs", false);
        this.inactiveColor = getResources().getColor(R.color.inactive);
        this.cyanColor = getResources().getColor(R.color.cyan);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Every view is looked up once here, and showTripDetails only changes text, icons and
        // visibility on them.
        this.jobIdText = ((TextView) findViewById(R.id.job_id));
        this.passengerNameText = ((TextView) findViewById(R.id.passenger_name));
        this.jobTimeText = ((TextView) findViewById(R.id.job_time));
        this.updateButton = ((Button) findViewById(R.id.update_btn));
        this.paxNumberText = ((TextView) findViewById(R.id.detail_pax_no));
        this.infantSeatText = ((TextView) findViewById(R.id.detail_infant_seat));
        this.handicappedText = ((TextView) findViewById(R.id.details_handicapped));
        this.paymentCollectionText = ((TextView) findViewById(R.id.detail_payment_collection));
        this.greetingSignText1 = ((TextView) findViewById(R.id.detail_greeting_sign));
        this.suitcasesText = ((TextView) findViewById(R.id.detail_suitcases));
        this.stopText = ((TextView) findViewById(R.id.detail_stop));
        this.notesText = ((TextView) findViewById(R.id.detail_notes));
        this.pickupHolder = findViewById(R.id.trip_pu_holder);
        this.pickupAddressText = ((TextView) findViewById(R.id.trip_pu_address));
        this.dropoffHolder = findViewById(R.id.trip_do_holder);
        this.dropoffAddressText = ((TextView) findViewById(R.id.trip_do_address));
        this.airlineHolder = findViewById(R.id.trip_airline_holder);
        this.airlineText = ((TextView) findViewById(R.id.trip_airline));
        this.airlineDropoffHolder = findViewById(R.id.trip_airline_dropoff_holder);
        this.airlineDropoffText = ((TextView) findViewById(R.id.trip_airline_dropoff));
        this.hourlyHolder = findViewById(R.id.trip_bth_holder);
        this.passengersHolder = findViewById(R.id.trip_passengers_holder);
        this.passengersText = ((TextView) findViewById(R.id.trip_passengers));
        this.childSeatsHolder = findViewById(R.id.trip_childseats_holder);
        this.childSeatsText = ((TextView) findViewById(R.id.trip_childseats));
        this.carHolder = findViewById(R.id.trip_car_holder);
        this.carIcon = ((ImageView) findViewById(R.id.trip_car_icon));
        this.carText = ((TextView) findViewById(R.id.trip_car));
        this.timeHolder = findViewById(R.id.trip_time_holder);
        this.timeText = ((TextView) findViewById(R.id.trip_time));
        this.serviceHolder = findViewById(R.id.trip_service_holder);
        this.serviceText = ((TextView) findViewById(R.id.trip_service));
        this.phoneHolder = findViewById(R.id.trip_phone_holder);
        this.phoneText = ((TextView) findViewById(R.id.trip_phone));
        this.greetingSignHolder = findViewById(R.id.trip_greeting_sign_holder);
        this.greetingSignText = ((TextView) findViewById(R.id.trip_greeting_sign));
        this.stopsHolder = ((LinearLayout) findViewById(R.id.trip_stops_holder));
        this.originatingIcon = ((ImageView) findViewById(R.id.trip_originating_icon));
        this.originatingHolder = findViewById(R.id.trip_originating_holder);
        this.originatingText = ((TextView) findViewById(R.id.trip_originating));
        this.paymentHolder = findViewById(R.id.trip_payment_holder);
        this.paymentText = ((TextView) findViewById(R.id.trip_payment));
        this.detailNotesHolder = findViewById(R.id.trip_detail_notes_holder);
        this.detailNotesText = ((TextView) findViewById(R.id.trip_detail_notes));
        this.detailPaymentHolder = findViewById(R.id.trip_details_payment_holder);
        this.detailPaymentText = ((TextView) findViewById(R.id.trip_details_payment));
        this.companyHolder = findViewById(R.id.trip_detail_company_holder);
        this.companyText = ((TextView) findViewById(R.id.trip_detail_company));

        this.adtNotesHolder = findViewById(R.id.trip_detail_adt_notes_holder);
        this.adtNotesText = ((TextView) findViewById(R.id.trip_detail_adt_notes));

        this.occasionHolder = findViewById(R.id.trip_detail_occasion_holder);
        this.occasionText = ((TextView) findViewById(R.id.trip_detail_occassion));

        this.acceptRejectHolder = findViewById(R.id.accept_reject_holder);
        // Hidden up front so that accept and reject are only offered once a loaded trip is known
        // to be in the offered state.
        this.acceptRejectHolder.setVisibility(View.GONE);
        this.acceptButton = ((Button) findViewById(R.id.accept_button));
        // The listener reads the tripDetails field when clicked, so it always acts on the latest
        // loaded trip rather than the one present when it was attached.
        this.acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                acceptTrip(tripDetails);
            }
        });
        this.rejectButton = ((Button) findViewById(R.id.reject_button));
        this.rejectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                rejectTrip(tripDetails);
            }
        });
        this.updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Update uses the id and code from the intent, not the values inside the loaded
                // details.
                startUpdateTripActivity(tripId, tripCode);
            }
        });
        // Registers this activity for the TripChangeListener callbacks it implements below; only
        // the accept and reject callbacks do any work.
        setTripChangeListener(this);
        // Content stays hidden until GetTripDetailsSuccess arrives and showTripDetails() has filled
        // every view.
        showContent(false, false);
        // The request runs on its own; the data arrives later through on(GetTripDetailsSuccess),
        // which also makes the hidden content visible.
        loadTrip(tripId, tripCode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate goes through finish(), so the reloadJobs hand-off
        // there also applies to Up navigation.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCarSelected() {
        // Re-renders after a car is chosen, because showTripDetails reads DriverService.getCar()
        // to choose between the normal and the warning car icon.
        super.onCarSelected();
        showTripDetails();
    }

    /**
     * Hides the content and reloads; the success event makes it visible again.
     */
    private void reloadTrip() {
        // Uses the one-argument showContent, unlike the two-argument call in onCreate; the success
        // event shows the content again.
        showContent(false);
        loadTrip(tripId, tripCode);
    }

    private void loadTrip(long idTrip, String tripCode) {
        // A new request object is built for each load, and its result is delivered as an event
        // rather than returned here.
        new GetTripDetails(idTrip, tripCode).execute();
    }

    @Override
    @Subscribe
    public void on(NetworkEvents.GetTripDetailsSuccess eventData) {
        // Stored before rendering, because showTripDetails() and every click listener read this
        // field.
        this.tripDetails = eventData.content;
        // Rendering must come before showContent(true), so the content never becomes visible with
        // empty or stale views.
        showTripDetails();
        showContent(true);
    }

    // Fills all views from the loaded trip details.
    private void showTripDetails() {
        // The driver is fetched once per render and feeds the payment tile, the hourly check and
        // the payment text. The ReservationState comparison ignores case, and a null state falls
        // into the booked branch.
        Driver driver = DriverService.getDriver();
        if ("offered".equalsIgnoreCase(this.tripDetails.ReservationState)) {
            this.booked = false;
            this.upcoming = false;
        } else {
            this.booked = true;
            this.upcoming = !TripHelper.tripCompleted(this.tripDetails);
        }
        // The confirmation number is shown with a "#" prefix, e.g. 12345 becomes "#12345".
        this.jobIdText.setText("#" + this.tripDetails.TripConfNumber);
        this.passengerNameText.setText(TripHelper.getPassengerName(this, this.tripDetails));
        this.jobTimeText.setText(TripHelper.getTripDateTime(this, this.tripDetails));
        TripHelper.setTripTextColor(this, this.tripDetails, this.jobTimeText);
        // Offered trips and read-only modes cannot be updated, so the button is hidden for either.
        if (("offered".equalsIgnoreCase(this.tripDetails.ReservationState)) ||
                (isReadOnly())) {
            this.updateButton.setVisibility(View.GONE);
        } else {
            this.updateButton.setVisibility(View.VISIBLE);
        }

        this.relaChildSeatNumber = TripHelper.getRelaChildSeatNumber(this.tripDetails);
        this.childSeatType = TripHelper.getChildSeatType(getApplicationContext(), this.tripDetails);
        if (this.relaChildSeatNumber > 0) {
            this.infantSeatText.setText(childSeatType);
            this.infantSeatText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.babyseat_large, 0, 0);
            this.infantSeatText.setTextColor(this.cyanColor);
        } else {
            this.infantSeatText.setText(String.format(getString(R.string.detail_child_seat), String.valueOf(0)));
            this.infantSeatText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.babyseat_large_inactive, 0, 0);
            this.infantSeatText.setTextColor(this.inactiveColor);
        }
        this.handicappedText.setText(getString(R.string.details_handicapped));
        // Like the other feature tiles, this one keeps its label and swaps only the icon and
        // colour between the active and inactive variants.
        if (this.tripDetails.HandicapAccess) {
            this.handicappedText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.wheelchair_large, 0, 0);
            this.handicappedText.setTextColor(this.cyanColor);
        } else {
            this.handicappedText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.wheelchair_large_inactive, 0, 0);
            this.handicappedText.setTextColor(this.inactiveColor);
        }
        // The stop count is the routing list size minus two, taking the first and last routings as
        // pickup and dropoff; the flight listeners below use indexes 0 and size - 1 the same way.
        // For example, 5 routings show "3", and 2 or fewer show 0 with the inactive icon.
        if ((this.tripDetails.TripRoutings != null) && (this.tripDetails.TripRoutings.size() > 2)) {
            this.stopText.setText(String.format(getString(R.string.detail_stop), String.valueOf(this.tripDetails.TripRoutings.size() - 2)));
            this.stopText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.stop_large, 0, 0);
            this.stopText.setTextColor(this.cyanColor);
        } else {
            this.stopText.setText(String.format(getString(R.string.detail_stop), String.valueOf(0)));
            this.stopText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.stop_large_inactive, 0, 0);
            this.stopText.setTextColor(this.inactiveColor);
        }
        this.paymentCollectionText.setText(getString(R.string.detail_payment_collection));
        // This tile checks only mustCollectPayment. The payment text further down also checks the
        // DIRECT_BILL method, so the two can differ.
        if (TripHelper.mustCollectPayment(this.tripDetails, driver)) {
            this.paymentCollectionText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.payment_large, 0, 0);
            this.paymentCollectionText.setTextColor(this.cyanColor);
        } else {
            this.paymentCollectionText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.payment_large_inactive, 0, 0);
            this.paymentCollectionText.setTextColor(this.inactiveColor);
        }
        this.greetingSignText1.setText(getString(R.string.details_greeting_sign));
        if (this.tripDetails.IsGreetingSignRequired) {
            this.greetingSignText1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.greeting_sign_large, 0, 0);
            this.greetingSignText1.setTextColor(this.cyanColor);
        } else {
            this.greetingSignText1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.greeting_sign_large_inactive, 0, 0);
            this.greetingSignText1.setTextColor(this.inactiveColor);
        }
        // An empty count and the literal string "0" both count as no luggage. Any other string is
        // put into the format as given, e.g. "2".
        if ((!TextUtils.isEmpty(this.tripDetails.LuggageCount)) && (!"0".equalsIgnoreCase(this.tripDetails.LuggageCount))) {
            this.suitcasesText.setText(String.format(getString(R.string.detail_suitcases), this.tripDetails.LuggageCount));
            this.suitcasesText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.luggage_large, 0, 0);
            this.suitcasesText.setTextColor(this.cyanColor);
        } else {
            this.suitcasesText.setText(String.format(getString(R.string.detail_suitcases), String.valueOf(0)));
            this.suitcasesText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.luggage_large_inactive, 0, 0);
            this.suitcasesText.setTextColor(this.inactiveColor);
        }
        // The notes tile keeps its layout text; only the icon and colour show whether TripNotes is
        // non-empty. The notes text itself goes into detailNotesText further down.
        if (!TextUtils.isEmpty(this.tripDetails.TripNotes)) {
            this.notesText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.notes_large, 0, 0);
            this.notesText.setTextColor(this.cyanColor);
        } else {
            this.notesText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.notes_large_inactive, 0, 0);
            this.notesText.setTextColor(this.inactiveColor);
        }
        this.paxNumberText.setCompoundDrawablesWithIntrinsicBounds(0, TripHelper.getPaxIcon(this.tripDetails), 0, 0);
        this.paxNumberText.setText(TripHelper.getRealPaxTex(this, this.tripDetails));
        // The pax tile is highlighted only for more than one real passenger, so a single passenger
        // appears greyed.
        if (TripHelper.getRealPaxNumber(this.tripDetails) > 1) {
            this.paxNumberText.setTextColor(this.cyanColor);
        } else {
            this.paxNumberText.setTextColor(this.inactiveColor);
        }
        // These flags record which flight rows are shown, so the labels get "PU - " and "DO - "
        // prefixes only when both rows are visible.
        boolean arePickupValidWithFlightInfo = false;
        boolean areDropoffValidWithFlightInfo = false;
        if ((this.tripDetails.TripRoutings != null) && (this.tripDetails.TripRoutings.size() > 0) &&
                (TripHelper.hasValidRoutings(this.tripDetails))) {
            Routing pickup = TripHelper.getPickup(this.tripDetails);
            if ((pickup != null) && (TripHelper.isValidRouting(pickup))) {
                // The address is built with newlines replaced by ", ", and it is prefixed by the
                // routing time when there is one. For example, a time of "10:30" gives "10:30 - "
                // followed by the joined address.
                String pickupAddress = TripHelper.getFullAddress(pickup, TripHelper.isGlTrip(this.tripDetails)).replaceAll("\n", ", ");
                if (!TextUtils.isEmpty(pickup.RouteTimeIn)) {
                    pickupAddress = pickup.RouteTimeIn + " - " + pickupAddress;
                }
                this.pickupAddressText.setText(pickupAddress);
                this.pickupHolder.setVisibility(View.VISIBLE);
                // A flight row is shown only for an upcoming trip whose pickup has valid flight
                // info; for an offered or completed trip it stays hidden.
                if ((pickup.RouteFlightInfo_2 != null) && (TripHelper.isValidFlightInfo(pickup.RouteFlightInfo_2)) && (this.upcoming)) {
                    this.airlineHolder.setVisibility(View.VISIBLE);
                    arePickupValidWithFlightInfo = true;
                } else {
                    this.airlineHolder.setVisibility(View.GONE);
                }
            } else {
                this.pickupHolder.setVisibility(View.GONE);
            }

            Routing dropoff = TripHelper.getDropoff(this.tripDetails);
            if ((dropoff != null) && (TripHelper.isValidRouting(dropoff))) {
                String dropoffAddress = TripHelper.getFullAddress(dropoff, TripHelper.isGlTrip(this.tripDetails)).replaceAll("\n", ", ");
                if (!TextUtils.isEmpty(dropoff.RouteTimeIn)) {
                    dropoffAddress = dropoff.RouteTimeIn + " - " + dropoffAddress;
                }
                this.dropoffAddressText.setText(dropoffAddress);
                this.dropoffHolder.setVisibility(View.VISIBLE);
                // This follows the same rule as the pickup flight row, applied to the dropoff
                // routing.
                if ((dropoff.RouteFlightInfo_2 != null) && (TripHelper.isValidFlightInfo(dropoff.RouteFlightInfo_2)) && (this.upcoming)) {
                    this.airlineDropoffHolder.setVisibility(View.VISIBLE);
                    areDropoffValidWithFlightInfo = true;
                } else {
                    this.airlineDropoffHolder.setVisibility(View.GONE);
                }
            } else {
                this.airlineDropoffHolder.setVisibility(View.GONE);
                this.dropoffHolder.setVisibility(View.GONE);
            }

            // Labelling example: with both flight rows visible, the texts read "PU - " and "DO - "
            // followed by the flight info; with only one visible, that one has no prefix.
            if (arePickupValidWithFlightInfo) {
                if (areDropoffValidWithFlightInfo)
                    this.airlineText.setText("PU - " + pickup.RouteFlightInfo_2.toString());
                else
                    this.airlineText.setText(pickup.RouteFlightInfo_2.toString());
            }
            if (areDropoffValidWithFlightInfo) {
                if (arePickupValidWithFlightInfo)
                    this.airlineDropoffText.setText("DO - " + dropoff.RouteFlightInfo_2.toString());
                else
                    this.airlineDropoffText.setText(dropoff.RouteFlightInfo_2.toString());
            }

            // Pickup flight clicks open flight info for routing 0 and dropoff clicks for the last
            // routing. Each listener reads tripDetails at click time.
            this.airlineHolder.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    startFlightInfoActivity(tripDetails, 0);
                }
            });
            this.airlineDropoffHolder.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    startFlightInfoActivity(tripDetails, tripDetails.TripRoutings.size() - 1);
                }
            });
        } else {
            // With no usable routings, all four address and flight rows are hidden together.
            this.pickupHolder.setVisibility(View.GONE);
            this.dropoffHolder.setVisibility(View.GONE);
            this.airlineHolder.setVisibility(View.GONE);
            this.airlineDropoffHolder.setVisibility(View.GONE);
        }
        String rowText;
        // Hourly jobs show the hourly row, and the time text includes the dropoff time; other jobs
        // use the same date/time text as the header.
        if (TripHelper.isHourlyJob(this.tripDetails, driver)) {
            this.hourlyHolder.setVisibility(View.VISIBLE);
            rowText = TripHelper.getTripDateTimeWithDropoff(this, this.tripDetails);
        } else {
            this.hourlyHolder.setVisibility(View.GONE);
            rowText = TripHelper.getTripDateTime(this, this.tripDetails);
        }
        this.timeText.setText(rowText);
        TripHelper.setTripTextColor(this, this.tripDetails, this.timeText, true);
        // The passenger block starts with TripHelper's name list. Named additional passengers are
        // added one per line, then a plural line for unnamed ones, then the group name and
        // reference number.
        String passengers = TripHelper.getPassengerNameList(this, this.tripDetails);
        String pickupDetail = "";
        if (this.tripDetails.AdditionalPaxes != null) {
            for (int i = 0; i < this.tripDetails.AdditionalPaxes.size(); i++) {
                Paxes pax = this.tripDetails.AdditionalPaxes.get(i);
                if (!TextUtils.isEmpty(pax.getFullName())) {
                    pickupDetail += pax.getFullName();
                    // A newline follows each named passenger except the one at the last index of
                    // the list.
                    if ((!TextUtils.isEmpty(pickupDetail)) && (i < this.tripDetails.AdditionalPaxes.size() - 1)) {
                        pickupDetail += "\n";
                    }
                }
            }
            // The 1 counts the main passenger. For example, PaxCount 5 with 2 additional paxes
            // gives 5 - (1 + 2) = 2 unnamed passengers, formatted with the plus_passengers plural
            // for quantity 2.
            if (this.tripDetails.PaxCount > this.tripDetails.AdditionalPaxes.size() + 1) {
                int unnamedPaxCount = this.tripDetails.PaxCount - (1 + this.tripDetails.AdditionalPaxes.size());
                if (!TextUtils.isEmpty(pickupDetail)) {
                    pickupDetail = pickupDetail + "\n";
                }
                pickupDetail = pickupDetail + getResources().getQuantityString(R.plurals.plus_passengers, unnamedPaxCount, unnamedPaxCount);
            }
        }
        if (!TextUtils.isEmpty(pickupDetail)) {
            passengers = passengers + "\n";
            passengers = passengers + pickupDetail;
        }
        // From here rowText is reused, first for the phone text, then the payment text, then the
        // greeting sign text.
        if (this.booked) {
            // The phone row is built only for booked trips; offered trips hide it in the else
            // branch.
            rowText = "";
            // Gl and DEBC trips show a fixed contact string in place of phone numbers, and no
            // phone click listener is set for them here.
            if (TripHelper.isGlTrip(this.tripDetails)) {
                rowText = getString(R.string.contact_gl);
            } else if (TripHelper.isDEBCTrip(this.tripDetails)) {
                rowText = getString(R.string.contact_debc);
            } else if ((this.tripDetails.AdditionalPaxes != null) && (this.tripDetails.AdditionalPaxes.size() > 0)) {
                // The two lists run in parallel: index i of the names matches index i of the
                // phones. The main passenger comes first, but only if TripPassPhone is non-empty,
                // followed by every additional pax, even one whose PhoneNum is empty. The listener
                // captures both lists.
                final ArrayList phoneArrayList = new ArrayList();
                final ArrayList nameArrayList = new ArrayList();
                if (!TextUtils.isEmpty(this.tripDetails.TripPassPhone)) {
                    rowText = rowText + TripHelper.getTripPaxNameNumber(this.tripDetails);
                    nameArrayList.add(TripHelper.getTripPaxNameNumber(this.tripDetails));
                    phoneArrayList.add(this.tripDetails.TripPassPhone);
                }
                for (Paxes pax : this.tripDetails.AdditionalPaxes) {
                    // Entries are separated by newlines, so the row ends up with one name/number
                    // per line.
                    if (!TextUtils.isEmpty(rowText)) {
                        rowText = rowText + "\n";
                    }
                    rowText = rowText + pax.getPaxNumberName();
                    nameArrayList.add(pax.getPaxNumberName());
                    phoneArrayList.add(pax.PhoneNum);
                }

                this.phoneHolder.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        callPhone(phoneArrayList, nameArrayList);
                    }
                });
            } else {
                // With no additional paxes, the row shows the trip phone only when TripHelper
                // accepts it. The listener passes the whole trip to callPhone.
                if (TripHelper.isValidPhone(this.tripDetails)) {
                    rowText = rowText + this.tripDetails.TripPassPhone;
                }
                this.phoneHolder.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        callPhone(tripDetails);
                    }
                });
            }
            this.phoneText.setText(rowText);
            // The row is made visible only when some contact text was built.
            if (!TextUtils.isEmpty(rowText)) {
                this.phoneHolder.setVisibility(View.VISIBLE);
            }
        } else {
            this.phoneHolder.setVisibility(View.GONE);
        }
        // The group name and trip reference each go on their own line, with a newline added only
        // when something comes before them.
        if (!TextUtils.isEmpty(this.tripDetails.GroupName)) {
            if (!TextUtils.isEmpty(passengers)) {
                passengers = passengers + "\n";
            }
            passengers = passengers + String.format(getString(R.string.group_name), this.tripDetails.GroupName);
        }
        if (!TextUtils.isEmpty(this.tripDetails.TripRefNumber)) {
            if (!TextUtils.isEmpty(passengers)) {
                passengers = passengers + "\n";
            }
            passengers = passengers + String.format(getString(R.string.trip_ref_number), this.tripDetails.TripRefNumber);
        }
        // The passenger row is hidden when the name list and all the extra lines are empty.
        if (!TextUtils.isEmpty(passengers)) {
            this.passengersText.setText(passengers);
            this.passengersHolder.setVisibility(View.VISIBLE);
        } else {
            this.passengersHolder.setVisibility(View.GONE);
        }
        String childSeats = "";
        // Each valid seat becomes a line with its Count, a space and its Type, e.g. a count of 2
        // gives "2 " followed by the type. Seats that TripHelper rejects are skipped.
        if ((this.tripDetails.ChildSeats != null) && (this.tripDetails.ChildSeats.size() > 0)) {
            for (int i = 0; i < this.tripDetails.ChildSeats.size(); i++) {
                if (TripHelper.isValidChildSeat(this.tripDetails.ChildSeats.get(i))) {
                    if (!TextUtils.isEmpty(childSeats)) {
                        childSeats = childSeats + "\n";
                    }
                    childSeats = childSeats + this.tripDetails.ChildSeats.get(i).Count + " " + this.tripDetails.ChildSeats.get(i).Type;
                }
            }
            this.childSeatsText.setText(childSeats);
        }
        // Visibility follows the built string, so a list with no valid seats hides the row even
        // though it had entries.
        if (!TextUtils.isEmpty(childSeats)) {
            this.childSeatsHolder.setVisibility(View.VISIBLE);
        } else {
            this.childSeatsHolder.setVisibility(View.GONE);
        }
        Car car = DriverService.getCar();
        if (!TextUtils.isEmpty(this.tripDetails.TripCar)) {
            // A car that does not match the trip gets a warning icon, except in read-only modes,
            // where the plain icon is always used.
            if ((TripHelper.compatibleCar(this.tripDetails, car)) || (isReadOnly())) {
                this.carIcon.setImageResource(R.drawable.car);
            } else {
                this.carIcon.setImageResource(R.drawable.ic_car_warning);
            }
            this.carText.setText(this.tripDetails.TripCar);
            this.carHolder.setVisibility(View.VISIBLE);
        } else {
            this.carHolder.setVisibility(View.GONE);
        }
        // The car row opens the car search modal whether or not a car is listed, although the row
        // is hidden when TripCar is empty.
        this.carHolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startCarSearchModal(0, true);
            }
        });
        // The payment text starts as "no". It becomes mandatory only if payment must be collected
        // and the method is not DIRECT_BILL (case-insensitive). Otherwise it becomes optional if
        // payment can be collected. So a must-collect trip billed as DIRECT_BILL can still fall
        // through to optional.
        rowText = getString(R.string.collect_payment_no);
        if ((TripHelper.mustCollectPayment(this.tripDetails, driver)) &&
                (!TripHelper.DIRECT_BILL.equalsIgnoreCase(this.tripDetails.PaymentMethod))) {
            rowText = getString(R.string.collect_payment_mandatory);
        } else if (TripHelper.canCollectPayment(this.tripDetails, driver)) {
            rowText = getString(R.string.collect_payment_optional);
        }

        // When the method is known, it is added on a second line of the same text.
        if (!TextUtils.isEmpty(this.tripDetails.PaymentMethod)) {
            rowText = rowText + "\n";
            rowText = rowText + String.format(getString(R.string.payment_method), this.tripDetails.PaymentMethod);
        }
        this.detailPaymentText.setText(rowText);
        // The detailed greeting sign row appears only when a sign is required, and it adds the
        // sign notes on a second line when there are any.
        if (this.tripDetails.IsGreetingSignRequired) {
            rowText = getString(R.string.details_greeting_sign);
            if (!TextUtils.isEmpty(this.tripDetails.GreetingSignNotes)) {
                rowText = rowText + "\n";
                rowText = rowText + String.format(getString(R.string.greeting_sign_note), this.tripDetails.GreetingSignNotes);
            }
            this.greetingSignText.setText(rowText);
            this.greetingSignHolder.setVisibility(View.VISIBLE);
        } else {
            this.greetingSignHolder.setVisibility(View.GONE);
        }
        this.greetingSignHolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openGreetingSign();
            }
        });
        // The stop list is cleared before it is rebuilt, so a re-render after reload, car
        // selection or a failed reject does not duplicate stops. Stops are numbered from 1.
        if ((this.tripDetails.TripRoutings != null) && (this.tripDetails.TripRoutings.size() > 2)) {
            this.stopsHolder.removeAllViews();
            List<Routing> routings = TripHelper.getStops(this.tripDetails);
            for (int i = 0; i < routings.size(); i++) {
                addStopView(i + 1, routings.get(i));
            }
            this.stopsHolder.setVisibility(View.VISIBLE);
        } else {
            this.stopsHolder.removeAllViews();
            this.stopsHolder.setVisibility(View.GONE);
        }
        this.stopsHolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startTripStopsActivity(tripDetails);
            }
        });
        // The trip payment holder is always hidden here; payment information goes into
        // detailPaymentText instead.
        this.paymentHolder.setVisibility(View.GONE);
        // Besides empty text, the exact placeholder "N/A on N/A (Car: N/A)" (ignoring case) also
        // hides the service row.
        if ((!TextUtils.isEmpty(this.tripDetails.TripServiceTypeDescr)) && (!"N/A on N/A (Car: N/A)".equalsIgnoreCase(this.tripDetails.TripServiceTypeDescr))) {
            this.serviceText.setText(this.tripDetails.TripServiceTypeDescr);
            this.serviceHolder.setVisibility(View.VISIBLE);
        } else {
            this.serviceHolder.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(this.tripDetails.TripNotes)) {
            this.detailNotesText.setText(this.tripDetails.TripNotes);
            this.detailNotesHolder.setVisibility(View.VISIBLE);
        } else {
            this.detailNotesHolder.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(this.tripDetails.PaxNotesAndPreferences)) {
            this.adtNotesText.setText(this.tripDetails.PaxNotesAndPreferences);
            this.adtNotesHolder.setVisibility(View.VISIBLE);
        } else {
            this.adtNotesHolder.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(this.tripDetails.Ocassion)) {
            this.occasionText.setText(this.tripDetails.Ocassion);
            this.occasionHolder.setVisibility(View.VISIBLE);
        } else {
            this.occasionHolder.setVisibility(View.GONE);
        }
        // The row is shown only for Gl, DA, LA and DEBC trips. Inside it, Gl is tested first, then
        // LA, then DEBC, and the final else covers DA.
        if ((TripHelper.isGlTrip(this.tripDetails)) || (TripHelper.isDATrip(this.tripDetails)) || (TripHelper.isLATrip(this.tripDetails)) || (TripHelper.isDEBCTrip(this.tripDetails))) {
            this.originatingHolder.setVisibility(View.VISIBLE);
            if (TripHelper.isGlTrip(this.tripDetails)) {
                this.originatingText.setText(getString(R.string.dradavex_job));
                this.originatingIcon.setImageResource(R.drawable.tc_job);
                this.originatingHolder.setClickable(true);
                this.originatingText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_grey, 0);
            } else if (TripHelper.isLATrip(this.tripDetails)) {
                this.originatingText.setText(getString(R.string.la_job_short));
                this.originatingIcon.setImageResource(R.drawable.la_job);
                // LA trips get no arrow and are not clickable, and the listener below has no LA
                // case either.
                this.originatingHolder.setClickable(false);
                this.originatingText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else if (TripHelper.isDEBCTrip(this.tripDetails)) {
                String jobInstr = getString(R.string.debc_job_short);
                if (!TextUtils.isEmpty(this.tripDetails.CompanyName)) {
                    // DEBC trips with a company name use the company_name_job format in place of
                    // the short label.
                    jobInstr = getString(R.string.company_name_job, this.tripDetails.CompanyName);
                }
                this.originatingText.setText(jobInstr);
                this.originatingIcon.setImageResource(R.drawable.debc_job);
                this.originatingHolder.setClickable(true);
                this.originatingText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_grey, 0);
            } else {
                String jobInstruction = getString(R.string.da_job);
                if (!TextUtils.isEmpty(this.tripDetails.CompanyName)) {
                    // DA trips add the company name after " - " when there is one.
                    jobInstruction = jobInstruction + " - " + this.tripDetails.CompanyName;
                }
                this.originatingText.setText(jobInstruction);
                this.originatingIcon.setImageResource(R.drawable.da_job);
                this.originatingText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_grey, 0);
                this.originatingHolder.setClickable(true);
            }
            this.originatingHolder.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The actions passed here are forwarded unchanged to InstructionsActivity as
                    // EXTRA_ACTION.
                    if (TripHelper.isGlTrip(tripDetails)) {
                        // The trip type is checked again at click time against the current
                        // tripDetails, so a reload that changes the type changes which
                        // instructions open.
                        openInstructions(InstructionsActivity.ACTION_GL);
                    } else if (TripHelper.isDATrip(tripDetails)) {
                        openInstructions(InstructionsActivity.ACTION_DA);
                    } else if (TripHelper.isDEBCTrip(tripDetails)) {
                        openInstructions(InstructionsActivity.ACTION_DEBC);
                    }
                }
            });
        } else {
            this.originatingHolder.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(this.tripDetails.CompanyName)) {
            this.companyText.setText(this.tripDetails.CompanyName);
            this.companyHolder.setVisibility(View.VISIBLE);
        } else {
            this.companyHolder.setVisibility(View.GONE);
        }
        // The same offered check as the start of the method decides whether accept and reject are
        // visible.
        if ("offered".equalsIgnoreCase(this.tripDetails.ReservationState)) {
            this.acceptRejectHolder.setVisibility(View.VISIBLE);
        } else {
            this.acceptRejectHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one stop row without a parent, fills in its number and address in the same "time -
     * address" format as pickup and dropoff, and appends it to stopsHolder. showTripDetails clears
     * stopsHolder first.
     */
    private void addStopView(int stopNumber, Routing routing) {
        View stopView = getLayoutInflater().inflate(R.layout.trip_detail_stop_item, null, false);
        TextView numberText = (TextView) stopView.findViewById(R.id.stop_icon_num);
        numberText.setText(Integer.toString(stopNumber));
        TextView addressText = (TextView) stopView.findViewById(R.id.trip_stops);
        String fullAddress = TripHelper.getFullAddress(routing, TripHelper.isGlTrip(this.tripDetails)).replaceAll("\n", ", ");
        // Checking for null and zero length is the same test TextUtils.isEmpty makes elsewhere in
        // this class.
        if ((routing.RouteTimeIn != null) && (routing.RouteTimeIn.length() > 0)) {
            addressText.setText(routing.RouteTimeIn + " - " + fullAddress);
        } else {
            addressText.setText(fullAddress);
        }
        this.stopsHolder.addView(stopView);
    }

    /**
     * The job type is sent under the same "action" key that this activity reads its own mode from.
     */
    private void openInstructions(int jobType) {
        Intent instructionsIntent = new Intent(this, InstructionsActivity.class);
        instructionsIntent.putExtra(EXTRA_ACTION, jobType);
        startActivity(instructionsIntent);
    }

    private void openGreetingSign() {
        startGreetingSignActivity(this.tripDetails);
    }

    /**
     * Only modes 2 and 3 are read-only; the default 1 and any other value allow updating.
     */
    private boolean isReadOnly() {
        return (this.action == 2) ||
                (this.action == 3);
    }

    @Override
    public void finish() {
        // The application flag is written every time, so a false value here clears a reload
        // request left by an earlier screen. RESULT_OK is set only when a reload is needed;
        // otherwise the default result is kept.
        DriverAnywhere.getApp().shouldReloadJobs = this.reloadJobs;
        if (this.reloadJobs) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    /**
     * Left empty, like the other no-op callbacks below; these events do not change this screen.
     */
    @Override
    public void onTripUpdate(TripSummary trip, Transition transition, boolean success, boolean shouldHide) {
    }

    @Override
    public void onTripHide(TripSummary trip) {
    }

    @Override
    public void onTripUndo(TripSummary trip) {
    }

    @Override
    public void onTripAccepted(TripSummary trip, boolean success) {
        // After a successful accept the trip is fetched again so the screen shows its new state,
        // and the job list is marked for reload. A failed accept leaves the screen unchanged.
        if (success) {
            this.reloadJobs = true;
            loadTrip(this.tripId, this.tripCode);
        }
    }

    @Override
    public void onTripRejected(TripSummary trip, boolean success) {
        // A successful reject closes the screen with reloadJobs set, so finish() reports
        // RESULT_OK. A failure re-renders from the details already loaded.
        if (success) {
            this.reloadJobs = true;
            finish();
        } else {
            showTripDetails();
        }
    }

    @Override
    public void trackScreenView() {
        // mTracker may be null, in which case only the base class tracking runs.
        if (this.mTracker != null) {
            this.mTracker.setScreenName("Trip Details");
        }
        super.trackScreenView();
    }

    @Override
    public void onTripUpdateStart(TripSummary trip) {
    }

    @Override
    public void onWaitTimeUpdate(TripSummary trip) {
    }

    @Override
    protected void onGcmReceived(GCMMessage message) {
        // Only a TripChange push for exactly the loaded trip is handled here: the id must be
        // non-zero, the code non-empty, and both must match tripDetails, with the code compared
        // ignoring case. Before the first load tripDetails is null, so every push goes to the base
        // class. A matching push reloads the trip, shows the message and plays a sound, and
        // returning early keeps the base class from handling it too.
        if (("TripChange".equalsIgnoreCase(message.PnType)) &&
                (message.IdTrip != 0L) &&
                (!TextUtils.isEmpty(message.TripCode)) &&
                (this.tripDetails != null) &&
                (message.IdTrip == this.tripDetails.IdTrip) &&
                (message.TripCode.equalsIgnoreCase(this.tripDetails.TripCode))) {
            reloadTrip();
            showAlertDialog(message.message);
            playNotificationSound();
            return;
        }
        super.onGcmReceived(message);
    }
}
