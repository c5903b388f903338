/*
 * Static download and import steps for guide content, each fetching one kind of content through
 * DataLoader, NetworkUtils, WeatherLoader or DataStore. The download steps log the attempt through
 * Analytics.logDownload in a finally block, so the event goes out even on an early return or an
 * exception; the trip database step is the exception and logs only non-silent requests. Errors are
 * caught and passed to AppUtils.reportError rather than thrown. The returned boolean is not always
 * the logged result: downloadWallpaper, downloadPictures and downloadWeather return true however
 * the load went. importPoiDescriptions writes POI rows, descriptions and user relations through
 * MtripDao and reports progress to a SyncCallback.
 */
package com.velbevik.dao.services.download;

import android.content.ContentValues;
import android.content.Context;

import com.lybianspider.guide.libya.R;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.api.NetworkUtils;
import com.velbevik.cursors.DataLoader;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.DataStore;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.BaseEntity;
import com.velbevik.model.Poi;
import com.velbevik.tasks.DownloadState;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.fragment.weather.WeatherLoader;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-type download operations run by
 * {@link com.velbevik.dao.services.AutoSyncManadgerIntentService}.
 *
 * <p>Each method downloads a specific package type (data, graphics, maps,
 * metro, street view, wiki, weather, wallpaper, documents) or imports
 * downloaded data into the local database. Analytics events are logged for
 * every download attempt.
 *
 * @see com.velbevik.dao.services.AutoSyncManadgerIntentService
 * @see SyncCallback
 */
public final class DownloadTasks {

    /** Download a per-guide wallpaper image from the store. */
    public static boolean downloadWallpaper(DownloadRequest downloadRequest,
                                             DownloadState downloadState, Context context) {
        boolean isResult = false;
        try {
            // The header-suffixed id is both the store path passed with "graphics" and the file
            // name under getGraphicsPath().
            String url = InAppConfigLoader.buildStoreUrl(
                    StoragePaths.getInstance(context).appendHeaderSuffix(downloadRequest.id),
                    "graphics", context);
            String destPath = StoragePaths.getInstance(context).appendHeaderSuffix(downloadRequest.id);
            NetworkUtils.writeFile(url, StoragePaths.getInstance(context).getGraphicsPath() + "/" + destPath, context);
            isResult = true;
            return true;
        } catch (Exception e) {
            // isResult is set true on this path as well, so the analytics event reports success
            // whether or not the write threw.
            isResult = true;
            AppUtils.reportError(e, false);
        } finally {
            Analytics.logDownload("Wallpaper_" + downloadRequest.id,
                    isResult, downloadState.isCancelled(), context, null);
        }
        return true;
    }

    /** Download the document files listed in the document configuration file. */
    public static boolean downloadDocuments(DownloadRequest downloadRequest, SyncCallback callback,
                                             MtripDao dao) {
        boolean isSuccess = false;
        try {
            Context context = dao.context;
            // the documents of the current (main) voyage, stored under its id
            int voyageId = VoyageQueries.getMainVoyageId(dao);
            File docConfFile = new File(StoragePaths.getInstance(context).getWikiConfPath(voyageId));
            // Without a configuration file there is nothing to fetch: the voyage's user doc flag
            // is cleared and the step counts as a success.
            if (!docConfFile.exists()) {
                AppSettings.setUserDocFlag(context, voyageId, false);
                isSuccess = true;
                return isSuccess;
            }
            String documentString = CommonUtils.readStreamToString(
                    new FileInputStream(docConfFile));
            JSONArray documentArray = new JSONArray(documentString);
            String graphicsPath = StoragePaths.getInstance(context).getGraphicsPath();
            // Each entry with a url is written to graphicsPath/doc_<id>; for example,
            // {"id":7,"url":...} goes to .../doc_7. Entries without url are skipped.
            for (int k = 0; k < documentArray.length(); k += 1) {
                JSONObject doc = documentArray.getJSONObject(k);
                if (doc.has("url")) {
                    String docId = "doc_" + doc.optInt("id");
                    String path = doc.optString("url");
                    String outPath = graphicsPath + "/" + docId;
                    File docFile = new File(outPath);
                    // A file that already exists with a non-zero length is kept, so a rerun
                    // fetches only missing or empty documents.
                    if (!docFile.exists() || docFile.length() <= 0) {
                        if (!CommonUtils.isBlank(docId) && !CommonUtils.isBlank(path)) {
                            NetworkUtils.writeFile(path, outPath, context);
                        }
                    }
                }
            }
            // The flag is cleared only after the whole list is processed; an exception in the loop
            // leaves it untouched and the method returns false.
            AppSettings.setUserDocFlag(context, voyageId, false);
            isSuccess = true;
            return isSuccess;
        } catch (Exception e) {
            AppUtils.reportError(e, true);
        } finally {
            Analytics.logDownload("Document_" + downloadRequest.id,
                    isSuccess, callback.isCancelled(), dao.context, null);
        }
        return isSuccess;
    }

    /** Parse POI descriptions from a sync data JSON array and save to DB. */
    public static void importPoiDescriptions(JSONArray poiArray, MtripDao dao,
                                              int poiMax, int poiDone,
                                              SyncCallback callback) {
        // A null array is a no-op and no progress is reported.
        if (null == poiArray) {
            return;
        }
        try {
            ContentValues contentValues = new ContentValues();
            String label = dao.context.getString(R.string.Extracting_data);
            int numItems = poiArray.length();
            // One array is reused for every progress report: slot 0 holds the total and slot 1 the
            // count done.
            double[] points = new double[]{poiMax, poiDone};
            // The loop runs while there is no callback or isCancelled() answers true, which
            // SyncCallback treats as the work still being active. Once it answers false, the
            // remaining items are left unsaved.
            for (int index = 0; index < numItems && (callback == null || callback.isCancelled()); index += 1) {
                JSONObject input = poiArray.optJSONObject(index);
                int category_id = input.optInt("category_id");
                int id = input.optInt("id");
                final Poi poi = new Poi(input);
                poi.cityId = input.optInt("city_id");
                poi.shareId = id;
                poi.categoryId = category_id;
                Poi.save(poi, false, false, dao.context);
                String description = input.optString("description");
                // Cleared for every item so that fields from the previous POI's description never
                // carry over.
                contentValues.clear();
                if (!CommonUtils.isBlank(description)) {
                    contentValues.put("ZTEXTHTML", description);
                    CommonUtils.isBlank("en");
                    contentValues.put("ZLANGUAGE", "en");
                    contentValues.put("zpoiidshare", id);
                    MtripDao.setTimestamps(true, contentValues);
                    // The update is tried first, matching on the shared POI id; when no row
                    // changes, ZCREATEDAT is added and the same values are inserted as a new row.
                    int update = dao.updateRow("ZDESCRIPTION", "ZDESCRIPTION.zpoiidshare=" + id, contentValues);
                    if (update <= 0) {
                        contentValues.put("ZCREATEDAT", CommonUtils.currentTimeSeconds());
                        dao.insertRow("ZDESCRIPTION", contentValues);
                    }
                } else {
                    // A blank description removes any stored description for this POI instead of
                    // writing an empty one.
                    ArticleDescription.deleteDescriptions(-1, -1, id, null, dao);
                }
                JSONArray relations = input.optJSONArray("user_poi_relations");
                if (relations != null) {
                    int rel_length = relations.length();
                    // Relations are replaced, not merged: the POI's existing rows are deleted,
                    // then the new ones are saved with 1-based positions, so the third relation in
                    // the array gets position 3.
                    dao.deleteRows("ZUSER_POI_RELATIONS", "ZPOI_SHARE_ID=" + id);
                    for (int j = 0; j < rel_length && (callback == null || callback.isCancelled()); j += 1) {
                        JSONObject json = relations.optJSONObject(j);
                        int modelId = json.optInt("model_id");
                        dao.saveUserPoiRelation(id, modelId, (j + 1));
                    }
                }
                // Progress is reported before poiDone is incremented, so with poiMax 1 and poiDone
                // 0 the first report is {1, 0}; without a callback poiDone never advances.
                if (callback != null) {
                    points[0] = poiMax;
                    points[1] = poiDone;
                    callback.onProgress(points, label, null);
                    poiDone += 1;
                }
            }
        } catch (Throwable t) {
            // An error on any single item ends the whole import, and rows saved for earlier items
            // are not undone here.
            AppUtils.reportError(t, false);
        }
    }

    /** Download and import a trip database package from the store. */
    public static boolean downloadTripDatabase(DownloadRequest downloadRequest,
                                                 BaseEntity baseEntity, Context context) {
        AppSettings settings = AppSettings.getInstance(context);
        boolean isSuccess = true;
        try {
            DataStore ds = DataStore.getInstance(context);
            boolean downloadData;
            // Cached requests skip the download and count as downloaded. Otherwise
            // DataStore.downloadData fetches into the import path for the user's locale language,
            // with the request's force flag passed inverted.
            if (!downloadRequest.isCached() &&
                    !ds.downloadData(new String[]{settings.locale.getLanguage()},
                                    downloadRequest.id, StoragePaths.getInstance(context).getImportPath(),
                                    downloadRequest.preview, downloadRequest.silent, !downloadRequest.force,
                                    baseEntity, downloadRequest, new double[]{20, 1})) {
                downloadData = false;
            } else {
                downloadData = true;
            }
            isSuccess = isSuccess & downloadData;
            if (isSuccess) {
                // Even after a successful download, the step fails unless DataLoader reports the
                // trip ready.
                isSuccess = DataLoader.isTripReady(downloadRequest.id, context);
            }
        }
        catch (Exception e) {
            AppUtils.reportError(e, AppUtils.isDebugMode(context));
            isSuccess = false;
        }
        finally {
            // Silent requests are never logged. Previews get the trip_db_pre_ prefix, so preview
            // id 42 logs trip_db_pre_42.
            if (!downloadRequest.silent) {
                Analytics.logDownload((downloadRequest.preview ? "trip_db_pre_" : "trip_db_") + (downloadRequest.id),
                        isSuccess, baseEntity.isCancelled(), context,
                        "");
            }
        }
        return isSuccess;
    }

    /** Load the pictures of a trip and apply them once loaded. */
    public static boolean downloadPictures(DownloadRequest downloadRequest,
                                            BaseEntity baseEntity, Context context) {
        AppSettings.getInstance(context);
        boolean isResultSuccess = false;
        try {
            isResultSuccess = DataLoader
                    .loadPictures(downloadRequest.id, downloadRequest.preview, context, baseEntity,
                            downloadRequest);
            if (isResultSuccess) {
                // Pictures are applied only after a successful load.
                DataLoader.applyPictures(downloadRequest.id, context);
            }
        } catch (Exception e) {
            AppUtils.reportError(e, false);
        } finally {
            // The logged result is whether loading succeeded; the return value is always true.
            Analytics.logDownload((downloadRequest.preview ? "picture_pre_" : "picture_") + (downloadRequest.id), isResultSuccess, baseEntity.isCancelled(), context, null);
        }
        return true;
    }

    /** Download a map tile package from the store. */
    public static boolean downloadMapTiles(DownloadRequest downloadRequest,
                                            BaseEntity baseEntity, Context context, int map) {
        boolean isMapResult = false;
        boolean isResult = false;
        try {
            new ArrayList<String>();
            StoragePaths.getInstance(context);
            boolean downloadResult = isMapResult = DataLoader.loadMapTiles(context, baseEntity, downloadRequest);
            // Success needs both a true load and a non-empty guide file for the id; a load that
            // succeeds while the guide file is empty returns false.
            if (isMapResult && GuideUtils.isGuideFileNonEmpty(context, downloadRequest.id)) {
                isResult = downloadResult;
            }
            return isResult;
        } catch (Exception e) {
            AppUtils.reportError(e, true);
        } finally {
            // The event name carries both the id and the map argument, so id 42 with map 3 gives
            // map_42_3; map is used nowhere else.
            Analytics.logDownload("map_" + (downloadRequest.id) + "_" + map + "", isResult, baseEntity.isCancelled(), context, null);
        }
        return isResult;
    }

    /** Download a Street View package from the store. */
    public static boolean downloadStreetView(DownloadRequest downloadRequest,
                                              BaseEntity baseEntity, Context context) {
        boolean isResult = false;
        try {
            // The logged result and the return value are the same DataLoader result, and an
            // exception leaves both false.
            isResult = DataLoader.loadStreetView(downloadRequest.id, context, baseEntity, downloadRequest);
        } catch (Exception e) {
            AppUtils.reportError(e, true);
        } finally {
            Analytics.logDownload("street_" + downloadRequest.id, isResult,
                    baseEntity.isCancelled(), context, null);
        }
        return isResult;
    }

    /** Download a metro package from the store unless the guide already has it. */
    public static boolean downloadMetro(DownloadRequest downloadRequest,
                                         BaseEntity baseEntity, Context context) {
        boolean isResult = false;
        try {
            final MtripDao dao = MtripDao.getInstance(context);
            // When GuideUtils reports the map up to date, nothing is loaded and the step succeeds;
            // the finally block still logs it as a successful download.
            if (GuideUtils.isMapUpToDate(context, downloadRequest.id, dao)) {
                isResult = true;
                return isResult;
            }
            isResult = DataLoader.loadMetro(downloadRequest.id, context, baseEntity, downloadRequest);
        } catch (Exception e) {
            AppUtils.reportError(e, true);
        } finally {
            Analytics.logDownload("metro_" + (downloadRequest.id), isResult,
                    baseEntity.isCancelled(), context, null);
        }
        return isResult;
    }

    /** Load the weather data of a guide. */
    public static boolean downloadWeather(DownloadRequest downloadRequest,
                                            BaseEntity baseEntity, Context context) {
        boolean isResult = false;
        try {
            MtripDao dao = MtripDao.getInstance(context);
            // Only a non-null WeatherLoader result counts as success in the log; the method
            // returns true even when loading failed or threw.
            if (WeatherLoader.load(null, dao, downloadRequest.id, context) != null) {
                isResult = true;
            }
        } catch (Exception e) {
            AppUtils.reportError(e, true);
        } finally {
            Analytics.logDownload("weather_" + (downloadRequest.id), isResult,
                    baseEntity.isCancelled(), context, null);
        }
        return true;
    }

    /** Download the wiki content of a guide. */
    public static boolean downloadWikiPages(DownloadRequest downloadRequest,
                                              BaseEntity baseEntity, Context context) {
        boolean isSuccess = true;
        boolean isResult = false;
        try {
            isResult = DataLoader.loadWiki(context, baseEntity, downloadRequest);
            if (isResult) {
                try {
                    AppSettings settings = AppSettings.getInstance(context);
                    // After a successful load a per-guide secure setting is set (id 42 writes
                    // KY_DO_NOT_CHECK_WIKI_n42), and the app version file is written only if the
                    // wiki is reported available.
                    settings.setSecureBoolean("KY_DO_NOT_CHECK_WIKI_n" + (downloadRequest.id), true);
                    if (GuideUtils.isWikiAvailable(context, true, downloadRequest.id)) {
                        GuideUtils.writeAppVersionFile(context);
                    }
                } catch (Exception ex) {
                    AppUtils.reportError(ex, AppUtils.isDebugMode(context));
                    // A failure in this bookkeeping turns the load into a failure for both the
                    // logged result and the return value.
                    isResult = false;
                    isSuccess = false;
                }
            } else {
                isSuccess = false;
            }
        } catch (Exception e) {
            AppUtils.reportError(e, AppUtils.isDebugMode(context));
            isSuccess = false;
        } finally {
            Analytics.logDownload("wiki_" + (downloadRequest.id), isResult, baseEntity.isCancelled(), context, null);
        }
        // Tracing each path, isSuccess and isResult always end up equal, so the returned value
        // matches the logged one.
        if (isSuccess) {
            return true;
        }
        return false;
    }

    /** Load default package sizes from a bundled assets file. */
    public static JSONObject loadDefaultSize(Context context) {
        // Returns the "default" object from the bundled data_default_size asset, or null when
        // reading or parsing fails or the key is absent, so callers must handle null.
        JSONObject defaultSizes = null;
        try {
            JSONObject jsonObject = new JSONObject(
                    CommonUtils.readStreamText(context.getAssets().open("data_default_size")));
            defaultSizes = jsonObject.getJSONObject("default");
        } catch (Exception e) {
            AppUtils.reportError(e, true);
        }
        return defaultSizes;
    }

    /** Compute an integer key for a download item. */
    public static Integer downloadKey(String value, boolean isDownloadReason, int sizeReason) {
        // Plain int arithmetic that wraps on overflow: the hashCode plus 2 plus sizeReason plus
        // 300 or 400. For example, "ab" (hashCode 3105) with sizeReason 5 gives 3412 when
        // isDownloadReason is true and 3512 when false, so different inputs can yield the same
        // key.
        return (CommonUtils.nullToEmpty(value)).hashCode() + 2 + sizeReason + (isDownloadReason ? 300 : 400);
    }
}
