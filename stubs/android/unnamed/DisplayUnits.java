// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: unit conversion of screen
// distances.
package unnamed;

import android.content.res.Resources;

class DisplayUnits {
    static float pxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }
}
