/*
 * Lists subjects read from the database and reports the one the user taps. Once the activity is
 * created, a loader runs loadSubjects on a background thread; onLoadFinished wraps the result in a
 * SubjectAdapter for the list view. onItemClick sends the tapped row's id, which getItemId takes
 * from SearchItem.id, to the first OnSubjectSelectedListener found among the activity, the parent
 * fragment and the grandparent fragment. listView and adapter are non-null only between
 * onViewCreated and onDestroyView, so the loader callbacks check them before touching the list.
 */
package com.velbevik.view.fragment.dialogs;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.SearchItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CharConstants;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.LocationFragment;

import java.util.ArrayList;
import java.util.List;

public class SubjectListDialog extends LocationFragment implements LoaderManager.LoaderCallbacks<ArrayList<SearchItem>>, AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * Replaced on every onLoadFinished and set to null on view destruction or loader reset.
     */
    protected SubjectAdapter adapter;

    @Override
    public final void onLocationResult(int request, int result, Location location) {
    }

    @Override
    public final boolean isReceiverEnabled() {
        return false;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<SearchItem>> loader, ArrayList<SearchItem> models) {
        // The loader can deliver after the view is destroyed or the activity has gone, so both
        // checks must pass before a new adapter is attached.
        if (listView != null && !isActivityGone()) {
            adapter = new SubjectAdapter(models, getActivity().getApplicationContext());
            listView.setAdapter(adapter);
        }
    }

    public static void showDialog(FragmentManager fm) {
        DialogResultHelper.dismissByTag(fm, SubjectListDialog.class.toString());

        SubjectListDialog dialog = new SubjectListDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);

        dialog.show(fm, SubjectListDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.list_view_v3, container);

        return layoutView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0 with no arguments; after a configuration change, initLoader reuses the
        // existing loader with that id instead of creating another.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these references makes onLoadFinished and onLoaderReset see null and leave the
        // destroyed list alone.
        adapter = null;
        listView = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (isActivityGone()) {
            return;
        }

        // Lookup order is the activity, then the parent fragment, then the parent's parent, and
        // only the first match is called. If none implements the interface, the selection is
        // dropped but the dialog is still dismissed below. id comes from getItemId, which holds a
        // ZIDMTRIP int, so the cast back to int loses nothing.
        if (getActivity() instanceof OnSubjectSelectedListener) {
            ((OnSubjectSelectedListener) getActivity()).onSubjectSelected((int) id);
        } else {
            Fragment parent = getParentFragment();
            if (parent != null) {
                if (parent instanceof OnSubjectSelectedListener) {
                    ((OnSubjectSelectedListener) parent).onSubjectSelected((int) id);
                } else if (parent.getParentFragment() instanceof OnSubjectSelectedListener) {
                    ((OnSubjectSelectedListener) parent.getParentFragment()).onSubjectSelected((int) id);
                }
            }
        }
        dismiss();
    }

    @Override
    public Loader<ArrayList<SearchItem>> onCreateLoader(int i, Bundle bundle) {
        // The anonymous loader is bound to the activity and calls the outer fragment's
        // getDaoService from its background thread.
        Loader<ArrayList<SearchItem>> loader = new AsyncTaskLoader<ArrayList<SearchItem>>(getActivity()) {
            @Override
            public final ArrayList<SearchItem> loadInBackground() {
                return loadSubjects();
            }

            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                // forceLoad runs on every start, so each start triggers a fresh query; this loader
                // keeps no cached result of its own.
                forceLoad();
            }

            /**
             * Perform loading of models from the database
             *
             * @return The database models
             */
            private ArrayList<SearchItem> loadSubjects() {
                ArrayList<SearchItem> models = new ArrayList<SearchItem>();
                Cursor crs = null;
                try {
                    // A null cursor skips the loop and returns an empty list.
                    crs = CityAreaModel.getSubjects(getDaoService(), 3);
                    while (crs != null && crs.moveToNext()) {
                        // Each row has its own try block. A row with a missing column, or with a
                        // colour string that Color.parseColor rejects, is logged and skipped, and
                        // the rows after it are still read.
                        try {
                            int cubId = crs.getInt(crs.getColumnIndex("ZIDMTRIP"));
                            // ids from 900000 upwards are not listed
                            if (cubId >= 900000) {
                                continue;
                            }
                            String cityColor = crs.getString(crs.getColumnIndex("ZA_MAINCOLOR"));
                            String symbol = crs.getString(crs.getColumnIndex("ZSYMBOL"));
                            SearchItem model = new SearchItem();
                            // A blank symbol falls back to CharConstants.SYMBOL_CHAR, so every row
                            // has a label.
                            model.label = CommonUtils.isBlank(symbol) ? CharConstants.SYMBOL_CHAR : symbol;
                            model.detail = crs.getString(crs.getColumnIndex("ZSUBJECT_TRANSLATION"));
                            model.id = cubId;
                            // kind holds the parsed ARGB colour that getView uses as the label
                            // background. count is set to -1, which getView uses as the label text
                            // colour; -1 as an ARGB int is opaque white.
                            model.kind = Color.parseColor(cityColor);
                            model.count = -1;
                            models.add(model);
                        } catch (Exception e) {
                            AppUtils.logException(e, false);
                        }
                    }
                } catch (Exception e) {
                    // A failure in the query itself is logged, and any rows already collected are
                    // still returned.
                    AppUtils.logException(e, false);
                } finally {
                    // The finally block closes the cursor on every path, including after an
                    // exception.
                    AppUtils.closeCursor(crs);
                }
                return models;
            }
        };
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<SearchItem>> loader) {
        // Reset removes the adapter so the list no longer refers to data from the reset loader.
        if (listView != null && !isActivityGone()) {
            listView.setAdapter(null);
            adapter = null;
        }
    }

    /**
     * As an inner class it calls the fragment's getActivity for the subtitle colour, so it must be
     * built while the activity is attached, which onLoadFinished checks.
     */
    public final class SubjectAdapter extends ArrayAdapter<SearchItem> {

        private final int subtitleColor;

        public SubjectAdapter(List<SearchItem> listItems, Context context) {
            // Resource and text-view ids of 0 are passed because getView inflates its own row
            // layout and never calls the superclass version.
            super(context, 0, 0, listItems);
            subtitleColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.TGDarkGreyColor);
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * The value returned here reaches onItemClick as its id argument, so it is the id passed
         * to onSubjectSelected.
         */
        @Override
        public final long getItemId(int position) {
            return getItem(position).id;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            SubjectViewHolder holder;
            View rowView;
            // Rows are recycled: a new row is inflated only when convertView is null, and its
            // holder is stored as the view's tag for later reuse.
            if (convertView == null) {
                Context context = parent.getContext().getApplicationContext();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.list_view_v3_item_navigation_subject, parent, false);
                holder = new SubjectViewHolder(rowView);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (SubjectViewHolder) rowView.getTag();
            }

            // Text and colours are set on every call because a recycled row still shows the
            // previous item's values.
            SearchItem element = getItem(position);
            holder.titleView.setText(element.label);
            holder.subtitleView.setText(element.detail);

            holder.titleView.setBackgroundColor(element.kind);
            holder.titleView.setTextColor(element.count);
            holder.subtitleView.setTextColor(subtitleColor);

            return rowView;
        }
    }

    private static final class SubjectViewHolder {

        public final TextView titleView, subtitleView;
        public final ToggleButton visitedToggle;

        public SubjectViewHolder(View theRowView) {
            titleView = (TextView) theRowView.findViewById(R.id.iconITV);
            subtitleView = (TextView) theRowView.findViewById(R.id.itemBtn1);
            visitedToggle = (ToggleButton) theRowView.findViewById(R.id.checkVisiteIV);
        }
    }

    /**
     * Implemented by the activity or by a parent or grandparent fragment to receive the tapped
     * subject; see onItemClick for the lookup order.
     */
    public interface OnSubjectSelectedListener {

        /**
         * Called when the user selected a subject
         *
         * @param id The subject's ZIDMTRIP value
         */
        public void onSubjectSelected(int id);
    }
}
