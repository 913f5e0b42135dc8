/*
 * Models one trip and builds it from JSON keys. The one-argument init returns a new TripSummary,
 * while the two-argument init fills an instance the caller already made; that is how TripDetails
 * gets its inherited fields. Both read the same keys in the same order and always create their
 * lists. equals and hashCode depend on IdTrip alone, so two records of one trip compare equal
 * however their other fields differ.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static com.calreren.driverphase2.services.JsonService.*;

/**
 * Implements Serializable, so Java serialization of an instance also writes its lists and
 * FlightStatus; that succeeds only when those element types are serializable too.
 */
public class TripSummary implements Serializable {
    /**
     * Extra passenger records; both init methods set a list, which is empty when the JSON gives no
     * array.
     */
    public List<Paxes> AdditionalPaxes;
    public List<ChildSeat> ChildSeats;
    public String CompanyName;
    /**
     * The factory leaves this null when exists reports no "FlightStatus" key.
     */
    public FlightStatus FlightStatus;
    public String GreetingSignNotes;
    public String GroupName;
    public boolean HandicapAccess;
    /**
     * The identity of a trip: equals and hashCode use only this value, and init reads it with 0
     * passed as default.
     */
    public long IdTrip;
    public boolean IsGreetingSignRequired;
    /**
     * Kept as a string, while PaxCount below is read as an int.
     */
    public String LuggageCount;
    public int OriginatingFrom;
    public int PaxCount;
    public String PaymentMethod;
    public String PaymentStatus;
    public String Priority;
    public String ReservationState;
    public String SpecialInstructions;
    /**
     * Read with asDouble and 0 passed as default, as is TripTotalBalance.
     */
    public double TotalCharge;
    public String TripAccepted;
    public String TripCar;
    public String TripCloseOut;
    public String TripCode;
    public String TripConfNumber;
    public String TripDOTime;
    public String TripDriverNotes;
    public String TripNotes;
    /**
     * Stored as the JSON string; no date or time parsing happens in this class, and the same goes
     * for TripPUTime and TripDOTime.
     */
    public String TripPUDate;
    public String TripPUTime;
    public String TripPassFName;
    public String TripPassLName;
    public String TripPassPhone;
    public String TripRefNumber;
    /**
     * Holds one Routing per JSON array element, in array order.
     */
    public List<Routing> TripRoutings;
    public String TripServiceTypeCode;
    public String TripServiceTypeDescr;
    public String TripStatus;
    public String TripStatusDescription;
    public double TripTotalBalance;
    public String TripVehType;
    /**
     * Neither init method writes this field. Each parsed instance starts with true, and refilling
     * an existing instance keeps whatever value it already had.
     */
    public boolean controlsEnabled = true;

    /**
     * Creates a new TripSummary and copies each mapped key from json. Scalars go through the as*
     * helpers with defaults of 0, false or null. Each list is created before its array is read, so
     * it ends empty rather than null when asJsonArray gives null. FlightStatus is parsed only when
     * exists reports the key.
     */
    public static TripSummary init(JsonObject json) {
        TripSummary obj = new TripSummary();
        obj.IdTrip = asLong(JsonService.getProperty(json, "IdTrip"), 0);
        obj.TripCode = asString(JsonService.getProperty(json, "TripCode"), null);
        obj.TripConfNumber = asString(JsonService.getProperty(json, "TripConfNumber"), null);
        obj.TripPUDate = asString(JsonService.getProperty(json, "TripPUDate"), null);
        obj.TripPUTime = asString(JsonService.getProperty(json, "TripPUTime"), null);
        obj.TripDOTime = asString(JsonService.getProperty(json, "TripDOTime"), null);
        obj.TripPassLName = asString(JsonService.getProperty(json, "TripPassLName"), null);
        obj.TripPassFName = asString(JsonService.getProperty(json, "TripPassFName"), null);
        obj.TripPassPhone = asString(JsonService.getProperty(json, "TripPassPhone"), null);
        obj.TripStatus = asString(JsonService.getProperty(json, "TripStatus"), null);
        obj.TripStatusDescription = asString(JsonService.getProperty(json, "TripStatusDescription"), null);
        obj.ReservationState = asString(JsonService.getProperty(json, "ReservationState"), null);
        obj.PaxCount = asInt(JsonService.getProperty(json, "PaxCount"), 0);
        obj.LuggageCount = asString(JsonService.getProperty(json, "LuggageCount"), null);

        // Example: a "TripRoutings" array of two objects yields a two-element list in the same
        // order, each entry built by Routing.init from asJsonObject of that element.
        obj.TripRoutings = new ArrayList<>();
        JsonArray TripRoutings = asJsonArray(JsonService.getProperty(json, "TripRoutings"));
        if (TripRoutings != null) {
            for (JsonElement item : TripRoutings) {
                obj.TripRoutings.add(Routing.init(asJsonObject(item)));
            }
        }

        obj.TripVehType = asString(JsonService.getProperty(json, "TripVehType"), null);
        obj.TripCar = asString(JsonService.getProperty(json, "TripCar"), null);
        obj.TripCloseOut = asString(JsonService.getProperty(json, "TripCloseOut"), null);
        obj.TripAccepted = asString(JsonService.getProperty(json, "TripAccepted"), null);
        obj.TripNotes = asString(JsonService.getProperty(json, "TripNotes"), null);
        obj.TripDriverNotes = asString(JsonService.getProperty(json, "TripDriverNotes"), null);
        obj.SpecialInstructions = asString(JsonService.getProperty(json, "SpecialInstructions"), null);
        obj.TripServiceTypeCode = asString(JsonService.getProperty(json, "TripServiceTypeCode"), null);
        obj.TripServiceTypeDescr = asString(JsonService.getProperty(json, "TripServiceTypeDescr"), null);
        obj.Priority = asString(JsonService.getProperty(json, "Priority"), null);

        if (exists(JsonService.getProperty(json, "FlightStatus"))) {
            obj.FlightStatus = com.calreren.driverphase2.models.FlightStatus.init(asJsonObject(JsonService.getProperty(json, "FlightStatus")));
        }

        // Child seats and, further down, additional passengers follow the same create-then-fill
        // pattern as routings.
        obj.ChildSeats = new ArrayList<>();
        JsonArray ChildSeats = asJsonArray(JsonService.getProperty(json, "ChildSeats"));
        if (ChildSeats != null) {
            for (JsonElement item : ChildSeats) {
                obj.ChildSeats.add(ChildSeat.init(asJsonObject(item)));
            }
        }

        obj.PaymentStatus = asString(JsonService.getProperty(json, "PaymentStatus"), null);
        obj.PaymentMethod = asString(JsonService.getProperty(json, "PaymentMethod"), null);
        obj.HandicapAccess = asBoolean(JsonService.getProperty(json, "HandicapAccess"), false);
        obj.OriginatingFrom = asInt(JsonService.getProperty(json, "OriginatingFrom"), 0);
        obj.IsGreetingSignRequired = asBoolean(JsonService.getProperty(json, "IsGreetingSignRequired"), false);
        obj.GreetingSignNotes = asString(JsonService.getProperty(json, "GreetingSignNotes"), null);

        obj.AdditionalPaxes = new ArrayList<>();
        JsonArray AdditionalPaxes = asJsonArray(JsonService.getProperty(json, "AdditionalPaxes"));
        if (AdditionalPaxes != null) {
            for (JsonElement item : AdditionalPaxes) {
                obj.AdditionalPaxes.add(Paxes.init(asJsonObject(item)));
            }
        }

        obj.GroupName = asString(JsonService.getProperty(json, "GroupName"), null);
        obj.CompanyName = asString(JsonService.getProperty(json, "CompanyName"), null);
        obj.TripRefNumber = asString(JsonService.getProperty(json, "TripRefNumber"), null);
        obj.TripTotalBalance = asDouble(JsonService.getProperty(json, "TripTotalBalance"), 0);
        obj.TotalCharge = asDouble(JsonService.getProperty(json, "TotalCharge"), 0);

        return obj;
    }

    /**
     * Fills an existing object in place so a subclass keeps its own type; TripDetails.init calls
     * it before reading its extra keys. Every field except controlsEnabled is overwritten. Each
     * list is replaced with a new one, so calling this twice on one object leaves only the entries
     * from the second json rather than merging them.
     */
    public static void init(TripSummary obj, JsonObject json) {
        obj.IdTrip = asLong(JsonService.getProperty(json, "IdTrip"), 0);
        obj.TripCode = asString(JsonService.getProperty(json, "TripCode"), null);
        obj.TripConfNumber = asString(JsonService.getProperty(json, "TripConfNumber"), null);
        obj.TripPUDate = asString(JsonService.getProperty(json, "TripPUDate"), null);
        obj.TripPUTime = asString(JsonService.getProperty(json, "TripPUTime"), null);
        obj.TripDOTime = asString(JsonService.getProperty(json, "TripDOTime"), null);
        obj.TripPassLName = asString(JsonService.getProperty(json, "TripPassLName"), null);
        obj.TripPassFName = asString(JsonService.getProperty(json, "TripPassFName"), null);
        obj.TripPassPhone = asString(JsonService.getProperty(json, "TripPassPhone"), null);
        obj.TripStatus = asString(JsonService.getProperty(json, "TripStatus"), null);
        obj.TripStatusDescription = asString(JsonService.getProperty(json, "TripStatusDescription"), null);
        obj.ReservationState = asString(JsonService.getProperty(json, "ReservationState"), null);
        obj.PaxCount = asInt(JsonService.getProperty(json, "PaxCount"), 0);
        obj.LuggageCount = asString(JsonService.getProperty(json, "LuggageCount"), null);

        obj.TripRoutings = new ArrayList<>();
        JsonArray TripRoutings = asJsonArray(JsonService.getProperty(json, "TripRoutings"));
        if (TripRoutings != null) {
            for (JsonElement item : TripRoutings) {
                obj.TripRoutings.add(Routing.init(asJsonObject(item)));
            }
        }

        obj.TripVehType = asString(JsonService.getProperty(json, "TripVehType"), null);
        obj.TripCar = asString(JsonService.getProperty(json, "TripCar"), null);
        obj.TripCloseOut = asString(JsonService.getProperty(json, "TripCloseOut"), null);
        obj.TripAccepted = asString(JsonService.getProperty(json, "TripAccepted"), null);
        obj.TripNotes = asString(JsonService.getProperty(json, "TripNotes"), null);
        obj.TripDriverNotes = asString(JsonService.getProperty(json, "TripDriverNotes"), null);
        obj.SpecialInstructions = asString(JsonService.getProperty(json, "SpecialInstructions"), null);
        obj.TripServiceTypeCode = asString(JsonService.getProperty(json, "TripServiceTypeCode"), null);
        obj.TripServiceTypeDescr = asString(JsonService.getProperty(json, "TripServiceTypeDescr"), null);
        obj.Priority = asString(JsonService.getProperty(json, "Priority"), null);

        obj.FlightStatus = com.calreren.driverphase2.models.FlightStatus.init(asJsonObject(JsonService.getProperty(json, "FlightStatus")));

        obj.ChildSeats = new ArrayList<>();
        JsonArray ChildSeats = asJsonArray(JsonService.getProperty(json, "ChildSeats"));
        if (ChildSeats != null) {
            for (JsonElement item : ChildSeats) {
                obj.ChildSeats.add(ChildSeat.init(asJsonObject(item)));
            }
        }

        obj.PaymentStatus = asString(JsonService.getProperty(json, "PaymentStatus"), null);
        obj.PaymentMethod = asString(JsonService.getProperty(json, "PaymentMethod"), null);
        obj.HandicapAccess = asBoolean(JsonService.getProperty(json, "HandicapAccess"), false);
        obj.OriginatingFrom = asInt(JsonService.getProperty(json, "OriginatingFrom"), 0);
        obj.IsGreetingSignRequired = asBoolean(JsonService.getProperty(json, "IsGreetingSignRequired"), false);
        obj.GreetingSignNotes = asString(JsonService.getProperty(json, "GreetingSignNotes"), null);

        obj.AdditionalPaxes = new ArrayList<>();
        JsonArray AdditionalPaxes = asJsonArray(JsonService.getProperty(json, "AdditionalPaxes"));
        if (AdditionalPaxes != null) {
            for (JsonElement item : AdditionalPaxes) {
                obj.AdditionalPaxes.add(Paxes.init(asJsonObject(item)));
            }
        }

        obj.GroupName = asString(JsonService.getProperty(json, "GroupName"), null);
        obj.CompanyName = asString(JsonService.getProperty(json, "CompanyName"), null);
        obj.TripRefNumber = asString(JsonService.getProperty(json, "TripRefNumber"), null);
        obj.TripTotalBalance = asDouble(JsonService.getProperty(json, "TripTotalBalance"), 0);
        obj.TotalCharge = asDouble(JsonService.getProperty(json, "TotalCharge"), 0);
    }

    /**
     * Equal when the other object is any TripSummary, subclasses included, with the same IdTrip. A
     * TripDetails therefore equals a TripSummary for the same trip, and null or any other type
     * fails the instanceof test and gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if  (!(obj instanceof TripSummary))
            return false;

        return (this.IdTrip == ((TripSummary) obj).IdTrip);
    }

    /**
     * Depends on IdTrip alone, so it agrees with equals. Example: IdTrip 0 skips the string step
     * and gives 53 * 3 = 159; IdTrip 7 gives 159 + "7".hashCode(), which is 55, for 214.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 53 * hash + (this.IdTrip != 0 ? Long.toString(this.IdTrip).hashCode() : 0);
        return hash;
    }
}
