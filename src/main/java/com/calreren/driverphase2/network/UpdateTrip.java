/*
 * Saves the edited fields of one trip, choosing between a plain save path and a save-and-close-out
 * path from a flag. params() puts the trip identity and notes into top-level keys and nests three
 * maps built from the charges, miscellaneous and times objects. Both outcomes fire an event with a
 * null payload, so listeners learn only whether the save worked.
 */
package com.calreren.driverphase2.network;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.TripCharges;
import com.calreren.driverphase2.models.TripMiscellaneous;
import com.calreren.driverphase2.models.TripTimes;
import com.calreren.driverphase2.network.base.BasePostRequest;

import java.util.HashMap;

public class UpdateTrip extends BasePostRequest {
    private boolean isCloseOut;
    private long tripId;
    private String tripCode;
    private String tripDescription;
    private String driverNotes;
    private TripCharges charges;
    private TripMiscellaneous miscellaneous;
    private TripTimes times;

    public UpdateTrip(boolean isCloseOut, long tripId, String tripCode, String tripDescription,
                      String driverNotes, TripCharges charges, TripMiscellaneous miscellaneous,
                      TripTimes times) {
        this.isCloseOut = isCloseOut;
        this.tripId = tripId;
        this.tripCode = tripCode;
        this.tripDescription = tripDescription;
        this.driverNotes = driverNotes;
        this.charges = charges;
        this.miscellaneous = miscellaneous;
        this.times = times;
    }

    @Override
    public String path() {
        // With isCloseOut true the post goes to the close-out path; otherwise the same parameters
        // go to the plain save path.
        if (isCloseOut) {
            return "/trips/save_and_closeout";
        }
        return "/trips/save";
    }

    @Override
    public HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The trip id is sent as a decimal string, while the code, the notes and the nested maps
        // are sent as given, nulls included.
        params.put("IdTrip", Long.toString(tripId));
        params.put("TripCode", tripCode);
        // tripDescription is sent under TripNotes and driverNotes under TripDriverNotes.
        params.put("TripNotes", tripDescription);
        params.put("TripDriverNotes", driverNotes);
        params.put("TripCharges", chargesData());
        params.put("TripMiscellaneous", miscData());
        params.put("TripTimes", timesData());
        return params;
    }

    /**
     * charges must be non-null: each of its fields is read directly, so a null charges object
     * throws a NullPointerException while params() runs. The same holds for times and
     * miscellaneous in the two helpers below.
     */
    protected HashMap<String, Object> chargesData() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ExtraGr", charges.ExtraGr);
        params.put("Misc1", charges.Misc1);
        params.put("Misc1Descr", charges.Misc1Descr);
        params.put("Misc2", charges.Misc2);
        params.put("Misc2Descr", charges.Misc2Descr);
        params.put("Parking", charges.Parking);
        params.put("Tolls", charges.Tolls);
        return params;
    }

    protected HashMap<String, Object> timesData() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("TripDOTime", times.TripDOTime);
        params.put("TripETAToPickup", times.TripETAToPickup);
        params.put("TripGarageTimeIn", times.TripGarageTimeIn);
        params.put("TripGarageTimeOut", times.TripGarageTimeOut);
        params.put("TripInCarTime", times.TripInCarTime);
        params.put("TripSpotTime", times.TripSpotTime);
        return params;
    }

    protected HashMap<String, Object> miscData() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The keys are spelled MillesIn and MillesOut, the same as the model fields.
        params.put("MillesIn", miscellaneous.MillesIn);
        params.put("MillesOut", miscellaneous.MillesOut);
        return params;
    }

    @Override
    public void success(int statusCode, JsonObject response) {
        NetworkEvents.updateTripSuccess.fire(null);
    }

    @Override
    public void failure(int errorCode, int statusCode, String error) {
        // errorCode, statusCode and the error text are all dropped.
        NetworkEvents.updateTripFailure.fire(null);
    }
}
