/*
 * Collects one recording's analytics data and writes it out as a single JSON payload. start() sets
 * the time base and the orientation baseline. While started, recordState() queues orientation
 * changes and track() buffers named events with cleaned parameters, both stamped with
 * getElapsed(). flush() gathers these buffers and the resource, action, text, custom and touch
 * data held by other singletons, adds session, user, location, extras and any crash attachment,
 * and hands the text to FileCache. It always ends with reset(true), which empties every buffer.
 */
package unnamed;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jcodec.Box;
import org.jcodec.NIOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventRecorder {
    private static EventRecorder instance;

    /**
     * Lazily creates the single shared recorder; the method lock keeps two threads from each
     * building an instance on first use.
     */
    public static synchronized EventRecorder getInstance() {
        if (instance == null)
            instance = new EventRecorder();
        return instance;
    }
    private EventRecorder() { }

    private String userId;

    private String sessionId;

    /**
     * Uptime in milliseconds captured by start(); zero means no start since the last reset, which
     * getElapsed() reports as -1.
     */
    private long elapsed;

    private boolean started = false;

    /**
     * Sent as-is in the payload; start() clears it and setLimited() sets it.
     */
    private boolean limited = false;

    /**
     * Optional crash report added to the next payload; start() clears it, reset() does not.
     */
    private CrashReport attachment = null;

    /**
     * Must run before recordState() has any effect; it also discards a limited flag or attachment
     * left from a previous recording.
     */
    public void start() {
        elapsed = DeviceInfo.getUptimeMillis();
        started = true;
        limited = false;
        attachment = null;

        // If the keyboard is already showing when recording begins, a KEYBOARD action is queued so
        // the initial state is captured; which of two values it carries depends on whether the
        // keyboard is fullscreen.
        if (KeyboardMonitor.getInstance().isKeyboardVisible()) {
            // record the current keyboard state
            ActionQueue.getInstance().addEvent(ActionType.KEYBOARD, KeyboardMonitor.getInstance().isFullscreen() ? NIOUtils.I("") : Box.I(""), null, null);
        }

        // initialize the state
        state = DeviceInfo.getOrientation();
    }

    /**
     * If building or saving the JSON throws, the finally block still resets every buffer, so data
     * gathered since start() is dropped rather than retried.
     */
    public void flush() throws IOException, JSONException {
        try {
            long timestamp = getElapsed();
            // getElapsed() returns -1 when no time base exists; the payload clamps that to 0.
            if (timestamp < 0)
                timestamp = 0;

            // get resource and view events
            JSONArray resourceEvents = ResourceQueue.getInstance().toJson();
            JSONArray viewEvents = ActionQueue.getInstance().toJson();
            JSONArray textEvents = EventLog.getInstance().toTextEventsJson();
            JSONArray customEvents = EventLog.getInstance().toCustomEventsJson();

            JSONArray platformEvents = new JSONArray();

            // Copying under the events lock keeps track() from appending while the list is walked.
            synchronized (events) {
                for (EventRecord event : events) {
                    platformEvents.put(event.toJson());
                }
            }

            JSONArray pendingStatesJson = new JSONArray();
            synchronized (pendingStates) {
                // flush only the changes older than 2 seconds
                for (StateChange change : pendingStates) {
                    // Only changes more than 2000 ms older than the flush time are sent. At a
                    // flush time of 10000, a change at 7500 (gap 2500) is included, while one at
                    // 8500 (gap 1500) is only logged and then discarded by reset(true).
                    if (timestamp - change.getTimestamp() > 2_000) {
                        pendingStatesJson.put(change.toJson());
                    } else {
                        Logger.log(NIOUtils.I("") + change.toJson(), 1);
                    }
                }
            }

            // create the payload
            JSONObject json = new JSONObject();
            // The orientation goes out as its enum ordinal, so reordering the Orientation
            // constants changes the numbers sent; this is the baseline from start(), not the
            // latest pending change.
            json.put(Box.I(""), state.ordinal());
            json.put(NIOUtils.I(""), this.limited);
            json.put(Box.I(""), timestamp);
            json.put(NIOUtils.I(""), AppConfig.getInstance().getVideoEnabled());
            json.put(Box.I(""), platformEvents);
            json.put(NIOUtils.I(""), textEvents);
            json.put(Box.I(""), customEvents);
            json.put(NIOUtils.I(""), resourceEvents);
            json.put(Box.I(""), viewEvents);
            json.put(NIOUtils.I(""), pendingStatesJson);
            // Session id, location, user id, touch data, extras and attachment are each added only
            // when present or enabled.
            if (!TextUtil.isBlank(sessionId)) {
                json.put(Box.I(""), sessionId);
            }
            if (location != null) {
                json.put(NIOUtils.I(""), location.toJson());
            }

            if (!TextUtil.isBlank(userId)) {
                json.put(Box.I(""), userId);
            }
            if (AppConfig.getInstance().getAlertsEnabled()) {
                json.put(NIOUtils.I(""), TouchTracker.getInstance().toJson());
            }
            if (AppConfig.getInstance().getExtras() != null) {
                json.put(Box.I(""), AppConfig.getInstance().getExtras());
            }
            if (attachment != null) {
                json.put(NIOUtils.I(""), attachment.toJson());
            }
            Logger.log(Box.I("") + json, 1);
            FileCache.saveFileIfAbsent(json.toString(), AppConfig.getInstance().getServerUrl());
        } finally {
            reset(true);
        }
    }

    /**
     * Zeroes the time base and clears started, the pending orientation changes and the touch,
     * resource, action and text/custom stores. Tracked events are kept unless includePlatform is
     * true, as flush() passes.
     */
    public void reset(boolean includePlatform) {
        elapsed = 0;
        started = false;
        synchronized (pendingStates) {
            pendingStates.clear();
        }
        TouchTracker.getInstance().clear();
        ResourceQueue.getInstance().clear();
        ActionQueue.getInstance().clear();
        EventLog.getInstance().clear();

        if (includePlatform) {
            clearEvents();
        }
    }

    public void clearEvents() {
        synchronized (events) {
            events.clear();
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void setLimited(boolean limited) {
        this.limited = limited;
    }

    public boolean getLimited() {
        return this.limited;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setAttachment(CrashReport attachment) {
        this.attachment = attachment;
    }

    private DeviceInfo.Orientation state = DeviceInfo.Orientation.DEFAULT;

    /**
     * Orientation changes recorded since start(), in order, guarded by their own lock.
     */
    private List<StateChange> pendingStates = new ArrayList<>();

    /**
     * Queues a change only when started and when newState differs from the latest known
     * orientation: the last pending change, or the baseline if none is pending. Repeating an
     * orientation adds nothing, and the baseline field is not updated here.
     */
    public void recordState(DeviceInfo.Orientation newState) {
        if (!started)
            return;

        synchronized (pendingStates) {
            DeviceInfo.Orientation oldState = pendingStates.isEmpty() ? state : pendingStates.get(pendingStates.size() - 1).getState();
            if (newState != oldState) {
                Logger.log(Box.I("") + newState, 1);
                long nowMillis = getElapsed();
                pendingStates.add(new StateChange(nowMillis < 0 ? 0 : nowMillis, newState));
            }
        }
    }

    /**
     * Milliseconds since the active time base, or -1 when that base is zero. With video enabled
     * the base is ScreenRecorder's elapsed-time value, otherwise the uptime saved by start(). For
     * example, a base of 12000 with uptime 15000 gives 3000.
     */
    public long getElapsed() {
        return AppConfig.getInstance().getVideoEnabled()
                ? (ScreenRecorder.getInstance().getElapsedTime() == 0 ? -1 : DeviceInfo.getUptimeMillis() - ScreenRecorder.getInstance().getElapsedTime())
                : (elapsed == 0 ? -1 : DeviceInfo.getUptimeMillis() - elapsed);
    }

    /**
     * Tracked events awaiting flush(); every access synchronizes on this list.
     */
    private List<EventRecord> events = new ArrayList<>();
    /**
     * Rejects a blank name, then keeps only entries whose key is non-blank and whose value passes
     * isValidValue(). Null becomes an empty string, a URL its string form, a Date goes through
     * TextUtil.formatDate and a Boolean becomes "true" or "false"; Integer, Double, Float and
     * String pass unchanged.
     */
    public void track(String name, Map<String, Object> params) {
        if (TextUtil.isBlank(name)) {
            Logger.log(NIOUtils.I(""), 3);
            return;
        }

        String paramsStr = Box.I("");
        // This first pass only builds the log text from non-null values; the filtering happens in
        // the loop below.
        if (params != null && !params.isEmpty()) {
            StringBuilder sb = new StringBuilder(params.size());
            for (Object value : params.values()) {
                if (value != null) {
                    sb.append(value.toString() + NIOUtils.I(""));
                }
            }
            paramsStr += sb.toString();
        }
        Logger.log(Box.I("") + name + paramsStr, 1);

        Map<String, Object> processedParams = new HashMap<>();

        if (params != null && !params.isEmpty()) {
            // process each parameter
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object value = entry.getValue();

                // check keys
                if (TextUtil.isBlank(entry.getKey())) {
                    Logger.log(NIOUtils.I("") + name + Box.I(""), 3);
                    continue;
                }

                // check values
                if (!isValidValue(value)) {
                    Logger.log(NIOUtils.I("") + entry.getKey() + Box.I("") + name + NIOUtils.I(""), 3);
                    continue;
                }

                // handle nulls
                if (value == null)
                    value = "";

                // convert URLs
                if (value.getClass().equals(URL.class))
                    value = ((URL) value).toString();

                // convert date
                if (value.getClass().equals(Date.class)) {
                    value = TextUtil.formatDate((Date) value);
                }

                if (value.getClass().equals(Boolean.class))
                    value = value.toString().toLowerCase();

                processedParams.put(entry.getKey(), value);
            }
        }

        // A record whose parameters were all rejected stores null instead of an empty map, so it
        // counts as one unit toward the window.
        Map<String, Object> recordParams = processedParams.isEmpty() ? null : processedParams;
        long now = getElapsed();
        if (now < 0) {
            now = 0;
        }
        EventRecord record = new EventRecord(name, now, recordParams);

        int size = 1;
        if (record.getParams() != null) {
            size = record.getParams().size();
        }
        // A positive window size caps the total units held. With a window of 10 and 8 units
        // stored, an event with 3 parameters would reach 11, so it is dropped with a warning; a
        // window of 0 or less means no cap.
        if (AppConfig.getInstance().getWindowSize() > 0 && countEvents() + size > AppConfig.getInstance().getWindowSize()) {
            Logger.log(Box.I("") + record.getName() + NIOUtils.I(""), 3);
        } else {
            synchronized (events) {
                events.add(record);
            }
        }
    }

    /**
     * One unit per parameterless event, otherwise one per parameter.
     */
    private int countEvents() {
        synchronized (events) {
            int count = 0;
            for (EventRecord record : events) {
                if (record.getParams() == null) {
                    count++;
                } else {
                    count += record.getParams().size();
                }
            }
            return count;
        }
    }

    /**
     * Matches exact classes only, so a Long, a Short or a subclass of Date is rejected and its
     * entry skipped. NaN and infinite Double or Float values are rejected too; null is accepted.
     */
    private boolean isValidValue(Object value) {
        if (value == null)
            return true;

        if (value.getClass().equals(Double.class)) {
            return !(Double.isNaN((Double) value) || Double.isInfinite((Double) value));
        }
        if (value.getClass().equals(Float.class)) {
            return !(Float.isNaN((Float) value) || Float.isInfinite((Float) value));
        }

        if (value.getClass().equals(Integer.class)) {
            return true;
        }

        if (value.getClass().equals(String.class)) {
            return true;
        }

        if (value.getClass().equals(Date.class)) {
            return true;
        }

        if (value.getClass().equals(URL.class)) {
            return true;
        }

        if (value.getClass().equals(Boolean.class)) {
            return true;
        }

        return false;
    }

    /**
     * Optional location written into each payload while set; reset() does not clear it.
     */
    private LocationInfo location;

    public void setLocation(LocationInfo location) {
        this.location = location;
    }
}
