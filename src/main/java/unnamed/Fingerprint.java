package unnamed;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.jcodec.AudioFormat;
import org.jcodec.H264Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Fingerprint {
    /**
     * Computed by hashing the item count, title, subtitle and items.
     */
    private String hash;
    private String title;
    private String subtitle;
    private List<String> items;

    private void computeHash() throws NoSuchAlgorithmException {
        final int arraySize = items != null ? items.size() : 0;
        final StringBuilder builder = new StringBuilder();
        builder.append(arraySize);
        if (title != null) {
            builder.append(title);
        }
        if (subtitle != null) {
            builder.append(subtitle);
        }
        if (items != null) {
            for (String item : items) {
                builder.append(item);
            }
        }
        hash = AudioFormat.I("") + TextUtil.hashString(builder.toString());
    }

    /**
     * Export fingerprint
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject obj = new JSONObject();
        final JSONArray array = new JSONArray();
        if (items != null) {
            for (String item : items) {
                array.put(item);
            }
        }
        obj.put(H264Utils.I(""), hash);
        obj.put(AudioFormat.I(""), title);
        obj.put(H264Utils.I(""), subtitle);
        obj.put(AudioFormat.I(""), array);
        return obj;
    }

    /**
     * Create a fingerprint
     *
     * @param title    Title, empty if null
     * @param subtitle Subtitle, empty if null
     * @param items    List of items
     */
    public Fingerprint(String title, String subtitle, List<String> items) throws NoSuchAlgorithmException {
        this.title = title;
        this.subtitle = subtitle;
        this.items = items;
        if (this.title == null) {
            this.title = "";
        }
        if (this.subtitle == null) {
            this.subtitle = "";
        }
        computeHash();
    }

    /**
     * Get the hash computed in the constructor
     *
     * @return the hash
     */
    public String getHash() {
        return hash;
    }

    /**
     * Retrieve the subtitle that was specified in the constructor
     *
     * @return empty string if subtitle was not specified
     */
    public String getSubtitle() {
        return subtitle;
    }
}
