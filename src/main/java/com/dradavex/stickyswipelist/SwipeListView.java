/*
 * Tracks each touch gesture from its down event. touchDown records the start point and the row's
 * front view, and startsSwipe decides on later moves whether the gesture becomes a sideways swipe.
 * Once it does, onInterceptTouchEvent takes the events from the children and onTouchEvent drags
 * and settles the front view. The set of open positions is shared by the gesture code, recycle and
 * closeOpenedItems, so rows rebound while scrolling keep their open or closed place.
 */
package com.dradavex.stickyswipelist;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.calreren.driverphase2.R;

import java.util.HashSet;
import java.util.Set;

/**
 * A ListView whose rows slide open to the left. A row's R.id.swipelist_frontview follows the
 * finger and uncovers the R.id.swipelist_backview under it; released past half way it opens, so
 * that offsetLeft pixels of the front stay on screen, otherwise it closes. Swiping an open row to
 * the right, or tapping its front, closes it.
 */
public class SwipeListView extends ListView {

	/**
	 * Positions of open rows, counted without header rows. Since row views are reused, this set is
	 * the only record of which rows are open.
	 */
	private final Set<Integer> opened = new HashSet<Integer>();
	private final int touchSlop;
	private float offsetLeft;

	private float downX, downY;
	private int downPosition;
	/**
	 * Front view of the row under the down event. It is null when there was no row or when a
	 * vertical move ruled out a swipe for this gesture.
	 */
	private View downFront;
	/**
	 * Set once the gesture is a swipe and cleared on up or cancel, so later events go straight to
	 * the drag code.
	 */
	private boolean swiping;

	public SwipeListView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * @param offsetLeft width of the front view that stays visible when a row is open
	 */
	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	/**
	 * Puts the front view of a (re)bound row at its position's open or closed place. Called by the
	 * adapter for every row it binds.
	 */
	public void recycle(View convertView, final int position) {
		final View front = convertView.findViewById(R.id.swipelist_frontview);
		if (front == null) {
			return;
		}
		// Stops an animation started for the row this view showed before; otherwise it would move
		// the view after it is placed.
		front.animate().cancel();
		front.setTranslationX(opened.contains(position) ? -openWidth() : 0);
		// Clickable, so taps on the front never reach the back view's buttons under it.
		front.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on a closed row's front does nothing, because remove returns true only
				// when the position was open.
				if (opened.remove(position)) {
					v.animate().translationX(0);
				}
			}
		});
	}

	/**
	 * Closes every open row.
	 */
	void closeOpenedItems() {
		// Rows off screen close as well, since recycle places each rebound row from this now empty
		// set.
		opened.clear();
		for (int i = 0; i < getChildCount(); i++) {
			final View front = getChildAt(i).findViewById(R.id.swipelist_frontview);
			if (front != null) {
				front.animate().translationX(0);
			}
		}
	}

	/**
	 * How far the front slides when open. For example, a 1000 px wide list with offsetLeft 200
	 * gives 800, which leaves 200 px of the front visible.
	 */
	private float openWidth() {
		return getWidth() - offsetLeft;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchDown(ev);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startsSwipe(ev)) {
			// Once a swipe starts the list takes the gesture: its children get a cancel, and the
			// rest of the events come to onTouchEvent.
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A move can also start the swipe here, when no child took the down event and so intercept
		// is not asked.
		if (!swiping && !(ev.getActionMasked() == MotionEvent.ACTION_MOVE && startsSwipe(ev))) {
			return super.onTouchEvent(ev);
		}
		final boolean wasOpen = opened.contains(downPosition);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// The drag starts from where the row was. With openWidth 800, an open row moved
				// 300 px right gives -500. The result is clamped to the range -800 to 0.
				final float x = (wasOpen ? -openWidth() : 0) + ev.getX() - downX;
				downFront.setTranslationX(Math.max(-openWidth(), Math.min(0, x)));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// On up, the row opens when dragged past half its open width (below -400 for 800).
				// A cancel keeps the state the row had at the down.
				final boolean open = ev.getActionMasked() == MotionEvent.ACTION_UP
						? downFront.getTranslationX() < -openWidth() / 2 : wasOpen;
				if (open) {
					opened.add(downPosition);
				} else {
					opened.remove(downPosition);
				}
				downFront.animate().translationX(open ? -openWidth() : 0);
				swiping = false;
				downFront = null;
				break;
		}
		return true;
	}

	private void touchDown(MotionEvent ev) {
		swiping = false;
		downFront = null;
		downX = ev.getX();
		downY = ev.getY();
		final int position = pointToPosition((int) downX, (int) downY);
		if (position != INVALID_POSITION) {
			// Header rows are subtracted so that opened holds positions counted without them. The
			// child index below is found from the raw list position.
			downPosition = position - getHeaderViewsCount();
			final View row = getChildAt(position - getFirstVisiblePosition());
			if (row != null) {
				downFront = row.findViewById(R.id.swipelist_frontview);
			}
		}
	}

	/**
	 * True once a row is being swiped: the finger has moved sideways past the touch slop before it
	 * moved as far up or down. A vertical move first leaves the gesture to the list.
	 */
	private boolean startsSwipe(MotionEvent ev) {
		if (swiping) {
			return true;
		}
		if (downFront == null) {
			return false;
		}
		final float dx = ev.getX() - downX;
		final float dy = ev.getY() - downY;
		// Sideways movement must lead. With a slop of 16, dx 20 and dy 10 start a swipe, while dx
		// 20 and dy 25 do not.
		if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
			swiping = true;
			// Keeps enclosing views from taking the gesture while the row follows the finger.
			getParent().requestDisallowInterceptTouchEvent(true);
			// The list's own gesture (scroll, tap, long press) ends here.
			final MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			// The cancel goes to super so it does not enter this class's drag code, which would
			// settle the row.
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		} else if (Math.abs(dy) > touchSlop) {
			// Clearing downFront makes every later call return false until the next down.
			downFront = null;
		}
		return false;
	}
}
