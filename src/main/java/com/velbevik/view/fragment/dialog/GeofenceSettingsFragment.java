/*
 * Full-screen dialog that lists geofence subjects, each with a switch, plus a tracking-radius seek
 * bar and a save button that starts location tracking. A loader reads the subjects in the
 * background and hands them to a sticky-header adapter. Each switch tap writes the new active flag
 * to the database and then re-checks whether any geofence is active. The save button is enabled
 * only when at least one geofence is active and the radius is above zero. It is recomputed after
 * every switch save and at the end of every radius drag.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.services.LocationService;
import com.velbevik.model.CityAreaModel;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.SectionAdapter;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.SwitchButtonSmall;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;

import java.util.ArrayList;

/**
 * The fragment is its own callback for loader id 1, which onActivityCreated starts and onDestroy
 * destroys; the two ids must match.
 */
public class GeofenceSettingsFragment extends DialogResultHelper implements LoaderManager.LoaderCallbacks<ArrayList<GeofenceSettingsFragment.GeofenceItem>> {
    /**
     * One list row, built by loadInBackground from the ZAGEOFENCEACTIVE, ZIDMTRIP and
     * ZSUBJECT_TRANSLATION columns. mtripId stays -1 until it is loaded.
     */
    public static final class GeofenceItem {
        public boolean active;
        public int position;
        public int mtripId = -1;
        String title;
    }

    /**
     * Implemented by a parent fragment or by the hosting activity to learn that geofencing was
     * switched on. activateGeofence checks the parent fragment first.
     */
    public interface GeofenceActivationListener {
        void onGeofenceActivated();
    }

    /**
     * Wraps the loader's list directly, so a toggle in a row holder changes the same GeofenceItem
     * objects that later binds read.
     */
    private final class GeofenceAdapter extends RecyclerView.Adapter implements SectionAdapter {
        private final ArrayList<GeofenceItem> items;

        private GeofenceAdapter(ArrayList<GeofenceItem> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            // The title header has no per-position content, so onBindHeaderViewHolder leaves it
            // unchanged.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.geofence_notification_settings_title, parent, false)) {
            };
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) GeofenceSettingsFragment.this.getActivity().getSystemService("layout_inflater");
            return new GeofenceItemHolder(inflater.inflate(R.layout.geofence_notification_settings_item, parent, false));
        }

        @Override
        public boolean hasStickyHeaders() {
            return true;
        }

        @Override
        public long getHeaderId(int position) {
            // Every position returns the same header id, so all rows sit under the one sticky
            // title header.
            return -155;
        }

        @Override
        public boolean isHeaderPosition(int position) {
            return getItemViewType(position) == 0;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getHeaderCount() {
            return 1;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Sections map one-to-one onto positions; getPositionForSection is the inverse.
            return position;
        }

        @Override
        public int getPositionForSection(int section) {
            return section;
        }

        @Override
        public long getHeaderIdForPosition(int position) {
            return -155;
        }

        @Override
        public long getItemId(int position) {
            GeofenceItem item = getItem(position);
            // The database id serves as the stable item id. A position with no item yields -1.
            return item != null ? (long) item.mtripId : -1;
        }

        @Override
        public int getItemViewType(int position) {
            return 30;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return this.items != null ? this.items.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GeofenceItem item = getItem(position);
            if (item != null) {
                ((GeofenceItemHolder) holder).bind(item);
            }
        }

        private GeofenceItem getItem(int position) {
            // Returns null for a negative or past-the-end position, so every caller checks for
            // null before using the result.
            if (position < 0 || this.items == null || position >= this.items.size()) {
                return null;
            }
            return this.items.get(position);
        }

        /**
         * Both the row and its switch send clicks here, so a tap anywhere on the row toggles that
         * geofence.
         */
        final class GeofenceItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final SwitchButtonSmall activeSwitch;
            private int itemId;
            private int itemPosition;
            private final TextView titleView;

            public GeofenceItemHolder(View view) {
                super(view);
                this.titleView = (TextView) view.findViewById(R.id.titleTV);
                this.activeSwitch = (SwitchButtonSmall) view.findViewById(R.id.activeSB);
                this.activeSwitch.setOnClickListener(this);
                view.setOnClickListener(this);
            }

            public final void bind(GeofenceItem item) {
                // Re-enables the fragment's root view on every bind.
                GeofenceSettingsFragment.this.getView().setEnabled(true);
                // item.position is the item's index in the list, and onClick looks the item up
                // by this value.
                this.itemPosition = item.position;
                this.titleView.setText(item.title);
                this.itemId = item.mtripId;
                this.activeSwitch.setChecked(item.active);
                // The title is enabled only while its geofence is active, and it follows the
                // switch's state at bind time.
                this.titleView.setEnabled(item.active);
            }

            @Override
            public void onClick(View v) {
                // Rows whose id is zero or less ignore taps; an item that never got a database id
                // keeps -1 and is skipped.
                if (this.itemId > 0) {
                    final GeofenceItem item = GeofenceAdapter.this.getItem(this.itemPosition);
                    if (item != null) {
                        // The in-memory flag and the switch flip before the database write
                        // finishes, so the UI shows the change at once.
                        item.active = item.active ? false : true;
                        this.activeSwitch.setChecked(item.active);
                        new AsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                return saveActiveState();
                            }

                            @Override
                            protected void onPostExecute(Boolean enabled) {
                                super.onPostExecute(enabled);
                                // Views are not touched once the activity is gone. onDestroy also
                                // nulls them, which the null checks below cover.
                                if (GeofenceSettingsFragment.this.isActivityGone()) {
                                    return;
                                }
                                // Same rule as refreshSaveEnabled. For example, with active
                                // geofences but a radius of 0, save stays disabled.
                                if (GeofenceSettingsFragment.this.saveButton != null && enabled != null && GeofenceSettingsFragment.this.radiusBar != null) {
                                    GeofenceSettingsFragment.this.saveButton.setEnabled(enabled.booleanValue() && GeofenceSettingsFragment.this.radiusBar.getProgress() > 0);
                                }
                            }

                            private Boolean saveActiveState() {
                                try {
                                    // Stores the flag as 1 or 0 for this row's id, then asks
                                    // whether any subject is still active. Any failure is logged
                                    // and reported as false, which disables save.
                                    GeofenceSettingsFragment.this.getDaoService().execute("update zsubject set ZAGEOFENCEACTIVE=" + (item.active ? 1 : 0) + " where zidmtrip =" + item.mtripId);
                                    return CityAreaModel.hasActiveGeofences(GeofenceSettingsFragment.this.getDaoService());
                                } catch (Exception e) {
                                    AppUtils.logException(e, false);
                                    return Boolean.valueOf(false);
                                }
                            }
                        }.execute(new Void[0]);
                    }
                }
            }
        }
    }

    private View saveButton;
    private SeekBar radiusBar;
    private StickyListHeadersRecyclerGridView recyclerView;

    /**
     * Closes any showing instance with the same tag first, so repeated calls replace the dialog
     * instead of stacking it. The arguments bundle is empty.
     */
    public static void showGeofenceSettings(FragmentManager fm) {
        dismissByTag(fm, GeofenceSettingsFragment.class.toString());
        GeofenceSettingsFragment fragment = new GeofenceSettingsFragment();
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        fragment.setArguments(new Bundle());
        fragment.show(fm, GeofenceSettingsFragment.class.toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.logActivityView("Geofence setting");
        refreshSaveEnabled();
        // Loader id 1 is torn down in onDestroy. onLoadFinished installs the adapter.
        getLoaderManager().initLoader(1, null, this);
    }

    /**
     * Runs the active-geofence query off the main thread and applies the save-button rule in
     * onPostExecute.
     */
    private void refreshSaveEnabled() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return queryEnabled();
            }

            @Override
            protected void onPostExecute(Boolean enabled) {
                super.onPostExecute(enabled);
                if (GeofenceSettingsFragment.this.isActivityGone()) {
                    return;
                }
                if (GeofenceSettingsFragment.this.saveButton != null && enabled != null && GeofenceSettingsFragment.this.radiusBar != null) {
                    GeofenceSettingsFragment.this.saveButton.setEnabled(enabled.booleanValue() && GeofenceSettingsFragment.this.radiusBar.getProgress() > 0);
                }
            }

            private Boolean queryEnabled() {
                try {
                    // Any database failure is logged and counted as no active geofence.
                    return CityAreaModel.hasActiveGeofences(GeofenceSettingsFragment.this.getDaoService());
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return Boolean.valueOf(false);
                }
            }
        }.execute(new Void[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a separate attachToRoot argument; container is passed as
        // the root.
        return inflater.inflate(R.layout.geofence_notification_settings, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new GeofenceBackListener(this));
        this.saveButton = view.findViewById(R.id.saveBtn);
        this.saveButton.setOnClickListener(new GeofenceSaveListener(this));
        this.recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.applySpeedyLayout(this.recyclerView, getActivity().getApplicationContext(), false, 2);
        view.findViewById(R.id.trackRangeLL).setBackgroundColor(AppUtils.getColor(getActivity().getApplicationContext(), R.color.ultraLightGreyBkgColor));
        this.radiusBar = (SeekBar) view.findViewById(R.id.itemSB);
        final TextView itemNameView = (TextView) view.findViewById(R.id.itemName);
        // The stored radius defaults to 500 when missing. The float is cut to an int because it
        // becomes the seek-bar progress.
        final int radius = (int) ((BaseMtripActivity) getActivity()).getPrefs().getFloat("GEOFENCE_RADIUS_KEY", 500.0f);
        final boolean metric = AppSettings.isMetricDistance(getActivity().getApplicationContext());
        itemNameView.setText(String.format("%s: %s", new Object[]{getString(R.string.Tracking_Radius), MapUtils.formatDistance(getActivity().getApplicationContext(), radius, metric)}));
        // Progress runs from 0 to 3000; SeekBar clamps a larger stored radius to 3000.
        this.radiusBar.setMax(3000);
        this.radiusBar.setProgress(radius);
        this.radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                // The radius is saved only when the drag ends, so positions in between change just
                // the label. Save is then re-evaluated because a radius of 0 disables it.
                AppSettings.getInstance(GeofenceSettingsFragment.this.getActivity().getApplicationContext()).setFloat("GEOFENCE_RADIUS_KEY", (float) seekBar.getProgress());
                itemNameView.setText(String.format("%s: %s", new Object[]{GeofenceSettingsFragment.this.getString(R.string.Tracking_Radius), MapUtils.formatDistance(GeofenceSettingsFragment.this.getActivity().getApplicationContext(), seekBar.getProgress(), metric)}));
                GeofenceSettingsFragment.this.refreshSaveEnabled();
            }

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the label in step with every progress change, formatted in the distance
                // unit chosen at setup.
                itemNameView.setText(String.format("%s: %s", new Object[]{GeofenceSettingsFragment.this.getString(R.string.Tracking_Radius), MapUtils.formatDistance(GeofenceSettingsFragment.this.getActivity().getApplicationContext(), seekBar.getProgress(), metric)}));
            }
        });
    }

    /**
     * Runs from the save button and again after a granted permission request, so every path
     * re-checks permission before tracking starts.
     */
    final void activateGeofence() {
        // A result of 1140 stops here with no further action. 1149 shows a dialog pointing to the
        // app's Location permission setting. Any other value continues to the GPS check.
        switch (requestLocationPermission(51)) {
            case 1140:
                return;
            case 1149:
                AppNavigator.showOkDialog(getActivity().getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, new Object[]{getString(R.string.app_icone_name)}), 1445, null);
                return;
            default:
                // With GPS off, a dialog is shown on the child fragment manager and nothing is
                // saved.
                if (!AppUtils.isGpsEnabled(getActivity().getApplicationContext())) {
                    AppNavigator.showOkDialog(getChildFragmentManager(), getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings), R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings, null);
                    return;
                }
                Analytics.logUserAction("Actived geofence");
                AppSettings settings = AppSettings.getInstance(getActivity().getApplicationContext());
                // Marks geofencing as on and clears the issue flag before the service starts.
                settings.setBoolean("IS_GEOFENCE_ACTIVED", true);
                settings.setBoolean("IS_GEOFENCE_AS_ISSUE", false);
                Intent locationServiceIntent = new Intent(getActivity(), LocationService.class);
                locationServiceIntent.putExtra("fbMode", 233342343);
                locationServiceIntent.putExtra("LOCATION_SERVICE_REQUEST_CODE", 399221);
                // LocationService is started with the fixed extras above as its mode and request
                // code.
                getActivity().startService(locationServiceIntent);
                // The parent fragment is notified before the activity. If neither implements the
                // listener, the dialog just closes.
                if (getParentFragment() instanceof GeofenceActivationListener) {
                    ((GeofenceActivationListener) getParentFragment()).onGeofenceActivated();
                } else if (getActivity() instanceof GeofenceActivationListener) {
                    ((GeofenceActivationListener) getActivity()).onGeofenceActivated();
                }
                dismiss();
                return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles request codes 51 and 5151. A null or empty result array, or a first result other
        // than PERMISSION_GRANTED (0), counts as a denial and shows the settings dialog.
        if (requestCode == 51 || requestCode == 5151) {
            if (grantResults == null || grantResults.length <= 0 || grantResults[0] != 0) {
                ((BaseMtripActivity) getActivity()).showDialog(getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, new Object[]{getString(R.string.app_icone_name)}), 1445);
                return;
            } else {
                // After a grant, activateGeofence runs again so the GPS check and activation
                // continue.
                activateGeofence();
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(1);
        // Nulling these makes any pending onPostExecute skip its button update.
        this.saveButton = null;
        this.radiusBar = null;
        if (this.recyclerView != null) {
            this.recyclerView = null;
        }
    }

    @Override
    public Loader<ArrayList<GeofenceItem>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<ArrayList<GeofenceItem>>(getActivity()) {
            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // forceLoad is needed because AsyncTaskLoader does not load on its own when it
                // starts; every start re-reads the database.
                forceLoad();
            }

            @Override
            public ArrayList<GeofenceItem> loadInBackground() {
                ArrayList<GeofenceItem> result = new ArrayList();
                Cursor c = null;
                try {
                    c = CityAreaModel.getGeofenceSubjects(GeofenceSettingsFragment.this.getDaoService());
                    // A null cursor yields an empty list.
                    while (c != null && c.moveToNext()) {
                        try {
                            int mtripId = c.getInt(c.getColumnIndex("ZIDMTRIP"));
                            // Ids of 900000 and above are left out of the list.
                            if (mtripId < 900000) {
                                GeofenceItem item = new GeofenceItem();
                                item.active = c.getInt(c.getColumnIndex("ZAGEOFENCEACTIVE")) == 1;
                                item.position = result.size();
                                item.mtripId = mtripId;
                                item.title = c.getString(c.getColumnIndex("ZSUBJECT_TRANSLATION"));
                                result.add(item);
                            }
                        } catch (Exception e) {
                            AppUtils.logException(e, false);
                        }
                    }
                    if (c != null) {
                        // The cursor is closed on the normal path, on an Exception and on any
                        // other Throwable, which is rethrown.
                        c.close();
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    if (c != null) {
                        c.close();
                    }
                } catch (Throwable th) {
                    if (c != null) {
                        c.close();
                    }
                    throw th;
                }
                // The result is never null, but it may be partial or empty after errors.
                return result;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<GeofenceItem>> loader, ArrayList<GeofenceItem> list) {
        if (!isActivityGone()) {
            // A null list clears the adapter so no stale rows stay on screen.
            if (list == null) {
                this.recyclerView.setAdapter(null);
            } else {
                this.recyclerView.setAdapter(new GeofenceAdapter(list));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<GeofenceItem>> loader) {
        // On reset the adapter is dropped so the list no longer refers to the loader's data.
        if (!isActivityGone()) {
            this.recyclerView.setAdapter(null);
        }
    }
}
