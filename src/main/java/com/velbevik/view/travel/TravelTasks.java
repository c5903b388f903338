/*
 * Gathers the background actions behind the travel screens: each method starts an AsyncTask that
 * reads the DAO or network off the UI thread, then opens a dialog, screen or download on the UI
 * thread, mostly after checking that the activity is not finishing. Item clicks take one of three
 * paths: ghost-city items go to loadTripAndOpen or GhostCityDownloadTask, multi-part deep links go
 * to TravelPickerFragment, and the rest go to openTripDetail. openTripDetail and the ghost paths
 * prepare a DownloadRequest and hand its tripId to checkAndNavigate, which selects the guide
 * before opening the trip, map or guide for the pressed button. Shared state lives in AppSession,
 * AppSettings and the DAO singleton, and the session values are written before each task starts.
 */
package com.velbevik.view.travel;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.api.VoyageApi;
import com.velbevik.core.GuideDownloader;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.core.VoyageImporter;
import com.velbevik.network.http.ApiResult;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.dao.services.download.VoyageSync;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.ActiveItemsUpdater;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.model.AppConstants;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.IntroVideoModel;
import com.velbevik.model.MapMarker;
import com.velbevik.model.VoyageQueries;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.AppSession;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.travel.AirlineCheckInLinks;
import com.velbevik.view.fragment.travel.CheckInAutofill;
import com.velbevik.view.fragment.travel.CruiseDetailDialog;
import com.velbevik.view.fragment.travel.FlightDetailFragment;
import com.velbevik.view.fragment.travel.TransportDetailDialog;
import com.velbevik.view.fragment.travel.TransportDetailFragment;
import com.velbevik.view.fragment.travel.TravelInfoDialog;
import com.velbevik.view.fragment.travel.TravelPickerFragment;
import com.velbevik.view.travel.pager.TravelItemReader.CityItem;
import com.velbevik.view.travel.pager.TravelItemReader.DetailInfo;
import com.velbevik.view.travel.pager.TravelItemReader.VoyageItem;
import com.velbevik.view.travel.tracking.TrackingCheckTask;
import com.velbevik.view.web.WebViewDialog;

import org.json.JSONObject;

/**
 * Has no fields and only static methods; per-call state travels in the final values the anonymous
 * tasks capture.
 */
public class TravelTasks {

    /**
     * Builds a journal entry from the shared uri, stamped with the freshest cached location, saves
     * it through the activity's journal DAO and makes it the main journal before opening the
     * journal screen.
     */
    static void importTripFromUri(final BaseMtripActivity activity, final Uri uri) {
        new AsyncTask<Void, Void, MapMarker>() {
            @Override
            protected void onPreExecute() {
                // Returning here only skips sending 93; AsyncTask still runs doInBackground and
                // onPostExecute.
                if (activity.isFinishing()) {
                    return;
                }
                activity.sendEmptyMessage(93);
            }

            @Override
            protected void onPostExecute(final MapMarker result) {
                if (activity.isFinishing()) {
                    return;
                }
                // The result is not checked, so the journal screen opens whether the save returned
                // an entry or null.
                activity.postMessage(93);
                AppNavigator.openJournalTravel(activity, false);
            }

            @Override
            protected MapMarker doInBackground(Void... params) {
                return loadInBackground();
            }

            private MapMarker loadInBackground() {
                try {
                    // Pauses 1.5 seconds on the worker thread first; an interrupt goes to the
                    // catch and yields null.
                    Thread.sleep(1500);
                    MapMarker mm = new MapMarker(1);
                    mm.sourceId = CommonUtils.newLocalPngName();
                    Location location = LocationCache.getInstance()
                            .getFreshLocation();
                    // Without a fresh fix, the entry keeps whatever coordinates MapMarker(1)
                    // starts with.
                    if (location != null) {
                        mm.setLatitude(location.getLatitude());
                        mm.setLongitude(location.getLongitude());
                    }
                    JournalDao journalDao = activity.getDataManager();
                    // mm is replaced by the saved entry, so the remoteId made main on the next
                    // line is the stored one.
                    mm = journalDao
                            .saveJournalEntryFromUri(
                                    mm,
                                    uri,
                                    activity.getApplicationContext(),
                                    activity,
                                    MtripDao.getInstance(activity
                                            .getApplicationContext()));
                    journalDao.setMainJournal(mm.remoteId);
                    return mm;
                } catch (Exception e) {
                    AppUtils.handleException(e, false);
                    return null;
                }
            }
        }.execute();
    }

    /**
     * Looks up the ancillary of type "satisfaction_survey" and shows its url in a web dialog
     * titled with its name.
     */
    static void showSatisfactionSurvey(final BaseMtripActivity activity) {
        new AsyncTask<Void, Void, Ancillary>() {
            @Override
            protected void onPostExecute(Ancillary ancillary) {
                super.onPostExecute(ancillary);
                // A null ancillary, whether from the lookup or from the catch, shows nothing.
                if (ancillary == null) {
                    return;
                }
                // Template and plain URLs are both opened only when the URL is not empty and the
                // activity is not finishing.
                if (ancillary.urlIsTemplate && !CommonUtils.isEmpty(ancillary.url)
                        && !activity.isFinishing()) {
                    AppNavigator.showWebDialogSimple(activity.getSupportFragmentManager(),
                            ancillary.name, ancillary.url, false);

                } else if (!CommonUtils.isEmpty(ancillary.url)
                        && !activity.isFinishing()) {

                    AppNavigator.showWebDialogSimple(activity.getSupportFragmentManager(),
                            ancillary.name, ancillary.url, false);
                }
            }

            @Override
            protected Ancillary doInBackground(Void... params) {
                return loadInBackground();
            }

            private Ancillary loadInBackground() {
                try {
                    Ancillary ancillary = AncillaryInfo.findAncillaryByType("satisfaction_survey",
                            MtripDao.getInstance(activity
                                    .getApplicationContext()));
                    return ancillary;
                } catch (Exception e) {
                    AppUtils.handleException(e, false);
                    return null;
                }
            }
        }.execute();
    }

    /**
     * Loads the transport record as JSON, by transportationId when given or else by
     * transportationItemPk, and opens the detail view matching its transport_type.
     */
    public static void showTransportDetail(final BaseMtripActivity activity,
                                           final FragmentManager fragmentManager,
                                           final String transportationId, final int transportationItemPk) {

        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPostExecute(JSONObject json) {
                super.onPostExecute(json);
                if (activity.isFinishing() || json == null) {
                    return;
                }
                String jsonStr = json.toString();
                // optString gives "" when the key is absent, which openTravelFragment sends to
                // TransportDetailFragment.
                String transportType = json.optString("transport_type");
                openTravelFragment(fragmentManager, jsonStr, transportType,
                        transportationItemPk);
            }

            @Override
            protected JSONObject doInBackground(Void... params) {
                return loadInBackground();
            }

            private JSONObject loadInBackground() {
                try {
                    MtripDao dao = MtripDao.getInstance(activity
                            .getApplicationContext());
                    String transportationInfo;
                    // An empty id selects the lookup by item pk; a parse failure of either result
                    // returns null, so nothing opens.
                    if (CommonUtils.isEmpty(transportationId)) {
                        transportationInfo = AppConstants
                                .getVisitsByVoyage(dao, transportationItemPk);
                    } else {

                        transportationInfo = AppConstants
                                .getVisitsByLocalId(dao,
                                        transportationId);
                    }
                    return new JSONObject(transportationInfo);
                } catch (Exception e) {
                    AppUtils.handleException(e, false);
                    return null;
                }
            }
        }.execute();
    }

    /**
     * Every call is logged first, including unknown types. Matches are case-insensitive and tried
     * in order: "PLANE" opens FlightDetailFragment.show43, "car" opens TransportDetailDialog, and
     * any other value, including "", opens TransportDetailFragment. Only the cruise and plane
     * views receive the item pk.
     */
    public static void openTravelFragment(FragmentManager fragmentManager,
                                          String transportationInfo, String transportType,
                                          int transportationItemPk) {
        Analytics.logTransportView(transportType);
        if ("cruise_type".equalsIgnoreCase(transportType)) {
            CruiseDetailDialog.display(fragmentManager, transportationInfo,
                    transportationItemPk);
        } else if ("Plane".equalsIgnoreCase(transportType)) {
            FlightDetailFragment.show43(fragmentManager, transportationInfo,
                    transportationItemPk);
        } else if ("Car".equalsIgnoreCase(transportType)) {
            TransportDetailDialog.showTransport(fragmentManager, transportationInfo);
        } else {
            TransportDetailFragment.showTransport(fragmentManager, transportationInfo);
        }
    }

    /**
     * Resolves a voyage's JSON from the local store, importing it from VoyageApi when absent, and
     * then opens the airline check-in page with an autofill script built from that JSON. Message
     * 95 is sent on the calling thread before the task starts.
     */
    public static void loadVoyageDetail(final BaseParseActivity activity, final int transportationPk,
                                        final int remoteId) {
        activity.sendEmptyMessage(95);
        new AsyncTask<Void, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Void... params) {
                return loadInBackground();
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                super.onPostExecute(json);
                if (activity.isFinishing()) {
                    return;
                }
                // hideLoading(95) sits in the finally block inside this branch, or in the else
                // branch when json is null. When the activity is finishing, the indicator is not
                // hidden here.
                if (json != null) {
                    try {
                        Context context = activity.getApplicationContext();
                        // Only a non-empty check-in link opens the dialog; the voyage's "id" comes
                        // from optInt, which gives 0 when absent.
                        String checkInLink = AirlineCheckInLinks
                                .getCheckInLink(context, json);
                        if (!CommonUtils.isEmpty(checkInLink)) {
                            AppNavigator.openWebUrlDialog(-1, activity,
                                    checkInLink,
                                    CheckInAutofill.getAutofillScript(json, context),
                                    json.optInt("id"), false);
                        }
                    } catch (Exception e) {
                        AppUtils.handleException(e, false);
                    } finally {
                        activity.postMessage(95);
                    }
                } else {
                    activity.postMessage(95);
                }
            }

            private JSONObject loadInBackground() {
                try {
                    VoyageSync.class.getName();
                    new EmptyHolder();
                    Context context = activity.getApplicationContext();
                    MtripDao dao = MtripDao.getInstance(context);
                    // A non-empty local result skips the whole network path.
                    String voyageInfo = AppConstants.getVisitsForDestination(dao, remoteId, transportationPk);
                    if (CommonUtils.isEmpty(voyageInfo)) {
                        ApiResult result = VoyageApi.getVoyage(context,
                                transportationPk, -1L);
                        // When the call fails, voyageInfo keeps its empty value and reaches the
                        // parse at the end, whose exception the catch turns into null.
                        if (result != null && result.isSuccess()) {
                            // The body is cast to String and parsed as JSON; a cast or parse
                            // failure lands in the Throwable catch and returns null.
                            JSONObject json = new JSONObject((String) result.body);
                            JSONObject voyageObject = json.optJSONObject("voyage");
                            ContentValues vals = new ContentValues();

                            // The key is per voyage, e.g. pk 42 gives "TIMER_SET_42". The key, the
                            // receiver and the check-in are all reset before the import runs, so
                            // they stay reset even when the import fails.
                            String localIdKey = "TIMER_SET_"
                                    + transportationPk;
                            // Remove timer key
                            AppSettings.getInstance(context)
                                    .removeKey(localIdKey);
                            // Release timer
                            EventVisitReceiver.release();
                            // Cancel check in for this voyage
                            CheckingFlightReceiver.cancelCheckIn(context,
                                    transportationPk);

                            VoyageQueries.fillValuesFromJson(dao, voyageObject,
                                    transportationPk, vals);
                            // The whole response object is imported, not just its "voyage" part,
                            // and the empty onProgress drops all progress reports.
                            int importResult = VoyageImporter
                                    .importVoyage(
                                            dao,
                                            json,
                                            transportationPk,
                                            false,
                                            new SyncCallback() {
                                                @Override
                                                public boolean isCancelled() {
                                                    // The import is asked to stop as soon as the
                                                    // activity starts finishing (isCancelled() is
                                                    // true while work may go on, as in SyncCallback's
                                                    // other callers).
                                                    return !activity.isFinishing();
                                                }

                                                @Override
                                                public void onProgress(double[] progress, String message,
                                                                       DownloadRequest request) {
                                                }
                                            });
                            // -10 is the importer's success code
                            if (importResult != -10) {
                                return null;
                            }
                            // Checked again after the import, which runs on the worker thread
                            // while the activity may close; returning here also skips the file
                            // write.
                            if (activity.isFinishing()) {
                                return null;
                            }
                            // The raw response body is written to the voyage file only after a
                            // successful import.
                            String fileName = StoragePaths
                                    .getInstance(context).getVoyageFilePath();
                            CommonUtils
                                    .writeToFile(fileName, (String) result.body);

                            // The local store is read again after the import; if it is still empty
                            // the task returns null.
                            voyageInfo = AppConstants.getVisitsForDestination(dao,
                                    remoteId, transportationPk);
                            if (CommonUtils.isEmpty(voyageInfo)) {
                                return null;
                            }
                        }
                    }
                    // Both paths meet here: the text comes either from the first local read or
                    // from the read after the import.
                    return new JSONObject(voyageInfo);
                } catch (Throwable e) {
                    AppUtils.handleException(e, false);
                    return null;
                }
            }
        }.execute();
    }

    /**
     * Fetches the ancillary URL for detailsField and the voyage pk, and shows it in a web dialog
     * when non-empty and the activity is alive; a failure yields "", so nothing shows.
     */
    static void showVoyageTextInfo(final BaseMtripActivity activity,
                                   final String detailsField, final int transportationPk) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPostExecute(String info) {
                super.onPostExecute(info);
                if (!CommonUtils.isEmpty(info) && !activity.isFinishing()) {
                    AppNavigator.showWebDialogSimple(activity.getSupportFragmentManager(), null,
                            info, false);
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                return loadInBackground();
            }

            private String loadInBackground() {
                try {
                    return AncillaryInfo.getAncillaryUrl(detailsField, MtripDao.getInstance(activity
                            .getApplicationContext()), transportationPk);
                } catch (Exception e) {
                    AppUtils.handleException(e, false);
                }
                return "";
            }
        }.execute();
    }

    /**
     * Builds a check-in autofill script from the voyage JSON, found by transportationId or else by
     * transportationItemPk, and opens linkUrl with that script in a web dialog.
     */
    static void showVoyageShare(final BaseMtripActivity activity,
                                final String transportationId, final String linkUrl,
                                final int transportationItemPk) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPostExecute(String autofillScript) {
                super.onPostExecute(autofillScript);
                if (activity.isFinishing()) {
                    return;
                }
                // A lookup failure makes the script null, yet linkUrl is still opened.
                AppNavigator.openWebUrlDialog(-1, activity, linkUrl,
                        autofillScript, transportationItemPk, true);
            }

            @Override
            protected String doInBackground(Void... params) {
                return loadInBackground();
            }

            private String loadInBackground() {
                try {
                    String transportationInfo;
                    JSONObject json;
                    // Both branches parse the text they found; a parse failure returns null
                    // through the catch.
                    if (CommonUtils.isEmpty(transportationId)) {
                        transportationInfo = AppConstants
                                .getVisitsByVoyage(MtripDao.getInstance(activity
                                        .getApplicationContext()), transportationItemPk);
                        json = new JSONObject(transportationInfo);
                    } else {
                        transportationInfo = AppConstants
                                .getVisitsByLocalId(MtripDao.getInstance(activity
                                        .getApplicationContext()), transportationId);
                        json = new JSONObject(transportationInfo);
                    }

                    String autofillScript = CheckInAutofill.getAutofillScript(
                            json, activity.getApplicationContext());
                    return autofillScript;
                } catch (Exception e) {
                    AppUtils.handleException(e, false);
                    return null;
                }
            }
        }.execute();
    }

    /**
     * Opens a trip from a list item: the session gets day as voyage city pk and uri as trip id
     * before the task starts, the background step prepares a DownloadRequest, and the UI step
     * either navigates through checkAndNavigate, shows the intro video or trip loader, or sends a
     * feedback broadcast, then starts any missing download. v is compared with button ids
     * throughout.
     */
    public static void openTripDetail(final BaseMainMtripActivity activity,
                                      final int v, final String uri, final boolean is,
                                      final int day, final int mode, final int stepIndex,
                                      final int modes, final String clickSource) {
        AppSession.setVoyageCityPk(day, activity.getApplicationContext());
        AppSession.setTripId(uri, activity.getApplicationContext());
        new AsyncTask<Void, Void, DownloadRequest>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected void onPostExecute(final DownloadRequest request) {
                super.onPostExecute(request);
                try {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    Context context = activity.getApplicationContext();
                    if (request == null) {
                        // && binds tighter than ||: with is set, an empty uri passes for any v,
                        // but "-1" passes only for the two trip buttons. Example: uri "-1" with v
                        // == R.id.mapRL does nothing.
                        if (is
                                && (CommonUtils.isEmpty(uri) || "-1"
                                .equalsIgnoreCase(uri)
                                && (v == R.id.myTripRL || v == R.id.trip_container_o_trips_2))) {
                            AppSession.setTripChanged(true, context);
                            // A passing case marks the trip changed, then shows the intro video
                            // when it must be watched and otherwise loads the trip from the DAO.
                            boolean needVideoWatching = IntroVideoModel.load(MtripDao
                                    .getInstance(context)).mustWatch();
                            if (needVideoWatching) {
                                AppNavigator.showIntroVideo(activity, true);
                            } else {
                                AppNavigator.loadTripFromDao(activity,
                                        MtripDao.getInstance(context));
                            }
                            return;
                        }
                        return;
                    }
                    if (activity == null || activity.isFinishing() || request == null) {
                        return;
                    }
                    // Example: the map button with a request that is not downloading and has
                    // missing content fails all three tests, so only the feedback broadcast goes
                    // out; any button other than guide or map always navigates.
                    boolean tripReady = request.isDownloading() || !request.hasMissingContent();
                    if (tripReady
                            || (is && v == R.id.guideRL && request.guideReady)
                            || (v != R.id.guideRL && v != R.id.mapRL)) {
                        // Only the request's tripId goes on; the button id decides which screen
                        // opens.
                        TravelTasks.checkAndNavigate(activity, request.tripId, v);
                    } else {
                        VoyageSync.sendFeedbackBroadcast(activity);
                    }
                    // Independent of navigation: any incomplete request starts its download, with
                    // the auto-download setting passed through.
                    if (request != null && !request.isFullyDownloaded()) {
                        GuideDownloader.startDownload(activity, request.tripId,
                                false, day, AppUtils.isAutoDownloadEnabled(context));
                    }
                } catch (Exception e) {
                    AppUtils.handleException(e, false);
                }
            }

            @Override
            protected DownloadRequest doInBackground(Void... params) {
                try {
                    // A finishing activity skips all work, including the active-item refresh, and
                    // onPostExecute then returns at its own finishing check.
                    if (activity == null || activity.isFinishing()) {
                        return null;
                    }
                    if (!CommonUtils.isEmpty(clickSource)
                            && !"default".equalsIgnoreCase(clickSource)
                            && !"default_new".equalsIgnoreCase(clickSource)
                            && (!"organized_trip".equalsIgnoreCase(clickSource))
                            && "organized_trip_2".equalsIgnoreCase(clickSource)) {

                    }
                    Context context = activity.getApplicationContext();
                    // Active items are refreshed for uri even on the early-return path below.
                    ActiveItemsUpdater.refreshActiveItems(uri, MtripDao
                            .getInstance(context));
                    // This null return is the case that onPostExecute's null branch handles for
                    // is; the guide cache is not reset for it.
                    if (is && (CommonUtils.isEmpty(uri) || "-1".equalsIgnoreCase(uri))) {
                        return null;
                    }
                    GuideCache.getInstance(context)
                            .reset(context);
                    IntroVideoModel.load(MtripDao
                            .getInstance(context));
                    DownloadRequest request = GuideDownloader.prepareDownload(
                            context, uri, false, day, false,
                            AppUtils.isAutoDownloadEnabled(context));
                    // Only a request that is neither complete nor already downloading triggers
                    // notifyStatus with status 2.
                    if (!request.isFullyDownloaded() && !request.isDownloading()) {
                        DownloadManadgerCTIntentService.notifyStatus(uri,
                                context, 2);
                    }
                    return request;
                } catch (Exception e) {
                    AppUtils.handleException(e, false);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Selects tripId as the current guide in the background, then, if that succeeded and the
     * activity is alive, marks the trip changed and opens the trip, exploration map or guide for
     * buttonId.
     */
    static void checkAndNavigate(final BaseMainMtripActivity activity,
                                 final String tripId, final int buttonId) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected void onPostExecute(final Boolean ready) {
                super.onPostExecute(ready);
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // false from resetTripData, or an exception in the background, stops here with no
                // navigation.
                if (ready == null || !ready) {
                    return;
                }
                Context context = activity.getApplicationContext();
                switch (buttonId) {
                    case R.id.myTripRL:
                    // Both trip buttons open the trip screen; every navigating case first marks
                    // the trip changed.
                    case R.id.trip_container_o_trips_2:
                        AppSession.setTripChanged(true, context);
                        AppNavigator.openTrip(activity, true);
                        break;
                    case R.id.mapRL:
                        AppSession.setTripChanged(true, context);
                        AppNavigator.openExplorationMap(activity);
                        break;
                    case R.id.guideRL:
                        AppSession.setTripChanged(true, context);
                        AppNavigator.startGuideActivity(activity);
                        break;
                    // Any other button id opens nothing, although the guide was already selected
                    // in the background.
                    default:
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return resetTripData(tripId,
                            MtripDao.getInstance(activity
                                    .getApplicationContext()));
                } catch (Exception e) {
                    AppUtils.handleException(e, false);
                }
                return false;
            }
        }.execute();
    }

    /**
     * If setSelectedGuide throws, the scroll-state key stays in place and false is returned; the
     * catch takes any Throwable, not only exceptions.
     */
    static boolean resetTripData(final String tripId, MtripDao dao) {
        TravelTasks.class.getName();
        new EmptyHolder();
        try {
            // tripId is passed as given; GhostCityDownloadTask can send null here when its request
            // failed.
            GuideDataAccess.setSelectedGuide(tripId, dao);
            AppSettings.getInstance(dao.context)
                    .removeKey("KY_KEY_SCROLL_STATE");
            return true;
        } catch (Throwable e) {
            AppUtils.handleException(e, false);
        }
        return false;
    }

    /**
     * Hands the check to a TrackingCheckTask built for this activity.
     */
    static void loadTripSelector(final GuideVoyageActivity activity) {
        new TrackingCheckTask<GuideVoyageActivity>(activity).startCheck();
    }

    /**
     * Parameters map onto GuideDownloadTask as follows: style is trip id and city, promoteMode is
     * voyage city pk and cityCode, defaultId is scrollPosition, forward is grouping, destinationId
     * is ghostPk. The session is written before the task starts.
     */
    static void startGuideDownload(int destinationId, int tripSpecId, int promoteMode,
                                   int defaultId, int useTourismPass, boolean pass, int forward,
                                   String style, final GuideVoyageActivity activity) {
        Context context = activity.getApplicationContext();

        AppSession.setTripId(style, context);
        AppSession.setDetailedMode(false, context);
        AppSession.setVoyageCityPk(promoteMode, context);
        GuideDownloadTask task = new GuideDownloadTask(activity, style, promoteMode,
                defaultId, useTourismPass, pass,
                forward, destinationId,
                tripSpecId);
        task.execute();

    }

    /**
     * Routes a voyage list click: items with a usable city list that are not ghost cities go to
     * the picker or openTripDetail; the rest clear the session trip id and start
     * GhostCityDownloadTask.
     */
    static void onVoyageItemClick(final View v, VoyageItem item,
                                  final GuideVoyageActivity activity) {
        Context context = activity.getApplicationContext();
        // A view without an id (-1) is treated as the trip button.
        final int btnId = v.getId() != -1 ? v.getId() : R.id.myTripRL;
        // allBlank and isGhostCity decide the path together; a ghost item with real city names
        // still takes the ghost path.
        final boolean hasCities = !CommonUtils
                .allBlank(item.cities)
                && !item.isGhostCity();
        if (hasCities) {
            AppSession.setDetailedMode(false, context);
            AppSession.setVoyageCityPk(item.voyageCityPk, context);
            String link = null;
            if (btnId == R.id.mapRL) {
                link = item.mapLink;
            } else if (btnId == R.id.guideRL) {
                link = item.guideLink;
            }
            // The picker is used only for a main city whose link has several "_#_" parts; e.g.
            // "a_#_b" splits into 2 and opens it, while "a" goes on to openTripDetail.
            if (item.mainCity && !CommonUtils.isEmpty(link)
                    && link.split("_#_").length > 1) {
                TravelPickerFragment.showPicker(activity.getSupportFragmentManager(), link,
                        item.dayPk, item.stepPk, btnId,
                        "organized_trip_2");
                return;
            }
            // The first usable city becomes uri, mainCity becomes is, and voyageCityPk becomes
            // day.
            openTripDetail(activity, btnId, firstValidCity(item.cities), item.mainCity,
                    item.voyageCityPk,
                    item.dayPk,
                    item.stepPk, item.transportationPk, "organized_trip_2");
            return;
        }
        // Item fields reach GhostCityDownloadTask under its own names: stepPk as scrollPosition
        // and transportationPk as useTourismPass.
        int voyageCityPk = item.voyageCityPk;
        int dayPk = item.dayPk;
        int scrollPosition = item.stepPk;
        boolean isMainCity = item.mainCity;
        int useTourismPass = item.transportationPk;
        Context sessionContext = activity.getApplicationContext();
        // The session trip id is set to "" before the ghost download, matching the empty trip id
        // GhostCityDownloadTask refreshes active items with.
        AppSession.setTripChanged(true, sessionContext);
        AppSession.setTripId("", sessionContext);
        AppSession.setDetailedMode(false, sessionContext);
        AppSession.setVoyageCityPk(voyageCityPk, sessionContext);
        new GhostCityDownloadTask(activity, btnId,
                voyageCityPk, dayPk,
                scrollPosition, isMainCity,
                useTourismPass, sessionContext).execute();
    }

    /**
     * Returns the first entry that is neither empty nor "ghost_city" in any case; e.g. {"",
     * "Ghost_City", "rome"} gives "rome". A null array, or one with no such entry, gives null.
     */
    private static String firstValidCity(String[] cities) {
        String city = null;
        if (cities == null) {
            return null;
        }
        // Array order decides the winner when several entries are usable.
        for (String c : cities) {
            if (CommonUtils.isEmpty(c)
                    || "ghost_city".equalsIgnoreCase(c)) {
                continue;
            }
            return c;
        }
        return city;
    }

    /**
     * Routes a city list click: toolbar ids are ignored, the booking and info buttons start their
     * own lookups, ghost items go to loadTripAndOpen, shore trips with a multi-part link open the
     * picker, and everything else goes to openTripDetail.
     */
    static void onItemClick(View v, CityItem cityItem, int position,
                            GuideVoyageActivity activity) {
        // As in onVoyageItemClick, a view without an id counts as the trip button.
        final int btnId = v.getId() != -1 ? v.getId() : R.id.myTripRL;
        if (btnId == R.id.toolbar_travel
                || btnId == R.id.top_toolbar_travel) {
            return;
        }
        if (btnId == R.id.bookYourHotelBtn) {
            String urlJoinIds = cityItem.bookingKey;
            // The item's bookingKey serves as the ancillary type, and position is the list
            // position, for BookingInfoTask.
            new BookingInfoTask(urlJoinIds, activity, position)
                    .execute();
            return;
        }
        Context context = v.getContext();
        // The info button is handled before the ghost check, so ghost items also show file info
        // here.
        if (btnId == R.id.infoTV) {
            showFileInfo(cityItem.voyageCityPk, activity);
            return;
        }
        int itemViewType = cityItem
                .getItemViewType();
        boolean isVoyage = cityItem.isGhostCity()
                && (btnId == R.id.guideRL || btnId == R.id.mapRL);
        // && binds tighter than ||: a ghost item always qualifies on guide or map, and on other
        // buttons only with view type 2 or 148 or city "ghost_city". Example: a ghost item of
        // another view type named "rome" tapped on the trip button takes the normal path.
        boolean unlockGhostBtn = isVoyage
                || cityItem.isGhostCity()
                && (itemViewType == 2
                || itemViewType == 148 || "ghost_city"
                .equalsIgnoreCase(cityItem.city));
        // This is ghost city case
        if (unlockGhostBtn) {
            // The item's voyageCityPk lands in loadTripAndOpen's scrollPosition, which that method
            // stores as the voyage city pk.
            loadTripAndOpen(cityItem.city, btnId, cityItem.voyageCityPk,
                    cityItem.dayPk, cityItem.stepPk,
                    cityItem.shoreTrip,
                    cityItem.mainCity, cityItem.transportationPk, activity);
            return;
        }
        // Detailed mode and voyage city pk are set before either the trip detail or the picker
        // opens.
        AppSession.setDetailedMode(false, context);
        AppSession.setVoyageCityPk(cityItem.voyageCityPk, context);
        int voyageCityPk = cityItem.voyageCityPk;
        boolean shoreTrip = cityItem.shoreTrip;
        String link = null;
        if (btnId == R.id.mapRL) {
            link = cityItem.mapLink;
        } else if (btnId == R.id.guideRL) {
            link = cityItem.guideLink;
        }
        // Any empty link collapses to null; only the map and guide buttons pick a link at all.
        final String deepLink = CommonUtils.isEmpty(link) ? null : link;
        // Unlike onVoyageItemClick, the picker here depends on shoreTrip rather than mainCity.
        if (!shoreTrip || CommonUtils.isEmpty(deepLink)
                || deepLink.split("_#_").length <= 1) {
            // Shore trips use the first usable entry of cities and always count as main city.
            String city = cityItem.shoreTrip ? firstValidCity(cityItem.cities) : cityItem.city;
            int dayPk = cityItem.dayPk;
            int scrollPosition = cityItem.stepPk;
            boolean isMainCity = cityItem.shoreTrip || cityItem.mainCity ? true : false;
            int transportationPk = cityItem.transportationPk;
            String style = cityItem.style;
            openTripDetail(activity, btnId, city, isMainCity,
                    voyageCityPk,
                    dayPk,
                    scrollPosition, transportationPk, style);
            return;
        }
        TravelPickerFragment.showPicker(activity.getSupportFragmentManager(), deepLink,
                cityItem.dayPk, cityItem.stepPk, btnId,
                cityItem.style);

    }

    private static void showFileInfo(final int voyageCityPk,
                                     final BaseMtripActivity activity) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPostExecute(String filesMsg) {
                if (activity.isFinishing()) {
                    return;
                }
                super.onPostExecute(filesMsg);
                if (!CommonUtils.isEmpty(filesMsg)) {
                    AppNavigator.showWebDialogNoCancel(
                            activity.getSupportFragmentManager(),
                            filesMsg,
                            "",
                            "file://"
                                    + StoragePaths.getInstance(
                                    activity.getApplicationContext())
                                    .getFilesPath(), -1, false);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                return AppConstants.getVisitsByVoyage(
                        MtripDao.getInstance(activity.getApplicationContext()),
                        voyageCityPk);
            }
        }.execute();
    }

    /**
     * Ghost-city opener: clears the session trip id, stores scrollPosition as voyage city pk, and
     * in the background refreshes active items for tripId, resets the guide cache and prepares a
     * DownloadRequest with scrollPosition as its day. Both callers pass the item's voyageCityPk as
     * scrollPosition.
     */
    private static void loadTripAndOpen(final String tripId, final int buttonId,
                                        final int scrollPosition, final int stepIndex, final int zoom,
                                        final boolean isMainCity, final boolean includeMapUnits,
                                        final int grouping, final GuideVoyageActivity activity) {
        final Context applicationContext = activity.getApplicationContext();

        AppSession.setTripChanged(true, applicationContext);
        AppSession.setTripId("", applicationContext);
        AppSession.setDetailedMode(false, applicationContext);
        AppSession.setVoyageCityPk(scrollPosition, applicationContext);

        new AsyncTask<Void, Void, DownloadRequest>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(final DownloadRequest request) {
                super.onPostExecute(request);
                try {
                    if (activity.isFinishing()) {
                        return;
                    }
                    // && binds tighter than ||: navigation happens when the request is complete,
                    // has no missing content, or the trip button was pressed with guide and
                    // offline map ready. Example: map button, guide ready, content missing and
                    // incomplete only starts the download.
                    if (request != null
                            && (request.isFullyDownloaded()
                            || buttonId == R.id.myTripRL && request.guideReady && request.offlineMapReady
                            || !request.hasMissingContent())) {
                        TravelTasks.checkAndNavigate(activity, request.tripId,
                                buttonId);
                    }
                    // The download start does not depend on navigation, and passes false where
                    // openTripDetail passes the auto-download setting.
                    if (request != null && !request.isFullyDownloaded()) {
                        GuideDownloader.startDownload(activity, request.tripId,
                                false, scrollPosition, false);
                    }
                } catch (Exception e) {
                    AppUtils.handleException(e, false);
                }
            }

            @Override
            protected DownloadRequest doInBackground(Void... params) {
                try {
                    // The DAO comes from the activity's application context, the same context held
                    // in applicationContext.
                    MtripDao dao = MtripDao
                            .getInstance(activity.getApplicationContext());
                    ActiveItemsUpdater
                            .refreshActiveItems(tripId, dao);
                    // The cache is reset after the active-item refresh and before the download is
                    // prepared.
                    GuideCache.getInstance(applicationContext)
                            .reset(applicationContext);
                    DownloadRequest ret = GuideDownloader.prepareDownload(
                            applicationContext, tripId, false,
                            scrollPosition, false, false);
                    return ret;
                } catch (Exception e) {
                    AppUtils.handleException(e, false);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Same routing as onItemClick without the booking button and without the picker: every
     * non-ghost click that is not a toolbar or info click goes straight to openTripDetail.
     */
    static void onOtherItemClick(View v, DetailInfo detailItem,
                                 GuideVoyageActivity activity) {
        final int btnId = v.getId() != -1 ? v.getId() : R.id.myTripRL;
        if (btnId == R.id.toolbar_travel
                || btnId == R.id.top_toolbar_travel) {
            return;
        }
        Context context = v.getContext();
        if (btnId == R.id.infoTV) {
            showFileInfo(detailItem.voyageCityPk, activity);
            return;
        }
        int itemViewType = detailItem
                .getItemViewType();
        boolean isVoyage = detailItem.isGhostCity()
                && (btnId == R.id.guideRL || btnId == R.id.mapRL);
        boolean unlockGhostBtn = isVoyage
                || detailItem.isGhostCity()
                && (itemViewType == 2
                || itemViewType == 148 || "ghost_city"
                .equalsIgnoreCase(detailItem.city));
        // This is ghost city case
        if (unlockGhostBtn) {
            loadTripAndOpen(detailItem.city,
                    btnId, detailItem.voyageCityPk, detailItem.dayPk,
                    detailItem.stepPk,
                    detailItem.shoreTrip, detailItem.mainCity,
                    detailItem.transportationPk, activity);
            return;
        }
        AppSession.setDetailedMode(false, context);
        AppSession.setVoyageCityPk(detailItem.voyageCityPk, context);
        // Shore trips pass the first usable city and count as main city, as in onItemClick.
        openTripDetail(activity, 
                btnId,
                detailItem.shoreTrip ? firstValidCity(detailItem.cities) : detailItem.city,
                detailItem.shoreTrip || detailItem.mainCity,
                detailItem.voyageCityPk,
                detailItem.dayPk, detailItem.stepPk,
                detailItem.transportationPk,
                detailItem.style);
    }

    /**
     * Shows the voyage-city text from getVisitsByVoyage in TravelInfoDialog; a failure returns
     * null and shows nothing.
     */
    static void showCityInfo(final GuideVoyageActivity activity, final int voyageCityPk) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPostExecute(String info) {
                super.onPostExecute(info);
                if (!activity.isFinishing() && !CommonUtils.isEmpty(info)) {
                    TravelInfoDialog.show(activity.getSupportFragmentManager(), info);
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                return loadInBackground();
            }

            private String loadInBackground() {
                try {
                    String info = AppConstants.getVisitsByVoyage(
                            MtripDao.getInstance(activity.getApplicationContext()),
                            voyageCityPk);
                    return info;
                } catch (Exception e) {
                    AppUtils.handleException(e, false);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Opens the downloads screen after refreshing the activity's data. When any voyage is stored
     * the network check is skipped; otherwise ensureNetwork, given the not-connected message,
     * decides.
     */
    public static void checkInternetAndDownload(final GuideVoyageActivity activity) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPostExecute(Boolean hasVoyage) {
                super.onPostExecute(hasVoyage);
                // hasVoyage is never null here, because the background step returns false on an exception.
                if (hasVoyage || activity.ensureNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_downloading_your_guides)) {
                    // refreshData runs before the downloads screen opens.
                    activity.refreshData();
                    AppNavigator.openDownloads(activity, false);
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return loadInBackground();
            }

            private Boolean loadInBackground() {
                try {
                    return VoyageQueries.hasAnyVoyage(
                            MtripDao.getInstance(activity.getApplicationContext()));
                } catch (Exception e) {
                    return false;
                }
            }
        }.execute();
    }

    /**
     * Sets pk as the main journal and then shows the journal.
     */
    public static void openAsMainJournal(final GuideVoyageActivity activity,
                                    final int pk) {
        // The journal opens even when setMainJournal threw, because the failure is only passed to
        // handleException.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                if (activity.isFinishing()) {
                    return;
                }
                AppNavigator.openJournalTravel(activity, false);

            }

            @Override
            protected Void doInBackground(Void... params) {
                return loadInBackground();
            }

            private Void loadInBackground() {
                try {
                    activity.getDataManager().setMainJournal(pk);
                } catch (Exception e) {
                    AppUtils.handleException(e, false);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Fetches the ancillary text with an empty type for tripSpecId, replaces every
     * "---shoretrips_id---" with ids, e.g. ids "4,7" fills each placeholder with "4,7", and shows
     * the result in a web view dialog; any failure yields "" and nothing shows.
     */
    public static void showShoreTrips(final GuideVoyageActivity activity, final int tripSpecId, final String ids) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPostExecute(String shoreTripsTxt) {
                super.onPostExecute(shoreTripsTxt);
                boolean show = !CommonUtils
                        .isEmpty(shoreTripsTxt) && !activity.isFinishing();
                if (show) {
                    WebViewDialog.showWebView(activity.getSupportFragmentManager(), -1, shoreTripsTxt, false, false);
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                return loadInBackground();
            }

            private String loadInBackground() {
                try {
                    String shoreTursViewTxt = AncillaryInfo.getAncillaryUrl("",
                            MtripDao.getInstance(activity.getApplicationContext()), tripSpecId);
                    return shoreTursViewTxt.replace("---shoretrips_id---", ids);
                } catch (Exception e) {
                    AppUtils.handleException(e, false);
                }
                return "";
            }
        }.execute();
    }

    static void emptyAction() {

    }

}
