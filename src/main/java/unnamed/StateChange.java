/*
 * Pairs an orientation with the elapsed milliseconds at which EventRecorder.recordState() saw it;
 * flush() uses that timestamp to decide whether the change is sent.
 */
package unnamed;

import org.jcodec.Edit;
import org.jcodec.HRDParameters;
import org.json.JSONException;
import org.json.JSONObject;

class StateChange {
    private long timestamp;

    public DeviceInfo.Orientation getState() {
        return state;
    }

    DeviceInfo.Orientation state;

    public StateChange(long timestamp, DeviceInfo.Orientation state) {
        this.timestamp = timestamp;
        this.state = state;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(Edit.I(""), getTimestamp());
        // The orientation is emitted as its enum ordinal.
        json.put(HRDParameters.I(""), state.ordinal());
        return json;
    }
}
