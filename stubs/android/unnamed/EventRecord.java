// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: a custom event: its
// name, time (ms into the session) and parameters (null when none).
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

class EventRecord {
    private final String name;
    private final long timestamp;
    private final Map<String, Object> params;

    EventRecord(String name, long timestamp, Map<String, Object> params) {
        this.name = name;
        this.timestamp = timestamp;
        this.params = params;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("timestamp", timestamp);
        if (params != null) {
            json.put("params", new JSONObject(params));
        }
        return json;
    }

    Map<String, Object> getParams() {
        return params;
    }

    String getName() {
        return name;
    }
}
