/*
 * Trip settings screen: it shows the main trip's dates and name, saves edits through
 * SaveTripClickListener and resets the trip once ResetTripDialogFragment is confirmed. Setup runs
 * in startBackgroundServices, where dateFragment must be found before loadTrip uses it. A loader
 * then reads the trip name off the main thread and puts it into tripNameEditText. A confirmed
 * reset comes back through onResult2 with request code 1047 and runs in an AsyncTask that clears
 * map settings, visit usage and the trip database. onDestroy sets the views to null, and
 * onLoadFinished checks for that before writing.
 */
package com.velbevik.view.trip;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.EditText;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.TripDatabase;
import com.velbevik.model.Trip;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.calendar.TowDateFragment;

public class TripSettingActivity extends BaseMtripActivity implements
        LoaderManager.LoaderCallbacks<String> {

    /**
     * Package-visible so the click listeners can read the chosen arrival and departure millis.
     */
    TowDateFragment dateFragment;
    /**
     * Package-visible because SaveTripClickListener reads the typed trip name from it.
     */
    EditText tripNameEditText;

    @Override
    protected final void startBackgroundServices(final Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        setContentView(R.layout.trip_setting_activity);
        Analytics.logActivityView("Setting");

        tripNameEditText = (EditText) findViewById(R.id.yourTripNameET);
        tripNameEditText.setHint(R.string.Enter_itinerary_name);
        View v = findViewById(R.id.saveBtn);
        v.setOnClickListener(new SaveTripClickListener(this));

        dateFragment = (TowDateFragment) getSupportFragmentManager().findFragmentById(R.id.dateFragment);
        v = findViewById(R.id.resetTripBtn);
        v.setOnClickListener(
                new ResetTripClickListener(this));

        // Only the dates are shown here; the trip name arrives later from the loader started next.
        loadTrip();

        // Loader id 0 is the one destroyed in onDestroy, and this activity supplies its callbacks.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    private void loadTrip() {
        final Trip trip = Trip.getMainTrip(MtripDao.getInstance(getApplicationContext()));
        // With no main trip, the date fragment is left as it is.
        if (null != trip) {
            dateFragment.showDates(trip.getStartDay(), trip.getEndDay(), true, getApplicationContext());
        }
    }

    @Override
    public final void onAccepted(final int requestCode, String action, Object data) {
        super.onAccepted(requestCode, action, data);
    }

    @Override
    public final void onResult2(int requestCode, String action, Object data) {
        super.onResult2(requestCode, action, data);
        // 1047 is the request code that ResetTripDialogFragment.open stores in its arguments, so
        // this branch runs after the reset dialog reports back.
        if (requestCode == 1047) {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The same id 95 must go to postMessage below.
                    sendEmptyMessage(95);
                }

                @Override
                protected Boolean doInBackground(final Void... voids) {
                    return resetTrip();
                }

                @Override
                protected void onPostExecute(final Boolean result) {
                    super.onPostExecute(result);
                    // If the reset fails or the activity is closing, both postMessage(95) and the
                    // reload are skipped.
                    if (!isFinishing() && result) {
                        postMessage(95);
                        AppNavigator.loadTripFromDao(
                                TripSettingActivity.this,
                                MtripDao.getInstance(getApplicationContext()));
                    }
                }

                private Boolean resetTrip() {
                    // The steps run in order. An exception in any step skips the rest and returns
                    // false, and earlier steps are not undone.
                    try {
                        Context context = getApplicationContext();

                        AppSettings.clearMapView(0, context);
                        AppSettings.clearMapView(2, context);

                        AppSettings.setMapModeFor(2, -1, context);
                        AppSettings.setMapModeFor(0, -1, context);

                        final MtripDao dao = MtripDao.getInstance(getApplicationContext());
                        Trip.resetVisitUsage(dao);

                        TripDatabase mtripDatabase = new TripDatabase(context);
                        mtripDatabase.clearAll();
                        mtripDatabase.close2();

                        return true;
                    } catch (Exception ignored) {
                        return false;
                    }
                }
            }.execute();
        }
    }

    @Override
    public final void handleBackButton() {
        AppNavigator.openTripOrMap(this, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dateFragment = null;
        tripNameEditText = null;
        // Matches the id 0 given to initLoader.
        getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    public Loader<String> onCreateLoader(final int id, final Bundle args) {
        return new AsyncTaskLoader<String>(this) {
            @Override
            public final String loadInBackground() {
                return loadTripName();
            }

            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                // A plain AsyncTaskLoader does not start loading by itself when it starts, so
                // forceLoad reads the name again each time loading starts.
                forceLoad();
            }

            private String loadTripName() {
                try {
                    // A missing main trip throws here and, like a null name, ends as an empty
                    // string.
                    String name = Trip.getMainTrip(MtripDao.getInstance(getApplicationContext())).name;
                    return CommonUtils.nullToEmpty(name);
                } catch (final Exception ignored) {
                }
                return "";
            }
        };
    }

    @Override
    public void onLoadFinished(final Loader<String> loader, final String name) {
        if (!isFinishing()) {
            // onDestroy sets this field to null, so a load that finishes after that writes
            // nothing.
            if (tripNameEditText != null) {
                tripNameEditText.setText(name);
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<String> loader) {
    }
}
