/*
 * Computes the app's file-system paths and creates their folders. They cover a files directory
 * beside the database folder, an mtrip tree under the storage root from AppUtils.getStorageRoot,
 * and temp, picture, weather, expansion and PDF folders. The single instance is built by
 * getInstance from the first Context given. Its constructor creates each directory it stores via
 * CommonUtils.ensureDirExists, keeping the returned string as the field, and it also creates the
 * map, camera, graphics and pictures subfolders. Getters only join strings and create nothing, so
 * per-id, per-locale, wiki, import and kml paths may not exist yet.
 */
package com.velbevik.cursors;

import android.content.Context;
import android.database.Cursor;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.Database;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.util.Locale;

public final class StoragePaths {
    /**
     * Set on the first getInstance call and then reused, so the Context passed to later calls is
     * ignored.
     */
    private static StoragePaths instance;
    private final String arPictureSuffix;
    private final String crTestPath;
    private final String dataName;
    private final String dbParentDir;
    private final String expansionDir;
    private final String filesDir;
    private final String grabConfPath;
    private final String headerImageSuffix;
    private final String journalPicDir;
    private final String logCamDir;
    private final String mtripDir;
    private final String pdfTempDir;
    private final String pictureDir;
    private final String receiptPicDir;
    private final String tempDir;
    private final String wUsctConfPath;
    private final String weatherCacheDir;
    private final String wikiConfPath;

    private StoragePaths(final Context context) {
        // getDatabasePath gives <data>/databases/test.db; its parent is <data>/databases and the
        // parent of that is <data>, so filesDir becomes <data>/files. The database file need not
        // exist.
        this.filesDir = context.getDatabasePath("test.db").getParentFile().getParent() + "/files";
        CommonUtils.ensureDirExists(filesDir);
        // getWeatherCachePath appends names with no slash, so "a" becomes
        // <files>/weather/weather_cache_a.
        weatherCacheDir = CommonUtils.ensureDirExists(filesDir + "/weather/weather_cache_");
        pictureDir = CommonUtils.ensureDirExists(filesDir + "/picture");
        tempDir = CommonUtils.ensureDirExists(filesDir + "/temp");
        // These config paths name files inside tempDir, and no folder is created for them.
        wikiConfPath = tempDir + "/WIKI_CONF";
        wUsctConfPath = tempDir + "/W_USCT_CONF_NEW";
        mtripDir = CommonUtils.ensureDirExists(AppUtils.getStorageRoot(context) + "/mtrip");
        dbParentDir = CommonUtils.ensureDirExists(context.getDatabasePath("test.db").getParent());
        logCamDir = CommonUtils.ensureDirExists(pictureDir + "/log_cam_test_14907783");
        dataName = context.getString(R.string.dataName) + "V3";
        journalPicDir = CommonUtils.ensureDirExists(mtripDir + "/data" + "/user_journal_pic");
        receiptPicDir = CommonUtils.ensureDirExists(mtripDir + "/data" + "/user_receipt_pic");
        expansionDir = CommonUtils.ensureDirExists(AppUtils.getStorageRoot(context) + "/expansion");
        pdfTempDir = CommonUtils.ensureDirExists(AppUtils.getStorageRoot(context) + "/temp/pdf");
        headerImageSuffix = "_header_img" + (AppUtils.isHighDensity(context.getResources()) ? "@2x" : "") + ".jpg";
        arPictureSuffix = "_ar_picture";
        // These getters read mtripDir, so the calls must stay after mtripDir is assigned; moved
        // earlier, they would build paths starting with "null".
        CommonUtils.ensureDirExists(this.getMapPath());
        CommonUtils.ensureDirExists(this.getCameraPath());
        CommonUtils.ensureDirExists(this.getGraphicsPath());
        CommonUtils.ensureDirExists(this.getPicturesPath());
        grabConfPath = tempDir + "/GRAB_CONF";
        // Only the test folder is created; cr_test is a file path inside it.
        crTestPath = CommonUtils.ensureDirExists(AppUtils.getStorageRoot(context) + "/temp/test") + "/cr_test";
    }

    public static StoragePaths getInstance(final Context context) {
        if (instance == null) {
            instance = new StoragePaths(context);
        }

        return instance;
    }

    /**
     * Static, so it works before getInstance. The name follows the schema version string resource.
     */
    public static String getPoiDbName(final Context context) {
        return "poi_db_main_" + context.getString(R.string.schemaVervion);
    }

    public final String appendArSuffix(final String name) { return name + arPictureSuffix; }

    public final String appendHeaderSuffix(final String name) { return name + headerImageSuffix; }

    public final String getCameraPath() { return getDataPath() + "/camera"; }

    public final String getDataPath() { return mtripDir + "/data"; }

    public final String getDataRoot() { return this.getDataPath(); }

    public final String getDbParentPath() { return dbParentDir; }

    public final String getExpansionPath() { return expansionDir; }

    public final String getFilesPath() {  return filesDir; }

    public final String getGraphicsDir() { return getGraphicsPath(); }

    public final String getGraphicsPath() { return getDataPath() + "/graphics"; }

    public final String getImportPath() { return tempDir + "/imp"; }

    public final String getJournalPicDir() { return journalPicDir; }

    public final String getJournalPicPath(String file) {
        // The last extension is cut only when a dot sits after the first character. So
        // "trip.1.jpg" gives <dir>/trip.1, while ".hidden" and "notes" stay whole. A null file
        // gives <dir>/null.
        return "" + journalPicDir + "/" + ((file != null && file.lastIndexOf(".") > 0) ? file.substring(0, file.lastIndexOf(".")) : file);
    }

    public final String getKmlPath(final String locale, final int id1, final int id2) {
        // Neither the suggested folder nor its locale subfolder is created, e.g. locale "en" with
        // ids 3 and 7 gives <temp>/suggested/en/kml_en_3_7.
        String dir = tempDir + "/suggested/" + locale;
        return dir + "/kml_" + locale + "_" + id1 + "_" + id2;
    }

    public final String getLogCamPath () { return logCamDir; }

    public final String getMapFileInMaps(String name) {
        // The whole "/name.map" part is lower-cased with the default locale, so "Oslo" gives
        // <data>/map/oslo.map.
        return this.getMapPath() + ("/" + name + ".map").toLowerCase();
    }

    public final String getMapFilePath(final String name) {
        // Same naming as getMapFileInMaps, but placed directly in the data folder instead of its
        // map subfolder.
        return this.getDataPath() + ("/" + name + ".map").toLowerCase();
    }

    public final String getMapPath() { return getDataPath() + "/map"; }

    // Falls back to the data directory when no name is given
    public final String getMapPathFor(final String name) {
        if (name != null && name.length() > 0) {
            return getMapPath() + "/" + name.toLowerCase(Locale.getDefault());
        }
        return getDataPath();
    }

    public final String getMtripPath() { return mtripDir; }

    /** The app's storage root (<storage>/mtrip), the same as getMtripPath. */
    public final String getRootPath() { return getMtripPath(); }

    /** Images kept for the voyage screens (pictures of cruise stops). */
    public final String getCacheDir() { return pictureDir; }

    /** Company logos and other voyage images, beside the guide's graphics. */
    public final String getImagesDir() { return getGraphicsPath(); }

    public final String getLogoDir() { return getGraphicsPath(); }

    public final String getMapDir() { return getMapPath(); }

    /** The file name (in getMapDir) of the static map image of an airport, by its IATA code. */
    public final String getAirportMapPath(final String iata) { return "airport_map_" + iata; }

    /** The last voyage answer of the server, kept as JSON text. */
    public final String getVoyageJsonPath() { return filesDir + "/voyage.json"; }

    public final String getVoyageFilePath() { return getVoyageJsonPath(); }

    public final String getPdfTempPath() { return pdfTempDir; }

    public final String getPicturesPath() { return getDataPath() + "/pictures"; }

    public final String getPicturesPathFor(final String locale) {
        // locale must not be null. It is lower-cased, so "NO" and "no" share
        // <mtrip>/no/data/pictures, and that folder is not created here.
        return mtripDir + "/" + locale.toLowerCase() + "/data/pictures";
    }

    public final String getReceiptPicDir(final int id, final int topId) {
        // Receipts are grouped by topId and then id, so id 5 with topId 2 gives <receipts>/2/5.
        // Neither level is created here.
        return receiptPicDir + "/" + topId + "/" + id;
    }

    public final String getReceiptPicFile(final int id, final int topId, final String file) {
        return getReceiptPicDir(id, topId) + "/" + file;
    }

    public final String getReceiptPicRoot() { return receiptPicDir; }

    public final String getRouteFilePath(final String locale) { return filesDir + "/route_" + locale; }

    public final String getRoutePath(final Database database) {
        String path;
        if (database != null) {
            // The returned session is discarded; this call runs before the static getAppName is
            // read.
            AppSession.getInstance(database.context);
            path = AppSession.getAppName();
            AppUtils.closeQuietly((Cursor) null);
            // The app name fills the locale slot of getRouteFilePath, giving
            // <files>/route_<appName>.
            path = this.getRouteFilePath(path);
        } else {
            // Without a database no app name is read and the path is null.
            path = null;
        }

        return path;
    }

    public final String getTempPath() { return tempDir; }

    public final String getWUsctConfPath() { return wUsctConfPath; }

    public final String getWeatherCachePath(final String filename) { return weatherCacheDir + filename;  }

    /**
     * Each id gets its own file, e.g. id 3 gives <temp>/WIKI_CONF_3.
     */
    public final String getWikiConfPath(final int id) { return wikiConfPath + "_" + id; }

    /**
     * The marker file lives inside the wiki folder, which the constructor does not create.
     */
    public final String getWikiMarkerPath() { return getWikiPath() + "/wiki.v1.do.not.delete.file"; }

    public final String getWikiPath() {  return getDataPath() + "/wiki"; }
}
