package com.velbevik.view.component.pager;

import android.database.Cursor;
import android.view.View;

import java.util.Locale;

/**
 * Pages over the rows of a cursor; current holds the row's string in columnName.
 */
public abstract class CursorPager extends NavigablePager<String> {

	protected Cursor cursor;
	public String columnName;

	/**
	 * 
	 * This pager works on {@link #position} and {@link #current} !
	 * 
	 * 
	 * @param cursor
	 * @param previousIV
	 * @param nextIv
	 * @param columnName
	 *            columnName transformed to uppercase
	 * @see #setCursor(Cursor, int)
	 * @see #setPosition(int)
	 */
	public CursorPager(Cursor cursor, View previousIV, View nextIv, int position, String columnName) {
		// Upper-cased in the default locale, so the cursor's column names must match in that form
		// or getColumnIndex gives -1.
		this.columnName = columnName.toUpperCase(Locale.getDefault());
		bindViews(previousIV, nextIv);
		setCursor(cursor, position);
	}

	/**
	 * set cursor and update {@link #current}
	 * 
	 * @param cursor
	 */
	public void setCursor(Cursor cursor, int setPosIndex) {
		// An empty cursor is ignored: the old cursor, position and button states stay as they
		// were.
		if (cursor.getCount() == 0) {
			return;
		}
		this.cursor = cursor;
		int count = this.cursor.getCount();
		// A position out of range falls back to the first row, e.g. 7 on a 5-row cursor gives 0.
		if (setPosIndex < 0 || setPosIndex >= count) {
			this.position = 0;
		} else {
			this.position = setPosIndex;
		}
		loadCursorAt(position);

		// With 3 rows at position 2, next is off (3 is not less than 3) and previous is on.
		int indexNext = position + 1;
		int indexPrevious = position - 1;
		boolean nextEnabled = (indexNext >= 0 && indexNext < count);
		setNextEnabled(nextView, nextEnabled);
		boolean previousEnabled = (indexPrevious >= 0 && indexPrevious < count);
		setPreviousEnabled(previousView, previousEnabled);
	}

	/**
	 * Moves the cursor as a side effect, so callers must not rely on its previous position.
	 */
	private void loadCursorAt(int newPosition) {
		cursor.moveToPosition(newPosition);
		this.current = cursor.getString(cursor.getColumnIndex(columnName));
	}

	/**
	 * returns the cursor's size or 0 if null
	 * 
	 * @return
	 */
	public final int getCount() {
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
		}
		return count;
	}

	public final void close() {
		if (cursor != null) {
			cursor.close();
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
		if (cursor == null) {
			return;
		}
		// Position is changed only after the row loads, so onMovedNext sees the new current and
		// position.
		int newPosition = position + 1;
		int count = cursor.getCount();
		if (newPosition >= 0 && newPosition < count) {
			loadCursorAt(newPosition);
			position = newPosition;
			onMovedNext();
			// Looks one row further ahead to decide whether next stays enabled.
			newPosition++;
			if (newPosition >= 0 && newPosition < count) {
				// can move more to the right
				setNextEnabled(nextView, true);
			} else {
				// can't move any further
				setNextEnabled(nextView, false);
			}

			setPreviousEnabled(previousView, true);

		}
	}

	@Override
	public final void movePrevious() {
		if (cursor == null) {
			return;
		}
		int newPosition = position - 1;
		int count = cursor.getCount();
		if (newPosition >= 0 && newPosition < count) {
			loadCursorAt(newPosition);
			position = newPosition;
			onMovedPrevious();
			// Looks one row further back to decide whether previous stays enabled.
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

	/**
	 * Reuses setCursor, which clamps the index and refreshes both buttons.
	 */
	public void setPosition(int position) {
		if (cursor != null && cursor.getCount() > 0) {
			this.setCursor(cursor, position);
		}
	}

}
