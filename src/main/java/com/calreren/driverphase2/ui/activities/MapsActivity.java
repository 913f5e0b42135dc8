/*
 * Shows one trip on a Google map with driving directions, a choice of routes and the controls for
 * accepting, rejecting, closing out or changing the status of the trip. onCreate reads the trip,
 * action and ids from the intent extras and requests the map after the first layout pass. onResume
 * reloads the trip details, and the success event refreshes the header and buttons through
 * updateViews, rebuilds the route options and calls selectRoute. selectRoute posts a directions
 * request whose success event may retry once without driver-added stops before drawRoute places
 * markers and polylines, fills the directions list and zooms the camera. Trip-change callbacks
 * from the base class update the shared trip and set tripChanged, which finish reports as
 * RESULT_OK.
 */
package com.calreren.driverphase2.ui.activities;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.calreren.driverphase2.Const;
import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.adapters.DirectionsAdapter;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.map.IconGenerator;
import com.calreren.driverphase2.models.GCMMessage;
import com.calreren.driverphase2.models.MapLegs;
import com.calreren.driverphase2.models.MapRoute;
import com.calreren.driverphase2.models.MapSteps;
import com.calreren.driverphase2.models.RouteOption;
import com.calreren.driverphase2.models.Routing;
import com.calreren.driverphase2.models.Transition;
import com.calreren.driverphase2.models.TripSummary;
import com.calreren.driverphase2.network.GetTripDetails;
import com.calreren.driverphase2.network.nonapi.GetGoogleDirections;
import com.calreren.driverphase2.ui.views.bar.ProgressUndoBar;
import com.calreren.driverphase2.utils.MapHelper;
import com.calreren.driverphase2.utils.TripHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class MapsActivity extends BaseActionBarActivity implements OnMapReadyCallback,BaseActionBarActivity.TripChangeListener{

    /**
     * Device position used as a route origin. It is seeded from the app in onResume and replaced
     * by each my-location fix from the map. While it is null, location-based routes show a toast
     * instead of sending a request.
     */
    private Location currentLocation;
    private DirectionsAdapter directionsAdapter;
    private ListView directionsList;
    /**
     * Together with tripCode, identifies the trip that GetTripDetails loads. Both come from the
     * intent extras.
     */
    private long tripId;
    private String tripCode;
    /**
     * Shared by every handler in this activity. Each GetTripDetailsSuccess replaces it wholesale,
     * while the trip-change callbacks patch its status fields in place.
     */
    private TripSummary trip;
    /**
     * Read from the "action" extra, defaulting to 1. The values 2 and 3 make isActionMode true,
     * which changes which buttons updateViews shows and which route options are built.
     */
    private int action;
    /**
     * False from the start of selectRoute until drawRoute finishes. The my-location listener keeps
     * calling selectRoute on each fix until this becomes true.
     */
    private boolean routeDrawn;
    /**
     * Written only by setHasRoute. It decides whether the Open in Maps menu item is visible.
     */
    private boolean hasRoute;

    private RouteOption selectedRoute;
    /**
     * Index into routeOptions. It is restored per trip from the app's saved route and saved again
     * each time a directions request is sent.
     */
    private int selectedRouteIndex;
    private List<RouteOption> routeOptions;
    /**
     * Built fresh by buildOpenInMapsOptions. Its dialog callback indexes into it by the position
     * the user picked.
     */
    private List<RouteOption> openInMapsOptions;
    private String[] routeNames;
    private String[] openInMapsNames;
    /**
     * Builds the bitmap icons for stop markers, labelled with the stop number.
     */
    private IconGenerator iconGenerator;


    /**
     * onGlobalLayout fires on every layout pass, so this flag limits the map request and the
     * initial view setup to the first pass.
     */
    boolean mapRequested;
    /**
     * Set after any successful accept, reject or status update so that finish reports RESULT_OK to
     * the caller.
     */
    boolean tripChanged;
    private SlidingUpPanelLayout panelLayout;

    private TextView jobIdView;
    private TextView passengerNameView;
    private TextView jobTimeView;
    private View updateButtonHolder;
    private Button updateButton;

    private View selectRouteButton;
    private TextView selectRouteText;

    private ImageView directionsIcon;
    private TextView directionsText;
    private TextView directionsDescription;
    private ImageView directionsMapButton;

    /**
     * Covers the content while trip details load. It is toggled by showContent.
     */
    View progressMask;

    private View changeStatusHolder;
    private View acceptRejectHolder;
    private TextView tripStatusView;
    private Button acceptButton;
    private Button rejectButton;
    private Button closeoutButton;

    private View jobHeaderHolder;
    private View jobFooterHolder;

    private GoogleMap map;
    private List<MapRoute> routes;
    /**
     * Rebuilt on each drawRoute. zoomToMarkers fits the camera to these markers.
     */
    private List<Marker> markers = new ArrayList<Marker>();

    /**
     * Created on the main thread. It defers zoomToMarkers to a later main-thread message.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        panelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_panel);

        jobIdView = (TextView) findViewById(R.id.job_id);
        passengerNameView = (TextView) findViewById(R.id.passenger_name);
        jobTimeView = (TextView) findViewById(R.id.job_time);

        updateButtonHolder = findViewById(R.id.update_btn_holder);

        updateButton = (Button) findViewById(R.id.update_btn);
        updateButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Reads trip when the button is clicked, so it follows any replacement made by a
                // later details reload.
                startUpdateTripActivity(trip.IdTrip,trip.TripCode);
            }
        });

        selectRouteText = (TextView) findViewById(R.id.select_route);
        selectRouteButton = findViewById(R.id.select_route_btn);

        directionsIcon = (ImageView) findViewById(R.id.directions_icon);
        directionsText = (TextView) findViewById(R.id.directions_text);
        directionsDescription = (TextView) findViewById(R.id.directions_description);
        directionsMapButton = (ImageButton) findViewById(R.id.directions_map);
        directionsMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInMaps();
            }
        });

        // The map button starts hidden. The panel listener shows it only while the directions
        // panel is expanded.
        showButton(directionsMapButton,false,false);

        jobHeaderHolder = findViewById(R.id.job_header_holder);
        jobFooterHolder = findViewById(R.id.job_footer_holder);
        jobFooterHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDirectionsPanel();
            }
        });

        progressMask = findViewById(R.id.progress_mask);


        acceptRejectHolder = findViewById(R.id.accept_reject_holder);
        acceptButton = (Button) findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                acceptTrip(trip);
            }
        });
        rejectButton = (Button) findViewById(R.id.reject_button);
        rejectButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                rejectTrip(trip);
            }
        });

        closeoutButton = (Button) findViewById(R.id.closeout_button);
        closeoutButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                startCloseoutTripActivity(trip.IdTrip,trip.TripCode);
            }
        });

        changeStatusHolder = findViewById(R.id.change_status_holder);
        changeStatusHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canUpdateStatus(trip)){
                    updateJobStatus(trip);
                }
            }
        });
        tripStatusView = (TextView) findViewById(R.id.trip_status);

        // The panel can only be dragged by the footer, and a click on the footer also toggles it.
        panelLayout.setDragView(jobFooterHolder);
        panelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if(newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    // The rotation checks keep the arrow from re-animating when it is already at
                    // the target angle: 0 degrees when collapsed, 180 when expanded.
                    if (directionsIcon.getRotation() != 0){
                        ObjectAnimator.ofFloat(directionsIcon, "rotation", 180f, 0f).start();
                    }
                    showButton(directionsMapButton, false);
                }
                if(newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    if (directionsIcon.getRotation() != 180){
                        ObjectAnimator.ofFloat(directionsIcon, "rotation", 0f, 180f).start();
                    }
                    showButton(directionsMapButton, true);
                }
            }
        });

        directionsList = (ListView) findViewById(R.id.directions_list);
        directionsAdapter = new DirectionsAdapter(this);
        directionsList.setAdapter(directionsAdapter);

        iconGenerator = new IconGenerator(this);

        setTripChangeListener(this);

        // Extras may carry a serialized trip so that the header and route options can show before
        // the details request returns.
        final Bundle b = getIntent().getExtras();
        if (b != null){
            trip = (TripSummary) b.getSerializable("trip");
            action = b.getInt("action",1);
            tripId = b.getLong("id_trip");
            tripCode = b.getString("trip_code");
            // A tripId of 0 in the extras ends the activity through finishWithError before the map
            // is requested.
            if (tripId == 0){
                finishWithError();
                return;
            }
        }
        // request the map once, after the first layout pass
        findViewById(R.id.main_content).getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs once because of mapRequested. onMapReady is called back later, so
                        // map stays null until then.
                        if (!mapRequested) {
                            ((MapFragment) getFragmentManager()
                                    .findFragmentById(R.id.map))
                                    .getMapAsync(MapsActivity.this);
                            // Only a trip passed in the extras exists at this point. Without one,
                            // the views wait for GetTripDetailsSuccess.
                            if (trip != null){
                                setupRouteOptions();
                                updateViews();
                            }
                            mapRequested = true;
                        }
                    }
                });

        updateLocationService();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts from the app's last known location, shows the progress mask and
        // reloads the trip. The result arrives through the GetTripDetailsSuccess handler.
        currentLocation = DriverAnywhere.getApp().getLastLocation();
        if (Const.DEBUG) Log.i("DriverAnywhere","LAST LOC "+(currentLocation != null ? "NOT NULL " : "NULL" ));
        showContent(false,false);
        loadTripDetails();

    }

    @Override
    public void onDestroy() {
        updateLocationService();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // Back first collapses an expanded directions panel and consumes the key. A second
            // Back then leaves the activity.
            if (panelLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The refresh item is shown only once a trip is known. While a directions request is
        // pending, it is replaced by a progress action view.
        if (menu.findItem(R.id.action_refresh) != null) {
            if (trip != null) {
                menu.findItem(R.id.action_refresh).setVisible(true);
                if (isLoading) {
                    MenuItemCompat.setActionView(menu.findItem(R.id.action_refresh), R.layout.actionbar_progress);
                } else {
                    MenuItemCompat.setActionView(menu.findItem(R.id.action_refresh), null);
                }
            }else{
                menu.findItem(R.id.action_refresh).setVisible(false);
            }
        }
        if (menu.findItem(R.id.action_open_in_maps) != null) {
            // Open in Maps needs a trip, no pending request and a drawn route. setHasRoute and the
            // loading changes both invalidate the menu so this is re-evaluated.
            menu.findItem(R.id.action_open_in_maps).setVisible(trip != null && !isLoading && hasRoute);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_refresh) {
            // Refresh re-requests directions for the current route option. It does not reload the
            // trip details.
            selectRoute(selectedRouteIndex);
            return true;
        }
        if (id == R.id.action_open_in_maps){
            // After opening maps this branch falls through and returns super's result instead of
            // true.
            openInMaps();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Without a change, the result is left as whatever the base class set.
        if (tripChanged) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A header or footer that has not been laid out yet reports height 0, so the padding falls
        // back to dimension resources. The top padding adds the header, action bar and status
        // padding so that markers are not hidden under the overlays.
        int headerSize = jobHeaderHolder.getHeight() != 0 ? jobHeaderHolder.getHeight() : getResources().getDimensionPixelSize(R.dimen.driver_anywhere_bar_height);
        int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
        int statusHeight = getResources().getDimensionPixelSize(R.dimen.map_status_padding);
        int footerHeight = jobFooterHolder.getHeight() != 0 ? jobFooterHolder.getHeight() : getResources().getDimensionPixelSize(R.dimen.map_bottom_padding);
        map = googleMap;
        map.setPadding(0,headerSize+actionBarHeight+statusHeight,0,footerHeight);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.setMyLocationEnabled(true);
        // Each non-null fix updates currentLocation. Until a route has been drawn, each fix also
        // retries selectRoute, which covers routes that had to wait for a location.
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (location != null){
                    currentLocation = location;
                    if (trip != null && !routeDrawn){
                        selectRoute(selectedRouteIndex);
                    }
                }
            }
        });
        // The map's own fix, when present, takes precedence over the app's last known location.
        if (map.getMyLocation() != null){
            currentLocation = map.getMyLocation();
        }

        if (currentLocation != null){
            // Starts close in on the driver. zoomToMarkers later replaces this view once a route
            // is drawn.
            float currentZoom = 17f;
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), currentZoom));
        }

        // The trip details may have arrived before the map was ready. In that case the route is
        // requested here, since the details handler skipped it while map was null.
        if (trip != null) {
            selectRoute(selectedRouteIndex);
        }
    }

    @Override
    public void onTripAccepted(TripSummary changedTrip, boolean success) {
        if (success){
            tripChanged = true;

            // After an accept, the whole trip is reloaded from the server instead of patching
            // single fields.
            loadTripDetails();
        }else{
            updateViews();
        }
    }

    @Override
    public void onTripRejected(TripSummary changedTrip, boolean success) {
        if (success){
            tripChanged = true;

            // The status is copied into the shared trip before finish, so the data matches the
            // RESULT_OK that finish sends back.
            trip.ReservationState = changedTrip.ReservationState;
            trip.TripStatus = changedTrip.TripStatus;
            trip.TripStatusDescription = changedTrip.TripStatusDescription;

            finish();
        }else{
            updateViews();
        }
    }

    @Override
    public void onTripHide(TripSummary changedTrip) {
        updateViews();
    }

    @Override
    public void onTripUndo(TripSummary changedTrip) {
        updateViews();
    }

    @Override
    public void onTripUpdateStart(TripSummary changedTrip) {
        updateViews();
    }

    @Override
    public void onTripUpdate(TripSummary changedTrip, Transition transition, boolean success, boolean goHomeScreen) {
        // Only updates for the trip on screen are handled. The match uses the id and a
        // case-insensitive trip code.
        if (trip.IdTrip == changedTrip.IdTrip && trip.TripCode.equalsIgnoreCase(changedTrip.TripCode)) {
            if (success) {
                if (goHomeScreen){
                    // Going to the home screen returns before tripChanged is set.
                    startHomeActivity(true);
                    return;
                }
                tripChanged = true;
                // Re-enables the action buttons that updateViews disables through controlsEnabled.
                trip.controlsEnabled = true;
                trip.TripStatus = changedTrip.TripStatus;
                trip.TripStatusDescription = changedTrip.TripStatusDescription;
                trip.ReservationState = changedTrip.ReservationState;
            }
            // The route is requested again whether or not the update succeeded. The new status can
            // change which origin selectRoute uses, through driverOnTheWay.
            selectRoute(selectedRouteIndex);
            updateViews();
        }
    }

    private void loadTripDetails(){
        // Runs asynchronously. The outcome is delivered to the GetTripDetailsSuccess handler, or
        // to finishWithError when the content is null.
        new GetTripDetails(tripId, tripCode).execute();
    }

    @Override
    @Subscribe
    public void on(NetworkEvents.GetTripDetailsSuccess event) {
        if (event.content != null){
            trip = event.content;
            // The saved index must be restored before setupRouteOptions, which labels the route
            // button with the option at that index.
            selectedRouteIndex = DriverAnywhere.getApp().getSavedRoute(trip.IdTrip);
            // Redraws the menu so the refresh item appears now that a trip is known.
            supportInvalidateOptionsMenu();
            showContent(true);
            setupRouteOptions();
            updateViews();

            // Without a map yet, onMapReady requests the route once the map arrives.
            if (map != null) {
                selectRoute(selectedRouteIndex);
            }
        }else{
            finishWithError();
        }
    }

    @Override
    public void startCloseoutTripActivity(long tripId, String tripCode) {
        // Launching closeout also closes this map, whether it comes from the closeout button or
        // from the base class.
        super.startCloseoutTripActivity(tripId, tripCode);
        finish();
    }

    private void toggleDirectionsPanel(){
        if (panelLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)){
            panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }else{
            panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    private void updateViews(){
        // The three flags start with only the change-status row shown. Each later rule overrides
        // them, and the flags then drive the holder visibility at the end of the method.
        boolean showAccept = false;
        boolean showReject = false;
        boolean showChange = true;

        // An offered trip shows accept and reject instead of the status row.
        if ("offered".equalsIgnoreCase(trip.ReservationState)){
            showAccept = true;
            showReject = true;
            showChange = false;
        }

        // Action mode overrides the offered case. Action 2 on a trip not yet closed out keeps the
        // holder visible with only the closeout button. Action 3 swaps the accept and reject
        // buttons back in but clears every flag. Any other action-mode case hides all three
        // controls.
        if (isActionMode()){
            if (action == 2 && "No".equalsIgnoreCase(trip.TripCloseOut)){
                closeoutButton.setVisibility(View.VISIBLE);
                acceptButton.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);
                showAccept = true;
                showReject = true;
                showChange = false;
            }else if (action == 3){
                closeoutButton.setVisibility(View.GONE);
                acceptButton.setVisibility(View.VISIBLE);
                rejectButton.setVisibility(View.VISIBLE);
                showReject = showAccept = showChange = false;
            }else{
                showReject = showAccept = showChange = false;
            }
        }

        // Shows the confirmation number with a "#" prefix.
        jobIdView.setText("#"+trip.TripConfNumber);

        passengerNameView.setText(TripHelper.getPassengerName(this, trip));

        String jobTimeText = TripHelper.getTripDateTime(this, trip);

        jobTimeView.setText(jobTimeText);

        TripHelper.setTripTextColor(this, trip, jobTimeView);

        // The status text is only replaced when both the reservation state and the derived state
        // text are non-empty. Otherwise the previous text stays.
        if (!TextUtils.isEmpty(trip.ReservationState)) {
            if (!TextUtils.isEmpty(TripHelper.getTripState(this, trip))) {
                tripStatusView.setText(TripHelper.getTripState(this, trip));
            }
            // A completed trip loses the dropdown arrow on the status view.
            if (TripHelper.tripCompleted(trip)) {
                tripStatusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                tripStatusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_dropdown, 0);
            }
        }

        // The update button is hidden for offered trips and in action mode.
        if ("offered".equalsIgnoreCase(trip.ReservationState) || isActionMode()){
            updateButtonHolder.setVisibility(View.GONE);
        }else{
            updateButtonHolder.setVisibility(View.VISIBLE);
        }

        if (showAccept || showReject){
            acceptRejectHolder.setVisibility(View.VISIBLE);
        }else{
            acceptRejectHolder.setVisibility(View.GONE);
        }

        if (showChange){
            changeStatusHolder.setVisibility(View.VISIBLE);
        }else{
            changeStatusHolder.setVisibility(View.GONE);
        }

        // controlsEnabled greys out the buttons. The status row also needs
        // TripHelper.canUpdateStatus, separate from the canUpdateStatus check in its click
        // listener.
        acceptButton.setEnabled(trip.controlsEnabled);
        rejectButton.setEnabled(trip.controlsEnabled);
        changeStatusHolder.setEnabled(trip.controlsEnabled && TripHelper.canUpdateStatus(trip));
    }

    private void setupRouteOptions(){
        // The options list depends on action mode. selectRoute and openInMaps later index into it
        // with selectedRouteIndex.
        routeOptions = TripHelper.getRouteOptions(this, trip, isActionMode());

        // With no options the route button is hidden. The previous routeNames are kept, and
        // selectRoute then reports no route.
        if (routeOptions.size() == 0) {
            selectRouteButton.setVisibility(View.GONE);
            return;
        }

        routeNames = new String[routeOptions.size()];
        for (int i=0;i < routeOptions.size();i++){
            routeNames[i] = routeOptions.get(i).name;
        }

        selectRouteText.setText(routeOptions.get(selectedRouteIndex).name);

        // Each call installs a new listener bound to the current routeNames. The dialog preselects
        // the current index, and a choice calls selectRoute, which saves it.
        selectRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (routeNames.length > 0){
                    new MaterialDialog.Builder(MapsActivity.this)
                            .items(routeNames)
                            .itemsCallbackSingleChoice(selectedRouteIndex, new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    selectRoute(which);
                                    return true;
                                }
                            })
                            .show();
                }
            }
        });
    }

    private void selectRoute(int routeIndex){
        // While a request is pending, calls from refresh, map ready, location fixes and trip
        // updates are dropped, including a new routeIndex. Only one directions request runs at a
        // time.
        if (isLoading) return;

        // Cleared here so that, if the request below cannot be sent, later location fixes keep
        // retrying.
        routeDrawn = false;

        if (routeOptions.size() == 0) {
            setHasRoute(false);
            return;
        }

        selectedRouteIndex = routeIndex;
        selectedRoute = routeOptions.get(selectedRouteIndex);
        selectRouteText.setText(selectedRoute.name);

        // A my-location option goes straight from the device to the option's destination, with no
        // stops. Without a fix it only shows a toast, and the index is not saved.
        if (selectedRoute.myLocation){
            if (currentLocation != null){
                requestDirections(new Routing(currentLocation.getLatitude(), currentLocation.getLongitude()), selectedRoute.destination, null, true, false);
                DriverAnywhere.getApp().saveRoute(trip.IdTrip,selectedRouteIndex);
            }else{
                Toast.makeText(getApplicationContext(), getString(R.string.acquiring_location),Toast.LENGTH_SHORT).show();
            }
        }else if (TripHelper.driverOnTheWay(trip)) {
            // from my location through the origin and stops to the destination
            if (currentLocation != null) {
                // Example: origin O and stops S1, S2 give stopList [O, S1, S2]. The request then
                // has legs me to O, O to S1, S1 to S2 and S2 to the destination.
                List<Routing> stopList = new ArrayList<Routing>();
                stopList.add(selectedRoute.origin);
                if (selectedRoute.stops != null)
                    stopList.addAll(selectedRoute.stops);

                requestDirections(new Routing(currentLocation.getLatitude(), currentLocation.getLongitude()), selectedRoute.destination, stopList, true, false);
                DriverAnywhere.getApp().saveRoute(trip.IdTrip, selectedRouteIndex);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.acquiring_location), Toast.LENGTH_SHORT).show();
            }
        }else{
            // Otherwise the option's own origin, stops and destination are used, and no location
            // is needed.
            requestDirections(selectedRoute.origin, selectedRoute.destination, selectedRoute.stops, false, false);
            DriverAnywhere.getApp().saveRoute(trip.IdTrip,selectedRouteIndex);
        }
    }

    private void requestDirections(Routing origin, Routing destination, List<Routing> stops, boolean myLocationOrigin, boolean removeDriver){
        // Loading stays true until the success handler finishes drawing or the failure handler
        // runs. This is what blocks further selectRoute calls.
        setIsLoading(true);
        // Placeholder until drawRoute writes the distance and time totals.
        directionsDescription.setText("-");
        new GetGoogleDirections(origin, destination, stops, myLocationOrigin, removeDriver).execute();
    }

    @Subscribe
    public void on(NetworkEvents.GoogleDirectionsSuccess event) {
        // A null response clears routes, so it is drawn as no route.
        if (event.content.response != null){
            // A null response sets routes to null, which hasRouteData treats as no route.
            routes = event.content.response.routes;
        } else {
            routes = null;
        }

        // If a request with stops returned no usable route, it is retried once with only the stops
        // not added by the driver. removeDriver is true on the retry, so its response is drawn
        // whatever it contains. Loading stays set across the retry.
        if (event.content.stops != null && !hasRouteData() && !event.content.removeDriver){
            List<Routing> stopList = new ArrayList<Routing>();

            for (Routing s : event.content.stops){
                if (!s.IsAddedByDriver){
                    stopList.add(s);
                }
            }
            requestDirections(event.content.pickup, event.content.dropoff, stopList, event.content.myLocationOrigin, true);
        }else {
            // showToast is true, so an empty result shows the no-route message.
            drawRoute(event.content.myLocationOrigin, true);
            setIsLoading(false);
        }
    }

    @Subscribe
    public void on(NetworkEvents.GoogleDirectionsFailure event) {
        // A failure only clears loading. routeDrawn stays false, so the next location fix requests
        // the route again.
        setIsLoading(false);
    }

    private boolean hasMultipleStops(){
        // More than one stop gets numbered stop icons. A single stop gets an icon with an empty
        // label.
        return TripHelper.getStops(trip) != null && TripHelper.getStops(trip).size() > 1;
    }

    private void drawRoute(boolean myLocationOrigin, boolean showToast){
        // Without a map nothing is drawn and routeDrawn stays false.
        if (map == null) return;

        // Clears every overlay, including the previous polylines and markers, before the new route
        // is added.
        map.clear();
        markers = new ArrayList<Marker>();

        if (hasRouteData()){

            List<MapSteps> steps = new ArrayList<MapSteps>();

            // The sums use the per-leg Directions values: metres for distance and seconds for
            // duration. Example: legs of 1200 and 800 pass 2000 to meter2Mile.
            long totalDuration = 0;
            long totalDistance = 0;
            // Numbering for stop icons. It starts at 1 and goes up once per stop marker.
            int stopCount = 1;

            for (int l = 0;l < routes.get(0).legs.size();l++){
                MapLegs leg = routes.get(0).legs.get(l);
                if (leg.distance != null){
                    totalDistance += leg.distance.value;
                }
                if (leg.duration != null){
                    totalDuration += leg.duration.value;
                }
                if (leg.distance != null && leg.duration != null) {
                    if (Const.DEBUG) Log.i("DriverAnywhere", "DIST " + leg.distance.value+"  DUR "+leg.duration.value);
                }

                // When the route starts at the device, leg 0 starts at the driver and gets no
                // marker. Leg 1 starts at the pickup, and later legs start at stops. With four
                // legs: pickup pin at leg 1, stops 1 and 2 at legs 2 and 3, then the end marker.
                if (myLocationOrigin) {
                    if (routes.get(0).legs.size() > 1 && l == 1 && leg.start_location != null) {
                        markers.add(map.addMarker(new MarkerOptions()
                                .title(leg.start_address != null ? leg.start_address : "Pickup")
                                .flat(true)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_pin_map))
                                .position(new LatLng(leg.start_location.lat, leg.start_location.lng))));
                    }else if (routes.get(0).legs.size() > 1 && (l > 1 && leg.start_location != null)) {
                        markers.add(map.addMarker(new MarkerOptions()
                                .title(leg.start_address != null ? leg.start_address : "Stop")
                                .flat(true)
                                .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(hasMultipleStops() ? Integer.toString(stopCount) : "")))
                                .position(new LatLng(leg.start_location.lat, leg.start_location.lng))));
                        stopCount++;
                    }

                    // The last leg's end icon depends on the option type. MY_LOC_PU gives the
                    // pickup pin, MY_LOC_STOP gives the stop pin, and any other type gives the
                    // dropoff pin.
                    if (l == routes.get(0).legs.size() - 1 && leg.end_location !=null) {

                        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.dropoff_pin_map);
                        if (selectedRoute != null && RouteOption.MY_LOC_PU.equalsIgnoreCase(selectedRoute.type)){
                            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pickup_pin_map);
                        }else if (selectedRoute != null && RouteOption.MY_LOC_STOP.equalsIgnoreCase(selectedRoute.type)){
                            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.stop_pin_map);
                        }
                        markers.add(map.addMarker(new MarkerOptions()
                                .title(leg.end_address != null ? leg.end_address : "Dropoff")
                                .flat(true)
                                .icon(markerIcon)
                                .position(new LatLng(leg.end_location.lat, leg.end_location.lng))));
                    }
                }else {
                    // For a fixed origin, leg 0 starts at the pickup and each later leg starts at
                    // a stop. Three legs give pickup, stop 1, stop 2 and the dropoff at the end of
                    // leg 2.
                    if (l == 0 && leg.start_location != null) {
                        markers.add(map.addMarker(new MarkerOptions()
                                .title(leg.start_address != null ? leg.start_address : "Pickup")
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_pin_map))
                                .flat(true)
                                .position(new LatLng(leg.start_location.lat, leg.start_location.lng))));
                    } else if (routes.get(0).legs.size() > 1 && l > 0 && leg.start_location != null) {
                        markers.add(map.addMarker(new MarkerOptions()
                                .title(leg.start_address != null ? leg.start_address : "Stop")
                                .flat(true)
                                .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(hasMultipleStops() ? Integer.toString(stopCount) : "")))
                                .position(new LatLng(leg.start_location.lat, leg.start_location.lng))));
                        stopCount++;
                    }

                    if (l == routes.get(0).legs.size() - 1 && leg.end_location != null) {
                        markers.add(map.addMarker(new MarkerOptions()
                                .title(leg.end_address != null ? leg.end_address : "Dropoff")
                                .flat(true)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.dropoff_pin_map))
                                .position(new LatLng(leg.end_location.lat, leg.end_location.lng))));
                    }
                }

                if (leg.steps != null){

                    // Each leg gets its own polyline, built from the decoded polylines of all its
                    // steps. Steps without polyline data are skipped.
                    PolylineOptions rectLine = new PolylineOptions().width(7).color(Color.parseColor("#00ACC1"));

                    for (int s = 0;s < leg.steps.size();s++){
                        MapSteps step = leg.steps.get(s);

                        if(step.polyline != null && step.polyline.points != null) {
                            List<LatLng> polylinePoints = MapHelper.decodePoly(step.polyline.points);
                            if (polylinePoints != null) {
                                rectLine.addAll(polylinePoints);
                            }
                        }

                        // The tags are checked in this order, so the last step of each non-final
                        // leg becomes "stop" even when it is also the first step. A single-step,
                        // single-leg route tags that step "pickup", not "dropoff".
                        if (routes.get(0).legs.size() > 1 && l < routes.get(0).legs.size()-1 && s == leg.steps.size() -1){
                            step.extraIcon = "stop";
                        }else if (l == 0 && s == 0){
                            step.extraIcon = "pickup";
                        }else if (l == routes.get(0).legs.size() -1 && s == leg.steps.size() - 1){
                            step.extraIcon = "dropoff";
                        }else{
                            step.extraIcon = null;
                        }
                    }
                    map.addPolyline(rectLine);
                    // Steps from all legs are flattened in leg order into the directions list.
                    steps.addAll(leg.steps);
                }
            }

            if (Const.DEBUG) Log.i("DriverAnywhere","TOTAL DISTNCE "+totalDistance+" TOTAL DUR "+totalDuration);
            String directionText = "";
            // The description is the distance text, then a space and the formatted time. If both
            // are empty, the "-" placeholder stays.
            if (!TextUtils.isEmpty(MapHelper.meter2Mile(totalDistance))){
                directionText += MapHelper.meter2Mile(totalDistance);
            }
            if (!TextUtils.isEmpty(MapHelper.secondToTime(this, totalDuration))){
                directionText += " "+(String.format(getString(R.string.map_direction_time), MapHelper.secondToTime(this, totalDuration)));
            }
            if (!TextUtils.isEmpty(directionText)) {
                directionsDescription.setText(directionText);
            }

            directionsAdapter.setSteps(steps);
            setHasRoute(true);

            // The zoom is posted to run after the current main-thread work instead of inside this
            // call.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    zoomToMarkers();
                }
            });

        }else{
            // With no route the panel is dimmed and disabled, and the Open in Maps item is hidden
            // through setHasRoute.
            setHasRoute(false);
            if (showToast) {
                showToastMessage(ProgressUndoBar.ACTION_ERROR, getString(R.string.no_route));
            }
        }
        // Set even when no route was found, which stops the location listener from retrying.
        routeDrawn = true;
    }

    private void zoomToMarkers(){
        try {
            // Needs at least two markers to build bounds. With zero or one, the camera keeps its
            // current view.
            if (markers != null && markers.size() > 1) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker marker : markers) {
                    builder.include(marker.getPosition());
                }
                LatLngBounds bounds = builder.build();
                int padding = getResources().getDimensionPixelSize(R.dimen.map_padding);
                // newLatLngBounds with padding throws IllegalStateException if the map has not
                // been laid out. Any exception here is printed and the camera is left unchanged.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                map.moveCamera(cameraUpdate);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void openInMaps(){
        // Nothing happens before the route options are built.
        if (routeOptions != null){
            RouteOption routeOption = routeOptions.get(selectedRouteIndex);
            String url = null;

            // With the first option and trip stops present, no URL is built here. The chooser
            // dialog launches the URL itself.
            if (selectedRouteIndex == 0) {
                if (TripHelper.getStops(trip, true) == null || TripHelper.getStops(trip, true).size() <= 0) {
                    // no stops -- open the selected option directly
                    url = MapHelper.getMapUrl(routeOptions.get(selectedRouteIndex).origin, routeOptions.get(selectedRouteIndex).destination, TripHelper.isGlTrip(trip));
                } else {
                    // trip has stops -- let the user pick an option
                    buildOpenInMapsOptions();
                }
            } else {
                // -- my location options -------
                if (routeOption.myLocation && currentLocation != null){
                    // substitute current location
                    routeOption.origin = new Routing("My Loc",currentLocation.getLatitude(),currentLocation.getLongitude());
                }
                url = MapHelper.getMapUrl(routeOptions.get(selectedRouteIndex).origin, routeOptions.get(selectedRouteIndex).destination, TripHelper.isGlTrip(trip));
            }

            // A null or empty URL launches nothing.
            if (!TextUtils.isEmpty(url)) {
                startOpenInMapsUrl(url);
            }
        }
    }

    private boolean hasRouteData(){
        // True only when the first route exists and has at least one leg. Only the first route is
        // ever drawn.
        return routes != null && routes.size() > 0 && routes.get(0) != null && routes.get(0).legs != null && routes.get(0).legs.size()>0;
    }

    private void buildOpenInMapsOptions(){
        // options: pickup to dropoff, and current location to pickup, stops and dropoff
        openInMapsOptions = new ArrayList<RouteOption>();

        if (TripHelper.getDropoff(trip) != null) {
            // The order here sets the dialog order: pickup to dropoff, then the device to the
            // pickup, to each stop and to the dropoff. With a location and two stops that is five
            // options.
            openInMapsOptions.add(new RouteOption(getString(R.string.pu_do), TripHelper.getPickup(trip), TripHelper.getDropoff(trip), false, RouteOption.PU_DO));
        }

        // Without a fix only the pickup-to-dropoff option can appear.
        if (currentLocation != null){

            double lat = currentLocation.getLatitude();
            double lng = currentLocation.getLongitude();
            Routing myLocation = new Routing("My Location",lat,lng);

            // current loc to original pickup
            openInMapsOptions.add(new RouteOption(getString(R.string.ro_myloc_pu), myLocation, TripHelper.getPickup(trip), true, RouteOption.MY_LOC_PU));

            // current loc to each stop
            List<Routing> stops = TripHelper.getStops(trip, true);
            if (stops != null) {
                for (int s = 0; s < stops.size(); s++) {
                    // Stop labels are numbered from 1 by formatting s + 1 into the string
                    // resource.
                    openInMapsOptions.add(new RouteOption(String.format(getString(R.string.ro_myloc_st), s + 1), myLocation, stops.get(s), true, RouteOption.MY_LOC_STOP));
                }
            }

            // current loc to dropoff
            if (TripHelper.getDropoff(trip) != null) {
                openInMapsOptions.add(new RouteOption(getString(R.string.ro_myloc_do), myLocation, TripHelper.getDropoff(trip), true, RouteOption.MY_LOC_DO));
            }
        }

        openInMapsNames = new String[openInMapsOptions.size()];
        for (int i=0;i < openInMapsOptions.size();i++){
            openInMapsNames[i] = openInMapsOptions.get(i).name;
        }

        // An empty list shows no dialog, so nothing is opened.
        if (openInMapsNames.length > 0){
            new MaterialDialog.Builder(this)
                    .items(openInMapsNames)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence text) {
                            // Uses the RouteOption overload of getMapUrl, unlike openInMaps, which
                            // passes origin and destination separately.
                            String url = MapHelper.getMapUrl(openInMapsOptions.get(i),TripHelper.isGlTrip(trip));
                            startOpenInMapsUrl(url);
                        }
                    })
                    .show();
        }
    }

    protected void setHasRoute(boolean hasRoute) {
        this.hasRoute = hasRoute;
        if (hasRoute){
            directionsText.setAlpha(1.0f);
            directionsDescription.setAlpha(1.0f);
            directionsIcon.setAlpha(1.0f);
        }else{
            // Dims the directions header to a quarter of its opacity when there is no route.
            directionsText.setAlpha(0.25f);
            directionsDescription.setAlpha(0.25f);
            directionsIcon.setAlpha(0.25f);
        }
        // Disabling the panel also stops it from being dragged open without a route.
        panelLayout.setEnabled(hasRoute);
        supportInvalidateOptionsMenu(); // show/hide open in maps option in menu
    }

    private boolean isActionMode(){
        // Only action values 2 and 3 count as action mode.
        return (action == 2 || action == 3);
    }

    @Override
    protected void showContent(boolean showContent, boolean animate){
        if (showContent){
            progressMask.setVisibility(View.GONE);
        }else{
            progressMask.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onGcmReceived(GCMMessage message) {
        // Only TripChange messages with a non-zero id and a code are considered. They reload
        // details only when they match the trip on screen.
        if ("TripChange".equalsIgnoreCase(message.PnType)
                && message.IdTrip != 0
                && !TextUtils.isEmpty(message.TripCode)) {
            if (trip != null) {
                if (message.IdTrip == trip.IdTrip && message.TripCode.equalsIgnoreCase(trip.TripCode)) {
                    // show spinner and get details!
                    showContent(false);
                    loadTripDetails();
                }
            }
        }
        // super runs for every message after the local check.
        super.onGcmReceived(message);
    }

    @Override
    public void trackScreenView() {
        if (mTracker != null){
            // The screen name is set before super so the base tracking uses it. This is skipped
            // when there is no tracker.
            mTracker.setScreenName("Trip Map");
        }
        super.trackScreenView();
    }

    @Override
    public void onWaitTimeUpdate(TripSummary trip){}
}
