/*
 * Shows the categories of one subject type as a checkable list and writes each change straight to
 * the database. A SubjectLoader reads the categories on a background thread when loader 0 starts,
 * and onLoadFinished wraps the result in a new OptionsAdapter. Tapping a row flips that category's
 * selected flag, restarts the loader so the list is read again, and notifies the OptionsListener.
 * getListener takes that listener from the parent fragment first and from the activity second. The
 * subject type and municipality key arrive through the arguments that showOptions sets and
 * onCreate reads.
 */
package com.velbevik.view.fragment.browse.dialog;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Category;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.detail.MarkerInfo;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.LocationFragment;

import java.util.ArrayList;
import java.util.List;

public class SubjectOptionsDialog extends LocationFragment implements LoaderManager
        .LoaderCallbacks, AdapterView.OnItemClickListener {
    protected int subjectType;
    private String municipalityKey;

    /**
     * Stored as the row view's tag, so each inflated row looks up its views only once.
     */
    public static final class OptionViewHolder {
        public TextView titleView;
        private final ToggleButton checkBox;

        public OptionViewHolder(View rootView) {
            this.titleView = (TextView) rootView.findViewById(R.id.itemBtn1);
            this.checkBox = (ToggleButton) rootView.findViewById(R.id.checkVisiteIV);
        }
    }

    public static final class SubjectItem extends MarkerInfo {
        public SubjectItem(String countString, int id, boolean visible) {
            super("", countString, id, visible);
        }

        @Override
        public final boolean equals(Object obj) {
            // Two SubjectItems are equal when their ids match, whatever their text or flag; this
            // is what lets the loader drop duplicate ids with contains.
            if (obj instanceof SubjectItem) {
                final SubjectItem another = (SubjectItem) obj;
                return this.id == another.id;
            }
            return super.equals(obj);
        }
    }

    public final class OptionsAdapter extends ArrayAdapter<SubjectItem> {
        OptionsAdapter(List<SubjectItem> list, Context context) {
            super(context, 0, 0, list);
        }

        @Override
        public final long getItemId(int position) {
            // The row id is the category id, or -1 when there is no item at that position.
            SubjectItem item = getItem(position);
            if (item != null) {
                return item.id;
            }
            return -1;
        }

        @NonNull
        @Override
        public final View getView(int position, View convertView, @NonNull ViewGroup parent) {
            OptionViewHolder holder;
            // Recycled rows reuse the holder kept in their tag instead of inflating again.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getApplicationContext()
                                                                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_view_v3_item_checked_only, parent, false);
                holder = new OptionViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (OptionViewHolder) convertView.getTag();
            }
            final SubjectItem item = this.getItem(position);
            if (item != null) {
                holder.titleView.setText(item.subtitle);
                // Selected categories get the dark grey colour and the others the ultra-light
                // grey, both loaded in onViewCreated.
                holder.titleView.setTextColor(item.visible ? SubjectOptionsDialog.this.selectedColor : SubjectOptionsDialog.this.defaultColor);
                holder.checkBox.setChecked(item.visible);
                // The toggle is hidden for unselected rows but keeps its space, so row titles stay
                // aligned.
                holder.checkBox.setVisibility(item.visible ? View.VISIBLE : View.INVISIBLE);
            }
            return convertView;
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public final boolean isEnabled(int position) {
            return true;
        }
    }

    private int selectedColor;
    private int defaultColor;
    private ListView listView;

    /**
     * Replaced with a new adapter on each load and set to null when the loader resets.
     */
    protected ArrayAdapter<SubjectItem> adapter;

    @Override
    public final boolean isReceiverEnabled() {
        return false;
    }

    @Override
    public final void onLocationResult(int requestCode, int connectionResult, Location locationFix) {
        // we do nothing
    }

    public static void showOptions(FragmentManager fragmentManager, int subjectType,
                                   String municipalityKey) {
        // Any dialog already shown under this class's tag is dismissed first, so a repeated call
        // replaces it instead of stacking a second one.
        DialogResultHelper.dismissByTag(fragmentManager, SubjectOptionsDialog.class.toString());
        SubjectOptionsDialog dialog = new SubjectOptionsDialog();
        Bundle args = new Bundle();
        args.putInt("KY_CURRENT_SUBJECT", subjectType);
        args.putString("current_municipality_key", municipalityKey);
        dialog.setArguments(args);
        dialog.show(fragmentManager, SubjectOptionsDialog.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // These keys must match the ones showOptions writes; a missing subject type reads as 0.
        subjectType = arguments.getInt("KY_CURRENT_SUBJECT");
        municipalityKey = arguments.getString("current_municipality_key");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is used throughout: item clicks and DisplayAllClickListener restart it, and
        // onDestroy destroys it.
        this.getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_browser_check_in_mode_options_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.selectedColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.TGDarkGreyColor);
        this.defaultColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.ultraLightGreyColor);
        this.listView = (ListView) view.findViewById(R.id.listView);
        this.listView.setOnItemClickListener(this);
        view.findViewById(R.id.displayAllBtn).setOnClickListener(new DisplayAllClickListener(this));
        // Each tap already writes its change to the database, and the OK button is hidden.
        view.findViewById(R.id.okButton).setVisibility(View.GONE);
    }

    public final OptionsListener getListener() {
        OptionsListener listener = null;
        // A parent fragment that implements the listener wins over the activity; null means nobody
        // is notified.
        if (getParentFragment() instanceof OptionsListener) {
            listener = (OptionsListener) getParentFragment();
        } else if (getActivity() instanceof OptionsListener) {
            listener = (OptionsListener) getActivity();
        }
        return listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        OptionsListener listener = this.getListener();
        SubjectItem item = adapter.getItem(position);
        if (item != null) {
            Context applicationContext = getActivity().getApplicationContext();
            MtripDao dao = MtripDao.getInstance(applicationContext);
            int integerId = item.id;
            // The stored flag is set to the opposite of what the row showed.
            Category.setCategorySelected(!item.visible, integerId, dao);
            // Restarting reloads from the database, so the row redraws with the flag just written.
            getLoaderManager().restartLoader(0, null, this);
        }
        // The listener is notified even when no item was found at the tapped position.
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    @Override
    public Loader<ArrayList<SubjectItem>> onCreateLoader(int id, Bundle args) {
        return new SubjectLoader(subjectType, municipalityKey, getActivity());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ArrayList<SubjectItem> subjects = (ArrayList<SubjectItem>) data;
        // Results that arrive after the view or the activity is gone are dropped.
        if (this.listView == null || this.isActivityGone()) {
            return;
        }
        // A new adapter is built for each load rather than updating the old one in place.
        adapter = new OptionsAdapter(subjects, getActivity().getApplicationContext());
        this.listView.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (this.listView == null || this.isActivityGone()) {
            return;
        }
        // The adapter is detached so the list holds no data from a reset loader.
        this.listView.setAdapter(null);
        adapter = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getLoaderManager().destroyLoader(0);
        municipalityKey = null;
    }

    public interface OptionsListener {
        void onSelectionChanged();
    }

    static final class SubjectLoader extends AsyncTaskLoader {
        private final int subjectType;
        private final String municipalityKey;

        @Override
        public final Object loadInBackground() {
            return loadSubjects();
        }

        public SubjectLoader(int subjectType, String municipalityKey, Context context) {
            super(context);
            this.subjectType = subjectType;
            this.municipalityKey = municipalityKey;
        }

        @Override
        protected final void onStartLoading() {
            super.onStartLoading();
            // Every start forces a new query and keeps no cached result, so reopening the dialog
            // reads the database again.
            this.forceLoad();
        }

        private ArrayList<SubjectItem> loadSubjects() {
            ArrayList<SubjectItem> list = new ArrayList<>();
            Cursor cursor = null;
            try {
                MtripDao database = MtripDao.getInstance(this.getContext());
                cursor = Category.queryCategoriesForSubject(database, subjectType);
                // A null cursor gives an empty list.
                while (cursor != null && cursor.moveToNext()) {
                    // Column 0 holds the category id and column 1 its label; a category counts as
                    // selected only when its selected column equals 1.
                    int id = cursor.getInt(0);
                    String subtitle = cursor.getString(1);
                    boolean visible = cursor.getInt(cursor.getColumnIndex("ZCATEGORY_ZISSELECTED")) == 1;
                    SubjectItem item = new SubjectItem(subtitle, id, visible);
                    // Only the first row for each id is kept, using SubjectItem's id-based equals.
                    if (!list.contains(item)) {
                        list.add(item);
                    }
                }
            } catch (Exception e) {
                // On an error, the items read so far are still returned.
                AppUtils.logException(e, false);
            } finally {
                // The cursor is closed in finally, whether the loop ends normally or by an
                // exception.
                AppUtils.closeCursor(cursor);
            }
            return list;
        }
    }
}
