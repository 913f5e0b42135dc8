// Stand-in for Crashlytics' init provider: only its nested check interface, which
// unnamed.CrashlyticsCollectionCheck implements.
package com.crashlytics.android;

import android.content.Context;

public class CrashlyticsInitProvider {
    /** Whether crash collection is enabled for the given context. */
    public interface a {
        boolean a(Context context);
    }
}
