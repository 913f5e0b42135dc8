/*
 * Wraps a SwipeListView in a FrameLayout and draws one pinned header view as a second child above
 * it. SectionAdapter puts each adapter row in a SectionRow that shows the header only on a
 * section's first row. The list's scroll callback calls updateHeader, which binds the pinned
 * header to the first visible position, hides it while that row's own header shows, and shifts it
 * up as the next section arrives. drawChild can clip the list below the header.
 */
package com.dradavex.stickyswipelist;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A SwipeListView whose rows carry the header of their section (the rows a
 * StickyListHeadersAdapter gives the same header id), with the header of the topmost row kept
 * pinned at the top as the list scrolls. The next section's header pushes it up.
 */
public class StickySwipeListVew extends FrameLayout {

	/**
	 * Added first in the constructor, so the pinned header, added later, draws over it.
	 */
	private final SwipeListView list;
	private StickyListHeadersAdapter adapter;
	/**
	 * The caller's listener. The list keeps its own listener for the header and forwards every
	 * callback here.
	 */
	private AbsListView.OnScrollListener onScrollListener;
	/**
	 * True by default: the list is drawn under the header as well.
	 */
	private boolean drawingListUnderStickyHeader = true;

	/** The pinned header, a child drawn over the list; null until the first one is needed. */
	private View header;
	/** Adapter position the pinned header was bound for; -1 forces a rebind. */
	private int headerPosition = -1;

	public StickySwipeListVew(Context context, AttributeSet attrs) {
		super(context, attrs);
		list = new SwipeListView(context);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (onScrollListener != null) {
					onScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The header is updated before the outside listener runs, so that listener sees it
				// already in place.
				updateHeader(firstVisibleItem);
				if (onScrollListener != null) {
					onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public SwipeListView getWrappedList() {
		return list;
	}

	/**
	 * With false, the list is not drawn in the area the pinned header covers.
	 */
	public void setDrawingListUnderStickyHeader(boolean drawingListUnderStickyHeader) {
		this.drawingListUnderStickyHeader = drawingListUnderStickyHeader;
		invalidate();
	}

	public void setAdapter(StickyListHeadersAdapter adapter) {
		this.adapter = adapter;
		// A data change marks the pinned header stale, so it is rebound even if the first position
		// is the same.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				headerPosition = -1;
			}
		});
		// The list gets the wrapper, never the given adapter itself.
		list.setAdapter(new SectionAdapter());
	}

	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	public void setSelection(int position) {
		list.setSelection(position);
	}

	/**
	 * Closes every open row and goes back to the top of the list.
	 */
	public void resetAll() {
		list.closeOpenedItems();
		list.setSelection(0);
	}

	/**
	 * Called by the adapter for each row it binds.
	 */
	public void recycle(View convertView, int position) {
		list.recycle(convertView, position);
	}

	private boolean startsSection(int position) {
		// A row starts a section when its header id differs from the row before: ids 1, 1, 2 start
		// sections at 0 and 2.
		return position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
	}

	private void updateHeader(int firstVisibleItem) {
		// Child 0 is the view of the first visible row, the one at firstVisibleItem.
		final View firstRow = list.getChildAt(0);
		// Otherwise a pinned header is needed: the top row is mid-section, or it starts one whose
		// header has begun to scroll off.
		if (adapter == null || firstRow == null || firstVisibleItem >= adapter.getCount()
				|| (startsSection(firstVisibleItem) && firstRow.getTop() >= 0)) {
			// Empty, only the footer, or the top row shows its own header in full.
			if (header != null) {
				header.setVisibility(INVISIBLE);
			}
			return;
		}
		// Rebinds only when the first position or the data changed, so scrolling within one row
		// just moves the header.
		if (headerPosition != firstVisibleItem) {
			// The current header is offered for reuse; an adapter that returns it again avoids a
			// remove and re-add.
			final View view = adapter.getHeaderView(firstVisibleItem, header, this);
			if (view != header) {
				if (header != null) {
					removeView(header);
				}
				header = view;
				// Added after the list, so it is drawn above it.
				addView(header);
			}
			headerPosition = firstVisibleItem;
		}
		header.setVisibility(VISIBLE);
		// Pushed up by the header of the next section as it reaches the pinned one.
		final View nextRow = list.getChildAt(1);
		float offset = 0;
		// Only when the second visible row starts a new section is the header pushed; within a
		// section the offset stays 0.
		if (nextRow != null && firstVisibleItem + 1 < adapter.getCount() && startsSection(firstVisibleItem + 1)) {
			// Example: with a header 40 px tall and the next row's top at 25, the offset is -15
			// and the header slides up. A top of 40 or more gives 0.
			offset = Math.min(0, nextRow.getTop() - header.getHeight());
		}
		header.setTranslationY(offset);
		invalidate();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Clips only the list child, only with the option off, and only while a header is visible.
		if (child == list && !drawingListUnderStickyHeader && header != null && header.getVisibility() == VISIBLE) {
			canvas.save();
			// The clip starts at the header's drawn bottom, its bottom plus translation, so the
			// list shows through as the header is pushed up.
			canvas.clipRect(0, header.getBottom() + header.getTranslationY(), getWidth(), getHeight());
			// save and restore keep this clip from affecting the header, which is drawn next.
			final boolean more = super.drawChild(canvas, child, drawingTime);
			canvas.restore();
			return more;
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	/**
	 * A list row: the section header, shown when the row starts a section, above the adapter's view.
	 */
	private static class SectionRow extends LinearLayout {
		/**
		 * The views bound last, handed back to the adapter as convertView so it can reuse them.
		 */
		View header;
		View item;

		SectionRow(Context context) {
			super(context);
			setOrientation(VERTICAL);
		}
	}

	/**
	 * Wraps the StickyListHeadersAdapter for the list, and passes its data set observers on to it.
	 */
	private class SectionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is always a SectionRow, since this adapter creates every row.
			final SectionRow row = convertView != null ? (SectionRow) convertView : new SectionRow(getContext());
			// The row is passed as parent, so the adapter's view gets params for this vertical
			// LinearLayout.
			final View item = adapter.getView(position, row.item, row);
			if (item != row.item) {
				if (row.item != null) {
					row.removeView(row.item);
				}
				row.item = item;
				row.addView(item);
			}
			if (startsSection(position)) {
				final View header = adapter.getHeaderView(position, row.header, row);
				if (header != row.header) {
					if (row.header != null) {
						row.removeView(row.header);
					}
					row.header = header;
					// Index 0 keeps the header above the item.
					row.addView(header, 0);
				}
				// Shown again because a recycled row may have hidden it.
				header.setVisibility(VISIBLE);
			} else if (row.header != null) {
				// GONE rather than removed, so rows within a section take no header space and the
				// view stays for reuse.
				row.header.setVisibility(GONE);
			}
			return row;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// The list's observers go straight to the wrapped adapter, so its notifyDataSetChanged
			// refreshes the list.
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}
	}
}
