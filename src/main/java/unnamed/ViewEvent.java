/*
 * Describes one user-interface action (its type, screen, element, time and on-screen rectangle)
 * and turns it into JSON. Label, flag, screen name and timestamp can be changed after
 * construction. Only VIEW events emit the label, flag and bounds.
 */
package unnamed;

import android.graphics.Rect;

import org.jcodec.AbstractMP4MuxerTrack;
import org.jcodec.JCodecUtil;
import org.json.JSONException;
import org.json.JSONObject;

class ViewEvent {
    public ViewEvent(ActionType type, String screenName, String elementId, long timestamp, Rect bounds) {
        this.type = type;
        this.screenName = screenName;
        this.elementId = elementId;
        this.timestamp = timestamp;
        this.bounds = bounds;
    }

    private ActionType type;
    private String screenName;
    private String elementId;
    private long timestamp;
    private Rect bounds;
    private String label;
    private boolean flagged;

    /**
     * Output to JSON object
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(AbstractMP4MuxerTrack.I(""), type.ordinal());
        json.put(JCodecUtil.I(""), timestamp);
        json.put(AbstractMP4MuxerTrack.I(""), elementId);
        json.put(JCodecUtil.I(""), screenName);

        // Label and flag are written together, and only when the label is non-blank; flagged
        // becomes 1 or 0.
        if (type == ActionType.VIEW) {
            if (!TextUtil.isBlank(label)) {
                json.put(AbstractMP4MuxerTrack.I(""), label);
                json.put(JCodecUtil.I(""), flagged ? 1 : 0);
            }
            // boundsToJson() returns null for unusable bounds, and org.json's put removes the key
            // rather than storing a null.
            json.put(AbstractMP4MuxerTrack.I(""), boundsToJson());
        }

        return json;
    }

    public ActionType getType() {
        return type;
    }

    /**
     * Converts corner coordinates to origin plus size: left 10, top 20, right 110 and bottom 70
     * give 10, 20, 100 and 50. Missing bounds or a zero width or height yield null.
     */
    private JSONObject boundsToJson() throws JSONException {
        if (bounds == null || bounds.width() == 0 || bounds.height() == 0)
            return null;
        JSONObject json = new JSONObject();
        json.put(JCodecUtil.I(""), bounds.left);
        json.put(AbstractMP4MuxerTrack.I(""), bounds.top);
        json.put(JCodecUtil.I(""), bounds.right - bounds.left);
        json.put(AbstractMP4MuxerTrack.I(""), bounds.bottom - bounds.top);
        return json;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The Boolean is unboxed, so passing null throws NullPointerException.
     */
    public void setFlagged(Boolean flagged) {
        this.flagged = flagged;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }
}
