/*
 * Holds airline, gate, flight number and tail number strings read from JSON, with null as the
 * fallback. toString joins the airline name and number into one label.
 */
package com.calreren.driverphase2.models;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;

public class RouteFlightInfo implements Serializable {
    public String AirlineCode;
    public String AirlineName;
    public String Gate;
    public String Number; //flight number
    public String TailNumber;

    public static RouteFlightInfo init(JsonObject json){
        RouteFlightInfo model = new RouteFlightInfo();
        model.AirlineCode = JsonService.asString(JsonService.getProperty(json, "AirlineCode"), null);
        model.AirlineName = JsonService.asString(JsonService.getProperty(json, "AirlineName"), null);
        model.Gate = JsonService.asString(JsonService.getProperty(json, "Gate"), null);
        model.Number = JsonService.asString(JsonService.getProperty(json, "Number"), null);
        model.TailNumber = JsonService.asString(JsonService.getProperty(json, "TailNumber"), null);

        return model;
    }

    /**
     * Each part is added only if TextUtils.isEmpty reports it non-empty, and the number is always
     * preceded by a space. AirlineName "Air" with Number "42" gives "Air 42"; Number alone gives "
     * 42", with a leading space; both empty gives "".
     */
    @Override
    public String toString() {
        String flight = "";

        if(!TextUtils.isEmpty(AirlineName))
            flight = flight + AirlineName;

        if(!TextUtils.isEmpty(Number))
            flight = flight + " " +Number;

        return flight;
    }
}
