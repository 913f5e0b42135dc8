// Stand-in for Google Analytics (Play services): a tracker that keeps its screen name and sends
// nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Sends nothing, where the library dispatches the hit along with the screen name set on the
     * tracker.
     */
    public void send(Map<String, String> hit) {
    }
}
