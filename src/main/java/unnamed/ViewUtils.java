/*
 * Classifies Android views by their class and finds views in a window's view tree by class, by
 * parent chain or by screen point. A static initializer fills shared class lists from fixed
 * framework classes and from groups of classes loaded by name for each ViewCategory. The category
 * and class checks, the ancestor searches and describeHierarchy read those lists afterwards. Hit
 * testing turns a touch event into screen coordinates and walks the tree from the last child
 * backwards, and the visibility checks reuse that walk at a view's corners. Other helpers rotate
 * points and rectangles to the device orientation, describe or dump views as text, and order views
 * by window type and focus.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jcodec.Rational;
import org.jcodec.ScalingMatrix;

/**
 * All members are static, so the class lists built at class initialisation are shared by every
 * caller and are never rebuilt.
 */
class ViewUtils {
    // Window type used for views whose window is not known
    private static int defaultWindowType = 10000;

    /**
     * Filled once by the static initializer and never cleared; lookups test membership or
     * assignability, so duplicate entries do not change any result.
     */
    private static List<Class<?>> clickableClasses;
    private static List<Class<?>> scrollableClasses;
    private static List<Class<?>> buttonClasses;
    /**
     * Maps each category to the classes whose names could be loaded; a category stays present as a
     * key even when its list is empty.
     */
    private static HashMap<ViewCategory, List<Class<?>>> classGroups;

    static {
        // Any exception here is logged rather than rethrown, so the class still initialises, but
        // the lists then hold only what was added before the failure.
        try {
            clickableClasses = new ArrayList<Class<?>>();
            scrollableClasses = new ArrayList<Class<?>>();
            buttonClasses = new ArrayList<Class<?>>();
            classGroups = new HashMap<ViewCategory, List<Class<?>>>();

            scrollableClasses.add(AbsListView.class);
            scrollableClasses.add(ScrollView.class);

            clickableClasses.add(AbsListView.class);
            clickableClasses.add(SeekBar.class);
            clickableClasses.add(Button.class);
            clickableClasses.add(ImageButton.class);
            clickableClasses.add(EditText.class);
            clickableClasses.add(TabWidget.class);

            // Must run before the addAll calls below, because they read classGroups by category; a
            // category with no key would make get return null and addAll throw, which the catch
            // then logs.
            initClassGroups();

            clickableClasses.addAll(classGroups.get(ViewCategory.BUTTON));
            clickableClasses.addAll(classGroups.get(ViewCategory.SCROLLING));
            clickableClasses.addAll(classGroups.get(ViewCategory.CONTAINER));
            clickableClasses.addAll(classGroups.get(ViewCategory.TEXT));
            clickableClasses.addAll(classGroups.get(ViewCategory.SELECTION));
            clickableClasses.addAll(classGroups.get(ViewCategory.CHECKABLE));
            clickableClasses.addAll(classGroups.get(ViewCategory.MENU));


            // buttonClasses feeds isOfKnownType, describeKnown and getButtonClasses; unlike
            // clickableClasses it leaves out the SCROLLING and CONTAINER groups and the list, text
            // and tab classes.
            buttonClasses.add(Button.class);
            buttonClasses.add(ImageButton.class);

            buttonClasses.addAll(classGroups.get(ViewCategory.BUTTON));
            buttonClasses.addAll(classGroups.get(ViewCategory.SELECTION));
            buttonClasses.addAll(classGroups.get(ViewCategory.CHECKABLE));
            buttonClasses.addAll(classGroups.get(ViewCategory.TEXT));
            buttonClasses.addAll(classGroups.get(ViewCategory.MENU));

        } catch (Exception ex) {
            ErrorLogger.logException(ex, ScalingMatrix.I(""));
        }
    }

    private static void initClassGroups() {
        // Names are resolved when the class loads, so a category whose classes are absent from the
        // running app ends up with fewer or no entries.
        HashMap<ViewCategory, String[]> names = new HashMap<ViewCategory, String[]>();

        names.put(ViewCategory.TEXT, new String[]{
                Rational.I(""),
                ScalingMatrix.I("")
        });

        names.put(ViewCategory.CHECKABLE, new String[]{
                Rational.I(""),
                ScalingMatrix.I("")
        });

        names.put(ViewCategory.SELECTION, new String[]{
                Rational.I("")
        });

        names.put(ViewCategory.CONTAINER, new String[]{
                ScalingMatrix.I("")
        });

        names.put(ViewCategory.BUTTON, new String[]{
                Rational.I(""),
                ScalingMatrix.I("")
        });

        names.put(ViewCategory.SCROLLING, new String[]{
                Rational.I(""),
                ScalingMatrix.I("")
        });

        names.put(ViewCategory.NAVIGATION, new String[]{
                Rational.I(""),
                ScalingMatrix.I("")
        });

        names.put(ViewCategory.MENU, new String[]{
                Rational.I("")
        });

        // Categories already present in classGroups are skipped. Names that fail to load come back
        // as the UnknownClass marker and are dropped. For example, a category with two names of
        // which only one loads gets a one-element list.
        for (ViewCategory category : names.keySet()) {
            if (!classGroups.containsKey(category)) {
                List<Class<?>> classes = new ArrayList<Class<?>>();
                for (String typeName : names.get(category)) {
                    Class<?> klass = forName(typeName);
                    if (klass != null && klass != UnknownClass.class) {
                        classes.add(klass);
                    }
                }

                classGroups.put(category, classes);
            }
        }
    }

    /**
     * Calls a method on the list view by reflection, passing the position minus the list's top
     * edge in window coordinates, and unboxes the result as an Integer. For example, position 5
     * with top 2 passes 3. Any failure, including a null or non-Integer result, is logged with the
     * list's class name and yields -1.
     */
    public static int offsetOfItem(AbsListView listView, int position) {
        try {
            int top = getWindowBounds(listView).top;
            return (Integer) ReflectionUtils.invokeMethod(listView, Rational.I(""), 1, new Object[]{position - top});

        } catch (Exception e) {
            ErrorLogger.logException(e, ScalingMatrix.I("") + listView.getClass().getName());
            return -1;
        }
    }

    /**
     * Uses isInstance, so subclasses of a group's classes match as well; a null view matches
     * nothing.
     */
    public static boolean isInGroup(ViewCategory category, View v) {
        for (Class<?> klass : classGroups.get(category)) {
            if (klass.isInstance(v)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike offsetOfItem, reflection failures here propagate to the caller; only a null view
     * short-circuits to null.
     */
    public static MenuItem getMenuItem(View v) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (v == null) {
            return null;
        }

        return (MenuItem) ReflectionUtils.invokeMethod(v, ScalingMatrix.I(""), null, new Object[0]);
    }

    /**
     * Returns the UnknownClass marker instead of null when the class is not found; other errors
     * raised by Class.forName, such as linkage errors, still propagate.
     */
    private static Class<?> forName(String typeName) {
        Class<?> klass = UnknownClass.class;
        try {
            klass = Class.forName(typeName);
        } catch (ClassNotFoundException e) { }
        return klass;
    }

    /**
     * Returns the outermost scrollable view on the parent chain, including the view itself,
     * because findMatchingAncestor keeps replacing its match as it climbs.
     */
    public static View findScrollableAncestor(View view) {
        return findMatchingAncestor(view, scrollableClasses, null);
    }

    /**
     * True only for views in the BUTTON or SCROLLING groups; membership in the wider clickable
     * list is not enough.
     */
    public static boolean isTappable(View v) {
        if (v == null) {
            return false;
        }

        return isInGroup(ViewCategory.BUTTON, v)
                || isInGroup(ViewCategory.SCROLLING, v);
    }

    /**
     * Returns the nearest match, the view itself included, since findAncestorInList stops at the
     * first class hit while climbing.
     */
    public static View findClickableAncestor(View view) {
        if (view == null) {
            return null;
        }

        return findAncestorInList(view, clickableClasses);
    }

    /**
     * x and y are screen coordinates, matching getScreenBounds, which findTouchTarget tests
     * against.
     */
    private static View findViewAt(View view, int x, int y) {
        View match = null;
        // Without premium, look for a clickable target first and then its deepest view at the point
        if (!AppConfig.getInstance().getPremium()) {
            View v = findTouchTarget(view, x, y, false);
            if (v != null) {
                match = findTouchTarget(v, x, y, true);
            }
        }

        // Falls back to the plain deepest-shown-view search when premium is on or no enabled,
        // clickable view lies under the point.
        if (match == null) {
            match = findTouchTarget(view, x, y, true);
        }

        return match;
    }

    /**
     * Event coordinates are relative to root, so root's screen origin is added; for example, a
     * touch at (100, 200) on a root placed at screen (0, 75) is searched at (100, 275). The short
     * casts wrap any value outside -32768 to 32767.
     */
    public static View findViewAtEvent(final MotionEvent event, final View root) {
        short x = (short) event.getX(event.getActionIndex());
        short y = (short) event.getY(event.getActionIndex());
        Rect screenBounds = getScreenBounds(root);

        x += screenBounds.left;
        y += screenBounds.top;

        return findViewAt(root, x, y);
    }

    /**
     * Walks parents with equals until it finds the ancestor, or stops at a null parent or one that
     * is not a View, such as the window's root parent.
     */
    private static boolean isDescendant(View view, View ancestor) {
        while (true) {
            if (view == null) {
                return false;
            }
            if (view.equals(ancestor)) {
                return true;
            }

            ViewParent viewParent = view.getParent();
            if (viewParent == null || !(viewParent instanceof View)) {
                return false;
            }

            view = (View) viewParent;
        }
    }

    /**
     * defaultValue carries the highest match found so far down the recursion; it is returned
     * unchanged when nothing on the remaining chain matches.
     */
    private static View findMatchingAncestor(View view, List<Class<?>> types, View defaultValue) {
        View v = defaultValue;
        if (view == null) {
            return defaultValue;
        }

        for (Class<?> type : types) {
            if (type.isAssignableFrom(view.getClass())) {
                v = view;
            }
        }

        ViewParent viewParent = view.getParent();
        // Climbs while the parent is a View. At the top the last match is returned, so a higher
        // matching ancestor replaces a lower one.
        return viewParent instanceof View && view != null ? findMatchingAncestor((View)viewParent, types, v) : v;
    }

    /**
     * Finds the deepest shown view under the given screen point.
     *
     * @param fastScan If true, any shown view counts; otherwise only enabled, clickable views
     */
    private static View findTouchTarget(View view, int x, int y, boolean fastScan) {
        // A hidden view, or one whose screen rectangle misses the point, prunes its whole subtree
        // without visiting any children.
        if (view == null || !view.isShown()) {
            return null;
        }

        Rect screenBounds = getScreenBounds(view);
        if (!containsPoint(screenBounds, x, y)) {
            return null;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried from last to first because later children are drawn over earlier
            // ones by default, so the first hit is the topmost view at the point.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View v = findTouchTarget(group.getChildAt(i), x, y, fastScan);
                if (v != null) {
                    return v;
                }
            }
        }

        // A group is returned only when none of its children matched. With fastScan false, a
        // covering group that is not clickable yields null for its subtree even though it contains
        // the point.
        if (fastScan || view.isEnabled() && view.isClickable()) {
            return view;
        }

        return null;
    }

    /**
     * Depth-first search that compares fully qualified class names without regard to case,
     * starting with the view itself.
     */
    public static boolean containsClassName(View view, String className) {
        if (view == null) {
            return false;
        }

        if (view.getClass().getName().equalsIgnoreCase(className)) {
            return true;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsClassName(group.getChildAt(i), className)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static View findAncestorOfClass(View view, Class<?> type) {
        List<Class<?>> types = new ArrayList<Class<?>>(1);
        types.add(type);
        return findAncestorInList(view, types);
    }

    /**
     * Returns on the first assignable type, so the nearest matching view on the parent chain wins;
     * null when the chain ends without a match.
     */
    private static View findAncestorInList(View view, List<Class<?>> types) {
        if (view == null) {
            return null;
        }

        for (Class<?> type : types) {
            if (type.isAssignableFrom(view.getClass())) {
                return view;
            }
        }

        ViewParent viewParent = view.getParent();
        return viewParent instanceof View && view != null ? findAncestorInList((View)viewParent, types) : null;
    }

    public static void logViewTree(View node, boolean toFile, boolean logToConsole) {
        // The whole dump is built even when toFile is false; console lines are written during the
        // walk, one per view.
        String log = dumpViewTree(node, "", logToConsole);

        if (toFile) {
            FileCache.appendLog(log);
        }
    }

    /**
     * Unlike findClickableAncestor, this goes by runtime state, so the view must be shown, enabled
     * and clickable rather than of a listed class.
     */
    public static View findClickableParent(View v) {
        if (v == null) {
            return null;
        }
        if (v.isShown() && v.isEnabled() && v.isClickable()) {
            return v;
        }
        ViewParent p = v.getParent();
        return p instanceof View && v != null ? findClickableParent((View) p) : null;
    }

    /**
     * Pre-order walk in which each child level gets the parent's indent plus a fixed suffix. A
     * view whose describeView throws contributes the text "null", because string concatenation
     * renders a null reference that way.
     */
    private static String dumpViewTree(View view, String indent, boolean logToConsole) {
        if (view == null) {
            return "";
        }

        String tree = describeView(view);
        tree = indent + tree;
        if (logToConsole) {
            Log.d("", tree);
        }
        tree += Rational.I("");

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                tree += dumpViewTree(child, indent + ScalingMatrix.I(""), logToConsole);
            }
        }

        return tree;
    }

    /**
     * Maps a point using the screen size's numerator and denominator. For example, with numerator
     * 1080 and denominator 1920, (100, 300) becomes (780, 100) under ROTATION_90 and (980, 1620)
     * under ROTATION_180. Any other orientation value returns the point unchanged.
     */
    public static Point rotatePoint(Point point) {
        Orientation ori = DeviceInfo.getOrientation();

        Fraction screenSize = DeviceInfo.getScreenSize();
        if (ori == Orientation.ROTATION_0) {
            return point;
        } else if (ori == Orientation.ROTATION_180) {
            return new Point(screenSize.numerator - point.x, screenSize.denominator - point.y);
        } else if (ori == Orientation.ROTATION_90) {
            return new Point(screenSize.numerator - point.y, point.x);
        } else if (ori == Orientation.ROTATION_270) {
            return new Point(point.y, screenSize.denominator - point.x);
        }

        return point;
    }

    /**
     * The element type is unchecked, so a T that does not fit the collected views fails with
     * ClassCastException only when an element is used.
     */
    public static <T extends View> List<T> findAllOfTypes(View parent, List<Class<?>> klasses) {
        return collectOfTypes(parent, klasses, new ArrayList<T>());
    }

    /**
     * The origin comes from the window location but the size from the visible rectangle, so a
     * clipped view gets its full top-left corner with only its visible width and height. A null
     * view gives an empty Rect.
     */
    public static Rect getWindowBounds(View v) {
        Rect bounds = new Rect();
        int[] xy = new int[2];

        if (v == null) {
            return bounds;
        }

        v.getGlobalVisibleRect(bounds);
        v.getLocationInWindow(xy);
        return new Rect(xy[0], xy[1], xy[0] + bounds.width(), xy[1] + bounds.height());
    }

    /**
     * Edges are inclusive, so (0, 0, 10, 10) contains (10, 10). Empty or inverted rectangles never
     * contain any point.
     */
    private static boolean containsPoint(Rect bounds, int x, int y) {
        boolean b1 = bounds.left < bounds.right;
        boolean b2 = bounds.top < bounds.bottom;
        boolean b3 = bounds.left <= x && x <= bounds.right;
        boolean b4 = bounds.top <= y && y <= bounds.bottom;
        return b1 && b2 && b3 && b4;
    }

    public static String rectToString(Rect bounds) {
        return String.format(Rational.I(""), bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    /**
     * Rectangles under one pixel in either size give null. For example, with denominator 1920
     * under ROTATION_270, (10, 20, 110, 220) becomes (20, 1810, 220, 1910).
     */
    public static Rect rotateRect(Rect bounds) {
        if (bounds == null) {
            return null;
        }

        if (bounds.width() < 1 || bounds.height() < 1) {
            return null;
        }

        Orientation ori = DeviceInfo.getOrientation();
        Fraction screenSize = DeviceInfo.getScreenSize();
        if (ori == Orientation.ROTATION_0) {
            return bounds;
        } else if (ori == Orientation.ROTATION_180) {
            return new Rect(screenSize.numerator - bounds.right, screenSize.denominator - bounds.bottom, screenSize.numerator - bounds.left, screenSize.denominator - bounds.top);
        } else if (ori == Orientation.ROTATION_90) {
            return new Rect(screenSize.numerator - bounds.bottom, bounds.left, screenSize.numerator - bounds.top, bounds.right);
        } else if (ori == Orientation.ROTATION_270) {
            return new Rect(bounds.top, screenSize.denominator - bounds.right, bounds.bottom, screenSize.denominator - bounds.left);
        }

        return bounds;
    }

    /**
     * Same construction as getWindowBounds but anchored on the screen, which is the coordinate
     * space the hit testing and getPositionAmong work in.
     */
    public static Rect getScreenBounds(View v) {
        Rect bounds = new Rect();
        int[] xy = new int[2];

        if (v == null) {
            return bounds;
        }

        v.getGlobalVisibleRect(bounds);
        v.getLocationOnScreen(xy);
        return new Rect(xy[0], xy[1], xy[0] + bounds.width(), xy[1] + bounds.height());
    }

    /**
     * Returns the first view in list order that is shown and has a nonzero width and height, or
     * null for a null or empty list.
     */
    public static <T extends View> T firstVisible(List<T> views) {
        if (views != null && !views.isEmpty()) {
            for (T v : views) {
                if (v.isShown() && v.getWidth() > 0 && v.getHeight() > 0) {
                    return v;
                }
            }
        }

        return null;
    }

    /**
     * Builds one line from the class name, id, screen bounds and the shown, clickable and enabled
     * flags. Text views also get their text after two replacement passes. Any exception returns
     * null instead of propagating.
     */
    public static String describeView(View view) {
        if (view == null) {
            return "";
        }

        try {
            String text = null;
            if (view instanceof TextView) {
                text = Rational.I("") + ((TextView) view).getText().toString() + ScalingMatrix.I("");
                text = text.replace(Rational.I(""), ScalingMatrix.I(""));
                text = text.replace(Rational.I(""), ScalingMatrix.I(""));
            }

            return view.getClass().getName() + Rational.I("") + view.getId() + ScalingMatrix.I("") + rectToString(getScreenBounds(view)) + Rational.I("") + view.isShown() + ScalingMatrix.I("") + view.isClickable() + Rational.I("") + view.isEnabled() + (text == null ? "" : ScalingMatrix.I("") + text);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A null or empty list counts as at the bottom. Otherwise the last item must be visible and
     * end within the padded height; for example, with height 800 and bottom padding 16, a last
     * child bottom of 784 passes and 790 does not.
     */
    public static boolean isAtBottom(AbsListView listView) {
        if (listView == null || listView.getCount() == 0) {
            return true;
        }

        int lastItemPosition = listView.getCount() - 1;
        int lastVisiblePosition = listView.getLastVisiblePosition();

        return lastVisiblePosition == lastItemPosition
                && listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight() - listView.getPaddingBottom();
    }

    /**
     * Counts views that are shown without checking their size, unlike hasVisibleOfClass and
     * firstVisible.
     */
    public static int countVisibleOfClass(View v, Class<?> klass) {
        List<View> views = findAllOfClass(v, klass);
        if (views != null && !views.isEmpty()) {
            int count = 0;
            for (View cur : views) {
                if (cur.isShown()) {
                    count++;
                }
            }

            return count;
        }

        return 0;
    }

    /**
     * Pre-order walk that appends into the caller's list and returns it. The contains check keeps
     * a view from being added twice when several types match it.
     */
    private static <T> List<T> collectOfTypes(View parent, List<Class<?>> types, List<T> collected) {
        if (parent == null) {
            return collected;
        }

        for (Class<?> type : types) {
            if (type.isAssignableFrom(parent.getClass())) {
                if (!collected.contains(parent)) {
                    collected.add((T) parent);
                }
            }
        }

        if (!(parent instanceof ViewGroup)) {
            return collected;
        }

        ViewGroup group = (ViewGroup) parent;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            collectOfTypes(child, types, collected);
        }

        return collected;
    }

    public static <T extends View> List<T> findAllOfClass(View v, Class<?> klass) {
        List<Class<?>> klasses = new ArrayList<Class<?>>(1);
        klasses.add(klass);
        List<T> collected = new ArrayList<T>();
        return collectOfTypes(v, klasses, collected);
    }

    /**
     * Mirrors isAtBottom: the first item must be visible and its top must not sit above the top
     * padding.
     */
    public static boolean isAtTop(AbsListView listView) {
        if (listView == null || listView.getCount() == 0) {
            return true;
        }

        int firstItemPosition = 0;
        int firstVisiblePosition = listView.getFirstVisiblePosition();

        return firstVisiblePosition == firstItemPosition
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
    }

    /**
     * True unless the list is at both the top and the bottom, so a null, empty or fully shown list
     * gives false.
     */
    public static boolean canScroll(AbsListView listView) {
        boolean isTop = isAtTop(listView);
        boolean isBottom = isAtBottom(listView);

        return !isTop || !isBottom;
    }

    /**
     * Builds a string of 1-based positions, with -1 when no anchor contains v. Without includeRoot
     * it is v's position among anchorClasses across the whole root. With includeRoot, navigation,
     * container and scrollable anchors are added first, then one position within a list row or
     * within each anchor ancestor is appended. For example, third on screen and second within its
     * row gives "3", a separator, then "2".
     */
    public static String describeHierarchy(View v, boolean includeRoot, List<Class<?>> anchorClasses) {
        String desc;
        if (!includeRoot) {
            // v must be non-null here, since getRootView is called on it directly.
            desc = String.valueOf(getPositionAmong(v, v.getRootView(), anchorClasses));
        } else {
            List<Class<?>> allAnchors = new ArrayList<Class<?>>(2);
            allAnchors.addAll(classGroups.get(ViewCategory.NAVIGATION));
            allAnchors.addAll(classGroups.get(ViewCategory.CONTAINER));
            allAnchors.addAll(scrollableClasses);

            List<Class<?>> anchors = new ArrayList<Class<?>>(anchorClasses);
            anchors.addAll(allAnchors);
            desc = String.valueOf(getPositionAmong(v, v.getRootView(), anchors));

            // The cast holds because findAncestorOfClass returns only a view assignable to
            // AbsListView, or null.
            AbsListView listView = (AbsListView) findAncestorOfClass(v, AbsListView.class);
            if (listView != null) {
                Logger.log(Rational.I(""), 1);
                View child = getChildContaining(listView, v);
                if (child != null) {
                    int pos = getPositionAmong(v, child, anchorClasses);
                    desc += ScalingMatrix.I("") + String.valueOf(pos);
                }
            } else {
                // One number is appended for each anchor class that has an ancestor, and
                // findAncestorOfClass counts v itself, so desc can gain several numbers.
                for (Class<?> klass : allAnchors) {
                    View view = findAncestorOfClass(v, klass);
                    if (view != null) {
                        Logger.log(Rational.I("") + klass.getName(), 1);
                        int pos = getPositionAmong(v, view, anchorClasses);
                        desc = desc + ScalingMatrix.I("") + String.valueOf(pos);
                    }
                }
            }
        }

        return desc;
    }

    /**
     * Removes duplicates while keeping first-seen order.
     */
    public static List<Class<?>> toClassList(Class<?>... classes) {
        List<Class<?>> list = new ArrayList<Class<?>>(classes.length);
        for (Class<?> klass : classes) {
            if (!list.contains(klass)) {
                list.add(klass);
            }
        }

        return list;
    }

    public static boolean isDrawableVisible(Drawable drawable) {
        return drawable != null && drawable.isVisible() && drawable.getBounds().width() > 0 && drawable.getBounds().height() > 0;
    }

    /**
     * A drawable that is not a BitmapDrawable is replaced by its current state, which may itself
     * be a BitmapDrawable. Any other drawable is rendered into a new ARGB_8888 bitmap the size of
     * its bounds, and empty bounds give null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if (!(drawable instanceof BitmapDrawable)) {
            drawable = drawable.getCurrent();
        }

        if (drawable == null) {
            return null;
        }

        Bitmap bitmap;
        int w, h;
        Rect bounds = drawable.getBounds();

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        } else if (bounds.width() > 0 && bounds.height() > 0) {
            w = bounds.width();
            h = bounds.height();
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            if (w != bounds.width() || h != bounds.height()) {
                float scaleWidth = (float) w / bounds.width();
                float scaleHeight = (float) h / bounds.height();

                canvas.scale(scaleWidth, scaleHeight);
            }

            drawable.draw(canvas);
            return bitmap;
        }

        return null;
    }

    /**
     * Read-only view of the shared list, so callers see it as the static initializer left it.
     */
    public static List<Class<?>> getButtonClasses() {
        return Collections.unmodifiableList(buttonClasses);
    }

    /**
     * Returns the first ImageView in pre-order, v included, that is shown and has a nonzero size.
     */
    public static ImageView findImageView(View v) {
        List<ImageView> imageViews = findAllOfClass(v, ImageView.class);
        if (!imageViews.isEmpty()) {
            for (ImageView imageView : imageViews) {
                if (imageView.isShown() && imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                    return imageView;
                }
            }
        }

        return null;
    }

    /**
     * Sorts the anchors under root by screen left edge, then top edge, and returns the 1-based
     * index of the first one that is view or contains it, or -1. For example, anchors at (0, 100),
     * (0, 50) and (200, 0) sort to (0, 50), (0, 100), (200, 0), so a view inside the one at (0,
     * 100) gets 2.
     */
    private static int getPositionAmong(View view, View root, List<Class<?>> anchorClasses) {
        List<View> spots = findAllOfTypes(root, anchorClasses);
        Collections.sort(spots, new Comparator<View>() {
            public int compareByPosition(View a, View b) {
                Rect aBounds = getScreenBounds(a);
                Rect bBounds = getScreenBounds(b);

                // Anchors with equal left and top compare as 0; Collections.sort is stable, so
                // they keep their tree order.
                if (aBounds.left == bBounds.left) {
                    return aBounds.top == bBounds.top ? 0 : aBounds.top > bBounds.top ? 1 : -1;
                }

                return (aBounds.left > bBounds.left) ? 1 : -1;
            }

            @Override
            public int compare(View a, View b) {
                return compareByPosition(a, b);
            }
        });

        for (int i = 0; i < spots.size(); i++) {
            View v = spots.get(i);
            // When nested anchors both contain the view, the one that sorts first decides the
            // position.
            if (view == v || isDescendant(view, v)) {
                return i + 1;
            }
        }

        return -1;
    }

    /**
     * Returns the text of the first TextView in pre-order that is shown, sized and not blank
     * according to TextUtil, or null.
     */
    public static String findVisibleText(View v) {
        List<TextView> texts = findAllOfClass(v, TextView.class);
        if (!texts.isEmpty()) {
            for (TextView textView : texts) {
                if (!TextUtil.isNullOrBlank(textView.getText()) && textView.isShown() && textView.getWidth() > 0 && textView.getHeight() > 0) {
                    return textView.getText().toString();
                }
            }
        }

        return null;
    }

    /**
     * Compares by identity and checks direct children only; a null argument or a view that is not
     * a direct child gives -1.
     */
    public static int indexOfChild(ViewGroup parent, View child) {
        if (parent == null || child == null) {
            return -1;
        }

        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) == child) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Instance test against buttonClasses, so subclasses of those classes also count as known.
     */
    public static boolean isOfKnownType(View view) {
        if (view == null) {
            return false;
        }

        for (Class<?> klass : buttonClasses) {
            if (klass.isInstance(view)) {
                return true;
            }
        }

        return false;
    }

    public static String describeKnown(View v) {
        return describeHierarchy(v, true, buttonClasses);
    }

    /**
     * Returns the direct child of root that is, or has on its parent chain, viewOfInterest;
     * children are scanned in index order.
     */
    public static View getChildContaining(ViewGroup root, View viewOfInterest) {
        if (root == null || viewOfInterest == null) {
            return null;
        }

        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (isDescendant(viewOfInterest, child)) {
                return child;
            }
        }

        return null;
    }

    /**
     * Probes points one pixel inside each corner of the screen bounds and is true if the view is
     * the hit-test result at any of them. For example, bounds (10, 10, 110, 60) are probed at (11,
     * 11), (109, 11), (11, 59) and (109, 59). Views under 2 pixels in either size give false.
     */
    public static boolean isPartlyVisible(View view) {
        Rect bounds = getScreenBounds(view);
        if (view.getWidth() >= 2 && view.getHeight() >= 2) {
            return isTopmostAt(view, bounds.left + 1, bounds.top + 1)
                    || isTopmostAt(view, bounds.right - 1, bounds.top + 1)
                    || isTopmostAt(view, bounds.left + 1, bounds.bottom - 1)
                    || isTopmostAt(view, bounds.right - 1, bounds.bottom - 1);
        } else {
            return false;
        }
    }

    /**
     * Hit-tests from the root view with findViewAt, so the premium setting changes what counts as
     * topmost; the result is compared by identity.
     */
    private static boolean isTopmostAt(View view, int x, int y) {
        return ViewUtils.findViewAt(view.getRootView(), x, y) == view;
    }

    /**
     * Needs a view that is shown and has a nonzero width and height, so a zero-size match does not
     * count.
     */
    public static boolean hasVisibleOfClass(View v, Class<?> klass) {
        List<View> views = findAllOfClass(v, klass);
        if (views != null && !views.isEmpty()) {
            for (View v2 : views) {
                if (v2.isShown() && v2.getWidth() > 0 && v2.getHeight() > 0) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Only LinearLayout roots are searched, by the platform message id; a missing or blank message
     * gives null.
     */
    public static String getDialogMessage(View root) {
        if (root != null && root instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) root;

            TextView messageView = (TextView) linearLayout.findViewById(android.R.id.message);
            if (messageView != null && !TextUtil.isNullOrBlank(messageView.getText())) {
                return messageView.getText().toString();
            }
        }

        return null;
    }

    /**
     * Hidden views are skipped. Each shown view is keyed by the layout type of its recording
     * task's window, or by defaultWindowType when no task or window is found. Every element is
     * cast to View, so any other element throws ClassCastException.
     */
    private static HashMap<Integer, List<View>> groupByWindowType(Object[] sources) {
        HashMap<Integer, List<View>> groups = new HashMap<Integer, List<View>>();
        for (Object obj : sources) {
            View v = (View) obj;
            if (v.isShown()) {
                RecordingTask task = SessionManager.getInstance().findTask(v);

                int windowType = defaultWindowType;
                if (task != null && task.getWindow() != null) {
                    windowType = task.getWindow().getAttributes().type;
                }

                if (!groups.containsKey(windowType)) {
                    groups.put(windowType, new ArrayList<View>());
                }

                groups.get(windowType).add(v);
            }
        }

        return groups;
    }

    /**
     * False when another view of the given types under the same root has the same id as subject;
     * true otherwise, including when subject is not itself of those types.
     */
    public static boolean isUnobscured(View subject, List<Class<?>> screenTypes) {
        if (subject == null) {
            return false;
        }

        List<?> screens = findAllOfTypes(subject.getRootView(), screenTypes);
        for (Object obj : screens) {
            View screen = (View) obj;
            if (!subject.equals(screen)) {
                boolean isSameLayout = screen != null && subject.getId() == screen.getId();

                if (isSameLayout) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Views are taken in ascending window-type order. Those with window focus, and every view in
     * the default group, go to a tail list, while the rest stay ahead in the same order. For
     * example, type 2 holding unfocused A and type 1000 holding focused B gives [A, B].
     */
    public static List<View> sortByWindowFocus(Object[] sources) {
        List<View> unfocuseds = new ArrayList<View>();
        List<View> focuseds = new ArrayList<View>();

        HashMap<Integer, List<View>> groups = groupByWindowType(sources);

        Object[] keys = groups.keySet().toArray();
        Arrays.sort(keys);

        for (Object type : keys) {
            List<View> views = groups.get(type);
            for (View v : views) {
                if (v.hasWindowFocus() || type.equals(defaultWindowType)) {
                    focuseds.add(v);
                } else {
                    unfocuseds.add(v);
                }
            }
        }

        unfocuseds.addAll(focuseds);
        return unfocuseds;
    }

    /**
     * Single-class form of isUnobscured, with the class wrapped by toClassList.
     */
    public static boolean isUnobscuredOfClass(View view, Class<?> klass) {
        return isUnobscured(view, toClassList(klass));
    }
}
