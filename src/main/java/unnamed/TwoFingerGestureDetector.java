package unnamed;

import android.view.MotionEvent;

class TwoFingerGestureDetector {
    /**
     * True once both tracked fingers have been released and a gesture can be reported
     */
    private boolean rotating;
    /**
     * Our event listener
     */
    private GestureListener listener;
    /**
     * Position of second finger when the gesture ended
     */
    private float currentY2;
    /**
     * Position of second finger when the gesture ended
     */
    private float currentX2;
    /**
     * ID of first finger, or -1 if it is not tracked
     */
    private int pointerA;
    /**
     * ID of second finger, or -1 if it is not tracked
     */
    private int pointerB;
    /**
     * Position of first finger when the gesture ended
     */
    private float currentY1;
    /**
     * Position of first finger when the gesture ended
     */
    private float currentX1;
    /**
     * Position of down event on second finger
     */
    private float downY2;
    /**
     * Position of down event on second finger
     */
    private float downX2;
    /**
     * Position of first finger when the second finger went down
     */
    private float downY1;
    /**
     * Position of first finger when the second finger went down
     */
    private float downX1;
    /**
     * Touch point identifiers
     */
    private short[] pointerIds;

    /**
     * Creates a two-finger gesture detector
     */
    public TwoFingerGestureDetector(GestureListener listener) {
        this.listener = listener;
        pointerA = -1;
        pointerB = -1;
    }

    /**
     * Get difference in degrees between two vectors
     */
    private float angleBetween(float centerX, float centerY, float vector1X, float vector1Y, float vector2X, float vector2Y, float vector3X, float vector3Y) {
        final float angle1 = (float) Math.atan2(centerY - vector1Y, centerX - vector1X);
        final float angle2 = (float) Math.atan2(vector2Y - vector3Y, vector2X - vector3X);
        float angle = (float) Math.toDegrees(angle1 - angle2) % 360;
        if (angle < -180) {
            angle += 360;
        }
        if (angle > 180) {
            angle -= 360;
        }
        return angle;
    }

    /**
     * Compute distance between two points
     */
    private int distance(float x1, float y1, float x2, float y2) {
        final float dx = x1 - x2;
        final float dy = y1 - y2;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Update detector with an event from Android
     *
     * @return always false
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                rotating = false;
                // Remember the first finger
                pointerA = event.getPointerId(event.getActionIndex());
                pointerB = -1;
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Send events
                if (rotating) {
                    final float rotationChange = angleBetween(downX2, downY2, downX1, downY1, currentX2, currentY2, currentX1, currentY1);
                    final int pinchChange = (int) DisplayUnits.pxToDp(distance(currentX1, currentY1, currentX2, currentY2) - distance(downX1, downY1, downX2, downY2));
                    if (listener != null) {
                        if (Math.abs(rotationChange) > 30.0f) {
                            listener.onRotate(rotationChange, pointerIds, event);
                        }
                        if (Math.abs(pinchChange) > 40) {
                            listener.onPinch(pinchChange, pointerIds, event);
                        }
                    }
                }
                // Reset pointers and wait for next down
                pointerA = -1;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Second finger down: store start positions of both fingers
                if ((pointerB == -1) && (pointerA != -1)) {
                    pointerB = event.getPointerId(event.getActionIndex());
                    downX1 = event.getX(event.findPointerIndex(pointerA));
                    downY1 = event.getY(event.findPointerIndex(pointerA));
                    downX2 = event.getX(event.findPointerIndex(pointerB));
                    downY2 = event.getY(event.findPointerIndex(pointerB));
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // One of the tracked fingers up?
                final int released = event.getPointerId(event.getActionIndex());
                if ((released != pointerA) && (released != pointerB)) {
                    break;
                }
                pointerIds = new short[]{ScreenState.getInstance().getPointerId(pointerA), ScreenState.getInstance().getPointerId(pointerB)};
                // Store end positions of both fingers
                rotating = true;
                currentX1 = event.getX(event.findPointerIndex(pointerA));
                currentY1 = event.getY(event.findPointerIndex(pointerA));
                currentX2 = event.getX(event.findPointerIndex(pointerB));
                currentY2 = event.getY(event.findPointerIndex(pointerB));
                // Stop tracking both fingers
                pointerB = -1;
                pointerA = -1;
                break;
            }
        }
        return false;
    }
}
