package com.velbevik.view.component.list;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter backed by a {@link Cursor} whose rows are identified by their _id column.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor cursor;

    /** Column of cursor that shows ID. */
    private int idColumn;
    private boolean dataValid;

    /**
     * -1 means no row is hidden; any other value hides one cursor row and shifts the adapter
     * positions after it.
     */
    private int removedPosition = -1;

    /** Observes the cursor and refreshes the adapter when its data changes. */
    private final DataSetObserver observer;

    /** Listens for cursor changes. */
    public interface OnCursorChangeListener {
        /**
         * Called with the new cursor.
         *
         * @param cursor New cursor
         */
        void onCursorChanged(Cursor cursor);
    }

    public CursorRecyclerAdapter(Cursor cursor) {
        this.cursor = cursor;
        dataValid = cursor != null;
        // The constructor's lookup returns -1 if the cursor has no _id column, while swapCursor
        // throws in that case.
        idColumn = dataValid ? this.cursor.getColumnIndex(BaseColumns._ID) : -1;
        observer = new CursorObserver();
        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(observer);
        }
    }

    public final Cursor getCursor() {
        return cursor;
    }

    /**
     * Call clearRemovedPosition or swapCursor before hiding another row, because only one row can
     * be hidden at a time.
     */
    public final void setRemovedPosition(int removedPosition) {
        this.removedPosition = removedPosition;
        notifyItemRemoved(removedPosition);
    }

    /**
     * Binds the data at the given cursor position to the given view.
     *
     * @param holder View holder to bind data to
     * @param cursor Cursor
     * @param position Cursor position of data to bind
     */
    public void bindView(VH holder, Cursor cursor, int position) {
        bindViewHolder(holder, cursor, position);
    }

    /**
     * The same as bindView, for subclasses that override this name instead.
     */
    public void bindViewHolder(VH holder, Cursor cursor, int position) {
    }

    /**
     * Ensures the data is available at the given cursor position and calls
     * {@link #bindView(RecyclerView.ViewHolder, Cursor, int)}. If data is not available at the given
     * position, nothing is bound. While an item is marked as removed, the positions after it are
     * shifted by one.
     *
     * @param holder The view holder at the given adapter position
     * @param position View adapter position
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (removedPosition != -1) {
            // With count 5 and removed 2, position 2 binds cursor row 3.
            if (removedPosition == position) {
                if (isPositionValid(position + 1)) {
                    bindView(holder, cursor, position + 1);
                }
            } else if (position < removedPosition) {
                if (isPositionValid(position)) {
                    bindView(holder, cursor, position);
                }
            } else if (position > removedPosition) {
                // With removed 2, position 4 binds cursor row 5.
                if (isPositionValid(position + 1)) {
                    bindView(holder, cursor, position + 1);
                }
            }
        } else {
            if (isPositionValid(position)) {
                bindView(holder, cursor, position);
            }
        }
    }

    /**
     * Always enables stable ids, whatever value is passed.
     */
    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // Item ids come from the _id column, so stable ids stay on even when false is passed.
        super.setHasStableIds(true);
    }

    /**
     * Looks up the ID of the row at the given adapter position in the cursor.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        }
        // Rows that cannot be read report id 0, which is the same for all such rows.
        return 0;
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            // The hidden row is left out of the count, so 10 cursor rows with one hidden give 9
            // items.
            int removed = removedPosition >= 0 ? 1 : 0;
            return cursor.getCount() - removed;
        }
        return 0;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Detaching drops and unregisters the cursor without closing it; the caller still owns it.
        swapCursor(null);
    }

    /**
     * Swaps the data source for this adapter. If the new cursor is null, then the data will be
     * cleared. The previous cursor is not closed.
     *
     * @param cursor New data source
     * @return The previous cursor, or null if the cursor is unchanged
     */
    public Cursor swapCursor(Cursor cursor) {
        // The hidden row is cleared even if the same cursor is passed and nothing else changes.
        removedPosition = -1;
        Cursor oldCursor = this.cursor;
        if (cursor == oldCursor) {
            return null;
        }
        if (oldCursor != null && observer != null) {
            oldCursor.unregisterDataSetObserver(observer);
        }
        this.cursor = cursor;
        if (this.cursor != null) {
            if (observer != null) {
                this.cursor.registerDataSetObserver(observer);
            }
            // Unlike the constructor, this throws if the new cursor has no _id column, after the
            // observer is already registered.
            idColumn = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            dataValid = true;
            notifyDataSetChanged();
        } else {
            idColumn = -1;
            dataValid = false;
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    /** Clears the position marked as removed. */
    public final void clearRemovedPosition() {
        removedPosition = -1;
    }

    /**
     * Determines whether the given position is valid for the current cursor.
     *
     * @param position Cursor position being validated
     * @return True if position can be used on the current cursor
     */
    protected final boolean isPositionValid(int position) {
        return dataValid && cursor != null && cursor.moveToPosition(position);
    }

    /**
     * Returns the data at the given position. Make sure this position is valid before calling.
     *
     * @param position Cursor position
     * @return Data at the given cursor position
     */
    public final Object getItem2(int position) {
        // The return value of moveToPosition is ignored, so an invalid position returns the cursor
        // placed out of range.
        if (dataValid && cursor != null) {
            cursor.moveToPosition(position);
            return cursor;
        }
        return null;
    }

    protected void releaseCursor() {
        swapCursor(null);
    }

    /**
     * Marks the data as valid or invalid when the cursor changes and refreshes the adapter.
     */
    private final class CursorObserver extends DataSetObserver {

        /**
         * Marks the data as valid and notifies the adapter of the change.
         */
        @Override
        public void onChanged() {
            super.onChanged();
            // A requery or other change marks the data readable again after an invalidation.
            dataValid = true;
            notifyDataSetChanged();
        }

        /**
         * Invalidates the cursor and notifies the adapter of the change. At this point, the cursor
         * and its data are no longer available.
         */
        @Override
        public void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
