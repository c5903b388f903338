/*
 * Base for list dialogs fed by a loader. onActivityCreated starts loader 0 with this class as its
 * callbacks. onLoadFinished replaces the adapter's rows with the SearchItem list, and
 * onLoaderReset empties them. Subclasses create the loader. ItemAdapter draws each row and reports
 * each item's id as a stable row id. The receiver and location hooks of the base are switched off.
 */
package com.velbevik.view.fragment.dialog.list;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.SearchItem;
import com.velbevik.view.fragment.dialog.ListDialogFragment;

import java.util.ArrayList;

/**
 * List dialog whose rows are SearchItems loaded by the subclass's loader (id 0): the icon glyph
 * (label) on its colour (kind) and the text (detail). A tap reports the row id through
 * ListDialogFragment.ItemSelectionListener unless the subclass handles it.
 */
public abstract class ItemListDialog extends ListDialogFragment<ItemListDialog.ItemAdapter>
        implements LoaderManager.LoaderCallbacks<ArrayList<SearchItem>> {

    @Override
    protected ItemAdapter createAdapter() {
        return new ItemAdapter(getActivity());
    }

    /**
     * These lists are opened without a request code.
     */
    @Override
    protected int getResultCode() {
        return 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader 0 after recreation, so its last result is delivered
        // again instead of starting a new load.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<SearchItem>> loader, ArrayList<SearchItem> data) {
        // A result that arrives after the activity is gone, or before the adapter exists, is
        // dropped.
        if (isActivityGone() || adapter == null) {
            return;
        }
        // The list is cleared before adding, so each result replaces the rows; a null result
        // leaves the list empty.
        adapter.clear();
        if (data != null) {
            adapter.addAll(data);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<SearchItem>> loader) {
        if (adapter != null) {
            adapter.clear();
        }
    }

    @Override
    public boolean isReceiverEnabled() {
        // These lists report false, so they do not use the base's receiver.
        return false;
    }

    @Override
    public void onLocationResult(int fbMode, int extraLocationRequestCode, Location place) {
    }

    public static final class ItemAdapter extends ArrayAdapter<SearchItem> {

        ItemAdapter(Context context) {
            // The layout id is 0 because getView inflates its own row layout and never uses the
            // ArrayAdapter default.
            super(context, 0, new ArrayList<SearchItem>());
        }

        @Override
        public long getItemId(int position) {
            // Stable ids depend on SearchItem.id being distinct for each row.
            return getItem(position).id;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_v3_item_navigation_subject_selection, parent, false);
                // The check view is hidden only when a row is inflated; recycled rows already have
                // it hidden.
                row.findViewById(R.id.checkVisiteIV).setVisibility(View.GONE);
            }
            SearchItem item = getItem(position);
            TextView icon = (TextView) row.findViewById(R.id.iconITV);
            icon.setText(item.label);
            // kind is used directly as a packed colour int for the icon background.
            icon.setBackgroundColor(item.kind);
            ((TextView) row.findViewById(R.id.itemBtn1)).setText(item.detail);
            return row;
        }
    }
}
