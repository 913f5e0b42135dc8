// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the resources (images) of
// a session. None are captured on this host, so its list stays empty.
package unnamed;

import org.json.JSONArray;

class ResourceQueue {
    private static ResourceQueue instance;
    private JSONArray resources = new JSONArray();

    static synchronized ResourceQueue getInstance() {
        if (instance == null) {
            instance = new ResourceQueue();
        }
        return instance;
    }

    synchronized JSONArray toJson() {
        return resources;
    }

    synchronized void clear() {
        resources = new JSONArray();
    }
}
