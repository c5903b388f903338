/*
 * Serves cursor rows as ViewPager pages in one of two modes, fixed by the constructor. In view
 * mode this class inflates, binds, tags and removes page views itself. In fragment mode every
 * PagerAdapter call goes to an inner CursorFragmentPagerAdapter, whose createFragment calls back
 * into this class. Both modes read the same cursor, and release closes it once.
 */
package com.velbevik.view.adapter;

import android.database.Cursor;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager with one page per cursor row. Built with a cursor alone, pages are views made by newView
 * and filled by bindView (each page is tagged with its position); built with a fragment manager
 * too, pages are fragments made by createFragment.
 */
public abstract class CursorPagerAdapter extends PagerAdapter {

    private Cursor cursor;
    /**
     * Null in view mode; each method tests it to pick the mode.
     */
    private final CursorFragmentPagerAdapter fragmentPages;

    public CursorPagerAdapter(Cursor cursor) {
        this.cursor = cursor;
        this.fragmentPages = null;
    }

    public CursorPagerAdapter(FragmentManager fm, final Cursor cursor) {
        this.cursor = cursor;
        // The inner adapter holds its own reference to the same cursor, and its createFragment
        // reaches this class's override.
        this.fragmentPages = new CursorFragmentPagerAdapter(fm, cursor) {
            @Override
            public Fragment createFragment(Cursor c) {
                return CursorPagerAdapter.this.createFragment(c);
            }
        };
    }

    /**
     * Reads the column indices of a new cursor; called by subclasses.
     */
    public void initColumns(Cursor data) {
    }

    /**
     * Makes the view of a page; needed for view pages.
     */
    public View newView(Cursor data, ViewGroup root) {
        // The default throws, so a view-mode subclass has to override newView.
        throw new IllegalStateException("newView is needed for view pages");
    }

    /**
     * Fills a page view from the row the cursor stands on.
     */
    public void bindView(View view, Cursor data) {
    }

    /**
     * Makes the fragment of a page; needed for fragment pages.
     */
    public Fragment createFragment(Cursor data) {
        // The default throws, so a fragment-mode subclass has to override createFragment.
        throw new IllegalStateException("createFragment is needed for fragment pages");
    }

    public final Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getCount() {
        if (fragmentPages != null) {
            return fragmentPages.getCount();
        }
        // View mode counts a closed or missing cursor as zero pages.
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (fragmentPages != null) {
            return fragmentPages.instantiateItem(container, position);
        }
        // Unlike getCount, a missing row here throws rather than giving an empty page.
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            throw new IllegalStateException("no row at position " + position);
        }
        View view = newView(cursor, container);
        bindView(view, cursor);
        // The tag is the position at creation, autoboxed to an Integer, and is not updated later.
        view.setTag(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (fragmentPages != null) {
            fragmentPages.destroyItem(container, position, object);
            return;
        }
        // In view mode the page object is the view itself, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        if (fragmentPages != null) {
            return fragmentPages.isViewFromObject(view, object);
        }
        // Identity works because instantiateItem returns the view it added.
        return view == object;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // In view mode there is nothing to batch, so the update calls do nothing.
        if (fragmentPages != null) {
            fragmentPages.startUpdate(container);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (fragmentPages != null) {
            fragmentPages.setPrimaryItem(container, position, object);
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (fragmentPages != null) {
            fragmentPages.finishUpdate(container);
        }
    }

    @Override
    public Parcelable saveState() {
        // View mode keeps no saved state.
        return fragmentPages != null ? fragmentPages.saveState() : null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (fragmentPages != null) {
            fragmentPages.restoreState(state, loader);
        }
    }

    /**
     * The page fragment at the position (fragment pages only), or null.
     */
    public final Fragment getFragmentAt(int position) {
        return fragmentPages != null ? fragmentPages.getFragment(position) : null;
    }

    /**
     * Closes the cursor; safe to call more than once.
     */
    public final void release() {
        if (fragmentPages != null) {
            // The inner release closes the shared cursor first; the isClosed check below keeps it
            // from being closed twice.
            fragmentPages.release();
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
