package com.velbevik.view.component.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A LinearLayout that fills itself with the views provided by an {@link Adapter}.
 */
public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
    }

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    Adapter adapter;
    DataObserver observer = new DataObserver(this);
    boolean observerRegistered;

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        // The previous adapter is unregistered first so its later changes no longer rebuild this
        // layout.
        if (this.adapter != null && observerRegistered) {
            this.adapter.unregisterDataSetObserver(observer);
            observerRegistered = false;
        }

        // A null adapter only unregisters; the old children and the old adapter field stay as they
        // are.
        if (adapter == null) {
            return;
        }

        this.adapter = adapter;
        this.adapter.registerDataSetObserver(observer);
        observerRegistered = true;

        // Children are cleared before the first rebuild so the new adapter gets null convertViews
        // instead of views from the old adapter.
        removeAllViews();

        observer.onChanged();
    }

    /**
     * Links changes in the {@link Adapter} data to the {@link LinearListView}
     * so that it rebuilds or clears its child views.
     */
    private final class DataObserver extends DataSetObserver {
        LinearListView listView;

        public DataObserver(LinearListView listView) {
            this.listView = listView;
        }

        @Override
        public final void onChanged() {
            // copy existing Views into collection for reuse
            List<View> views = new ArrayList<View>(listView.getChildCount());
            for (int it = 0; it < listView.getChildCount(); it++) {
                views.add(listView.getChildAt(it));
            }
            Iterator<View> viewIterator = views.iterator();

            // provide a blank canvas for the new collection of Views
            listView.removeAllViews();

            // Each new child reuses the old child at the same index as its convertView; extra old
            // views are dropped and missing ones are passed as null.
            for (int it = 0; it < listView.adapter.getCount(); it++) {
                View view = viewIterator.hasNext() ? viewIterator.next() : null;
                listView.addView(listView.adapter.getView(it, view, listView));
            }
            super.onChanged();
        }

        @Override
        public final void onInvalidated() {
            listView.removeAllViews();
            super.onInvalidated();
        }
    }
}
