/*
 * Robolectric tests that call the analytics SDK's view and touch helpers directly, with no SDK
 * running. One test lays out a list under a header and asks whether it is at its top or bottom.
 * One asks for a button's place among siblings that share one spot in a frame. One feeds a
 * two-finger detector synthetic MotionEvents from the touch helper below, and reads the pinch
 * distance its listener reports.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The analytics SDK's own view and touch helpers, called directly: the app leaves the SDK off.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkViewsTest {

    /**
     * Every view in these tests is built on Robolectric's application context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listBelowAHeaderTellsTopAndBottomInItsOwnCoordinates() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // A 100 px header pushes the list down to y 100..500 in the root, so list and root
        // coordinates differ by 100.
        root.addView(new View(context), new LinearLayout.LayoutParams(300, 100));
        ListView list = new ListView(context);
        // Resource id 0 is never inflated, because getView is overridden and builds each item
        // itself.
        list.setAdapter(new ArrayAdapter<Integer>(context, 0, new Integer[]{1, 2, 3}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View item = new View(context);
                // Each item is 150 px high and carries AbsListView.LayoutParams, the parameter
                // type ListView lays out its children with.
                item.setLayoutParams(new AbsListView.LayoutParams(300, 150));
                return item;
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(300, 400));
        // Measuring and laying out at exactly 300 x 500 makes the list create and place its
        // children; without this it has none to check.
        root.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 300, 500);

        // Items end at 150, 300 and 450 in a list 400 high: it shows its first item whole and the last one in part.
        assertTrue(ViewUtils.isAtTop(list));
        assertFalse(ViewUtils.isAtBottom(list));
    }

    @Test
    public void buttonsStackedOnOneSpotKeepTheirOrder() {
        // A FrameLayout puts all three buttons at its top-left corner, so only the order they were
        // added in tells them apart.
        FrameLayout frame = new FrameLayout(context);
        Button first = new Button(context);
        frame.addView(first);
        frame.addView(new Button(context));
        frame.addView(new Button(context));

        // The test expects "1" for the first-added button, counting only Button siblings.
        assertEquals("1", ViewUtils.describeHierarchy(first, false, ViewUtils.toClassList(Button.class)));
    }

    @Test
    public void pinchAfterACancelledGestureIsMeasuredFromItsOwnStart() {
        // The anonymous listener cannot assign a local, so it writes the last pinch distance into
        // this one-slot array.
        final int[] pinch = new int[1];
        TwoFingerGestureDetector detector = new TwoFingerGestureDetector(new GestureListener() {
            public void onRotate(float angle, short[] mPointerIds, MotionEvent event) {
            }

            public void onPinch(int distance, short[] mPointerIds, MotionEvent event) {
                pinch[0] = distance;
            }
        });
        detector.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        // The pointer index 1 goes into the action's index bits, so this marks the second finger
        // going down.
        detector.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 300));
        // Before the cancel, the fingers are 200 px apart. If the detector kept that start, the
        // later pinch would read 300 px instead of 450.
        detector.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 100, 300));

        // The next gesture's fingers start 50 px apart and end 500 px apart.
        detector.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        detector.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 150));
        detector.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 600));
        detector.onTouchEvent(touch(MotionEvent.ACTION_UP, 100));

        // Worked example: the fingers end 500 px apart and start 50 px apart, which gives 450 px,
        // converted to dp and cast to int.
        assertEquals((int) DisplayUnits.pxToDp(450), pinch[0]);
    }

    /** A touch event with a finger (ids 0, 1, ...) at each given x, all at y 100. */
    private static MotionEvent touch(int action, int... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids run 0, 1, ... in the same order as the pointer indexes.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the pointer count is the number of xs given.
        // Both precisions are 1, and meta state, button state, device, edge flags, source and
        // flags are all 0.
        return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
