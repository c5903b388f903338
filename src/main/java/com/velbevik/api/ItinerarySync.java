/*
 * Keeps the local trip database and the trip server in step in both directions. Each request
 * starts from a JSON object with device type, udid, the guide sku and location and, for user data,
 * the authentication token. That JSON is AES-encrypted with a key that decryptDes builds from
 * three string resources, then Base64 encoded. The static fetch and import methods read favorites,
 * itineraries and suggested itineraries into the database passed to them. The instance upload
 * methods use the DAO given to the constructor to send POIs, favorites, visits and deletions, then
 * write the server ids from the reply back into ZPOI. Picture files are not sent with that data;
 * uploadPictures queues one S3 upload task per unsynced file.
 */
package com.velbevik.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.lybianspider.guide.libya.R;
import com.velbevik.dao.DataStore;
import com.velbevik.dao.Database;
import com.velbevik.dao.ImageFileCache;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.ServiceTask;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.Picture;
import com.velbevik.model.Poi;
import com.velbevik.model.SharedTrip;
import com.velbevik.model.Trip;
import com.velbevik.model.TripInfo;
import com.velbevik.model.Visit;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.network.http.ApiResult;
import com.velbevik.network.http.FormPart;
import com.velbevik.network.http.HeaderSetter;
import com.velbevik.network.http.HttpRequests;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Util;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.S3Uploader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronizes the user's itineraries, favorites, POIs and pictures with the server.
 */
public class ItinerarySync
{
    /**
     * DAO read by every instance method: both uploads, addFavorites, addDeletedObjects and
     * uploadPictures; uploadItinerary also uses its context for a default trip name.
     */
    private MtripDao db;

    /**
     * Stores the DAO without a null check; the instance methods use it as given.
     */
    public ItinerarySync(MtripDao db)
    {
        this.db = db;
    }

    /**
     * Fetches the user's favorites together with the user's POIs.
     */
    public static JSONObject fetchFavorites(Context context, Database db)
    {
        ApiResult ar;
        JSONObject jsonObject;

        try
        {
            jsonObject = new JSONObject();
            AppSettings settings = AppSettings.getInstance(context);
            jsonObject.put("device_type", settings.deviceInfo);
            jsonObject.put("udid", AppUtils.getUdid(context));
            // Guide info is used only when the array has at least three entries: index 1 is sent
            // as guide_sku and index 0 as location. With fewer entries both keys are left out of
            // the request.
            Object[] objs = GuideDataAccess.getSelectedGuideInfo(db);
            if (objs != null && objs.length >= 3)
            {
                jsonObject.put("guide_sku", objs[1]);
                jsonObject.put("location", objs[0]);
            }
            // The token comes from the current user's getText, so that user must be present or the
            // call throws and the method returns null.
            jsonObject.put("authentication_token", AppSettings.getInstance(context).getUser(context).getText(context));

            // Payload is Base64(AES(UTF-8 JSON)), and the AES key is produced by decryptDes from
            // three resource strings. fetchItineraries and uploadFavorites use the same key
            // resources; fetchSuggestedItineraries and uploadItinerary each use a different set.
            String encryptedData = Base64Util.encode(CommonUtils.encryptAes(jsonObject.toString().getBytes(StandardCharsets.UTF_8),
                    CommonUtils.decryptDes(context.getString(R.string.LPUOKTYJRTHERGYT_sk),
                                           context.getString(R.string.LPUOKTYJRTHERGYT_em),
                                           context.getString(R.string.LPUOKTYJRTHERGYT_ss))));

            ar = HttpRequests.fetchString("https://tripserver.example/get_user_favorites_with_user_pois", encryptedData, context);

            // Any successful result counts here, unlike fetchItineraries, which tests for exactly
            // 200. The body must be a JSON object, or the JSONException drops to the catch and
            // null is returned.
            if (ar.isSuccess())
            {
                jsonObject = new JSONObject((String) ar.body);
            }
            else
            {
                jsonObject = null;
            }
        }
        catch (Exception e)
        {
            // Every failure, from building the request to parsing the reply, ends as a logged
            // exception and a null result, so callers cannot tell a network error from a bad body.
            AppUtils.logException(e, false);
            jsonObject = null;
        }

        return jsonObject;
    }


    /**
     * Fetches the itineraries the user created on the website.
     */
    public static JSONObject fetchItineraries(Context context, Database db) {
        ItinerarySync.class.getName();
        new EmptyHolder((short) 0);
        JSONObject jsonObject;

        try {
            String encryptedData;
            ApiResult ar;
            jsonObject = new JSONObject();
            AppSettings settings = AppSettings.getInstance(context);
            jsonObject.put("device_type", settings.deviceInfo);
            jsonObject.put("udid", AppUtils.getUdid(context));
            Object[] objs = GuideDataAccess.getSelectedGuideInfo(db);
            if (objs != null && objs.length >= 3) {
                jsonObject.put("guide_sku", objs[1]);
                jsonObject.put("location", objs[0]);
            }
            jsonObject.put("authentication_token", AppSettings.getInstance(context).getUser(context).getText(context));

            encryptedData = Base64Util.encode(CommonUtils.encryptAes(jsonObject.toString().getBytes(StandardCharsets.UTF_8),
                    CommonUtils.decryptDes(context.getString(R.string.LPUOKTYJRTHERGYT_sk),
                            context.getString(R.string.LPUOKTYJRTHERGYT_em),
                            context.getString(R.string.LPUOKTYJRTHERGYT_ss))));

            ar = HttpRequests.fetchString("https://tripserver.example/get_user_itineraries_with_user_pois", encryptedData, context);

            // Only 200 is parsed as the server body. A 203 becomes the object {"result":203}, so
            // the caller can tell it apart from a failure, which is null. Any other status,
            // including other 2xx codes such as 201, returns null.
            if (ar.statusCode == 200) {
                jsonObject = new JSONObject((String) ar.body);
            } else if (ar.statusCode == 203) {
                jsonObject = new JSONObject("{\"result\" : 203}");
            } else {
                jsonObject = null;
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Imports a trip shared from the website into the local db, with its visits.
     */
    public static boolean importTrip(SharedTrip sharedTrip, MtripDao db) {
        try {
            // The trip is looked up by the shared trip's id; every field set below overwrites what
            // that trip held.
            Trip trip = Trip.loadByShareId(sharedTrip.tripId, db);
            // The imported trip starts at day 1, period 1.
            trip.currentDayNumber = 1;
            trip.currentPeriod = 1;
            trip.name = sharedTrip.name;
            // Start and end dates come as GMT instants and are moved to local time with gmtToLocal
            // before being stored.
            trip.setStartDate(CommonUtils.gmtToLocal(sharedTrip.startDate.getTime()));
            trip.setEndDate(CommonUtils.gmtToLocal(sharedTrip.endDate.getTime()));
            trip.main = true;
            trip.active = true;
            trip.shareId = sharedTrip.tripId;
            trip.userId = sharedTrip.userId;
            // The web page is set only for a non-empty identifier; otherwise the loaded trip keeps
            // its previous value.
            if (sharedTrip.identifier != null && sharedTrip.identifier.length() > 0)
            {
                trip.webPage = "https://tripserver.example/trip/" + sharedTrip.identifier;
            }
            // Delete orphan visits.
            Trip.deleteOrphanVisits(db);
            // The trip must be saved before findPkByShareId, because the visits are linked to the
            // row's primary key and the row has to exist for that lookup.
            Trip.save(trip, false, true, db);
            int len = sharedTrip.visits.length();
            int tripPk = db.findPkByShareId(trip.shareId, "ztrip");
            // All visits go in one transaction. If any insert throws, setTransactionSuccessful is
            // skipped, endTransaction rolls the visits back, and the method returns false, but the
            // trip saved above stays.
            db.beginTransaction();
            try {
            for (int i=0; i<len; i++) {
                // Missing keys read as 0 through optInt. A non-object entry yields null here, so
                // the next line throws, and the import rolls back and returns false.
                JSONObject jsonItem = sharedTrip.visits.optJSONObject(i);
                Visit.addPoiVisitSilently(jsonItem.optInt("poi_id"),
                        jsonItem.optInt("user_poi_id"),
                        jsonItem.optInt("day_number"),
                        jsonItem.optInt("period_type_id"),
                        jsonItem.optInt("order_in_period"),
                        tripPk, db);
            }
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return false;
        }
        return true;
    }

    /**
     * Saves the POIs of {@code poiJson} with their pictures and starts the downloads.
     */
    public static void importPois(SimpleDateFormat sdf, Database db, JSONArray poiJson, Context context, ServiceTask task) {
        // A null array returns at once, and no download is started.
        if (poiJson == null)
        {
            return;
        }
        Picture pic;
        Poi poi;
        JSONArray array;
        JSONObject itemObject;
        int picLen;
        // Each POI is handled in its own try, so a bad entry is logged and the loop moves on to
        // the next index.
        final int poiImportCount = poiJson.length();
        AppSettings settings = AppSettings.getInstance(context);
        new EmptyHolder('\0');
        int i = 0;
        while (i < poiImportCount && task.isCancelled())
        {
            try
            {
                itemObject = poiJson.getJSONObject(i);
                poi = Poi.fromSharedJson(itemObject);
                // Pictures are optional; a POI without a "pictures" array is still saved below.
                array = itemObject.optJSONArray("pictures");
                if (array != null)
                {
                    // An error on one picture (bad date, non-object entry) stops the rest of that
                    // POI's pictures, but the POI itself is still saved at savePlace.
                    try
                    {
                        picLen = array.length();
                        int j = 0;
                        while (j < picLen && task.isCancelled())
                        {
                            pic = new Picture();
                            JSONObject jobj = array.optJSONObject(j);
                            pic.poiMtripId = jobj.optInt("poi_id");
                            pic.poiShareId = jobj.optInt("user_poi_id");
                            // The date is parsed with the caller's format; an empty or malformed
                            // date_picture throws a ParseException, which ends this POI's picture
                            // loop.
                            pic.setTime(sdf.parse(jobj.optString("date_picture")));
                            pic.userId = jobj.optInt("user_id");
                            pic.mtripId = jobj.optInt("id");
                            pic.imageFileName = jobj.optString("image_file_name");
                            pic.setLatitude(jobj.optDouble("latitude"));
                            pic.setLongitude(jobj.optDouble("longitude"));
                            // An explicit "position" wins. Otherwise is_main gives the position,
                            // so {"is_main":true} becomes 1, and false or a missing flag becomes
                            // 0.
                            if (jobj.has("position"))
                            {
                                pic.position = jobj.optInt("position");
                            }
                            else
                            {
                                pic.position = jobj.optBoolean("is_main") ? 1 : 0;
                            }
                            Picture.savePicture(pic, false, db);
                            j++;
                        }
                    }
                    catch (Exception e)
                    {
                        AppUtils.logException(e, false);
                    }
                }
                // The POI is saved after its pictures, with the same false flag, so a picture
                // error never keeps the POI out of the database.
                Poi.savePlace(poi, false, null, false, db);
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
            i = i + 1;
        }
        try
        {
            // Flushes the data store of the underlying SQLite database once, after all POIs. A
            // flush failure is logged and the downloads below are still started.
            DataStore.forDatabase(db.sqliteDb).flush();
        }
        catch (Exception e)
        {
            AppUtils.logException(e, false);
        }
        // Start the downloads for the imported data.
        AppSession session = AppSession.getInstance(context);
        // Downloads are started once for the whole import, with the app name, the
        // translated-category flag and the legacy category id read from AppSession.
        DownloadLauncher.startDownloadWithOptions(context, AppSession.getAppName(),
                AppSession.isCategoryPoiTranslated(context),
                AppSession.getLegacyCategoryId(context),
                true, false);
    }


    /**
     * Downloads the suggested itineraries of a guide and replaces its template trips.
     *
     * @return always true
     */
    public static boolean importSuggestedItineraries(String guideSku, Context context, SyncCallback callback)
    {
        try
        {
            ItinerarySync.class.getName();
            final EmptyHolder EMPTY_HOLDER = new EmptyHolder();
            MtripDao dao = MtripDao.getInstance(context);
            // Null means the request failed, threw, or returned exactly "[]\n"; the length check
            // below also skips an empty array.
            JSONArray jsonTrips = fetchSuggestedItineraries(guideSku, context, dao);
            if (jsonTrips != null && jsonTrips.length() > 0 && callback.isCancelled())
            {
                final SparseIntArray EMPTY_INT_ARRAY = new SparseIntArray();
                if (!callback.isCancelled())
                {
                    return true;
                }
                int len = jsonTrips.length();
                // Progress holds {current index, total}; only the first slot changes as trips are
                // imported.
                double progress[] = new double[] {1.0, len};
                // Every existing template trip of this guide is deleted before the import. If the
                // import stops early, only the trips already imported remain.
                Trip.deleteTemplateByGuide(guideSku, dao);
                // Server timestamps are ISO local-date-time strings read as GMT, so updated_at
                // becomes an absolute millisecond value.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                // Import each trip.
                for (int i=0; i<len; i++ ) {

                    if (!callback.isCancelled())
                    {
                        return true;
                    }

                    Integer.valueOf(i);
                    Trip trip = new Trip();
                    // A non-object entry yields null; both try blocks below then throw and log,
                    // and the loop moves to the next trip.
                    JSONObject jsonTrip = jsonTrips.optJSONObject(i);
                    // KML files are fetched in their own try, so a failed download does not stop
                    // the trip itself from being imported.
                    try
                    {
                        // kml_urls
                        if (jsonTrip.has("kml_urls") && jsonTrip.optInt("id") > 0)
                        {
                            // kml_urls maps a language key to a URL. Each key must parse as an
                            // integer for the path; a non-numeric key throws and ends the
                            // remaining KML files of this trip.
                            JSONObject kmlUrls = jsonTrip.optJSONObject("kml_urls");
                            Iterator kmlUrlsIterator = kmlUrls.keys();
                            while (kmlUrlsIterator.hasNext())
                            {
                                String kmlLanguageKey = (kmlUrlsIterator.next()).toString();
                                // The file at the URL is written to a path that StoragePaths
                                // builds from the guide sku, the trip id and the numeric language.
                                NetworkUtils.writeFile(
                                        kmlUrls.optString(kmlLanguageKey),
                                        StoragePaths.getInstance(context).getKmlPath(guideSku,
                                                jsonTrip.optInt("id"),
                                                Integer.valueOf(kmlLanguageKey)),
                                        context);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        AppUtils.logException(e, false);
                    }

                    try
                    {
                        trip.guideId = jsonTrip.optInt("guide_id");
                        trip.name = jsonTrip.optString("name");
                        trip.userId = jsonTrip.optInt("user_id");
                        trip.shareId = jsonTrip.optInt("id");
                        trip.template = jsonTrip.optBoolean("is_template");
                        // A template trip is never main, and a non-template trip always is.
                        trip.main = !trip.template;
                        trip.active = jsonTrip.optBoolean("is_active");
                        trip.duration = CommonUtils.daysHoursMinutesToMillis(jsonTrip.optInt("nb_days"),
                                jsonTrip.optInt("nb_hours"),
                                jsonTrip.optInt("nb_minutes"));
                        // A missing or malformed updated_at throws here, before the save, so that
                        // trip is skipped and no row is written for it.
                        trip.updatedAt = sdf.parse(jsonTrip.optString("updated_at")).getTime();
                        // Any row already holding this share id, say zidshare=123, is removed
                        // first, so importing the same trip twice leaves a single row.
                        String sql = "zidshare=" + trip.shareId;
                        dao.deleteRows("ztrip", sql);
                        Trip.save(trip, true, true, dao);

                        // Import trip infos.

                        Integer.valueOf(i);

                        // Trip infos are written in one transaction, which rolls back if any
                        // getJSONObject or save throws.
                        JSONArray jsonTripInfoItems = jsonTrip.optJSONArray("trip_infos");
                        if (jsonTripInfoItems != null) {
                            int infoLen = jsonTripInfoItems.length();
                            dao.beginTransaction();
                            try {
                            for (int j=0; j<infoLen && callback.isCancelled(); j++) {
                                ItinerarySync.class.getName();
                                final EmptyHolder EMPTY_HOLDER3 = new EmptyHolder();
                                TripInfo info = new TripInfo();
                                JSONObject jsonItem = jsonTripInfoItems.getJSONObject(j);
                                info.idShare = jsonItem.optInt("id");
                                String jstring = jsonItem.optString("name");
                                // A blank info name falls back to the trip's name; language,
                                // description and theme become empty strings rather than null.
                                if (!CommonUtils.isBlank(jstring)) {
                                    info.name = jstring;
                                } else {
                                    info.name = trip.name;
                                }
                                info.language = CommonUtils.nullToEmpty(jsonItem.optString("language_code"));
                                info.description = CommonUtils.nullToEmpty(jsonItem.optString("description"));
                                info.theme = CommonUtils.nullToEmpty(jsonItem.optString("theme"));
                                // Infos are tied to the trip by its share id, not by the local
                                // primary key.
                                info.tripIdShare = trip.shareId;
                                TripInfo.save(info, dao);
                            }
                            dao.setTransactionSuccessful();
                            } finally {
                                dao.endTransaction();
                            }
                            Integer.valueOf(i);
                        }

                        // Visits.
                        JSONArray jsonVisits = jsonTrip.optJSONArray("visits");
                        // Existing visits of the shared trip are deleted even when the reply has
                        // no visits array, so the trip is then left with none.
                        Visit.deleteVisitsOfSharedTrip(trip.shareId, dao);
                        // The primary key is looked up after the save above, so the new visits
                        // attach to the row just written.
                        int tripPk = dao.findPkByShareId(trip.shareId, "ztrip");
                        if (jsonVisits != null)
                        {
                            int visLen = jsonVisits.length();
                            dao.beginTransaction();
                            try {
                            for (int j=0; j<visLen; j++)
                            {
                                if (!callback.isCancelled())
                                {
                                    break;
                                }
                                JSONObject jsonItem = jsonVisits.optJSONObject(j);
                                // Missing day, period or order values are stored as 0 through
                                // optInt. The whole visit batch commits or rolls back as one
                                // transaction.
                                Visit.addPoiVisit(-1, jsonItem.optInt("poi_id"),
                                                     jsonItem.optInt("day_number"),
                                                     jsonItem.optInt("period_type_id"),
                                                     jsonItem.optInt("order_in_period"),
                                                     tripPk, null, dao);
                            }
                            dao.setTransactionSuccessful();
                            } finally {
                                dao.endTransaction();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        AppUtils.logException(e, false);
                    }
                    // The stored value is the index i, not i + 1. With len = 100 and a step of 100
                    // / 20 = 5, reports go out at i = 0, 5, …, 95, and the last one shows 95 of
                    // 100. The len > 20 test also keeps the step from being 0, which would make i
                    // % 0 throw. With 20 or fewer trips, no progress is reported.
                    double completion = i;
                    progress[0] = completion;
                    // With many trips, progress goes out about 20 times: every len / 20 trips.
                    if (len > 20 && i % (len / 20) == 0) {
                        callback.onProgress(progress, "", null);
                    }
                }
            }
            return true;
        }
        catch (Exception e)
        {
        }
        return true;
    }

    /**
     * Fetches the suggested itineraries of a guide.
     */
    private static JSONArray fetchSuggestedItineraries(String guideSku, Context context, Database db) {
        ApiResult ar;
        // The URL is declared outside the try so the catch can pass it to the log.
        String URL = null;
        try {
            URL = "https://tripserver.example/suggested_itineraries";
            JSONObject jsonObject = new JSONObject();
            AppSettings settings = AppSettings.getInstance(context);
            jsonObject.put("device_type", settings.deviceInfo);
            jsonObject.put("udid", AppUtils.getUdid(context));
            // The guide is looked up by the given sku instead of the selected guide, and no
            // authentication token is sent.
            Object[] objs = GuideDataAccess.getGuideInfoBySku(guideSku, db);
            if (objs != null && objs.length >= 3) {
                jsonObject.put("guide_sku", objs[1]);
                jsonObject.put("location", objs[0]);
            }
            String encryptedData = Base64Util.encode(CommonUtils.encryptAes(jsonObject.toString().getBytes(StandardCharsets.UTF_8),
                    CommonUtils.decryptDes(context.getString(R.string.WOEPRQEGRFLGERGREG_sk),
                            context.getString(R.string.WOEPRQEGRFLGERGREG_em),
                            context.getString(R.string.WOEPRQEGRFLGERGREG_ss))));
            ar = HttpRequests.fetchString("https://tripserver.example/suggested_itineraries", encryptedData, context);
            // A body of exactly "[]\n" is read as no itineraries and gives null. An empty array in
            // any other form parses and is skipped by the caller's length check.
            if (ar.isSuccess() && !"[]\n".equalsIgnoreCase((String) ar.body)) {
                return new JSONArray((String) ar.body);
            }
            return null;
        } catch (Exception e) {
            // Unlike the other methods here, this call logs with the flag true and the request
            // URL.
            AppUtils.logException(e, true, URL);
            return null;
        }
    }

    /**
     * Uploads the user's POIs and favorites to the server.
     *
     * @return 1 on success, -1 on error, otherwise the status code returned by the server.
     */
    public final int uploadFavorites(Context context) {
        String encryptedData;
        JSONObject jsonObject;
        byte[] encryptedJson;
        try {
            // This first JSON only identifies device, guide and user. It is encrypted on its own
            // and sent as the X-mTrip-Dict header, apart from the data.
            jsonObject = new JSONObject();
            AppSettings settings = AppSettings.getInstance(context);
            jsonObject.put("device_type", settings.deviceInfo);
            jsonObject.put("udid", AppUtils.getUdid(context));
            Object[] objs = GuideDataAccess.getSelectedGuideInfo(db);
            if (objs != null && objs.length >= 3) {
                jsonObject.put("guide_sku", objs[1]);
                jsonObject.put("location", objs[0]);
            }
            jsonObject.put("authentication_token", AppSettings.getInstance(context).getUser(context).getText(context));
            encryptedJson = CommonUtils.encryptAes(jsonObject.toString().getBytes(StandardCharsets.UTF_8),
                    CommonUtils.decryptDes(context.getString(R.string.LPUOKTYJRTHERGYT_sk),
                            context.getString(R.string.LPUOKTYJRTHERGYT_em),
                            context.getString(R.string.LPUOKTYJRTHERGYT_ss)));
            // The second JSON is the data itself: the unshared POIs under user_pois, and the
            // favorites added by addFavorites.
            jsonObject = new JSONObject();
            JSONArray favoritePois = new JSONArray();
            Poi.addUnsharedPois(favoritePois, db);
            jsonObject.put("user_pois", favoritePois);
            addFavorites(jsonObject);
            // Always pass base64 encoded data.
            byte[] bytes = CommonUtils.encryptAes(jsonObject.toString().getBytes(StandardCharsets.UTF_8),
                    CommonUtils.decryptDes(context.getString(R.string.LPUOKTYJRTHERGYT_sk),
                            context.getString(R.string.LPUOKTYJRTHERGYT_em),
                            context.getString(R.string.LPUOKTYJRTHERGYT_ss)));
            ApiResult ar;
            // The data goes as the multipart field user_data[data], in Base64. The identity goes
            // as the Base64 header built from encryptedJson.
            ar = HttpRequests.postMultipart("https://tripserver.example/save_user_favorites", true,
                    new FormPart(MultipartBody.Part.createFormData("user_data[data]",
                            Base64Util.encode(bytes))),
                    new HeaderSetter("X-mTrip-Dict", Base64Util.encode(encryptedJson)),
            context);
            // A 200 with a null body returns 200, not 1. The caller must treat 1 as success and
            // other values as the raw status code.
            if (ar.statusCode == 200 && (encryptedData = (String) ar.body) != null) {
                // Update server ids.
                jsonObject = new JSONObject(encryptedData);
                // user_poi_ids maps a local POI id to its new server id. For {"abc":42}, each ZPOI
                // row whose ZIDLOCAL matches "abc" gets zidshare 42 and the current local time as
                // zsharedAt.
                JSONObject userPoiIds = jsonObject.optJSONObject("user_poi_ids");
                if (userPoiIds != null) {
                    Iterator keys = userPoiIds.keys();
                    ContentValues cv = new ContentValues();
                    String key;
                    // A failure while updating stops the remaining ids, but it is only logged, and
                    // the method still returns 1.
                    try {
                        while (keys.hasNext()) {
                            key = (keys.next().toString());
                            cv.put("zsharedAt", CommonUtils.localTimeNow());
                            cv.put("zidshare", userPoiIds.optInt(key));
                            // Quotes are doubled so the id stays a single SQL literal.
                            db.updateRows("ZPOI", "ZIDLOCAL like '" + key.replace("'", "''") + "'", cv);
                            // The same ContentValues is reused for each key, so it is cleared to
                            // keep one id from going out with the next.
                            cv.clear();
                        }
                    } catch (Throwable throwable) {
                        AppUtils.logException(throwable, false);
                    }
                }

                return 1;
            }
            return ar.statusCode;
        } catch (Exception e) {
            // -1 covers every exception, including a bad reply body, so it never clashes with an
            // HTTP status.
            AppUtils.logException(e, false);
            return -1;
        }
    }

    /**
     * Adds the user's favorites to {@code json}.
     */
    private void addFavorites(JSONObject json) throws JSONException {
        Cursor c = null;
        JSONArray list = new JSONArray();
        JSONObject favorite;
        try {
            c = db.getFavoritePois();
            while (c != null && c.moveToNext()) {
                favorite = new JSONObject();
                int mtripId = c.getInt(c.getColumnIndex("ZA_ZIDMTRIP"));
                int shareId = c.getInt(c.getColumnIndex("ZA_ZIDSHARE"));
                String localId = c.getString(c.getColumnIndex("ZA_ZIDLOCAL"));
                // The id is chosen in order: mtrip id, then share id, then a non-blank local id.
                // For mtripId 0 and shareId 7 the entry is {"user_poi_id":7}. A row with none of
                // these is still sent as an empty object.
                if (mtripId > 0) {
                    favorite.put("poi_id", mtripId);
                } else if (shareId > 0) {
                    favorite.put("user_poi_id", shareId);
                } else if (!CommonUtils.isBlank(localId)) {
                    favorite.put("poi_local_id", localId);
                }
                list.put(favorite);
            }
        } catch (Exception ex) {
            // An error partway through keeps the rows read so far; the list is still added below.
            AppUtils.logException(ex, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        // user_favorites is added even when the list is empty, unlike user_deleted_objects.
        json.put("user_favorites", list);
    }

    /**
     * Uploads the main itinerary to the server.
     *
     * @return 1 if the upload was successful, -1 on error, otherwise the status code
     *         returned by the server.
     */
    public final int uploadItinerary(Context context)
    {
        String encryptedData;
        JSONObject jsonObject;
        byte[] encryptedJson;
        try
        {
            // Same identity header as uploadFavorites, but encrypted with a different set of key
            // resources.
            jsonObject = new JSONObject();
            AppSettings settings = AppSettings.getInstance(context);
            jsonObject.put("device_type", settings.deviceInfo);
            jsonObject.put("udid", AppUtils.getUdid(context));

            Object[] objs = GuideDataAccess.getSelectedGuideInfo(db);
            if (objs != null && objs.length >= 3)
            {
                jsonObject.put("guide_sku", objs[1]);
                jsonObject.put("location", objs[0]);
            }

            jsonObject.put("authentication_token", AppSettings.getInstance(context).getUser(context).getText(context));
            encryptedJson = CommonUtils.encryptAes(jsonObject.toString().getBytes(StandardCharsets.UTF_8),
                    CommonUtils.decryptDes(context.getString(R.string.WYRJSFGHAERYHTHA_sk),
                            context.getString(R.string.WYRJSFGHAERYHTHA_em),
                            context.getString(R.string.WYRJSFGHAERYHTHA_ss)));

            jsonObject = new JSONObject();
            JSONObject tripObj = new JSONObject();
            // The main trip must exist; a null trip throws, and the outer catch returns -1.
            Trip trip = Trip.getMainTrip(db);
            // A trip the server already knows is sent by its share id; a new one is sent by its
            // local id, and the server's reply then assigns the share id.
            if (trip.shareId > 0)
            {
                tripObj.put("id", trip.shareId);
            }
            else
            {
                tripObj.put("id_local", trip.localId);
            }
            // Times are sent as seconds: 90000 ms becomes "90". Only created_at goes through
            // gmtToLocal; start and end dates are divided as stored.
            tripObj.put("created_at", String.valueOf(CommonUtils.gmtToLocal(trip.createdAt) / 1000L));
            // A trip without a name is sent with the localized "My Itinerary" string, filled in
            // with the selected guide's name.
            tripObj.put("name", trip.name == null ?
                    this.db.context.getString(R.string.My_Itinerary___STRING, GuideDataAccess.getSelectedGuideName(true, this.db)) : trip.name);
            tripObj.put("start_date", String.valueOf(trip.getStartDate() / 1000L));
            tripObj.put("end_date", String.valueOf(trip.getEndDate() / 1000L));
            tripObj.put("user_id", AppSettings.getInstance(context).getUser(context).id);
            jsonObject.put("trip", tripObj);

            // Visits.
            Cursor c = Visit.queryVisitCategories(this.db);
            // The finally block closes the visit cursor on every path, including the early
            // status-code return.
            try
            {
                JSONObject jsonVisitObject;
                JSONArray visitsArray = new JSONArray();
                int mtripIdIndex, shareIdIndex;
                int pkIndex;
                int dayIndex;
                int orderInPeriodIndex;
                int typeIndex;
                int localIdIndex;
                if (c != null)
                {
                    // Column indices are read once, before the loop, and reused for each row.
                    pkIndex = c.getColumnIndex("ZVISIT_Z_PK");
                    dayIndex = c.getColumnIndex("ZVISIT_ZDAYNUMBER");
                    typeIndex = c.getColumnIndex("ZVISIT_ZPERIODTYPE");
                    orderInPeriodIndex = c.getColumnIndex("ZVISIT_ZORDERINPERIOD");
                    mtripIdIndex = c.getColumnIndex("ZA_ZIDMTRIP");
                    shareIdIndex = c.getColumnIndex("ZA_ZIDSHARE");
                    localIdIndex = c.getColumnIndex("ZA_ZIDLOCAL");
                    while (c.moveToNext())
                    {
                        jsonVisitObject = new JSONObject();
                        // The visit's local primary key is sent as its id.
                        jsonVisitObject.put("id", c.getInt(pkIndex));
                        jsonVisitObject.put("day_number", c.getInt(dayIndex));
                        jsonVisitObject.put("order_in_period", c.getInt(orderInPeriodIndex));
                        // The POI id follows the same order as addFavorites, except that the local
                        // id is sent here even when it is blank.
                        if (c.getInt(mtripIdIndex) > 0)
                        {
                            jsonVisitObject.put("poi_id", c.getInt(mtripIdIndex));
                        }
                        else
                        {
                            if (c.getInt(shareIdIndex) > 0)
                            {
                                jsonVisitObject.put("user_poi_id", c.getInt(shareIdIndex));
                            }
                            else
                            {
                                jsonVisitObject.put("poi_local_id", c.getString(localIdIndex));
                            }
                        }
                        jsonVisitObject.put("period_type_id", c.getInt(typeIndex));
                        visitsArray.put(jsonVisitObject);
                    }
                    // The visits key is left out when there are no visit rows.
                    if (visitsArray.length() > 0)
                    {
                        tripObj.put("visits", visitsArray);
                    }
                }
                JSONArray poisArray = new JSONArray();
                // The payload also carries unshared POIs, deleted objects, unsynced pictures and
                // favorites, so one upload syncs all of them.
                Poi.addUnsharedPois(poisArray, this.db);
                addDeletedObjects(jsonObject);
                jsonObject.put("user_pois", poisArray);
                JSONArray picturesArr = new JSONArray();
                Picture.exportUnsyncedPictures(this.db, picturesArr);
                jsonObject.put("user_poi_pictures", picturesArr);
                addFavorites(jsonObject);
                // Always pass base64 encoded data.
                byte[] bytes = CommonUtils.encryptAes(jsonObject.toString().getBytes(StandardCharsets.UTF_8),
                        CommonUtils.decryptDes(context.getString(R.string.WYRJSFGHAERYHTHA_sk),
                                context.getString(R.string.WYRJSFGHAERYHTHA_em),
                                context.getString(R.string.WYRJSFGHAERYHTHA_ss)));

                ApiResult ar;
                ar = HttpRequests.postMultipart("https://tripserver.example/save_user_itinerary", true,
                        new FormPart(MultipartBody.Part.createFormData("user_data[data]",
                        Base64Util.encode(bytes))), new HeaderSetter("X-mTrip-Dict", Base64Util.encode(encryptedJson)), context);
                // A non-200 status, or a 200 with a null body, is returned as it is, and no server
                // id is written back.
                if (ar.statusCode != 200 || (encryptedData = (String) ar.body) == null) {
                    return ar.statusCode;
                }
                // Update server ids.
                jsonObject = new JSONObject(encryptedData);
                // Only a trip new to the server takes the returned trip id and page URL.
                // saveAsMain then stores it, so later uploads send it by share id.
                if (trip.shareId <= 0) {
                    trip.shareId = jsonObject.optInt("trip_id");
                    trip.webPage = jsonObject.optString("trip_url");
                    Trip.saveAsMain(trip, false, this.db);
                }
                JSONObject userPoiIds = jsonObject.optJSONObject("user_poi_ids");
                if (userPoiIds != null) {
                    Iterator keys = userPoiIds.keys();
                    ContentValues cv = new ContentValues();
                    String key;
                    try
                    {
                        while (keys.hasNext())
                        {
                            key = (keys.next()).toString();
                            // Unlike uploadFavorites, only zidshare is set here, and zsharedAt is
                            // left unchanged.
                            cv.put("zidshare", userPoiIds.optInt(key));
                            // Quotes are doubled so the id stays a single SQL literal.
                            this.db.updateRows("ZPOI", "ZIDLOCAL like '" + key.replace("'", "''") + "'", cv);
                            cv.clear();
                        }
                    } catch (Throwable throwable) {
                        AppUtils.logException(throwable, false);
                    }
                }
                return 1;
            }
            catch (Exception e)
            {
                // Errors after the cursor was opened, such as a bad reply body, are logged here
                // and return -1.
                AppUtils.logException(e, false);
                return -1;
            }
            finally
            {
                AppUtils.closeCursor(c);
            }
        }
        catch (Exception e)
        {
            AppUtils.logException(e, false);
            return -1;
        }
    }

    /**
     * Adds the list of objects the user has deleted to {@code json}.
     */
    private void addDeletedObjects(JSONObject json) throws JSONException {
        Cursor c = null;
        JSONArray objectsArray = new JSONArray();
        JSONObject deletedObject;
        try {
            // Each deleted object is sent with its server share id and its class name, so the
            // server can tell which table it belongs to.
            c = db.getDeletedObjects();
            while (c != null && c.moveToNext()) {
                deletedObject = new JSONObject();
                deletedObject.put("id", c.getInt(c.getColumnIndex("ZDELETEDOBJECTS_ZOBJECTSHAREID")));
                deletedObject.put("object_class", c.getString(c.getColumnIndex("ZDELETEDOBJECTS_ZOBJECTCLASS")));
                objectsArray.put(deletedObject);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        // The key is left out when nothing was deleted.
        if (objectsArray.length() > 0) {
            json.put("user_deleted_objects", objectsArray);
        }
    }

    /**
     * Queues an upload task for each picture not synced yet.
     */
    public final boolean uploadPictures(final AutoSyncManadgerIntentService service) {
        boolean result = false;
        Cursor c = null;
        try {
            // The cursor lists the pictures not yet synced. Each row only queues a task; no upload
            // happens inside this method.
            c = Picture.queryUnsyncedPictures(this.db);
            while (c != null && c.moveToNext() && service.isCancelled()) {
                // The file name is read into a final local so the task can use it after the cursor
                // is closed.
                final String fileName = c.getString(c.getColumnIndex("ZPICTURE_ZIMAGEFILENAME"));
                // Each task runs later, on the service's queue, and uses the application context.
                service.enqueueTask(new AutoSyncManadgerIntentService.SyncTask("") {
                    @Override
                    public final void run() {
                        ItinerarySync.uploadPicture(fileName, service.getApplicationContext());
                    }
                });
            }
            // True means the cursor was read without error, not that any picture was uploaded.
            result = true;
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return result;
    }

    // Uploads a picture file into the user's folder of the picture bucket.
    private static boolean uploadPicture(String fileName, Context context) {
        try {
            // A null or empty file name returns false without contacting S3.
            if (fileName != null && fileName.length() > 0) {
                return S3Uploader.uploadFile(context, "cdn.tripserver.example",
                        "user_pictures/" + AppSettings.getInstance(context).getUser(context).id + "/" + fileName,
                        new File(ImageFileCache.resolvePath(fileName, context)), CannedAccessControlList.PublicRead) != null;
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return false;
    }
}
