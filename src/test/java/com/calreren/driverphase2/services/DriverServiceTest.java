/*
 * Checks under Robolectric that DriverService and the app keep what is stored in them. One test
 * builds a Driver from JSON, stores it, then sets a Car separately, and reads every field back,
 * including the nested settings objects and the hourly service type. The other saves route choices
 * per trip id and reads them back through both DriverService and the app.
 */
package com.calreren.driverphase2.services;

import com.calreren.driverphase2.DriverAnywhere;
import com.calreren.driverphase2.models.Car;
import com.calreren.driverphase2.models.Driver;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * DriverService/SettingsService keep a Driver, a Car and the saved routes with all their fields.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverServiceTest {

    @Test
    public void driverAndCarAreKeptWithAllFields() {
        Driver driver = Driver.init(new JsonParser().parse("{\"IdDriver\": 7, \"IdCar\": 3, \"Company\": \"Fleetco\","
                + " \"TimeFormat\": \"H:M24\", \"DriverSettings\": {\"IsClosingTripAllowed\": true},"
                + " \"GlobalSettings\": {\"StatusesToRequirePaymentProcessing\": [\"DONE\"]},"
                + " \"DefaultServiceTypesMapping\": {\"DefaultHourlyServiceType\": \"HOURLY\"}}").getAsJsonObject());
        DriverService.setDriver(driver);
        DriverService.setCar(new Car(9, "C9", "Sedan 9", "Sedan"));

        Driver kept = DriverService.getDriver();
        assertEquals(7, kept.IdDriver);
        // The kept driver's IdCar is 9, taken from the Car set afterwards and not the 3 in the
        // JSON, so setCar updates the stored driver's car id.
        assertEquals(9, kept.IdCar);
        assertEquals("Fleetco", kept.Company);
        assertEquals("H:M24", kept.TimeFormat);
        // The JSON's DriverSettings and GlobalSettings objects come back in the DriverSettings_2
        // and GlobalSettings_2 fields.
        assertTrue(kept.DriverSettings_2.IsClosingTripAllowed);
        assertEquals(Collections.singletonList("DONE"), kept.GlobalSettings_2.StatusesToRequirePaymentProcessing);
        // The only place "HOURLY" appears in the JSON is
        // DefaultServiceTypesMapping.DefaultHourlyServiceType.
        assertEquals("HOURLY", kept.getHourlyServiceType());
        Car car = DriverService.getCar();
        // toString gives code and type, "C9 (Sedan)", while CarTitle keeps the longer title.
        assertEquals("C9 (Sedan)", car.toString());
        assertEquals("Sedan 9", car.CarTitle);

        // Storing null clears the kept driver, so no stale copy is returned.
        DriverService.setDriver(null);
        assertNull(DriverService.getDriver());
    }

    @Test
    public void savedRoutesAreKeptPerTrip() {
        DriverAnywhere app = DriverAnywhere.getApp();
        app.saveRoute(42L, 2);
        app.saveRoute(43L, 1);

        // Routes are kept per trip: saving one for 43 leaves the route for 42 in place.
        assertEquals(2, DriverService.getSavedRoutes().getRoute(42L));
        assertEquals(1, app.getSavedRoute(43L));
        // A trip with no saved route reads as 0.
        assertEquals(0, app.getSavedRoute(44L));
    }
}
