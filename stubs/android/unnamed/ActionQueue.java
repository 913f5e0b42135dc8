// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the queue of UI actions
// (ViewEvents) of a session, timed in ms into the session (EventRecorder.getElapsed).
package unnamed;

import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

class ActionQueue {
    private static ActionQueue instance;
    private final List<ViewEvent> events = new ArrayList<ViewEvent>();

    static synchronized ActionQueue getInstance() {
        if (instance == null) {
            instance = new ActionQueue();
        }
        return instance;
    }

    private static long now() {
        long elapsed = EventRecorder.getInstance().getElapsed();
        return elapsed < 0 ? 0 : elapsed;
    }

    synchronized void addEvent(ActionType type, String screenName, String elementId, Rect bounds) {
        events.add(new ViewEvent(type, screenName, elementId, now(), bounds));
    }

    /** Replaces the latest action of this type (or adds one when there is none). */
    synchronized void update(ActionType type, String screenName, String elementId, Rect bounds) {
        ViewEvent last = find(type);
        if (last != null) {
            events.remove(last);
        }
        addEvent(type, screenName, elementId, bounds);
    }

    /** The latest action of this type, or null. */
    synchronized ViewEvent find(ActionType type) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getType() == type) {
                return events.get(i);
            }
        }
        return null;
    }

    /** Queues a screen shown under this name. */
    synchronized void enqueue(String screenName) {
        addEvent(ActionType.SCREEN, screenName, null, null);
    }

    synchronized JSONArray toJson() throws JSONException {
        JSONArray json = new JSONArray();
        for (ViewEvent event : events) {
            json.put(event.toJson());
        }
        return json;
    }

    synchronized void clear() {
        events.clear();
    }
}
