/*
 * Three jobs meet here. buildRequest reads a guide's ZGUIDE row, its download status and its
 * street names into a DownloadRequest, which loadGuideFiles and checkRequest then judge. A group
 * of launchers (downloadGuide, openGuide, startDownload, and resume with its aliases) hand a sku
 * to DownloadLauncher. The download steps (loadPictures, loadMapTiles, loadStreetView, loadMetro,
 * loadWiki) all funnel into fetchZip, which downloads one zip into a folder under StoragePaths and
 * unpacks it there.
 */
package com.velbevik.cursors;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.CancelCheck;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.dao.guidesync.DownloadItem;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.model.BaseEntity;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.Picture;
import com.velbevik.net.HttpFetcher;
import com.velbevik.net.ImageUrls;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.GuideIAMtripActivity;

import org.json.JSONObject;

import java.io.File;

import okhttp3.Request;

/**
 * Works out what of a guide is stored (a DownloadRequest read from ZGUIDE.ZDOWNLOADSTATUS and the
 * data folders), starts the download service for what is missing, and runs the file steps of the
 * download service (map tiles, street view, metro, wiki, pictures) against the guide data host.
 */
public final class DataLoader {

    /** Host of the guide data files (map tiles, street view, metro, wiki zips). */
    private static final String DATA_HOST = "https://storage.example/guides/Guides_data_android/";

    /** The last request built for a SKU, dropped by clearCache. */
    private static DownloadRequest lastRequest;

    private DataLoader() {
    }

    /** Case-insensitive order of names; nulls first. */
    public static int compareNames(String first, String second) {
        // Example: compareNames(null, "a") is -1, and compareNames("b", "A") is positive because
        // case is ignored.
        if (first == null) {
            return second == null ? 0 : -1;
        }
        if (second == null) {
            return 1;
        }
        return first.compareToIgnoreCase(second);
    }

    public static void clearCache() {
        // Only buildRequest sets lastRequest; this just drops that reference.
        lastRequest = null;
    }

    /**
     * The state of one guide: a guide stored in full (status 10) is cached unless ignoreCache, and
     * then every step of the download service is done; with status 4 only the database part is.
     */
    public static DownloadRequest buildRequest(Context context, String sku, boolean silent, int dbId, boolean ignoreCache, boolean offlineOnly) {
        DownloadRequest request = new DownloadRequest(sku, silent);
        request.requestId = dbId;
        request.offlineOnly = offlineOnly;
        request.force = ignoreCache;
        // An empty request succeeds at once, without touching the database.
        if (request.isEmptyRequest()) {
            request.success = true;
            return request;
        }
        MtripDao dao = MtripDao.getInstance(context);
        request.status = GuideDataAccess.getGuideDownloadStatus(sku, dao);
        // Every ready flag follows one fact, whether the guide's row exists, so a stored guide
        // reads as ready in all parts whatever its status.
        boolean stored = hasGuideRow(sku, dao);
        request.guideReady = stored;
        request.poisReady = stored;
        request.imagesReady = stored;
        request.mapReady = stored;
        request.offlineMapReady = stored;
        // Status alone is not enough: a status of done or database-only counts only when the row
        // is also there.
        if (request.status == DownloadRequest.STATUS_DONE && stored) {
            request.setAllDone(true);
            // Example: a stored guide with STATUS_DONE and ignoreCache false is cached, and
            // checkRequest then answers it with no error.
            request.cached = !ignoreCache;
        } else if (request.status == DownloadRequest.STATUS_DATABASE && stored) {
            request.databaseDone = true;
            request.guideLoaded = true;
        }
        // a guide without street names has no street routing files to fetch
        request.streetViewDone |= !hasStreetNames(sku, dao);
        // A guide with no row is offered as an update.
        request.updateAvailable = !stored;
        request.success = true;
        // Kept until clearCache or the next buildRequest.
        lastRequest = request;
        return request;
    }

    private static boolean hasGuideRow(String sku, MtripDao dao) {
        Cursor cursor = null;
        try {
            cursor = dao.rawQuery("select zidmtrip from zguide where zsku = ? limit 1", new String[]{sku});
            // The id must be positive. No row, a zero id or a query error all read as not stored.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return false;
    }

    private static boolean hasStreetNames(String sku, MtripDao dao) {
        Cursor cursor = null;
        try {
            cursor = dao.rawQuery("select zstreetname.z_pk from zguide join zcity on zcity.zguide = zguide.zidmtrip"
                    + " join zstreetname on zstreetname.zcity = zcity.zidmtrip where zguide.zsku = ?"
                    + " and ifnull(zstreetname.zname, '') != '' limit 1", new String[]{sku});
            // Any row with a non-empty street name is enough, and limit 1 stops at the first one.
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        // On a query error street names are assumed present, so the street view step still runs
        // instead of being skipped.
        return true;
    }

    /**
     * Returns an error text when the request can't be run: the guide is missing and the device is
     * offline, or the storage has less room than the default sizes of the parts still to load.
     */
    public static String checkRequest(DownloadRequest request, Context context, JSONObject defaultSizes) {
        // "" means no error; the other answers are the codes "network" and "storage".
        if (request == null || request.isEmptyRequest() || request.isCached()) {
            return "";
        }
        // Only a download that still needs the database needs the network here; offlineOnly
        // requests are never refused for lack of it.
        if (!request.databaseDone && !request.offlineOnly && !AppUtils.isNetworkAvailable(context)) {
            return "network";
        }
        long needed = 0;
        // optLong gives 0 for a missing key, so a part without a default size adds nothing. With
        // no sizes at all, needed stays 0.
        if (defaultSizes != null) {
            if (!request.tilesDone) needed += defaultSizes.optLong("map");
            if (!request.picturesDone) needed += defaultSizes.optLong("pictures");
            if (!request.wikiDone) needed += defaultSizes.optLong("wiki");
            if (!request.metroDone) needed += defaultSizes.optLong("metro");
            if (!request.streetViewDone) needed += defaultSizes.optLong("streetview");
            if (!request.weatherDone) needed += defaultSizes.optLong("weather");
            if (!request.wallpaperDone) needed += defaultSizes.optLong("graphics");
        }
        long available = AppUtils.getAvailableStorage();
        // A negative available size skips the room check. Example: map 100 and pictures 50 still
        // to load need 150; with 120 available the answer is "storage".
        if (available >= 0 && available < needed) {
            return "storage";
        }
        return "";
    }

    /**
     * The splash screen's check (DownloadCheckTask): the state of the app's guide, the start of a
     * download when it is missing being left to the caller (openGuide).
     */
    public static DownloadRequest loadDownloadRequest(Context context, String sku, boolean tablet, int cityId, boolean offlineOnly, String clientInfo) {
        // cityId becomes the request's requestId; this request is never silent and never ignores
        // the cache.
        return buildRequest(context, sku, false, cityId, false, offlineOnly);
    }

    public static DownloadRequest loadDownloadRequest(Context context, String sku, boolean silent, int cityId, boolean offlineOnly, boolean autoDownload) {
        return loadGuideFiles(context, sku, silent, cityId, offlineOnly, autoDownload);
    }

    /**
     * The state of a guide for the catalogue; a missing guide on a device without network is a
     * failure worth retrying.
     */
    public static DownloadRequest loadGuideFiles(Context context, String sku, boolean silent, int cityId, boolean offlineOnly, boolean autoDownload) {
        DownloadRequest request = buildRequest(context, sku, silent, cityId, false, offlineOnly);
        // Empty requests and stored guides keep success true whatever the network state.
        if (!request.isEmptyRequest() && !request.guideReady && !AppUtils.isNetworkAvailable(context)) {
            request.success = false;
            request.retryable = true;
        }
        return request;
    }

    /** Starts the download service for the guide (action 2: download the SKU). */
    public static void downloadGuide(Activity activity, String sku, boolean silent, int cityId, boolean autoDownload) {
        // A null activity or a blank sku starts nothing.
        if (activity == null || CommonUtils.isBlank(sku)) {
            return;
        }
        DownloadLauncher.startDownloadWithOptions(activity.getApplicationContext(), sku, silent, cityId, false, false);
    }

    public static void loadDownload(BaseMtripActivity activity, String sku, boolean silent, int cityId, boolean autoDownload) {
        downloadGuide(activity, sku, silent, cityId, autoDownload);
    }

    /** The splash screen opens the app's guide: its download is started with the session's settings. */
    public static void openGuide(GuideContainerSplashScreenActivity activity, String sku, boolean translated, int legacyCategoryId, String clientInfo) {
        // The arguments go to the launcher in the same order, with no check on the sku.
        DownloadLauncher.startDownloadWithOptions(activity.getApplicationContext(), sku, translated, legacyCategoryId, false, false);
    }

    /** Retry after the download error dialog (id 2110): the app's guide is downloaded again. */
    public static void handleDownloadError(GuideIAMtripActivity activity) {
        Context context = activity.getApplicationContext();
        // The session instance is obtained before its static getters are read, the same order that
        // resume and startDownload keep.
        AppSession.getInstance(context);
        // -1 goes in the slot where downloadGuide passes a city id.
        DownloadLauncher.startDownloadWithOptions(context, AppSession.getAppName(), AppSession.isCategoryPoiTranslated(context), -1, false, false);
    }

    /**
     * Resumes the app's guide download in the background when a screen comes up with it
     * incomplete and the device online.
     */
    private static void resume(Activity activity) {
        if (activity == null) {
            return;
        }
        // Everything sits inside the try, so a failure here is logged and never stops the screen
        // that called it.
        try {
            Context context = activity.getApplicationContext();
            AppSession.getInstance(context);
            String sku = AppSession.getAppName();
            // A blank sku, or the ghost_city sku in any letter case, starts nothing.
            if (CommonUtils.isBlank(sku) || "ghost_city".equalsIgnoreCase(sku)) {
                return;
            }
            int status = GuideDataAccess.getGuideDownloadStatus(sku, MtripDao.getInstance(context));
            // A guide whose status is done or downloading is left alone, and nothing starts while
            // offline. Otherwise the download runs silently, with -1 in the city slot.
            if (status != DownloadRequest.STATUS_DONE && status != DownloadRequest.STATUS_DOWNLOADING && AppUtils.isNetworkAvailable(context)) {
                DownloadLauncher.startDownloadWithOptions(context, sku, true, -1, false, false);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    /**
     * start, update, load, startDataLoad and reload all do exactly what resume does.
     */
    public static void start(Activity activity) {
        resume(activity);
    }

    public static void update(Activity activity) {
        resume(activity);
    }

    public static void load(Activity activity) {
        resume(activity);
    }

    public static void startDataLoad(Activity activity) {
        resume(activity);
    }

    public static void reload(Activity activity) {
        resume(activity);
    }

    /** The user confirmed the download dialog: the app's guide is downloaded, not silently. */
    public static void startDownload(BaseMtripActivity activity) {
        Context context = activity.getApplicationContext();
        AppSession.getInstance(context);
        // false in the silent slot makes this download visible to the user, unlike resume's.
        DownloadLauncher.startDownloadWithOptions(context, AppSession.getAppName(), false, -1, false, false);
    }

    /**
     * First run: the bundled database holds the guide, so it is marked stored in full and
     * selected.
     */
    public static void installGuide(String sku, Context context, SyncCallback callback) {
        try {
            MtripDao dao = MtripDao.getInstance(context);
            // The status is set first, then the selection, then the pictures are copied. A failure
            // at any point is logged, and the steps after it are skipped.
            GuideDataAccess.setGuideDownloadStatus(DownloadRequest.STATUS_DONE, sku, dao);
            GuideDataAccess.setSelectedGuide(sku, dao);
            // The bundled guide's own pictures (the house ad) go where the image loader looks.
            String pictures = CommonUtils.ensureDirExists(StoragePaths.getInstance(context).getPicturesPath());
            // Each file under the assets folder data/pictures is copied under its own name; one
            // failing copy stops the rest.
            for (String name : context.getAssets().list("data/pictures")) {
                CommonUtils.saveStream(context.getAssets().open("data/pictures/" + name), pictures + "/" + name);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    /** The offline map package of the guide (ZBOUNDINGBOX.ZMAPPACKAGE), "" when none. */
    public static String getPackageIdForGuide(String sku, Context context) {
        return BoundingBox.getMapPackage(sku, MtripDao.getInstance(context));
    }

    /** The guide's database is stored once its row is in ZGUIDE. */
    public static boolean isTripReady(String sku, Context context) {
        return hasGuideRow(sku, MtripDao.getInstance(context));
    }

    /** After the pictures step the guide's pictures folder is there for the image loader. */
    public static void applyPictures(String sku, Context context) {
        File folder = new File(StoragePaths.getInstance(context).getPicturesPath());
        // Creates the folder only when it is missing; an existing folder and its files are left as
        // they are.
        if (!folder.isDirectory()) {
            CommonUtils.ensureDirExists(folder.getAbsolutePath());
        }
    }

    /** The expansion step of the download service: the guide's graphics folder is made ready. */
    public static void downloadExpansion(Context context, SyncCallback callback) {
        CommonUtils.ensureDirExists(StoragePaths.getInstance(context).getGraphicsPath());
        if (callback != null) {
            // Progress arrays hold the total and then the count done, as loadPictures sends them,
            // so {1, 1} reports the step as complete.
            callback.onProgress(new double[]{1, 1}, null, null);
        }
    }

    /**
     * The pictures step of the download service: one pictures zip per subject with pictures
     * (model.Picture.getDownloadUrls), unpacked into the pictures folder the image readers look in.
     */
    public static boolean loadPictures(String sku, boolean preview, Context context, SyncCallback task, DownloadRequest request) throws Exception {
        java.util.ArrayList<DownloadItem> items = Picture.getDownloadUrls(MtripDao.getInstance(context), sku);
        String folder = StoragePaths.getInstance(context).getPicturesPath();
        boolean loaded = true;
        // Every zip is tried even after one fails, but &= turns the result false after a single
        // failure. An empty list returns true.
        for (int i = 0; i < items.size(); i++) {
            if (task != null) {
                // isCancelled() is true while the download service runs (the project's convention)
                if (!task.isCancelled()) {
                    // Stopping returns false at once; zips already unpacked stay in the folder.
                    return false;
                }
                // Sent before each fetch as {total, index}. For three zips that is {3, 0}, {3, 1},
                // {3, 2}, and never {3, 3}.
                task.onProgress(new double[]{items.size(), i}, null, request);
            }
            loaded &= fetchZip(items.get(i).url, folder, task);
        }
        return loaded;
    }

    /**
     * The POI database step of the download service (a guide whose database part is missing): the
     * guide's JSON data are imported through DataStore.downloadData, that is GuideData.loadGuide,
     * in the user's language.
     */
    public static boolean loadProductFiles(String sku, Context context, SyncCallback callback) throws Exception {
        // The language code of the app's locale, for example "fr", is the only language imported.
        return com.velbevik.dao.DataStore.getInstance(context).downloadData(
                new String[]{com.velbevik.tools.AppSettings.getInstance(context).locale.getLanguage()}, sku,
                StoragePaths.getInstance(context).getImportPath(), false, true, false, callback, null, new double[]{20, 1});
    }

    /**
     * Fetches each picture or graphic file of the guide not yet marked synced; a response marks it
     * synced (PictureSyncCallback for pictures, GraphicSyncCallback for graphics).
     */
    public static boolean syncPictures(Context context, SyncCallback callback, DownloadRequest request) {
        MtripDao dao = MtripDao.getInstance(context);
        Cursor cursor = null;
        try {
            // The columns read below are 0 the type, 1 the file name and 2 the row id.
            cursor = Picture.queryUnsyncedFiles(dao, false, request != null ? request.sku : null);
            while (cursor != null && cursor.moveToNext()) {
                // Same convention as loadPictures: when isCancelled() answers false, the loop ends
                // and the method returns false.
                if (callback != null && !callback.isCancelled()) {
                    return false;
                }
                String type = cursor.getString(0);
                String file = cursor.getString(1);
                int id = cursor.getInt(2);
                if (CommonUtils.isBlank(file)) {
                    continue;
                }
                // Calls are enqueued, not awaited. true only means every request was queued; the
                // loop waits for no response.
                Request httpRequest = new Request.Builder().url(ImageUrls.buildImageUrl(0, file)).build();
                // The type match ignores case, and any type other than graphic is treated as a
                // picture.
                if ("graphic".equalsIgnoreCase(type)) {
                    HttpFetcher.getClient().newCall(httpRequest).enqueue(new GraphicSyncCallback(id, dao));
                } else {
                    HttpFetcher.getClient().newCall(httpRequest).enqueue(new PictureSyncCallback(id, dao));
                }
            }
            return true;
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return false;
    }

    /** Fetches one zip of the guide data host into the folder and unpacks it there. */
    private static boolean fetchZip(String url, String folder, final SyncCallback task) throws Exception {
        CommonUtils.ensureDirExists(folder);
        // The zip is saved under the URL's last path segment; for example, a URL ending in
        // /wiki.zip is saved as <folder>/wiki.zip. A URL without a slash keeps its whole text as
        // the name.
        String zipPath = folder + "/" + url.substring(url.lastIndexOf('/') + 1);
        // The task is wrapped so fetch asks it directly; with no task, fetch gets a null check.
        CancelCheck check = task == null ? null : new CancelCheck() {
            @Override
            public boolean isCancelled() {
                return task.isCancelled();
            }
        };
        String result = HttpFetcher.fetch(url, true, zipPath, check, 30000, 30000);
        // Both steps must succeed; && skips the unzip when the fetch did not answer OK in any
        // letter case.
        return "OK".equalsIgnoreCase(result) && CommonUtils.unzipFile(zipPath, folder, true, null, null);
    }

    private static String citySku(Context context) {
        String sku = com.velbevik.model.CityQueries.selectedCityName(MtripDao.getInstance(context));
        // Falls back to the app's sku when no city is selected.
        return CommonUtils.isBlank(sku) ? AppSession.getAppName() : sku;
    }

    /** The offline map of the guide into <data>/map. */
    public static boolean loadMapTiles(Context context, BaseEntity task, DownloadRequest request) throws Exception {
        // The URL is the host, then the city sku, then the guide sku passed through
        // normalizeFileName with .map.zip appended. A null request falls back to the app's sku.
        String sku = request != null ? request.sku : AppSession.getAppName();
        // fetchZip takes a SyncCallback, so BaseEntity is one of its subtypes. A null task
        // downloads without a cancel check.
        return fetchZip(DATA_HOST + citySku(context) + "/" + GuideUtils.normalizeFileName(sku) + ".map.zip",
                StoragePaths.getInstance(context).getMapPath(), task);
    }

    public static boolean loadStreetView(String sku, Context context, BaseEntity task, DownloadRequest request) throws Exception {
        // the street routing files, read from the guide's route folder (GuideUtils.hasStreetData, StreetQueries)
        return fetchZip(DATA_HOST + citySku(context) + "/streetview.zip", StoragePaths.getInstance(context).getRouteFilePath(sku), task);
    }

    /**
     * Street view and metro both unpack into the sku's route folder.
     */
    public static boolean loadMetro(String sku, Context context, BaseEntity task, DownloadRequest request) throws Exception {
        // the metro files, read from the guide's route folder (GuideUtils.hasMetroData, MetroStations)
        return fetchZip(DATA_HOST + citySku(context) + "/metro.zip", StoragePaths.getInstance(context).getRouteFilePath(sku), task);
    }

    public static boolean loadWiki(Context context, BaseEntity task, DownloadRequest request) throws Exception {
        // Unlike the map zip, the wiki zip has a fixed name, and only the city part of the URL
        // varies.
        return fetchZip(DATA_HOST + citySku(context) + "/wiki.zip", StoragePaths.getInstance(context).getWikiPath(), task);
    }
}
