// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the log of text and custom
// events of a session. Package unnamed adds none, so its lists stay empty until cleared.
package unnamed;

import org.json.JSONArray;

class EventLog {
    private static EventLog instance;
    private JSONArray textEvents = new JSONArray();
    private JSONArray customEvents = new JSONArray();

    static synchronized EventLog getInstance() {
        if (instance == null) {
            instance = new EventLog();
        }
        return instance;
    }

    synchronized JSONArray toTextEventsJson() {
        return textEvents;
    }

    synchronized JSONArray toCustomEventsJson() {
        return customEvents;
    }

    synchronized void clear() {
        textEvents = new JSONArray();
        customEvents = new JSONArray();
    }
}
