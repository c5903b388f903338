/*
 * Picker dialog that lists the period types returned by getNonAccommodationPeriodTypes, shown as a
 * cursor through NameAdapter. When the loaded cursor has exactly one row, that row's id is
 * reported with result code 1042 to the parent fragment or the activity. The dialog then closes
 * without showing a list. Any other row count goes on to the superclass. Each row binds cursor
 * column 1 as its name into the TextView held by ViewHolder.
 */
package com.velbevik.view.trip.dialog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.PeriodTypeQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.CursorListFragment;
import com.velbevik.view.fragment.dialog.ListDialogFragment;

public class NamedItemPickerDialogFragment extends CursorListFragment {

    public static void open(final FragmentManager fm) {
        dismissByTag(fm, NamedItemPickerDialogFragment.class.toString());

        final NamedItemPickerDialogFragment fragment = new NamedItemPickerDialogFragment();
        fragment.setArguments(new Bundle());
        fragment.show(fm, NamedItemPickerDialogFragment.class.toString());
    }

    @Override
    protected final Cursor loadCursor() {
        // AppUtils.toCursor turns the query's list into a Cursor so that CursorListFragment can
        // load it.
        return AppUtils.toCursor(PeriodTypeQueries.getNonAccommodationPeriodTypes(getDaoService()));
    }

    @Override
    public final void applyCursor(final Loader<Cursor> loader, final Cursor cursor) {
        // a single entry is selected right away without showing the list
        if (cursor != null && cursor.getCount() == 1) {
            // The parent fragment is tried before the activity. If neither implements the
            // listener, the dialog still closes and the single choice is not reported.
            if (getParentFragment() instanceof ListDialogFragment.ItemSelectionListener) {
                ((ListDialogFragment.ItemSelectionListener) getParentFragment())
                        .onItemSelected(1042, (int) adapter.getItemId(0));
            } else if (getActivity() instanceof ListDialogFragment.ItemSelectionListener) {
                ((ListDialogFragment.ItemSelectionListener) getActivity())
                        .onItemSelected(1042, (int) adapter.getItemId(0));
            }
            dismiss();
            return;
        }
        // Null cursors, empty cursors and cursors with two or more rows take this path.
        super.applyCursor(loader, cursor);
    }

    @Override
    protected final ResourceCursorAdapter createAdapter() {
        return new NameAdapter(getActivity().getApplicationContext());
    }

    @Override
    protected final int getResultCode() {
        return 1042;
    }

    private final class NameAdapter extends ResourceCursorAdapter {
        /**
         * Cursor column index 1 holds the text bound to each row.
         */
        private int nameColumn = 1;

        private NameAdapter(final Context context) {
            // Starts with no cursor and flags 0, so there is no automatic requery and no content
            // observer.
            super(context, R.layout.list_view_v3_item_navigation_no_icon, null, 0);
        }

        @Override
        public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            final View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_view_v3_item_navigation_no_icon, parent, false);
            // Each new row view is tagged with a ViewHolder, so bindView can set the name without
            // looking up the TextView again.
            view.setTag(new ViewHolder(view));
            return view;
        }

        @Override
        public final void bindView(final View view, final Context context, final Cursor cursor) {
            ((ViewHolder) view.getTag()).name.setText(cursor.getString(nameColumn));
        }
    }

    public static final class ViewHolder {
        public TextView name;

        public ViewHolder(final View view) {
            name = (TextView) view.findViewById(R.id.itemBtn1);
            // The text colour is set once when the holder is created, so recycled rows keep it.
            name.setTextColor(AppUtils.getColor(view.getContext(), R.color.TGDarkGreyColor));
        }
    }
}
