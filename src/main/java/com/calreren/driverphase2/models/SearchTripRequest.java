/*
 * Holds search parameters for a trip query. Every field is @Expose-marked, dates are held as
 * strings, and there is no parsing method.
 */
package com.calreren.driverphase2.models;

import com.google.gson.annotations.Expose;

public class SearchTripRequest {
    @Expose
    public String tripConfNumber;
    @Expose
    public String tripPassFName;
    @Expose
    public String tripPassLName;
    @Expose
    public int pageIndex;       //for paging
    @Expose
    public int pageSize;
    @Expose
    public String dateFrom;
    @Expose
    public String dateTo;
}
