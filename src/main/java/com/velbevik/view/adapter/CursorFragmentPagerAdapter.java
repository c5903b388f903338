/*
 * Turns each row of a cursor into a fragment page of a FragmentStatePagerAdapter. getItem moves
 * the cursor to the page's row and asks the subclass's createFragment for the page.
 * instantiateItem and destroyItem keep a map from position to the fragments now in place, which
 * getFragment reads. The adapter closes its cursor only in release, while swapCursor hands the old
 * cursor back to the caller.
 */
package com.velbevik.view.adapter;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Pager of fragments, one per cursor row: createFragment builds the page for the row the cursor
 * is moved to. The pages in place are kept so callers can reach them by position.
 */
public abstract class CursorFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor cursor;
    private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    public CursorFragmentPagerAdapter(FragmentManager fm, Cursor cursor) {
        super(fm);
        this.cursor = cursor;
    }

    /**
     * Builds the page for the row the cursor stands on.
     */
    public abstract Fragment createFragment(Cursor c);

    @Override
    public Fragment getItem(int position) {
        // A closed or missing cursor, or a position past the last row, gives null instead of a
        // page.
        if (!isCursorUsable() || !cursor.moveToPosition(position)) {
            return null;
        }
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        // A closed or missing cursor counts as zero pages.
        return isCursorUsable() ? cursor.getCount() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, which
        // swapCursor relies on to show the new rows.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (item instanceof Fragment) {
            fragments.put(position, (Fragment) item);
        }
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before super, so getFragment stops returning a page that is being torn down.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The page fragment at the position, or null when it is not in place.
     */
    public final Fragment getFragment(int position) {
        return fragments.get(position);
    }

    /** Same as getFragment. */
    public final Fragment getFragmentAt(int position) {
        return getFragment(position);
    }

    public final Cursor getCursor() {
        return cursor;
    }

    /**
     * Puts a new cursor in place and returns the old one, which is not closed.
     */
    public final Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    /**
     * Closes the cursor and forgets the pages; safe to call more than once.
     */
    public final void release() {
        // notifyDataSetChanged is not called here; afterwards getCount returns 0 and getItem
        // returns null.
        fragments.clear();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }

    private boolean isCursorUsable() {
        return cursor != null && !cursor.isClosed();
    }
}
