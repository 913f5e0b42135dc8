/*
 * Callbacks from a swipeable list: rows opening, closing and moving by position, clicks on front
 * and back views, dismissals, choice changes and reaching either end. onChangeSwipeMode returns an
 * int for a position.
 */
package com.dradavex.stickyswipelist;

public interface SwipeListViewListener {

	void onOpened(int position, boolean toRight);

	void onClosed(int position, boolean fromRight);

	void onListChanged();

	void onMove(int position, float x);

	void onStartOpen(int position, int action, boolean right);

	void onStartClose(int position, boolean right);

	void onClickFrontView(int position);

	void onClickBackView(int position);

	void onDismiss(int[] reverseSortedPositions);

	int onChangeSwipeMode(int position);

    	void onChoiceStarted();

    	void onChoiceEnded();

    	void onFirstListItem();

    	void onLastListItem();

	void onChoiceChanged(int position, boolean selected);

}
