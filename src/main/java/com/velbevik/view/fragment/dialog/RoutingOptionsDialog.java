/*
 * Shows a list of map subjects that can each be toggled on or off, plus a favorites switch.
 * onActivityCreated starts loader 0, which reads the subjects through CityAreaModel.loadSubjects,
 * and onLoadFinished wraps them in SubjectAdapter. Tapping a row flips its visible flag, saves it
 * with CityAreaModel.setSubjectVisible and calls onRoutesChanged. Flipping the switch stores
 * SHOW_FAVORITE in the activity's prefs and redraws the list, whose rows are disabled while the
 * switch is on. After a 200 ms delay it re-enables the switch and passes the stored value to
 * onFavoriteToggled.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.CityAreaModel;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.detail.MarkerInfo;

import java.util.ArrayList;
import java.util.List;

public class RoutingOptionsDialog extends LocationFragment
    implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

    public static void showDialog(FragmentManager fm) {
        // The tag is the class's getName, used both for dismissByTag and for show.
        DialogResultHelper.dismissByTag(fm, RoutingOptionsDialog.class.getName());
        new RoutingOptionsDialog().show(fm, RoutingOptionsDialog.class.getName());
    }

    @Override
    public final void onLocationResult(int requestCode, int resultCode, Location location) {
    }
    @Override
    public final boolean isReceiverEnabled() {
        return false;
    }

    private SubjectAdapter adapter;
    private ListView listView;
    /**
     * Package-private because the adapter's isEnabled reads it to decide whether rows accept
     * clicks.
     */
    SwitchButton favoriteSwitch;
    /**
     * new Handler() binds to the looper of the thread that constructs the fragment; the delayed
     * refresh is posted here.
     */
    private Handler handler = new Handler();
    /**
     * Re-enables the switch and passes the stored SHOW_FAVORITE value to the location callbacks.
     * It skips both steps once the activity is gone or onDestroyView has nulled favoriteSwitch.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            if (!isActivityGone() && favoriteSwitch != null) {
                favoriteSwitch.setEnabled(true);
                getLocationCallbacks().onFavoriteToggled(((BaseMtripActivity) getActivity()).getPrefs().getBoolean(
                    "SHOW_FAVORITE", false));
            }
        }
    };

    /**
     * Invoked through getLocationCallbacks: onRoutesChanged after a row toggle, and
     * onFavoriteToggled from the delayed refresh.
     */
    public interface RoutingOptionsListener {
        void onRoutesChanged();
        void onFavoriteToggled(boolean favorite);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_view_activity_routing_options, container);
    }
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        listView = v.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        favoriteSwitch = v.findViewById(R.id.favoriteSB);
        // The initial state is read from AppSettings, while changes are written to the activity's
        // getPrefs in the listener below.
        favoriteSwitch.setChecked(AppSettings.getInstance(getActivity().getApplicationContext()).getBoolean(
            "SHOW_FAVORITE", false));
        favoriteSwitch.setOnCheckedChangeListener(new SwitchButton.OnSwitchCheckedListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // disable the switch until the delayed refresh re-enables it
                favoriteSwitch.setEnabled(false);
                "onCheckedChanged.onCheckedChanged:".concat(String.valueOf(isChecked));
                AppUtils.refreshState();
                ((BaseMtripActivity) getActivity()).getPrefs().setBoolean(
                    "SHOW_FAVORITE", isChecked);
                // Redrawing right away makes every row re-query isEnabled against the new switch
                // state.
                refreshList();
                // Any pending refresh is cancelled first, so only one refresh is queued, 200 ms
                // after the latest toggle.
                if (handler != null && refreshRunnable != null) {
                    handler.removeCallbacks(refreshRunnable);
                    // run the refresh after 200ms
                    handler.postDelayed(refreshRunnable, 200);
                }
            }
        });
    }

    /**
     * Does nothing until onLoadFinished has created the adapter.
     */
    public final void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader with id 0 reuses an existing loader with that id, e.g. after a configuration
        // change, instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);
        Analytics.logActivityView("Show map subject");
    }

    /**
     * With handler and refreshRunnable set to null, later switch callbacks post nothing. A refresh
     * that is already queued still runs, but it finds favoriteSwitch null and does nothing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        favoriteSwitch = null;
        adapter = null;
        handler = null;
        refreshRunnable = null;
        listView = null;
    }

    /**
     * Flips the flag on the item itself, e.g. visible true becomes false. It then redraws, saves
     * the new value under the row id, which getItemId takes from MarkerInfo.id, and finally
     * notifies the callbacks.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        final boolean visible = !adapter.getItem(position).visible;
        adapter.getItem(position).visible = visible;

        refreshList();

        CityAreaModel.setSubjectVisible(getDaoService(), (int) id, visible);

        getLocationCallbacks().onRoutesChanged();
    }

    @Override
    public Loader<ArrayList<MarkerInfo>> onCreateLoader(final int id, Bundle args) {
        return new AsyncTaskLoader<ArrayList<MarkerInfo>>(getActivity()) {
            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                // forceLoad on every start re-reads the subjects each time the loader starts,
                // instead of waiting for a content change.
                forceLoad();
            }
            @Override
            public final ArrayList<MarkerInfo> loadInBackground() {
                // Runs on the loader's worker thread.
                return CityAreaModel.loadSubjects(getDaoService());
            }
        };
    }
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Unchecked cast, needed because the class implements the raw LoaderCallbacks type.
        ArrayList<MarkerInfo> itemsList = (ArrayList<MarkerInfo>) data;
        // Results that arrive after onDestroyView has nulled listView, or after the activity is
        // gone, are dropped.
        if (listView == null || isActivityGone()) {
            return;
        }
        adapter = new SubjectAdapter(itemsList, getActivity().getApplicationContext());
        listView.setAdapter(adapter);
    }
    /**
     * Detaches the adapter so the list stops using the data of the reset loader, unless the view
     * is already gone.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (listView == null || isActivityGone()) {
            return;
        }
        listView.setAdapter(null);
        adapter = null;
    }

    /**
     * Binds each MarkerInfo to a subject row: title and subtitle as text, rank as the title's text
     * colour, and type as the title's background while the row is visible.
     */
    public final class SubjectAdapter extends ArrayAdapter<MarkerInfo> {

        private final int darkGreyColor;
        private final int pressedColor;

        public SubjectAdapter(List<MarkerInfo> items, Context context) {
            // The resource id is 0 because getView inflates every row itself.
            super(context, 0, 0, items);
            darkGreyColor = AppUtils.getColor(context, R.color.TGDarkGreyColor);
            pressedColor = AppUtils.getColor(context, R.color.MainBackGroundcolor_pressed);
        }

        @Override
        public final long getItemId(int position) {
            return getItem(position).id;
        }

        @Override
        public final int getItemViewType(int position) {
            // Every row reports type 1, so getView always inflates list_view_v3_item_subject.
            return 1;
        }

        @Override
        public final int getViewTypeCount() {
            return 3;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            final int type = getItemViewType(position);
            final ItemViewHolder holder;
            // New views are inflated and tagged with an ItemViewHolder once; recycled views reuse
            // the holder from their tag.
            if (view == null) {
                // initialize if needed
                final LayoutInflater inflater = (LayoutInflater) parent.getContext().getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                switch (type) {
                    case 0:
                        view = inflater.inflate(R.layout.list_view_v3_item, parent, false);
                        break;
                    case 1:
                        view = inflater.inflate(R.layout.list_view_v3_item_subject, parent, false);
                        break;
                    case 3:
                        view = inflater.inflate(R.layout.list_view_v3_item_navigation, parent, false);
                        break;
                }
                holder = new ItemViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ItemViewHolder) view.getTag();
            }

            // bind the item to the row
            final MarkerInfo item = getItem(position);

            holder.titleText.setText(item.title);
            holder.subtitleText.setText(item.subtitle);
            holder.titleText.setTextColor(item.rank);

            // On an enabled row, visible gives item.type as the title background and darkGreyColor
            // as the subtitle colour; hidden gives pressedColor for both. A disabled row uses
            // pressedColor for both whatever visible is.
            if (isEnabled(position)) {
                holder.titleText.setBackgroundColor(item.visible ? item.type : pressedColor);
                holder.subtitleText.setTextColor(item.visible ? darkGreyColor : pressedColor);
            } else {
                holder.titleText.setBackgroundColor(pressedColor);
                holder.subtitleText.setTextColor(pressedColor);
            }

            return view;
        }

        @Override
        public final boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each row.
            return false;
        }
        /**
         * Every row gets the same answer, and it is also false once onDestroyView has nulled
         * favoriteSwitch.
         */
        @Override
        public final boolean isEnabled(int position) {
            // disable the list when the favorite mode is enabled
            return favoriteSwitch != null && !favoriteSwitch.isChecked();
        }
    }

    /**
     * Caches the title (iconITV) and subtitle (itemBtn1) TextViews so that reused rows are not
     * searched again.
     */
    private static final class ItemViewHolder {
        public TextView titleText;
        public TextView subtitleText;

        public ItemViewHolder(View v) {
            titleText = (TextView) v.findViewById(R.id.iconITV);
            subtitleText = (TextView) v.findViewById(R.id.itemBtn1);
        }
    }
}
