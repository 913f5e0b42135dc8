/*
 * Wraps a single GooglePlacesAddress passed to its constructor.
 */
package com.calreren.driverphase2.models;

public class GooglePlaceDetailsResponse {

    public GooglePlacesAddress address;

    public GooglePlaceDetailsResponse(GooglePlacesAddress address) {
        this.address = address;
    }

}
