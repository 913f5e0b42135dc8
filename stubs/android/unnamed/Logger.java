// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the SDK's log, written to
// logcat under the tag "Appsee". Messages below the current level are dropped (1 verbose, 2 info,
// 3 error).
package unnamed;

import android.util.Log;

class Logger {
    private static final String TAG = "Appsee";
    private static int level = 2;
    private static boolean debug;

    static void log(String msg, int msgLevel) {
        if (msgLevel < level) return;
        Log.println(msgLevel <= 1 ? Log.DEBUG : msgLevel == 2 ? Log.INFO : Log.ERROR, TAG, msg);
    }

    static void logError(String msg, int msgLevel) {
        if (msgLevel < level) return;
        Log.e(TAG, msg);
    }

    static int getLevel() {
        return level;
    }

    static void setLevel(int newLevel) {
        level = newLevel;
    }

    static void setDebug(boolean enabled) {
        debug = enabled;
    }

    /** The SDK saves logcat to its upload; nothing is uploaded from this host, so nothing is kept. */
    static void captureLogcat() {
    }
}
