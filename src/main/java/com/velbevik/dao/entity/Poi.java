/*
 * Loads POI data from server JSON into SQLite and writes each Poi as one ZPOI row together with
 * its child rows. The static import methods parse the JSON with org.json, deactivate or delete the
 * rows being replaced through DataSession.execSql, then map each item with Jackson and pass it to
 * session.insert, or pass nested objects to session.insertJson. As an entity, Poi gives its
 * statement text in insertSql and its parameters in bindValues, which must agree placeholder by
 * placeholder, and variantKey differs for each text insertSql can produce. bindValues first hands
 * the nested arrays to session.insertChildren under this POI's id.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.JsonMapper;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.dao.sqlite.Batch;
import com.velbevik.date.GeoMath;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Module entity Poi
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Poi extends BaseEntity {

    private static final EmptyHolder lockerEntity = new EmptyHolder('\0');
    public int sortOrder;
    @JsonProperty("is_tracking")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public boolean is_tracking;
    @JsonProperty("popularity")
    public int popularity;
    /**
     * Not read from JSON. A positive shareId makes insertSql key the row by ZIDSHARE, otherwise a
     * non-blank localId makes it ZIDLOCAL, otherwise ZIDMTRIP is used; variantKey follows the same
     * choice.
     */
    public int shareId;
    public String localId;
    @JsonProperty("id")
    public int id;
    @JsonProperty("name")
    public String name;
    @JsonProperty("number_of_votes")
    public int numberOfVotes;
    @JsonProperty("category_id")
    public int categoryId;
    @JsonProperty("latitude")
    public double latitude;
    @JsonProperty("longitude")
    public double longitude;
    @JsonProperty("city")
    public int city;
    @JsonProperty("subject")
    public int subject;
    @JsonProperty("city_area_id")
    public int cityAreaId;
    /**
     * Kept as text from the JSON; bindValues turns it into a code from 0 to 5 before storing it.
     */
    @JsonProperty("price_range")
    public String priceRange;
    @JsonProperty("visit_duration")
    public int visitDuration;
    @JsonProperty("featured")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public boolean featured;
    @JsonProperty("street")
    public String street;
    @JsonProperty("house_no")
    public String houseNo;
    @JsonProperty("zip")
    public String zip;
    @JsonProperty("municipality")
    public String municipality;
    @JsonProperty("email")
    public String email;
    @JsonProperty("phone")
    public String phone;
    @JsonProperty("homepage")
    public String homepage;
    @JsonProperty("rating")
    public String rating;
    @JsonProperty("reservation_code")
    public String reservationCode;
    @JsonProperty("nb_rooms")
    public int nbRooms;
    /**
     * The nested arrays below are not columns of ZPOI; bindValues passes each to
     * session.insertChildren with this POI's id, and the Picture entries also decide the ZPICTURE
     * value.
     */
    @JsonProperty("TagModel")
    public TagModel[] tagModel;
    @JsonProperty("PoiBookingInfo")
    public BookingInfo[] poiBookingInfo;
    @JsonProperty("ModelSource")
    public SourceEntity[] modelSource;
    @JsonProperty("Picture")
    public Picture[] pictures;
    @JsonProperty("NearbyPoi")
    public NearbyPoiEntity[] nearbyPoi;
    @JsonProperty("OperationHour")
    public OperationHoursEntity[] operationHour;
    @JsonProperty("PoiPriceCategory")
    public PoiPriceCategory[] poiPriceCategory;
    /**
     * Not mapped from JSON; bound as -1 unless positive.
     */
    public int userId;
    /**
     * Nullable flags: null is bound as 0, the same as false.
     */
    public Boolean isActive;
    public Boolean hidden;
    public Boolean isPrivate;
    public boolean reviewable;
    public boolean isCruise;
    public boolean favorite;

    /**
     * Replaces all server POIs of one city and subject. The "categories" object maps keys to
     * arrays of POI objects; rows of that city and subject are first deactivated and stripped of
     * children by deleteCategoryPois, then every non-blank item is mapped with Jackson and
     * inserted. A blank json returns before anything is deleted.
     */
    public static void importPois(int city, int subject, String json, DataSession session, SyncCallback task) throws Exception {
        if (CommonUtils.isBlank(json))
            return;

        JSONObject jsonPoiService = new JSONObject(json);

        JSONObject poiCategories = jsonPoiService.optJSONObject("categories");
        new StringBuilder("Poi.importDataPoi subject count= ").append(poiCategories
            .length());
        new EmptyHolder('\0');

        Iterator<String> iterator = poiCategories.keys();
        new StringBuilder("Poi.importDataPoi Poi.child.count ").append(poiCategories
            .length());
        new EmptyHolder('\0');

        // Pending session writes are flushed before the cleanup statements run.
        session.flush();
        //delete children
        deleteCategoryPois(city, subject, session);

        // A null task never stops the loop; otherwise the import halts between categories and
        // between items once task.isActive() turns false, leaving POIs already inserted in place
        // and the rest still inactive.
        while (iterator.hasNext() && (task == null || task.isActive())) {
            String key = iterator.next();
            JSONArray child = poiCategories.optJSONArray(key);

            new StringBuilder("CHILD ").append(child.length()).append(
                " cityKey: ").append(city).append(" subjectKey: ").append(subject);

            for (int i = 0; i < child.length() && (task == null || task.isActive()); i++) {
                String poiJson = child.optString(i);
                if (!CommonUtils.isBlank(poiJson)) {

                    Poi entity = JsonMapper.getMapper().readValue(poiJson, Poi.class);
                    // City and subject come from the arguments, not the JSON, so the rows match
                    // the ones deleteCategoryPois deactivated and ZSUBJECT is bound directly.
                    entity.city = city;
                    entity.subject = subject;

                    session.insert(entity, -1);
                }
            }
        }
    }

    /**
     * Does nothing unless both city and subject are positive. POI rows are kept but set inactive,
     * and the later inserts bind ZISACTIVE back to 1, while their child rows in pictures, booking
     * info, hours, price categories, sources, tags and nearby POIs are deleted outright. Only
     * server rows, ZIDMTRIP above 0, are touched.
     */
    public static void deleteCategoryPois(int city, int subject, DataSession session) throws Exception {
        if (city > 0 && subject > 0) {
            session.execSql(" update zpoi set zisactive=0  where zidmtrip>0" + "  " +
                " and zcity=" +
                city + " and zsubject=" + subject);
            // The subquery selects the server ids of the targeted POIs; each delete matches child
            // rows by their POI column, or by ZMODELID with ZMODELTYPE 'poi' for sources and tags.
            // City and subject are ints, so they enter the SQL as plain numbers.
            String subQuery = "    in( select zidmtrip from zpoi    where zidmtrip>0" +
                "  " + " and zcity=" + city +
                " and zsubject=" + subject + ") ";
            //pictures
            session.execSql(" delete from zpicture  where zpoi " + subQuery);
            session.execSql(" delete from ZBOOKINGINFO  where zpoi " + subQuery);
            session.execSql(" delete from ZOPERATIONHOURS  where zpoi " + subQuery);
            session.execSql(" delete from ZPOIPRICECATEGORY  where zpoi " + subQuery);
            session.execSql(" delete from ZSOURCE  where  ZMODELTYPE='poi'  and  zmodelid  " + subQuery);
            session.execSql(" delete from ZMODELTAG  where  ZMODELTYPE='poi'  and  zmodelid  " + subQuery);
            session.execSql(" delete from ZNEARBYPOI  where zpoi " + subQuery);

            session.flush();
        }
    }

    /**
     * Removes one language's reviews, descriptions, hotel descriptions and translations for server
     * POIs of a city and subject; nothing runs unless city and subject are positive and language
     * is non-blank.
     */
    public static void deleteLocalizedContent(int city, int subject, String language, DataSession session) throws Exception {
        if (city > 0 && subject > 0 && !CommonUtils.isBlank(language)) {
            // escape quotes, the language is embedded in a SQL literal
            String lang = language.replace("'", "''");
            String subQuery = "    in( select zidmtrip from zpoi    where zidmtrip>0" +
                "  " + " and zcity=" + city +
                " and zsubject=" + subject +
                ") ";
            session.execSql(
                "delete from ZREVIEW  where zpoi " + subQuery + " and ZLANGUAGE='" + lang +
                    "' ");
            session.execSql("delete from ZDESCRIPTION  where zpoi " +
                subQuery + " and ZLANGUAGE='" + lang + "' ");
            session.execSql("delete from ZHOTELDESCRIPTION  where zpoi " +
                subQuery + " and ZLANGUAGE='" + lang + "' ");
            // Translations of the POI itself, its operation hours and its price categories are all
            // matched by ZMODELID against the same POI id subquery.
            session.execSql(" delete from ZTRANSLATION  where (ZMODELTYPE='operation_hour' " +
                " or ZMODELTYPE='poi_price_category' or ZMODELTYPE='poi')  and ZLANGUAGE='" +
                lang +
                "'" + "  and zmodelid   " + subQuery);
            session.flush();
        }
    }

    /**
     * Imports POIs not tied to a city from the "Poi" array. Server rows whose ZCITY is null or
     * below 1 are set inactive first, then each non-blank item is mapped and inserted, which sets
     * ZISACTIVE back to 1 for POIs still present.
     */
    public static void importGuidePois(String json, DataSession session) throws Exception {
        if (CommonUtils.isBlank(json))
            return;
        JSONObject jsonPoiService = new JSONObject(json);
        JSONArray pois = jsonPoiService.optJSONArray("Poi");
        new StringBuilder("Poi.importDataGuidePoi pois count= ").append(pois.length());
        new EmptyHolder('\0');
        session.flush();

        //delete children
        session.execSql(" update zpoi set zisactive=0  where zidmtrip>0 and  (zcity is null or zcity < 1) ");

        session.flush();

        for (int i = 0; i < pois.length(); i++) {
            String poiJson = pois.optString(i);
            if (!CommonUtils.isBlank(poiJson)) {

                // Unlike importPois, city and subject stay as the JSON gives them; with subject 0
                // insertSql looks ZSUBJECT up from ZCATEGORY by the category id.
                Poi entity = JsonMapper.getMapper().readValue(poiJson, Poi.class);
                session.insert(entity, -1);
            }
        }
    }

    /**
     * Imports the per-POI detail content under each "categories" key by passing its array to
     * importPoiChildren. Any exception, including one from parsing, is printed and swallowed, so
     * callers never see it despite the throws clause.
     */
    public static void importCategories(String json, DataSession session) throws Exception {

        EmptyHolder locker = new EmptyHolder('\0');
        try {
            if (CommonUtils.isBlank(json))
                return;

            JSONObject jsonPoiService = new JSONObject(json);

            JSONObject poiCategories = jsonPoiService.optJSONObject("categories");
            Iterator<String> iterator = poiCategories.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONArray child = poiCategories.optJSONArray(key);
                Integer.valueOf(child != null ? child.length() : -1);
                // A key whose value is not an array gives null, which importPoiChildren treats as
                // empty.
                importPoiChildren(child, session, locker);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each POI object, stores its reviews, description, hotel description and translations
     * through session.insertJson. Each nested JSON object is tagged in place with the owning id
     * before it is serialized, so that id travels in the JSON being mapped. A null arr imports
     * nothing; a missing nested part is skipped.
     */
    public static void importPoiChildren(JSONArray arr, DataSession session, EmptyHolder locker) throws Exception {

        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject object = arr.optJSONObject(i);
            int id = object.optInt("id");
            //-- table poi reviews
            JSONArray reviews = object.optJSONArray("Review");
            if (locker != null) {
                Integer.valueOf(reviews != null ? reviews.length() : -1);
            }
            for (int j = 0; reviews != null && j < reviews.length(); j++) {
                JSONObject revjosn = reviews.optJSONObject(j);
                if (revjosn != null) {
                    // The "Attraction" key receives the POI id; the same key is used for the
                    // description, hotel description and POI translation below.
                    revjosn.put("Attraction", id);
                    session.insertJson(revjosn.toString(), Review.class);
                }
            }
            //region description
            JSONObject desc = object.optJSONObject("Description");
            if (desc != null) {
                desc.put("Attraction", object.optInt("id"));
                session.insertJson(desc.toString(), Description.class);
            }
            JSONObject descHotel = object.optJSONObject("HotelDescription");
            if (descHotel != null) {
                descHotel.put("Attraction", object.optInt("id"));
                session.insertJson(descHotel.toString(), HotelDescription.class);
            }
            JSONArray optHour = object.optJSONArray("OperationHour");
            if (locker != null) {
                Integer.valueOf(optHour != null ? optHour.length() : -1);
            }
            for (int j = 0; optHour != null && j < optHour.length(); j++) {
                JSONObject hour = optHour.optJSONObject(j);
                if (hour != null) {
                    JSONObject optTrans = hour.optJSONObject("Translation");
                    if (optTrans != null) {
                        // Operation-hour translations are tagged with the hour's own id under
                        // "OperationHour", not with the POI id.
                        optTrans.put("OperationHour", hour.optInt("id"));
                        session.insertJson(optTrans.toString(), Translation.class);
                    }
                }
            }

            JSONObject trans = object.optJSONObject("Translation");
            if (trans != null) {
                trans.put("Attraction", object.optInt("id"));
                session.insertJson(trans.toString(), Translation.class);
            }

            trans = object.optJSONObject("PoiPriceCategory");
            if (trans != null) {
                // This object is inserted as a Translation under the key "PoiPriceCategory", with
                // the POI id as its value.
                trans.put("PoiPriceCategory", object.optInt("id"));
                session.insertJson(trans.toString(), Translation.class);
            }

            //endregion
        }
    }

    /**
     * Saves the "PreviewPoi" array for a subject as CSV text built by CommonUtils.jsonArrayToCsv,
     * passing slowDb on to the session. Exceptions are printed and not rethrown.
     */
    public static void importPreviewPois(String json, String subject, DataSession session, boolean slowDb) {

        try {
            if (CommonUtils.isBlank(json))
                return;

            JSONObject jsonPoiService = new JSONObject(json);
            JSONArray pois = jsonPoiService.optJSONArray("PreviewPoi");

            String poi = CommonUtils.jsonArrayToCsv(pois);
            session.savePreviewPois(subject, poi, slowDb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The text changes only with the key column and with whether subject is positive, which is
     * what variantKey encodes. It has 42 columns but 44 placeholders, because ZALREADYSUGGESTED
     * and ZFAVORITE each take two.
     */
    @Override
    public final String insertSql() {

        // Example: shareId 7 with id 0 writes the key as ZIDSHARE, and every subselect below looks
        // the old row up by ZIDSHARE as well.
        String id = "ZIDMTRIP";
        if (shareId > 0)
            id = "ZIDSHARE";
        else if (!CommonUtils.isBlank(localId))
            id = "ZIDLOCAL";

        StringBuilder sb = new StringBuilder();

        sb.append("insert or replace into ZPOI ( ");
        sb.append("ZFEATURED").append(",");
        sb.append("ZDURATION").append(",");
        sb.append("ZNUMBEROFROOMS").append(",");
        sb.append("ZLATITUDE").append(",");
        sb.append("ZMUNICIPALITY").append(",");
        sb.append("ZRATING").append(",");
        sb.append("ZBOOKINGID").append(",");
        sb.append("ZSTREET").append(",");
        sb.append("ZPOPULARITYRANK").append(",");
        sb.append("ZHOUSENO").append(",");

        sb.append(id).append(" ,");
        sb.append("ZEMAIL").append(",");
        sb.append("ZLONGITUDE").append(",");
        sb.append("ZZIP").append(",");
        sb.append("ZCITYAREA").append(",");
        sb.append("ZNUMBEROFVOTES").append(",");
        sb.append("ZPHONE").append(",");
        sb.append("ZNAME").append(",");
        sb.append("ZPRICERANGE").append(",");
        sb.append("ZCATEGORY").append(",");
        sb.append("ZHOMEPAGE").append(",");
        sb.append("ZSUBJECT").append(",");
        sb.append("ZCITY").append(",");
        sb.append("ZADDRESS").append(",");

        sb.append("ZALREADYSUGGESTED").append(",");
        sb.append("ZFAVORITE").append(",");
        sb.append("ZMANUALLYDELETEDFROMTRIP").append(",");
        sb.append("ZUSERRATING").append(",");
        sb.append("ZVISITED").append(",");
        sb.append("ZISACTIVE").append(",");
        sb.append("ZHIDDEN").append(",");
        sb.append("ZPICTURE").append(",");

        sb.append(" ZSINLAT").append(" ,");
        sb.append(" ZSINLON").append(" ,");
        sb.append(" ZCOSLAT").append(" ,");
        sb.append(" ZCOSLON").append(",");

        sb.append("ZNAME_NFD").append(",");
        sb.append("ZREVIEWABLE").append(" ,");

        sb.append("ZISPRIVATE").append(",");
        sb.append("ZUSERID").append(",");
        sb.append("ZISTRACKING").append(",");
        sb.append("ZISCRUISE");

        // Placeholders 1 to 24 cover ZFEATURED through ZADDRESS one each; for ZSUBJECT a
        // non-positive subject swaps the plain placeholder for a lookup of the category's subject,
        // which still takes one parameter.
        sb.append(" ) VALUES (");
        //ZFEATURED
        sb.append("?,");
        //ZDURATION
        sb.append("?,");
        //ZNUMBEROFROOMS
        sb.append("?,");
        //ZLATITUDE
        sb.append("?,");
        //ZMUNICIPALITY
        sb.append("?,");
        //ZRATING

        sb.append("?,");
        //ZBOOKINGID
        sb.append("?,");
        //ZSTREET
        sb.append("?,");
        //ZPOPULARITYRANK
        sb.append("?,");
        //ZHOUSENO
        sb.append("?,");
        //record id
        sb.append("?,");
        //ZEMAIL
        sb.append("?,");
        //ZLONGITUDE
        sb.append("?,");
        //ZZIP
        sb.append("?,");
        //ZCITYAREA
        sb.append("?,");
        //ZNUMBEROFVOTES
        sb.append("?,");
        //ZPHONE
        sb.append("?,");
        //ZNAME
        sb.append("?,");
        //ZPRICERANGE
        sb.append("?,");
        //ZCATEGORY
        sb.append("?,");
        //ZHOMEPAGE
        sb.append("?,");
        //ZSUBJECT
        if (subject > 0)
            sb.append("?,");
        else
            sb.append("(SELECT ZSUBJECT FROM  ZCATEGORY WHERE ZIDMTRIP  = ?),");

        //ZCITY
        sb.append("?,");
        //ZADDRESS
        sb.append("?,");

        //ZALREADYSUGGESTED
        sb.append("coalesce((SELECT ZALREADYSUGGESTED FROM ZPOI WHERE ").append(id).append("  = ?),").append("?),");
        // These subselects read the row that insert or replace is about to overwrite, so their
        // values carry over a reimport. ZALREADYSUGGESTED and ZFAVORITE fall back to a bound value
        // through coalesce when no old row exists; the other three fall back to NULL.
        sb.append("coalesce((SELECT ZFAVORITE FROM ZPOI WHERE ").append(id).append("  = ?),").append("?),");
        sb.append("(SELECT ZMANUALLYDELETEDFROMTRIP FROM ZPOI WHERE ").append(id).append("  = ?),");
        sb.append("(SELECT ZUSERRATING FROM ZPOI WHERE ").append(id).append("  = ?),");
        sb.append("(SELECT ZVISITED FROM ZPOI WHERE ").append(id).append("  = ?),");

        //ZISACTIVE

        sb.append("?,");

        sb.append("?,");

        sb.append("?,");

        sb.append("?,");

        sb.append("?,");
        sb.append("?,");
        sb.append("?,");
        sb.append("?,");
        sb.append("?,");
        sb.append("?,");

        sb.append("?,");
        sb.append("?,");
        sb.append("?");

        sb.append(")");
        return sb.toString();
    }

    /**
     * Inserts the children first, then binds the 44 parameters in insertSql's order, counting with
     * poussab from 3 onward.
     */
    @Override
    public final void bindValues(Batch statement, int state, DataSession session) throws Exception {
        //child entities
        session.insertChildren(poiBookingInfo, id);
        session.insertChildren(modelSource, id);
        session.insertChildren(tagModel, id);
        session.insertChildren(operationHour, id);
        session.insertChildren(nearbyPoi, id);

        // picture holds the lowest position seen and pictureInt that picture's id; both stay -1
        // with no pictures, so ZPICTURE is bound as -1.
        int picture = -1;
        int pictureInt = -1;

        // the picture with the lowest position becomes ZPICTURE
        for (int i = 0; pictures != null && i < pictures.length; i++) {
            Picture ent = pictures[i];

            if (ent != null) {
                // Example: positions 3, 1 and 2 leave picture at 1 and pictureInt at the second
                // entry's id. Each picture is also pointed at this POI before its insert.
                if (picture == -1 || ent.position < picture) {
                    picture = ent.position;
                    pictureInt = ent.id;
                }
                ent.poi = id;

            }
        }

        session.insertChildren(pictures, id);
        session.insertChildren(poiPriceCategory, id);

        // ZFEATURED and ZDURATION use fixed positions 1 and 2; booleans throughout are stored as 1
        // or 0.
        statement.bindLong(1, (featured) ? 1 : 0);
        statement.bindLong(2, visitDuration);
        int poussab = 3;
        statement.bindLong(poussab++, nbRooms);
        statement.bindDouble(poussab++, latitude);
        statement.bindString(poussab++, CommonUtils.nullToEmpty(municipality));

        statement.bindString(poussab++, CommonUtils.nullToEmpty(rating));
        statement.bindString(poussab++, CommonUtils.nullToEmpty(reservationCode));
        statement.bindString(poussab++, CommonUtils.nullToEmpty(street));
        statement.bindLong(poussab++, popularity);
        statement.bindString(poussab++, CommonUtils.nullToEmpty(houseNo));

        // Parameter 11 is the key column: id when positive, else shareId, else localId as text.
        if (id > 0)
            statement.bindLong(poussab++, id);
        else if (shareId > 0)
            statement.bindLong(poussab++, shareId);
        else if (!CommonUtils.isBlank(localId))
            statement.bindString(poussab++, localId);


        statement.bindString(poussab++, CommonUtils.nullToEmpty(email));
        statement.bindDouble(poussab++, longitude);
        statement.bindString(poussab++, CommonUtils.nullToEmpty(zip));
        statement.bindLong(poussab++, cityAreaId);
        statement.bindLong(poussab++, numberOfVotes);
        statement.bindString(poussab++, CommonUtils.nullToEmpty(phone));
        statement.bindString(poussab++, CommonUtils.nullToEmpty(name));
        // Matches ignore case and are null-safe because the literal is the receiver: "Middle"
        // gives "2", while null or an unknown value gives "0".
        String priceRangeLoc = "0";
        if ("low".equalsIgnoreCase(priceRange)) {
            priceRangeLoc = "1";
        } else if ("middle".equalsIgnoreCase(priceRange)) {
            priceRangeLoc = "2";
        } else if ("high".equalsIgnoreCase(priceRange)) {
            priceRangeLoc = "3";
        } else if ("very_high".equalsIgnoreCase(priceRange)) {
            priceRangeLoc = "4";
        } else if ("luxury".equalsIgnoreCase(priceRange)) {
            priceRangeLoc = "5";
        }
        statement.bindString(poussab++, priceRangeLoc);
        statement.bindLong(poussab++, categoryId);
        statement.bindString(poussab++, CommonUtils.nullToEmpty(homepage));

        // With subject 0 the category id fills the ZCATEGORY lookup that insertSql wrote for
        // ZSUBJECT.
        if (subject > 0)
            statement.bindLong(poussab++, subject);
        else
            statement.bindLong(poussab++, categoryId);
        statement.bindLong(poussab++, city);

        // ZADDRESS joins house number and street, so "12" and "Main St" become "12 Main St"; a
        // house number without a street yields an empty string.
        if (!CommonUtils.isBlank(street)) {
            if (!CommonUtils.isBlank(houseNo))
                statement.bindString(poussab++, houseNo + " " + street);
            else
                statement.bindString(poussab++, street);
        } else
            statement.bindString(poussab++, "");

        // Parameters 25 to 31: the key then the isActive flag for the ZALREADYSUGGESTED coalesce,
        // the key then the favorite flag for ZFAVORITE, and the key for each of the three plain
        // subselects. The branch order mirrors parameter 11.
        if (id > 0) {
            statement.bindLong(poussab++, id);
            statement.bindLong(poussab++, (isActive != null && isActive) ? 1 : 0);


            statement.bindLong(poussab++, id);
            //ZFAVORITE
            statement.bindLong(poussab++, (favorite) ? 1 : 0);
            //ZMANUALLYDELETEDFROMTRIP,
            statement.bindLong(poussab++, id);
            //ZUSERRATING
            statement.bindLong(poussab++, id);
            //ZVISITED
            statement.bindLong(poussab++, id);
        } else if (shareId > 0) {
            statement.bindLong(poussab++, shareId);
            statement.bindLong(poussab++, (isActive != null && isActive) ? 1 : 0);

            statement.bindLong(poussab++, shareId);
            //ZFAVORITE
            statement.bindLong(poussab++, (favorite) ? 1 : 0);
            //ZMANUALLYDELETEDFROMTRIP,
            statement.bindLong(poussab++, shareId);
            //ZUSERRATING
            statement.bindLong(poussab++, shareId);
            //ZVISITED
            statement.bindLong(poussab++, shareId);

        } else if (!CommonUtils.isBlank(localId)) {
            statement.bindString(poussab++, localId);
            statement.bindLong(poussab++, (isActive != null && isActive) ? 1 : 0);

            statement.bindString(poussab++, localId);
            //ZFAVORITE
            statement.bindLong(poussab++, (favorite) ? 1 : 0);
            //ZMANUALLYDELETEDFROMTRIP,
            statement.bindString(poussab++, localId);
            //ZUSERRATING
            statement.bindString(poussab++, localId);
            //ZVISITED
            statement.bindString(poussab++, localId);

        }

        //ZISACTIVE
        statement.bindLong(poussab++, 1);
        //ZHIDDEN
        statement.bindLong(poussab++, 0);
        //ZPICTURE
        statement.bindLong(poussab++, pictureInt);

        // Sines and cosines of latitude and longitude in radians are stored next to the raw
        // values; latitude 60 gives ZSINLAT about 0.866 and ZCOSLAT 0.5, and coordinates left at 0
        // give sines 0 and cosines 1.
        double sinLat = 0.0;
        double sinLon = 0.0;
        double cosLat = 0.0;
        double cosLon = 0.0;
        {
            double rlat = GeoMath.toRadians(latitude);
            double rlon = GeoMath.toRadians(longitude);
            sinLat = Math.sin(rlat);
            sinLon = Math.sin(rlon);
            cosLat = Math.cos(rlat);
            cosLon = Math.cos(rlon);
        }

        statement.bindDouble(poussab++, sinLat);
        statement.bindDouble(poussab++, sinLon);
        statement.bindDouble(poussab++, cosLat);
        statement.bindDouble(poussab++, cosLon);

        //ZNAME_NFD
        statement.bindString(poussab++, CommonUtils.removeAccents(name).toLowerCase());
        //ZREVIEWABLE
        statement.bindLong(poussab++, (reviewable) ? 1 : 0);


        //ZISPRIVATE
        statement.bindLong(poussab++, (isPrivate != null && isPrivate) ? 1 : 0);

        //ZUSERID
        statement.bindLong(poussab++, userId > 0 ? userId : -1);

        // Parameters 43 and 44 close the list with the tracking and cruise flags.
        statement.bindLong(poussab++, is_tracking ? 1 : 0);
        statement.bindLong(poussab++, isCruise ? 1 : 0);


    }

    /**
     * Encodes the two choices that change insertSql's text: "1" for a positive subject or "2"
     * otherwise, then "3" for ZIDSHARE, "4" for ZIDLOCAL or "5" for ZIDMTRIP. A POI with subject 0
     * and only id set gives the class name plus "25".
     */
    @Override
    public final String variantKey() {
        StringBuilder key = new StringBuilder().append(getClass().getName());
        key.append((subject > 0) ? "1" : "2");
        key.append((shareId > 0) ? "3" : (!CommonUtils.isBlank(localId)) ? "4" : "5");
        return key.toString();
    }
}
