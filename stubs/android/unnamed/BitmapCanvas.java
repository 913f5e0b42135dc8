// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: a captured frame.
package unnamed;

import android.graphics.Bitmap;

class BitmapCanvas {
    private final Bitmap bitmap;

    BitmapCanvas(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    Bitmap getBitmap() {
        return bitmap;
    }
}
