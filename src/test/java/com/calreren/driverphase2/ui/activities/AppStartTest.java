/*
 * Launches the app with no stored driver and checks that the first screen is the login screen,
 * with its company, username, password and login button views present.
 */
package com.calreren.driverphase2.ui.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calreren.driverphase2.AppTestCase;
import com.calreren.driverphase2.R;

import org.junit.Test;

/** The app started from its launcher with no stored driver reaches the login screen. */
public class AppStartTest extends AppTestCase {

    @Test
    public void launcherWithoutDriverOpensLogin() {
        Activity screen = launch();

        // The screen's type is checked first, so a wrong screen fails here rather than at a
        // missing view below.
        assertTrue(screen instanceof LoginActivity);
        assertNotNull(screen.findViewById(R.id.company));
        assertNotNull(screen.findViewById(R.id.username));
        assertNotNull(screen.findViewById(R.id.password));
        assertNotNull(screen.findViewById(R.id.login_btn));
    }
}
