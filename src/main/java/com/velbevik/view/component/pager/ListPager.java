/*
 * Pages through an in-memory list, keeping position and current on the shown item. The previous
 * and next controls are enabled only where a neighbouring item exists. Subclasses draw the enable
 * state and supply onMovedNext and onMovedPrevious, which run after position and current already
 * point at the new item. A single-item mode, chosen by the constructor with the byte argument,
 * keeps both controls disabled and stores no list.
 */
package com.velbevik.view.component.pager;

import android.view.View;

import java.util.ArrayList;

public abstract class ListPager<T> extends NavigablePager<T> {

	protected ArrayList<T> items;
	private boolean singleItem = false;

	/**
	 * The byte value is not read; this overload just turns on single-item mode.
	 */
	public ListPager(View previousIV, View nextIv, byte singleItem) {
		this.singleItem = true;
		bindViews(previousIV, nextIv);
		setItems(null, 0);
	}

	/**
	 * Leaves items null until setItems receives a non-empty list.
	 */
	public ListPager(View previousIV, View nextIv) {
		bindViews(previousIV, nextIv);
	}

	public ListPager(ArrayList<T> items, View previousIV, View nextIv,
			int position) {
		bindViews(previousIV, nextIv);
		setItems(items, position);
	}

	/**
	 * current will be item position defined by {@link #position}
	 * 
	 * @param items
	 * @param position
	 */
	public void setItems(ArrayList<T> items, int position) {

		if (singleItem) {
			setNextEnabled(nextView, false);
			setPreviousEnabled(previousView, false);
			return;
		}

		// A null or empty list is ignored, so the previous items, position and buttons stay as
		// they were.
		if (items == null || items.isEmpty()) {
			return;
		}

		// The caller's list is kept by reference; clear and release act on that same object.
		this.items = items;
		int size = this.items.size();
		// Out-of-range positions fall back to 0. Example: with 3 items and position 5, position
		// becomes 0, next is enabled because index 1 exists, and previous is disabled because
		// index -1 does not.
		if (position < 0 || position >= size) {
			this.position = 0;
		} else {
			this.position = position;
		}

		this.current = items.get(this.position);

		int indexNext = this.position + 1;
		int indexPrevious = this.position - 1;
		boolean nextEnabled = (indexNext >= 0 && indexNext < size);
		setNextEnabled(nextView, nextEnabled);
		boolean previousEnabled = (indexPrevious >= 0 && indexPrevious < size);
		setPreviousEnabled(previousView, previousEnabled);
	}

	/**
	 * returns {@link #items}
	 * 
	 * @return
	 */
	public final ArrayList<T> getItems() {
		return items;
	}

	/**
	 * release the items list
	 */
	public final void release() {
		// After this, setPosition does nothing until setItems gets a new list.
		clear();
		this.items = null;
	}

	/**
	 * clears items but does not nullify it. just remove items from list
	 */
	public final void clear() {
		if (items != null) {
			items.clear();
		}
		this.current = null;
	}

	/**
	 * returns {@link #position}
	 * 
	 * @return
	 */
	public final int getPosition() {
		return position;
	}

	@Override
	public final void moveNext() {
		if (singleItem) {
			onMovedPrevious();
			setNextEnabled(nextView, false);
			setPreviousEnabled(previousView, false);
			return;
		}
		if (items == null) {
			return;
		}
		int newPosition = position + 1;
		int count = items.size();
		if (newPosition >= 0 && newPosition < count) {
			// current and position change before onMovedNext, so the callback sees the new item.
			current = items.get(newPosition);
			position = newPosition;
			onMovedNext();
			newPosition++;
			if (newPosition >= 0 && newPosition < count) {
				// can move more to the right
				setNextEnabled(nextView, true);
			} else {
				// cant move anymore
				setNextEnabled(nextView, false);
			}

			setPreviousEnabled(previousView, true);

		}
	}

	@Override
	public final void movePrevious() {

		if (singleItem) {
			onMovedNext();
			setNextEnabled(nextView, false);
			setPreviousEnabled(previousView, false);
			return;
		}

		if (items == null) {
			return;
		}
		int newPosition = position - 1;
		int count = items.size();
		if (newPosition >= 0 && newPosition < count) {
			current = items.get(newPosition);
			position = newPosition;
			onMovedPrevious();
			newPosition--;
			if (newPosition >= 0 && newPosition < count) {
				// can move more to the left
				setPreviousEnabled(previousView, true);
			} else {
				// can't move any further
				setPreviousEnabled(previousView, false);
			}
			setNextEnabled(nextView, true);

		}
	}

	public void setPosition(int position) {
		// Reapplies setItems on the same list, so subclasses that override setItems also see the
		// move.
		if (items == null || items.size() <= 0) {
			return;
		}
		setItems(items, position);
	}

}
