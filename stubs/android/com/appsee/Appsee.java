// Stand-in for the Appsee analytics SDK's public facade: no session is recorded or uploaded from
// this host, so the calls do nothing.
package com.appsee;

import android.view.View;

public class Appsee {
    /** Suffix of the SDK's cache folder name. */
    public static final String FOLDER_SUFFIX = "appsee";

    public static void start(String apiKey) {
    }

    public static void setUserId(String userId) {
    }

    public static void markViewAsSensitive(View view) {
    }
}
