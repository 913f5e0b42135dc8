// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the SDK's error report,
// written to logcat (nothing is sent).
package unnamed;

import android.util.Log;

class ErrorLogger {
    private static final String TAG = "Appsee";

    /** The log mode that turns on debug logging; a constant of unnamed.Mode. */
    static final class Mode {
        static final unnamed.Mode DEBUG = unnamed.Mode.DEBUG;
    }

    static void log(String msg) {
        Log.e(TAG, msg);
    }

    static void report(Exception e, String msg) {
        Log.e(TAG, msg, e);
    }

    static void logException(Exception e, String msg) {
        Log.e(TAG, msg, e);
    }
}
