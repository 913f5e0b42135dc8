/*
 * Holds one position fix (latitude, longitude, altitude and accuracy) and serializes it for the
 * payload that EventRecorder.flush() builds.
 */
package unnamed;

import org.jcodec.BitReader;
import org.jcodec.HRDParameters;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationInfo {
    public LocationInfo(double latitude, double longitude, float altitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
    }

    private double latitude;
    private double longitude;
    private float altitude;
    private float accuracy;

    /**
     * The two doubles and the two floats go into the object as JSON numbers.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(BitReader.I(""), latitude);
        json.put(HRDParameters.I(""), longitude);
        json.put(BitReader.I(""), altitude);
        json.put(HRDParameters.I(""), accuracy);
        return json;
    }
}
