// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: a crash attached to a
// session. No crashes are captured on this host, so a report carries no fields.
package unnamed;

import org.json.JSONObject;

class CrashReport {
    JSONObject toJson() {
        return new JSONObject();
    }
}
