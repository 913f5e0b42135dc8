// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the touches of a session.
// No touches are captured on this host, so its list stays empty.
package unnamed;

import org.json.JSONArray;

class TouchTracker {
    private static TouchTracker instance;
    private JSONArray touches = new JSONArray();

    static synchronized TouchTracker getInstance() {
        if (instance == null) {
            instance = new TouchTracker();
        }
        return instance;
    }

    synchronized JSONArray toJson() {
        return touches;
    }

    synchronized void clear() {
        touches = new JSONArray();
    }
}
