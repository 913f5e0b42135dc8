/*
 * Value object for one attachment: a numeric id, a category, a URL, a description and a creation
 * time, all built from JSON by init. It is Serializable, so instances can go through standard Java
 * serialization. Three string constants are declared next to it.
 */
package com.calreren.driverphase2.models;

import com.google.gson.JsonObject;

import java.io.Serializable;

import static com.calreren.driverphase2.services.JsonService.*;

@SuppressWarnings("unused")
public class Attachment implements Serializable {

    /* Constants
     --------------------------------------------------------------------- */

    public static final String TYPE_SIGNATURE_TERMS  = "signature_of_terms";
    public static final String TYPE_SIGNATURE_PAYMENT  = "signature_of_payment";
    public static final String TYPE_ATTACHMENT  = "image";

    public long   Id;
    public String Category;
    public String Url;
    public String Description;
    /**
     * CreatedAt keeps the raw JSON string; no date parsing happens here.
     */
    public String CreatedAt;

    public static Attachment init(JsonObject jo) {
        Attachment a = new Attachment();
        // With 0 as the fallback, a missing Id cannot be told apart from a real id of 0.
        a.Id          = asLong(getProperty(jo, "Id"), 0);
        a.Category    = asString(getProperty(jo, "Category"), null);
        a.Url         = asString(getProperty(jo, "Url"), null);
        a.Description = asString(getProperty(jo, "Description"), null);
        a.CreatedAt   = asString(getProperty(jo, "CreatedAt"), null);
        return a;
    }

}
