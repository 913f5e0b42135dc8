/*
 * Holds a passenger's contact details read from a JsonObject, with helpers that build display
 * strings from the name and phone fields.
 */
package com.calreren.driverphase2.models;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.calreren.driverphase2.services.JsonService;

import java.io.Serializable;

public class Paxes implements Serializable{
    public String Email;
    public String FirstName;
    public String LastName;
    public String PhoneNum;

    public static Paxes init(JsonObject jsonObject) {
        Paxes paxes = new Paxes();

        paxes.Email = JsonService.asString(JsonService.getProperty(jsonObject, "Email"), null);
        paxes.FirstName = JsonService.asString(JsonService.getProperty(jsonObject, "FirstName"), null);
        paxes.LastName = JsonService.asString(JsonService.getProperty(jsonObject, "LastName"), null);
        paxes.PhoneNum = JsonService.asString(JsonService.getProperty(jsonObject, "PhoneNum"), null);

        return paxes;
    }

    /**
     * Joins the non-empty names with one space; TextUtils.isEmpty treats null and "" alike. First
     * "A" with Last null gives "A", Last "B" alone gives "B" with no leading space, and both give
     * "A B".
     */
    public String getFullName() {
        String fullName = "";
        if (!TextUtils.isEmpty(FirstName))
            fullName += FirstName;
        if (!TextUtils.isEmpty(LastName)) {
            if (!TextUtils.isEmpty(fullName))
                fullName += " ";
            fullName += LastName;
        }
        return fullName;
    }

    /**
     * Returns "" when there is no phone number. Otherwise it returns the phone, prefixed by the
     * full name and ": " when a name exists, as in "A B: 123".
     */
    public String getPaxNumberName() {
        String paxFullName = "";
        if (!TextUtils.isEmpty(PhoneNum)) {
            if (!TextUtils.isEmpty(getFullName())) {
                paxFullName = getFullName() + ": ";
            }
            paxFullName += PhoneNum;
        }
        return paxFullName;
    }
}
