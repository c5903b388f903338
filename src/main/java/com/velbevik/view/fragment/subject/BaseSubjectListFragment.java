/*
 * Shows subjects in a list dialog where each row has a symbol on a colored icon, a translated name
 * and a check toggle, and leaves the loading of rows, the handling of clicks and the toggling of
 * all rows to subclasses. Data arrives through a loader kept under id 3. It is started once the
 * activity exists, each result replaces the adapter, a reset clears the adapter, and destroy drops
 * the loader. The display-all flag is read from settings when the view is made and is shared with
 * subclasses, which flip it and write it back under the same key.
 */
package com.velbevik.view.fragment.subject;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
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
import com.velbevik.model.SearchItem;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.LocationFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSubjectListFragment extends LocationFragment implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

    /**
     * Set in onViewCreated and cleared in onDestroy; loader callbacks that arrive while it is null
     * are ignored.
     */
    private ListView listView;

    /**
     * Rebuilt on each finished load and read by subclasses to find the clicked item; null before
     * the first load and after a reset or destroy.
     */
    protected SubjectAdapter adapter;

    /**
     * Subtitle colors for unselected and selected rows, resolved once in onCreate and read by
     * getView.
     */
    private int unselectedTextColor;
    private int selectedTextColor;

    /**
     * Starts true, then takes the stored DISPLAY_ALL_PARAM value in onViewCreated, with true when
     * none is stored.
     */
    protected boolean displayAll = true;

    @Override
    public void onLoadFinished(Loader loader, Object oData) {
        // Unchecked cast; the loaders of the subclasses in this package produce an ArrayList of
        // SubjectItem.
        final ArrayList<SubjectItem> data = (ArrayList<SubjectItem>) oData;
        // A load can finish after the view is gone or the activity is closing, and then nothing is
        // bound.
        if (listView == null || isActivityGone())
            return;
        // A new adapter replaces the old one on each load, so the rows always come from the latest
        // query.
        adapter = new SubjectAdapter(data, getActivity().getApplicationContext());
        listView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The selected color is the same dark grey that the adapter resolves for subtitles.
        selectedTextColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.TGDarkGreyColor);
        unselectedTextColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.ultraLightGreyColor);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The id 3 must match the id that subclasses pass to restartLoader and the id passed to
        // destroyLoader in onDestroy. initLoader reuses an existing loader with that id instead of
        // starting a new one.
        getLoaderManager().initLoader(3, null, BaseSubjectListFragment.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After the loader is dropped and the fields are cleared, any later callback finds
        // listView null and returns early.
        getLoaderManager().destroyLoader(3);
        adapter = null;
        listView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must provide the listView and displayAllBtn ids that onViewCreated
        // looks up.
        return inflater.inflate(R.layout.guide_browser_check_in_mode_options_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // Read here so that each new view starts from the stored flag rather than from the field's
        // default.
        displayAll = AppSettings.getInstance(getActivity().getApplicationContext()).getBoolean("DISPLAY_ALL_PARAM", true);
        final View displayAllBtn = view.findViewById(R.id.displayAllBtn);
        displayAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Subclasses decide whether the toggle runs on the main thread or in the
                // background, and they refresh the list themselves.
                toggleDisplayAll();
            }
        });
    }

    /**
     * Package-private and abstract, so only classes in this package can implement it.
     */
    abstract void toggleDisplayAll();

    @Override
    public void onLoaderReset(Loader loader) {
        // Same guard as in onLoadFinished.
        if (listView == null || isActivityGone())
            return;
        // The adapter is detached from the list before it is dropped, so the list stops showing
        // the released rows.
        listView.setAdapter(null);
        adapter = null;
    }

    //#######################################################################

    protected final class SubjectAdapter extends ArrayAdapter<SubjectItem> {

        /**
         * Resolved in the constructor through the fragment's activity, so an adapter must be built
         * while the fragment is attached.
         */
        private final int subtitleColor;

        public SubjectAdapter(List<SubjectItem> objects, Context context) {
            // Both resource ids are 0 because getView below inflates its own rows.
            super(context, 0, 0, objects);
            subtitleColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.TGDarkGreyColor);
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public final long getItemId(int position) {
            // The row id is the subject id, so AdapterView passes the subject id as the id
            // argument of item clicks.
            return getItem(position).id;
        }

        @Override
        public final View getView(int position, View recycledView, ViewGroup parent) {
            final ViewHolder holder;
            // A row is inflated only when the list has no view to recycle, and the holder kept in
            // the tag saves repeated findViewById calls.
            if (recycledView == null) {
                final Context c = parent.getContext().getApplicationContext();
                final LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final int layoutId = R.layout.list_view_v3_item_navigation_subject_selection;
                recycledView = inflater.inflate(layoutId, parent, false);
                holder = new ViewHolder(recycledView);
                recycledView.setTag(holder);
            } else
                holder = (ViewHolder) recycledView.getTag();
            // map data to views
            final SubjectItem item = getItem(position);
            holder.iconView.setText(item.label);
            holder.subtitleView.setText(item.detail);
            // kind holds a parsed ARGB color used as the icon background, and count is used as the
            // text color. The loaders set count to -1, which as an ARGB int is 0xFFFFFFFF, opaque
            // white.
            holder.iconView.setBackgroundColor(item.kind);
            holder.iconView.setTextColor(item.count);
            holder.subtitleView.setTextColor(subtitleColor);
            // This sets the final subtitle color: dark grey for selected rows, ultra light grey
            // for the others.
            holder.subtitleView.setTextColor(item.selected ? selectedTextColor : unselectedTextColor);
            holder.checkBox.setChecked(item.selected);
            // Unselected rows hide the toggle with INVISIBLE, which still keeps its space in the
            // row layout.
            holder.checkBox.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
            return recycledView;
        }
    }

    //#######################################################################

    private final static class ViewHolder {
        /**
         * The icon text, subtitle and check toggle of one row, looked up once for each inflated
         * row.
         */
        public TextView iconView;
        public TextView subtitleView;
        public ToggleButton checkBox;

        public ViewHolder(View root) {
            iconView = (TextView) root.findViewById(R.id.iconITV);
            subtitleView = (TextView) root.findViewById(R.id.itemBtn1);
            checkBox = (ToggleButton) root.findViewById(R.id.checkVisiteIV);
        }
    }

    //#######################################################################

    public static final class SubjectItem extends SearchItem {
        /**
         * Mirrors ZIS_SELECTED_BY_USER of the row, and a click flips it in place before the
         * database write.
         */
        public boolean selected;
    }

}
