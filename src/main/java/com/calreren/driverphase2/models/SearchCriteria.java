/*
 * Plain holder for trip search inputs, with Joda-Time DateTime values bounding the date range.
 */
package com.calreren.driverphase2.models;

import org.joda.time.DateTime;

public class SearchCriteria {
    public String searchConfNumber;
    public String searchPassengerName;
    public DateTime searchStartDate;
    public DateTime searchEndDate;
    public int currDateRange;
}
