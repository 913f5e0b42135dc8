// Stand-in for Google Play services Maps: a marker image, held either as a bitmap or as a
// drawable resource id (0 when it is a bitmap).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * The getters exist only here; the library's descriptor is opaque.
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getResourceId() {
        return resourceId;
    }
}
