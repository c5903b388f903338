/*
 * Base screen for the guide app that connects download broadcasts, background sync, location
 * checks and shared data access for every subclass. A local receiver built in the constructor is
 * registered in onResume and unregistered in onPause. While it is registered,
 * handleDownloadBroadcast reacts to download codes by calling hooks such as onReady or by showing
 * dialogs. onResume also starts a sync for most standard screens unless a download is running. The
 * JournalDao is created on first use and closed in onDestroy, while MtripDao and the image cache
 * are always fetched from their shared instances through the application context.
 */
package com.velbevik.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.DataLoader;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.ImageFileCache;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.dao.services.LocationService;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.task.MapImportTask;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.account.TravelLoginActivity;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.journal.GuideTripJournalActivity;
import com.velbevik.view.journal.GuideTripJournalMainActivity;
import com.velbevik.view.poi.BaseBrowsePoiActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;
import com.velbevik.view.trip.MyTripActivity;
import com.velbevik.view.trip.TripGeniusActivity;

public abstract class BaseMtripActivity extends BaseParseActivity implements MapImportTask.ImportCallback {

    /**
     * Null until the first getDataManager call and cleared again in onDestroy, so read it through
     * getDataManager rather than directly.
     */
    protected JournalDao dataManager;
    protected boolean hasLoaded = false;
    /**
     * Listens on com.velbevik.dl2, a different action from the receivers in BaseParseActivity and
     * BaseProgressActivity. It is created here but only registered while the screen is resumed.
     */
    private IntentFilter downloadFilter;
    private BroadcastReceiver intentReceiver;
    private boolean inForeground;

    public BaseMtripActivity() {
        downloadFilter = new IntentFilter("com.velbevik.dl2");
        intentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive while the screen is closing are dropped before any dialog
                // could be shown.
                if (isFinishing()) {
                    return;
                }
                handleDownloadBroadcast(intent);
            }
        };
    }

    /**
     * Tells the import task that a finishing screen counts as aborted.
     */
    @Override
    public final boolean isAborted() {
        return isFinishing();
    }

    @Override
    public final MtripDao getDatabase() {
        return MtripDao.getInstance(getApplicationContext());
    }

    @Override
    public final Context getContext2() {
        return getApplicationContext();
    }

    @Override
    public void onImportResult(Integer mode, Integer result, String idPrefix) {
        postMessage(93);
    }

    @Override
    public void onImportStarted(int total) {
        sendEmptyMessage(93);
    }

    protected void handleDownloadBroadcast(Intent intent) {
        if (isFinishing()) {
            return;
        }
        // A missing fbMode reads as -1 and matches no case, so that broadcast is ignored. Codes
        // 121, 125 and 126 are accepted but do nothing here.
        int code = intent.getIntExtra("fbMode", -1);
        switch (code) {
            case 121: {
                break;
            }
            case 122: {
                // onReady does nothing in this class, so only subclasses that override it react to
                // this code.
                onReady();
                break;
            }
            case 125: {
                break;
            }
            case 126: {
                break;
            }
            case 130: {
                String fehler = intent.getStringExtra("BRODCAST_INFO_INTENT");
                showTryAgainDialog(fehler);
                break;
            }
            case 131: {
                showDownloadError(intent);
                break;
            }
            case 1321: {
                AppNavigator.openAds(this);
                break;
            }
            case 1322: {
                sendEmptyMessage(1322);
                break;
            }
            case 121121: {
                // The trailing 7 is passed through as this dialog's code for the dialog handler.
                showDialog(UiHelper.getSettingsLabel(getApplicationContext()), getString(R.string.try_again), getString(R.string.We_need_to_download_guide_s_data) + "\n" + getString(R.string.Do_you_want_to_proceed_now__), 7);
                break;
            }
        }
    }

    @Deprecated
    protected void startDataDownload() {
        DataLoader.start(this);
    }

    public final boolean ensureStorageAvailable() {
        // Returns true when storage is reported available. Otherwise it opens the storage dialog
        // and returns false, so callers should stop their work on false.
        boolean available = AppUtils.isAvailable(2);
        if (available) {
            return true;
        }
        AppNavigator.showStorageDialog(this);
        return false;
    }

    public final ImageFileCache getSettings() {
        return GuideCache.getInstance(getApplicationContext()).getImageCache();
    }

    public final JournalDao getDataManager() {
        // Built once with the shared MtripDao and the application context, then reused on every
        // later call.
        if (dataManager == null) {
            dataManager = new JournalDao(getApplicationContext(), MtripDao.getInstance(getApplicationContext()));
        }
        return dataManager;
    }

    @Override
    public void onBackPressed() {
        // Any exception from a subclass's handleBackButton is logged, and the app falls back to
        // the splash finish screen instead of crashing.
        try {
            final String name = getClass().getName();
            final EmptyHolder aiv = new EmptyHolder();
            handleBackButton();
        } catch (Exception e) {
            AppUtils.logError(e, false);
            AppNavigator.openSplashFinish(this);
        }
    }

    public abstract void handleBackButton();

    @Override
    public boolean onSearchRequested() {
        // Only these screens open the POI search list, and they return false. Every other screen
        // returns true without starting a search here.
        if (this instanceof GuideActivity || this instanceof MyTripActivity || this instanceof GuideTripJournalActivity || this instanceof GuideTripJournalMainActivity || this instanceof TripGeniusActivity) {
            AppNavigator.openSearchPoiList(this);
            return false;
        } else {
            return true;
        }
    }

    public final boolean isAtDestination(Location location, MtripDao database, boolean showMessage) {
        // Returns false for a null location or database. It also returns false when a current
        // bounding box exists and does not contain the location. In every other case, including no
        // box or an exception, it returns true. The database argument is only null-checked,
        // because the box always comes from the shared MtripDao.
        if (database == null || location == null) {
            return false;
        }
        boolean inside = false;
        try {
            BoundingBox bbox = BoundingBox.current(MtripDao.getInstance(getApplicationContext()));
            if (bbox != null) {
                inside = bbox.containsLocation(location);
                if (inside == false) {
                    // The message is shown only when showMessage is set, but the false result is
                    // returned either way.
                    if (showMessage) {
                        final String body = getString(R.string.It_appears_that_you_have_not_arrived_at_your_destination_yet___This_feature_will_be_enabled_once_you_reach_your_destination__);
                        AppNavigator.openWriteMessage(this, body);
                    }
                    return inside;
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the references are dropped here; the receiver was already unregistered in onPause,
        // which runs before onDestroy.
        downloadFilter = null;
        intentReceiver = null;
        if (dataManager != null) {
            // Closes the JournalDao created by getDataManager so its store is not left open after
            // the screen is gone.
            dataManager.close();
            dataManager = null;
        }
    }

    /** True between onResume and onPause: background screens skip updates (ActivityActions). */
    public final boolean isInForeground() {
        return inForeground;
    }

    /** Shows the message in an information dialog (RoutingMapFragment's routing errors). */
    public final void showMessage(int messageId) {
        showErrorMessage(messageId);
    }

    /** The guide data download has ended (DownloadProgressViewFragment, fbMode 122). */
    public void onReady() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the receiver is registered, so handlers reached from here on see the screen
        // as foreground.
        inForeground = true;
        if (isStandardActivity()) {
            // Registers only for standard activities. onPause unregisters under the same check,
            // which keeps registration and unregistration paired.
            LocalBroadcastManager.getInstance(this).registerReceiver(intentReceiver, downloadFilter);
            // These screens still register the receiver but never start a sync.
            if (this instanceof GuideContainerSplashScreenActivity || this instanceof GuideIAMtripActivity || this instanceof GuideVoyageActivity || this instanceof GuideVoyageDocumentsActivity || this instanceof GuideLoadVoyageActivity || this instanceof BaseBrowsePoiActivity || this instanceof TravelLoginActivity) {
            } else {
                // no sync while a download is still running
                final boolean isRunning = DownloadManadgerCTIntentService.isDownloading(getApplicationContext());
                if (isRunning) {
                } else {
                    SyncLauncher.syncForActivity(this);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        inForeground = false;
        if (isStandardActivity()) {
            // LocalBroadcastManager is one instance per process, so using the application context
            // reaches the same manager that onResume registered with.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(intentReceiver);
        }
    }

    @Override
    public final boolean checkInternet() {
        return ensureNetwork(R.string.You_are_not_connected_to_the_Internet);
    }

    @Override
    public final void onProductPurchased(String orderId) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 55 stores the outcome as two opposite flags. RESULT_OK sets IS_GEOFENCE_ACTIVED
        // true and IS_GEOFENCE_AS_ISSUE false; any other result, such as a cancel, sets them the
        // other way round.
        if (requestCode == 55) {
            final AppSettings settings = AppSettings.getInstance(getApplicationContext());
            settings.setBoolean("IS_GEOFENCE_AS_ISSUE", resultCode != RESULT_OK);
            settings.setBoolean("IS_GEOFENCE_ACTIVED", resultCode == RESULT_OK);
        }
    }

    public void startLocationService(int duration, boolean locateFroce) {
        // Passes the force flag and the duration straight to LocationService. Subclasses can
        // override this to change how location is requested.
        LocationService.startServiceWithRequest(this, locateFroce, duration);
    }

    /**
     * Starts a location request whose result comes back to onLocationResult with the given
     * request code. Returns false, starting nothing, when location is switched off.
     */
    public final boolean requestLocationUpdate(int requestCode) {
        if (!AppUtils.isLocationEnabled(getApplicationContext())) {
            return false;
        }
        startLocationService(requestCode, true);
        return true;
    }

    public final void runOnlineCheck() {
        // Runs clearUser off the main thread, then opens the splash finish screen whatever the
        // result, unless the screen is already finishing.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected void onPreExecute() {
                // Message 95 is sent on the main thread before the background work starts.
                sendEmptyMessage(95);
            }

            @Override
            protected Object doInBackground(Void... params) {
                return checkOnline();
            }

            private Boolean checkOnline() {
                final BaseMtripActivity activity = BaseMtripActivity.this;
                try {
                    // Any exception is logged and turned into false, so onPostExecute is always
                    // reached.
                    return AppSettings.getInstance(activity.getApplicationContext()).clearUser(activity.getApplicationContext(), MtripDao.getInstance(activity.getApplicationContext()));
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // The result object is not read; only the finishing state decides whether
                // navigation happens.
                if (!isFinishing()) {
                    AppNavigator.openSplashFinish(BaseMtripActivity.this);
                }
            }
        }.execute();
    }

}
