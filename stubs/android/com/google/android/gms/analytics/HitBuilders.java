// Stand-in for Google Analytics (Play services): builds the parameters of a hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        public ScreenViewBuilder() {
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            // The library stores the hit type under the key "&t", not "hitType".
            hit.put("hitType", "screenview");
            return hit;
        }
    }
}
