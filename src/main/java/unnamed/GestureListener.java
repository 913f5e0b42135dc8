package unnamed;

import android.view.MotionEvent;

interface GestureListener {
    void onRotate(float angle, short[] mPointerIds, MotionEvent event);

    void onPinch(int distance, short[] mPointerIds, MotionEvent event);
}
