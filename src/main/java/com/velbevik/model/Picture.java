/*
 * Models a picture row of the ZPICTURE table and gathers the SQL that reads and writes those rows
 * against a Database. A Picture carries a position in the plane and a time through its
 * TimestampedPoint base, plus fields for the POI it belongs to. It can be linked to a POI by any
 * of three ids: ZPOI holds the POI's zidmtrip, and ZPOIIDSHARE and ZPOIIDLOCAL hold its share and
 * local ids. Lookups match on whichever of these is positive or non-empty. Static methods cover
 * several jobs: saving and deleting by image file name, listing pictures per POI or category,
 * exporting unsynced pictures as JSON and marking rows synced, and planning or checking picture
 * downloads for a guide sku. Almost every method catches failures, logs them through AppUtils, and
 * returns null, false, zero or an empty string instead.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.Database;
import com.velbevik.dao.guidesync.DownloadItem;
import com.velbevik.gps.LocationCache;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;

/**
 * The latitude, longitude and time accessors used below come from TimestampedPoint; getTimeMillis
 * is the value stored in zdate.
 */
public final class Picture extends TimestampedPoint {

    /**
     * Written as "updated" by toJson; exportUnsyncedPictures never sets it, so it stays 0 there.
     */
    public long updated;
    /**
     * Stored into zupdatedat by savePicture. queryUnsyncedPictures compares that column with
     * zsharedAt to find pictures changed after their last share.
     */
    public long updatedAt;
    public long createdAt;
    public long sharedAt;
    public String copyrightOwner;
    public String caption;// ZCAPTION
    public String copyright;// ZCOPYRIGHT
    public String imageFileName;// zimagefilename
    public int position = 0;
    public String uri;// zuri
    public int mtripId = 0;
    public boolean hidden;

    /**
     * Sent as date_picture by toJson; it is separate from the time stored in zdate.
     */
    public int pictureDate;
    /**
     * Meaning depends on the producer. findPicture stores the matched POI's z_pk,
     * exportUnsyncedPictures stores the picture's own Z_PK, and the MapMarker constructor stores
     * groupId.
     */
    public int poiRowId;
    /**
     * A POI z_pk. savePicture treats values above 1 as a direct link and derives all three POI id
     * columns from that zpoi row; -1 means unset.
     */
    public int poiPk = -1;
    /**
     * The POI's zidmtrip, written to ZPOI only when positive. The default of -1 keeps it out of
     * the insert.
     */
    public int poiMtripId = -1;
    public int shareId;
    public int userId;
    public String poiLocalId;
    /**
     * Written to ZPOIIDSHARE only when positive and poiPk is not above 1.
     */
    public int poiShareId = -1;
    public boolean alreadySuggested = false;
    public boolean suggested = false;

    public boolean ready;

    public Picture() {
    }

    /**
     * Links the new picture to the POI by its primary key and its share and local ids. Because
     * poiPk is set, savePicture normally takes the subquery branch when poiId is above 1. The
     * POI's picture name becomes this picture's image file name.
     */
    public Picture(Poi poi) {
        super(poi.getLatitude(), poi.getLongitude());
        this.poiPk = poi.poiId;
        this.poiMtripId = poi.mtripId;
        this.poiShareId = poi.shareId;
        this.poiLocalId = poi.localId;
        this.imageFileName = poi.picture;
    }

    /**
     * Copies the marker's coordinates, and maps groupId, categoryId, duration, uuid and sourceId
     * onto the POI link fields and the image name exactly as written.
     */
    public Picture(MapMarker mapMarker) {
        super(mapMarker.getLatitude(), mapMarker.getLongitude());
        this.poiRowId = mapMarker.groupId;
        this.poiMtripId = mapMarker.categoryId;
        this.poiShareId = mapMarker.duration;
        this.poiLocalId = mapMarker.uuid;
        this.imageFileName = mapMarker.sourceId;
    }

    /**
     * When no fresh location is cached, the method returns early and the current coordinates are
     * kept as they are.
     */
    public void updateLocationFromDevice() {

        Location lastLocation = LocationCache.getInstance().getFreshLocation();
        if (lastLocation == null) {
            return;
        }
        setLatitude(lastLocation.getLatitude());
        setLongitude(lastLocation.getLongitude());
    }

    /**
     * Copies only latitude and longitude from the given object; the time is left untouched.
     */
    public void setLocation(org.mapsforge.a.a.a_2 location) {
        setLatitude(location.getLatitude());
        setLongitude(location.getLongitude());
    }

    // Doubles single quotes so a value can be embedded in a quoted SQL literal
    private static String escapeSql(String value) {
        // String.valueOf turns null into the text "null", so a null name matches rows whose file
        // name is literally null. Example: it's becomes it''s.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Builds the column list and the value list in step: every branch that appends a column also
     * appends exactly one placeholder or subquery. Keep both halves of each condition identical,
     * or the column and value counts will no longer match. Any failure is logged and swallowed.
     */
    public static boolean savePicture(Picture pic, boolean overwrite, Database db) {

        try {
            // Removes existing rows with the same file name first, together with their
            // ZDELETEDOBJECTS tombstone and POI references, before the new row is inserted.
            if (overwrite) {
                Picture.deleteByFileName(pic.imageFileName, db);
            }
            // A suggested picture turns on the setting that asks the user about syncing.
            if( pic.suggested ) {
                AppSettings.enableUserAskSync( db.context );
            }

            ArrayList<Object> args = new ArrayList<>();
            StringBuilder queryPicture = new StringBuilder();

            // In SQLite, INSERT OR REPLACE deletes any existing row that conflicts on a unique
            // constraint before inserting the new row.
            queryPicture.append("insert OR replace into zpicture ").append("( ").append(
                    "zposition,zupdatedat,zlongitude,zlatitude,zdate,zuri,zimagefilename");

            // Thirteen fixed columns, matched one to one by the thirteen placeholders and the
            // thirteen args added below.
            queryPicture.append(",zcopyrightowner,zcopyright,zalreadySuggested,ZISSUGGEST,ZCAPTION,ZISSYNC");

            if (pic.mtripId > 0) {
                queryPicture.append(",zidmtrip");
            }

            // Example: poiPk 5 adds three columns whose values are read from the zpoi row with
            // z_pk 5. With poiPk -1, poiLocalId "x" and poiMtripId 7, only ZPOIIDLOCAL and ZPOI
            // are added.
            if (pic.poiPk > 1) {
                queryPicture.append(",ZPOIIDLOCAL,ZPOIIDSHARE,ZPOI");
            } else {
                if (!CommonUtils.isEmpty(pic.poiLocalId)) {
                    queryPicture.append(",ZPOIIDLOCAL");
                }
                if (pic.poiShareId > 0) {
                    queryPicture.append(",ZPOIIDSHARE");
                }
                if (pic.poiMtripId > 0) {
                    queryPicture.append(",ZPOI");
                }
            }

            // The placeholders must stay in the same order as the column list above.
            queryPicture.append(" ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?");

            args.add(pic.position);
            args.add(pic.updatedAt);
            args.add(pic.getLongitude());
            args.add(pic.getLatitude());
            args.add(pic.getTimeMillis());
            args.add(pic.uri);
            args.add(pic.imageFileName);
            args.add(pic.copyrightOwner);
            args.add(pic.copyright);
            args.add(pic.alreadySuggested ? 1 : 0);
            args.add(pic.suggested ? 1 : 0);
            args.add(pic.caption);
            // ZISSYNC is always stored as 1 for rows written here.
            args.add(1);

            if (pic.mtripId > 0) {
                queryPicture.append(",?");
                args.add(pic.mtripId);
            }

            // Each COALESCE subquery yields NULL when no zpoi row has that z_pk, so the link
            // columns become NULL rather than the insert failing. Each subquery binds poiPk once,
            // so it is added three times.
            if (pic.poiPk > 1) {
                queryPicture.append(",COALESCE((select ZIDLOCAL FROM zpoi WHERE z_pk=? ), null)");
                queryPicture.append(",COALESCE((select ZIDSHARE FROM zpoi WHERE z_pk=? ), null)");
                queryPicture.append(",COALESCE((select ZIDMTRIP FROM zpoi WHERE z_pk=? ), null)");

                args.add(pic.poiPk);
                args.add(pic.poiPk);
                args.add(pic.poiPk);

            } else {
                if (!CommonUtils.isEmpty(pic.poiLocalId)) {
                    queryPicture.append(",?");
                    args.add(pic.poiLocalId);
                }
                if (pic.poiShareId > 0) {
                    queryPicture.append(",?");
                    args.add(pic.poiShareId);
                }

                if (pic.poiMtripId > 0) {
                    queryPicture.append(",?");
                    args.add(pic.poiMtripId);
                }
            }

            queryPicture.append(");");

            db.execSQL( queryPicture.toString(), CommonUtils.toArray(args));
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        }
        return false;

    }

    /**
     * Returns true on every path, including after a logged failure. Callers can only rely on the
     * row being gone when no exception was logged.
     */
    public static boolean deleteByFileName(String uriFileLastPath, Database db) {
        try {

            // The share id is read before the delete, because the tombstone needs it and the row
            // is removed just after.
            int zidshare = findShareIdByFileName(uriFileLastPath, db);

            // Only pictures that were already shared (share id above 0) get a ZDELETEDOBJECTS
            // entry. Unshared ones are just removed.
            if (zidshare > 0) {
                // Taking "zPicture" from index 1 to its length of 8 yields "Picture", the class
                // name stored in the tombstone.
                String zobjectclass = "zPicture".substring(1, "zPicture".length());
                ContentValues cv = new ContentValues();
                cv.put("ZOBJECTCLASS", zobjectclass);
                cv.put("ZOBJECTSHAREID", zidshare);
                cv.put("ZCREATEDAT", CommonUtils.now());
                if (db != null) {
                    db.insert("ZDELETEDOBJECTS", cv);
                }
            }
            db.delete("ZPICTURE", " ZIMAGEFILENAME = '" + escapeSql(uriFileLastPath) + "'", null);

            // Clears the zpicture field of every POI that still points at this file name, so no
            // POI keeps referring to a deleted picture.
            ContentValues cv = new ContentValues();
            cv.put("zpicture", "");
            db.update("ZPOI", "zpicture = '" + escapeSql(uriFileLastPath) + "'", cv);

            return true;

        } catch (Throwable e) {
            AppUtils.logException(e, false);
        }
        return true;
    }

    /**
     * Returns -1 for an empty name, when no row is found, and on errors. Otherwise it returns
     * ZIDSHARE from the first row of the result.
     */
    private static int findShareIdByFileName(String uriFileLastPath, Database db) {
        Cursor cursor = null;
        try {
            if (CommonUtils.isEmpty(uriFileLastPath)) {
                return -1;
            }
            cursor = db.query("ZPICTURE", new String[]{"ZIDSHARE"}, "ZIMAGEFILENAME = ? ",
                    new String[]{uriFileLastPath});

            if (cursor != null && cursor.getCount() > 0) {
                return cursor.getInt(0);
            }
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return -1;
    }

    /**
     * A LEFT JOIN, so pictures without a matching POI still appear, with NULL in their ZPOI
     * columns.
     */
    public static String getLeftJoinPoiClause() {
        return " LEFT JOIN ZPOI ON ZPOI.ZIDMTRIP=ZPICTURE.ZPOI ";
    }

    /**
     * Returns an open cursor that the caller must close, or null on failure. The _id alias is the
     * column name that Android's CursorAdapter requires.
     */
    public static Cursor queryPicturesByPoi(int poiPk, Database db) {
        try {
            StringBuilder queryPicturesByPoi = new StringBuilder();
            queryPicturesByPoi.append("SELECT Z_PK AS _id, ZIMAGEFILENAME, ZPOI, zuri, zidmtrip FROM zpicture ");
            // AND binds tighter than OR, so each line is one independent match. The >0 and
            // non-empty guards stop pictures with an unset id from matching a POI whose id is also
            // unset.
            queryPicturesByPoi
                    .append(" WHERE  ZPOI>0 AND ZPOI=(select zidmtrip FROM zpoi WHERE z_pk=?)  ")
                    .append("OR zpoiidshare>0 AND zpoiidshare=(select zidshare FROM zpoi WHERE z_pk=?)  ")
                    .append("OR ifnull(zpoiidlocal,'')!='' AND zpoiidlocal=(select zidlocal FROM zpoi WHERE z_pk=?) ");
            queryPicturesByPoi.append("ORDER BY zposition asc , zdate asc  ");
            // The same POI z_pk is bound three times, once for each subquery.
            String[] args = new String[]{String.valueOf(poiPk), String.valueOf(poiPk), String.valueOf(poiPk)};
            return db.rawQuery(queryPicturesByPoi.toString(), args);
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        }
        return null;
    }

    /**
     * Returns an open cursor of pictures for active, non-hidden POIs in one category, sorted by
     * POI popularity rank descending and then by picture position. It returns null on failure.
     */
    public static Cursor queryPicturesByCategory(int locationCategory, Database db) {
        try {
            StringBuilder query = new StringBuilder();
            // LANGUAGE becomes the user language when a user-language row shares its code with a
            // language in the app guide's language configuration; otherwise it is the guide's
            // default language. A picture that has ZLANGUAGE set joins only when that value equals
            // the chosen language code. A picture with no ZLANGUAGE joins in any language.
            query.append("SELECT zpicture.Z_PK AS _id, zpicture.ZIMAGEFILENAME, zpicture.ZPOI, zpicture.zuri, zpicture.zidmtrip FROM zpoi  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join zguide on zguide.zguidetype='app'  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end   LEFT JOIN zpicture ON ZPOI.zpicture = zpicture.zidmtrip  AND  case when ifnull(zpicture.ZLANGUAGE,'') !='' ")
                    .append(" then zpicture.ZLANGUAGE = LANGUAGE.ZCODE else 1=1 end  WHERE  ifnull( zpicture.ZIMAGEFILENAME , '') != ''  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND ZCATEGORY.zidmtrip = ?  order by  zpoi.zpopularityrank desc ,zpicture.zposition asc ");

            String[] args = {String.valueOf(locationCategory)};
            return db.rawQuery(query.toString(), args);
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        }
        return null;
    }

    public static String getHeaderCopyrightOwner(Database db) {
        Cursor cursor = null;
        try {

            StringBuilder segmentFiltered = new StringBuilder();
            // The header image name is the sku of the lowest-zidmtrip selected guide followed by
            // _header_img.jpg. Example: sku abc gives abc_header_img.jpg. Only graphics marked
            // creative_common count.
            segmentFiltered.append("SELECT zcopyrightowner")
                    .append(" FROM zgraphic")
                    .append(" WHERE zgraphic.ZCOPYRIGHT='creative_common'")
                    .append(" AND zgraphic.zimagefilename =(select zsku|| '_header_img.jpg' FROM zguide where zguide.zisselected=1 order by zidmtrip asc LIMIT 1)");

            cursor = db.rawQuery(segmentFiltered.toString(), null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String copyrightOwner = cursor.getString(0);
                    if (CommonUtils.isEmpty(copyrightOwner)) {
                        return "";
                    }
                    // A single dash, even with surrounding spaces, is treated the same as no
                    // owner.
                    if ("-".equalsIgnoreCase(copyrightOwner.trim())) {
                        return "";
                    }
                    return copyrightOwner;
                }
            }
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return "";
    }

    /**
     * True only when the first row has a positive z_pk; no row, or an error, gives false.
     */
    public static boolean existsByFileName(String name, Database db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT zpicture.z_pk FROM zpicture WHERE zpicture.ZIMAGEFILENAME='" + escapeSql(name) + "'", null);
            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return true;
            }
            return false;
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return false;
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    public static Picture findByFileName(Database db, String pictureImageFileName) {
        return findPicture(db, pictureImageFileName, -1, false);
    }

    /**
     * queryById picks the branch: by id it compares Z_PK with pictureId; otherwise it compares the
     * escaped file name. The early return fires only when both the name is empty and the id is not
     * positive.
     */
    private static Picture findPicture(Database db, String pictureImageFileName, int pictureId, boolean queryById) {
        Cursor cursor = null;
        try {
            if (CommonUtils.isEmpty(pictureImageFileName) && pictureId <= 0) {
                return null;
            }

            String whereClause = (queryById) ? ("ZPICTURE.Z_PK =" + String.valueOf(pictureId)) : ("ZPICTURE.ZIMAGEFILENAME = '" + escapeSql(pictureImageFileName) + "'");

            StringBuilder findPicture = new StringBuilder();
            findPicture.append("select");
            // This scalar subquery gives the z_pk of a POI matched by any of the three link ids.
            // SQLite takes the first row when several match, and gives NULL when none do.
            findPicture.append(" ( select z_pk from zpoi where zpicture.zpoi>0 AND zidmtrip=zpicture.zpoi OR zpicture.zpoiidshare>0 AND zidshare=zpicture.zpoiidshare ")
                    .append("OR ifnull(zpicture.zpoiidlocal,'')!='' AND zidlocal=zpicture.zpoiidlocal ) AS ZPOIZPK, ");

            // Every picture column gets a ZPICTURE_ prefix so that the getColumnIndex lookups
            // below are unambiguous.
            findPicture.append(" ZPICTURE.ZPOSITION as ZPICTURE_ZPOSITION, ");
            findPicture.append(" ZPICTURE.ZPOI as ZPICTURE_ZPOI, ");
            findPicture.append(" ZPICTURE.ZPOIIDSHARE as ZPICTURE_ZPOIIDSHARE, ");
            findPicture.append(" ZPICTURE.ZPOIIDLOCAL as ZPICTURE_ZPOIIDLOCAL, ");
            findPicture.append(" ZPICTURE.ZLONGITUDE as ZPICTURE_ZLONGITUDE, ");
            findPicture.append(" ZPICTURE.ZLATITUDE as ZPICTURE_ZLATITUDE, ");
            findPicture.append(" ZPICTURE.ZIMAGEFILENAME as ZPICTURE_ZIMAGEFILENAME, ");
            findPicture.append(" ZPICTURE.ZCOPYRIGHT as ZPICTURE_ZCOPYRIGHT, ");
            findPicture.append(" ZPICTURE.ZCAPTION as ZPICTURE_ZCAPTION, ");
            findPicture.append(" ZPICTURE.ZDATE as ZPICTURE_ZDATE, ");
            findPicture.append(" ZPICTURE.ZALREADYSUGGESTED as ZPICTURE_ZALREADYSUGGESTED, ");
            findPicture.append(" ZPICTURE.ZISSUGGEST as ZPICTURE_ZISSUGGEST, ");
            findPicture.append(" ZPICTURE.ZIDSHARE as ZPICTURE_ZIDSHARE, ");
            findPicture.append(" ZPICTURE.ZIDMTRIP as ZPICTURE_ZIDMTRIP, ");
            findPicture.append(" ZPICTURE.Z_PK as ZPICTURE_Z_PK ");

            findPicture.append(" from ZPICTURE where " + whereClause);

            cursor = db.rawQuery(findPicture.toString(), null);

            if (cursor != null && cursor.moveToFirst()) {
                Picture pic = new Picture();
                // The same matched POI z_pk fills both poiRowId and poiPk.
                pic.poiRowId = cursor.getInt(cursor.getColumnIndex("ZPOIZPK"));
                pic.poiPk = cursor.getInt(cursor.getColumnIndex("ZPOIZPK"));
                pic.mtripId = cursor.getInt(cursor.getColumnIndex("ZPICTURE_ZIDMTRIP"));

                pic.position = cursor.getInt(cursor.getColumnIndex("ZPICTURE_ZPOSITION"));
                pic.imageFileName = cursor.getString(cursor.getColumnIndex("ZPICTURE_ZIMAGEFILENAME"));
                pic.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZPICTURE_ZLONGITUDE")));
                pic.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZPICTURE_ZLATITUDE")));
                pic.setTimeMillis(cursor.getLong(cursor.getColumnIndex("ZPICTURE_ZDATE")));

                pic.poiMtripId = cursor.getInt(cursor.getColumnIndex("ZPICTURE_ZPOI"));
                pic.poiShareId = cursor.getInt(cursor.getColumnIndex("ZPICTURE_ZPOIIDSHARE"));
                pic.poiLocalId = cursor.getString(cursor.getColumnIndex("ZPICTURE_ZPOIIDLOCAL"));

                pic.caption = cursor.getString(cursor.getColumnIndex("ZPICTURE_ZCAPTION"));
                pic.copyright = cursor.getString(cursor.getColumnIndex("ZPICTURE_ZCOPYRIGHT"));
                pic.alreadySuggested = (cursor.getInt(cursor.getColumnIndex("ZPICTURE_ZALREADYSUGGESTED")) == 1);
                pic.suggested = cursor.getInt(cursor.getColumnIndex("ZPICTURE_ZISSUGGEST")) == 1;
                pic.shareId = cursor.getInt(cursor.getColumnIndex("ZPICTURE_ZIDSHARE"));
                return pic;
            }

        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    public static void setPosition(Database db) {
        // Sets each POI's zpicture to the id of its lowest-position picture, as the import does.
        String UPDATE_ZPOI_PICTURES = "UPDATE ZPOI SET zpicture ="
                + "(SELECT zpicture.zidmtrip FROM zpicture WHERE ZPOI.ZIDMTRIP=ZPICTURE.ZPOI order by zpicture.zposition asc LIMIT 1)"
                + " WHERE ZPOI.ZIDMTRIP = (SELECT zpicture.ZPOI FROM zpicture WHERE ZPOI.ZIDMTRIP=ZPICTURE.ZPOI order by zpicture.zposition asc)";
        db.execSQL(UPDATE_ZPOI_PICTURES);
    }

    /**
     * Passes a null name, so a pictureId of 0 or below returns null right away.
     */
    public static Picture findById(Database db, int pictureId) {
        return findPicture(db, null, pictureId, true);
    }

    /**
     * Scans from the last row backwards, comparing names without regard to case, so the highest
     * matching position wins. It returns 0 when nothing matches, as well as when row 0 matches.
     * The scan moves the cursor and leaves it on the row it stopped at.
     */
    public static int indexOfFileName(String pictureFileName, Cursor cursor) {

        if (cursor == null || pictureFileName == null) {
            return 0;
        }
        if (cursor.getCount() <= 0) {
            return 0;
        }
        int col = cursor.getColumnIndex("ZIMAGEFILENAME");

        // The last row is checked on its own, because the loop starts by moving to the previous
        // row.
        if (cursor.moveToLast() && cursor.getString(col).equalsIgnoreCase(pictureFileName)) {
            return cursor.getPosition();
        }
        while (cursor.moveToPrevious()) {
            if (cursor.getString(col).equalsIgnoreCase(pictureFileName)) {
                return cursor.getPosition();
            }
        }
        return 0;

    }

    /**
     * Walks from guide to city, POI and picture. The z_pk>0 condition drops rows where the left
     * joins found no picture, and LIMIT 1 stops at the first hit.
     */
    public static boolean hasPicturesForGuide(Database db, String guideSku) {
        Cursor cursor = null;
        try {
            String sql = new StringBuilder()
                    .append(" SELECT zpicture.z_pk FROM zguide ")
                    .append(" left join zcity city on city.zguide=zguide.zidmtrip ")
                    .append(" left join zpoi on zpoi.zcity=city.zidmtrip ")
                    .append(" left join zpicture on zpoi.zidmtrip=zpicture.zpoi")
                    .append(" where zguide.zsku=? AND zpicture.z_pk>0 ")
                    .append(" LIMIT 1 ")
                    .toString();
            cursor = db.rawQuery(sql, new String[]{guideSku});
            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return true;
            }
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return false;
    }


    /**
     * The result is the license with underscores turned into spaces, a newline, the owner, an
     * optional site name taken from zuri, and the distinct source type names joined by commas.
     * Example: license cc_by_sa gives "cc by sa" on the first line.
     */
    public static String getCopyrightInfo(Database db, String zimagefilename) {
        Cursor cursor = null;
        final StringBuilder sb = new StringBuilder();

        try {

            cursor = db.rawQuery("select zcopyrightowner,zcopyright,zuri,group_concat( DISTINCT ZSOURCETYPE.ZNAME ) "
                    + "from zpicture left join zsource on zsource.zmodelid=zpicture.zidmtrip "
                    + " LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP "
                    + "WHERE zpicture.zimagefilename= ? ", new String[]{zimagefilename});

            // group_concat makes this an aggregate without GROUP BY, so SQLite returns one row
            // even when no picture matches. Its columns are then NULL, and the license check
            // returns an empty string.
            if (cursor != null && cursor.moveToFirst()) {
                String license = cursor.getString(1);
                if (license != null && license.length() > 0) {
                    sb.append(license.replace("_", " "));
                    sb.append("\n");
                    sb.append(cursor.getString(0));// zcopyrightowner
                    sb.append(" ");

                    String zuri = cursor.getString(2);

                    // Checked in this order, and only the first site found in zuri is appended.
                    if (zuri.toLowerCase().contains("wikipedia")) {
                        sb.append("wikipedia.org ");
                    } else if (zuri.toLowerCase().contains("wikimedia")) {
                        sb.append("wikimedia.org ");
                    } else if (zuri.toLowerCase().contains("flickr")) {
                        sb.append("flickr.com ");
                    }
                    sb.append(cursor.getString(3));// source types

                    return sb.toString();
                } else {
                    return "";
                }
            }

        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return sb.toString();
    }

    /**
     * Returns the name of the transport map graphic whose file name contains the selected city
     * name, or an empty string when there is none or on failure.
     */
    public static String getMapImageName(Database db) {

        Cursor cursor = null;

        String transportMapName = "";
        try {
            cursor = db.query("ZGRAPHIC", new String[]{"ZIMAGEFILENAME"},
                    "(ZGRAPHIC.zimagefilename LIKE 'transport_map_jpeg%' OR ZGRAPHIC.zimagefilename LIKE 'transport_map_png%' )"
                            + " AND ZGRAPHIC.zimagefilename LIKE '%" + CityQueries.selectedCityName(db) + "%'", null);

            if (cursor != null && cursor.getCount() > 0) {
                transportMapName = cursor.getString(0);
                // ".png" is tried before ".jpeg", and only from the last occurrence. Example:
                // transport_map_png_x.png gives transport_map_png_x. A name ending in .jpg is left
                // unchanged.
                if (transportMapName.lastIndexOf(".png") != -1) {
                    transportMapName = transportMapName.substring(0, transportMapName.lastIndexOf(".png"));
                } else if (transportMapName.lastIndexOf(".jpeg") != -1) {
                    transportMapName = transportMapName.substring(0, transportMapName.lastIndexOf(".jpeg"));
                }
            }

        } catch (Throwable e) {
            AppUtils.logException(e, false);
            transportMapName = "";
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return transportMapName;
    }

    /**
     * Returns the caption of the first row with that file name, or null when there is no row or on
     * failure.
     */
    public static String getCaptionByFileName(Database db, String zimagefilename) {
        Cursor cursor = null;
        try {
            cursor = db.query("ZPICTURE", new String[]{"ZCAPTION"},
                    "ZPICTURE.zimagefilename = '" + escapeSql(zimagefilename) + "'", null);

            if (cursor != null && cursor.getCount() > 0) {
                return cursor.getString(0);
            }
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Turns each row from queryUnsyncedPictures into JSON and appends it to the caller's array.
     * toJson reads columns 0, 1 and 2 by position, so the three ZPOI columns must remain first in
     * that projection.
     */
    public static void exportUnsyncedPictures(Database db, JSONArray array) {

        Cursor cursor = null;
        try {

            cursor = queryUnsyncedPictures(db);
            while (cursor != null && cursor.moveToNext()) {

                Picture picture = new Picture();
                // Here poiRowId holds the picture's own Z_PK, and poiPk holds the POI zidmtrip
                // aliased as ZPICTURE_ZATTRACTION.
                picture.poiRowId = cursor.getInt(cursor.getColumnIndex("ZPICTURE_Z_PK"));
                picture.position = cursor.getInt(cursor.getColumnIndex("ZPICTURE_ZPOSITION"));
                picture.imageFileName = cursor.getString(cursor.getColumnIndex("ZPICTURE_ZIMAGEFILENAME"));
                picture.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZPICTURE_ZLONGITUDE")));
                picture.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZPICTURE_ZLATITUDE")));
                picture.setTimeMillis(cursor.getLong(cursor.getColumnIndex("ZPICTURE_ZDATE")));

                picture.poiPk = cursor.getInt(cursor.getColumnIndex("ZPICTURE_ZATTRACTION"));
                picture.caption = cursor.getString(cursor.getColumnIndex("ZPICTURE_ZCAPTION"));
                picture.copyright = cursor.getString(cursor.getColumnIndex("ZPICTURE_ZCOPYRIGHT"));
                picture.alreadySuggested = (cursor.getInt(cursor.getColumnIndex("ZPICTURE_ZALREADYSUGGESTED")) == 1);
                picture.suggested = cursor.getInt(cursor.getColumnIndex("ZPICTURE_ZISSUGGEST")) == 1;
                picture.shareId = cursor.getInt(cursor.getColumnIndex("ZPICTURE_ZIDSHARE"));

                JSONObject jsonObject = picture.toJson(cursor.getInt(0), cursor.getInt(1), cursor.getString(2));
                array.put(jsonObject);
            }
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Rows qualify when the picture has a POI id, the joined POI's zidmtrip and zidshare are not
     * positive, and the picture was never shared or was updated after its last share. Callers must
     * close the returned cursor.
     */
    public static Cursor queryUnsyncedPictures(Database db) {
        return db.queryJoined("zpicture", getLeftJoinPoiClause()
                , new String[]{"ZPOI.zidmtrip", "ZPOI.zidshare", "ZPOI.ZIDLOCAL",

                        "zpicture.Z_PK AS ZPICTURE_Z_PK", "zpicture.ZPOSITION AS ZPICTURE_ZPOSITION",
                        "zpicture.ZPOI AS ZPICTURE_ZATTRACTION",

                        "zpicture.ZUPDATEDAT AS ZPICTURE_ZUPDATEDAT",
                        "zpicture.ZLONGITUDE AS ZPICTURE_ZLONGITUDE", "zpicture.ZLATITUDE AS ZPICTURE_ZLATITUDE",
                        "zpicture.ZURI AS ZPICTURE_ZURI",

                        "zpicture.ZIMAGEFILENAME AS ZPICTURE_ZIMAGEFILENAME",
                        "zpicture.ZCOPYRIGHTOWNER AS ZPICTURE_ZCOPYRIGHTOWNER",
                        "zpicture.ZCOPYRIGHT AS ZPICTURE_ZCOPYRIGHT", "zpicture.ZCAPTION AS ZPICTURE_ZCAPTION",
                        "zpicture.ZDATE AS ZPICTURE_ZDATE", "zpicture.ZISSUGGEST AS ZPICTURE_ZISSUGGEST",
                        "zpicture.ZALREADYSUGGESTED AS ZPICTURE_ZALREADYSUGGESTED", "ZPICTURE.ZIDSHARE AS ZPICTURE_ZIDSHARE"

                }, " zpicture.ZPOI>0 " + " AND (ZPOI.zidmtrip<=0 AND ZPOI.zidshare<=0) "
                        + " AND ("
                        + "  zpicture.zidshare =0 "
                        + " OR zpicture.zsharedAt is null " + " OR zpicture.zupdatedAt > zpicture.zsharedAt" + " )", null, null);
    }

    /**
     * Only one POI key is written, in priority order. Example: (0, 12, "x") gives user_poi_id 12.
     * Returns null when org.json rejects a value.
     */
    private JSONObject toJson(int poiIdMtrip, int poiIdShare, String poiIdLocal) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (poiIdMtrip > 0) {
                jsonObject.put("poi_id", poiIdMtrip);
            } else if (poiIdShare > 0) {
                jsonObject.put("user_poi_id", poiIdShare);
            } else {
                // org.json's put with a null value removes the key, so a null local id leaves no
                // POI key at all. The same applies to legend and name below.
                jsonObject.put("poi_local_id", poiIdLocal);
            }

            jsonObject.put("id", shareId);
            jsonObject.put("shared_at", sharedAt);
            jsonObject.put("created_at", createdAt);
            jsonObject.put("updated", updated);
            jsonObject.put("position", position);
            jsonObject.put("alreadySuggested", alreadySuggested);
            jsonObject.put("isSuggest", suggested);

            // Latitude and longitude are added only when this check passes.
            if (i()) {
                jsonObject.put("latitude", getLatitude());
                jsonObject.put("longitude", getLongitude());
            }
            jsonObject.put("date_picture", pictureDate);
            jsonObject.put("legend", caption);
            jsonObject.put("name", imageFileName);

            // user_id is written only when it is positive.
            if (userId > 0) {
                jsonObject.put("user_id", userId);
            }

        } catch (JSONException e) {
            return null;
        }
        return jsonObject;
    }

    /**
     * The type values match those produced by queryUnsyncedFiles: "graphic" in any case selects
     * zgraphic, and every other value selects zpicture.
     */
    public static void markSynced(String type, int idMtrip, Database db) {

        ContentValues cv = new ContentValues();
        cv.put("ZISSYNC", 1);

        String table = "graphic".equalsIgnoreCase(type) ? "zgraphic" : "zpicture";

        db.update(table, "zidmtrip = " + idMtrip, cv);
    }

    /**
     * Unions unsynced picture files for the guide's city with every unsynced graphic; graphics are
     * not filtered by guide. useJoinByPoi limits each POI to the picture its zpicture field points
     * at. Otherwise every picture whose zpoi is that POI is included. The type column tells
     * markSynced which table to update.
     */
    public static Cursor queryUnsyncedFiles(Database db, boolean useJoinByPoi, String guideSegment) {

        try {
            StringBuilder queryUnsyncedFiles = new StringBuilder()
                    .append("SELECT 'picture' AS type   ")
                    .append(",zpicture.ZIMAGEFILENAME,zpicture.ZIdMTRIP AS ZIdMTRIP ")

                    .append("  FROM zpoi POIMTRIP        ")
                    .append("LEFT JOIN zguide ON zguide.zsku = '" + escapeSql(guideSegment) + "'")
                    .append("        LEFT JOIN        zcity CITYGUIDE ON CITYGUIDE.zguide = zguide.zidmtrip ")
                    .append(useJoinByPoi ? (" left join zpicture on zpicture.zidmtrip=POIMTRIP.zpicture ")
                            : (" left join zpicture on zpicture.zpoi=POIMTRIP.zidmtrip "))
                    .append(" WHERE zpicture.ZISSYNC!=1 AND zpicture.zidmtrip > 0 ")
                    .append("   AND zpicture.zpoi > 0  AND POIMTRIP.zidmtrip > 0 ")
                    .append("   AND POIMTRIP.zcity = CITYGUIDE.zidmtrip ")
                    .append("   AND POIMTRIP.zisactive = 1 ")
                    .append("   AND ifnull(POIMTRIP.ZHIDDEN, 0) != 1 ")
                    .append("UNION ")

                    .append(" SELECT  'graphic'  AS type ")
                    .append(",ZGRAPHIC.ZIMAGEFILENAME,ZGRAPHIC.ZIdMTRIP AS ZIdMTRIP  ")
                    .append(" FROM ZGRAPHIC ")
                    .append(" WHERE ZGRAPHIC.ZISSYNC!=1 AND ZGRAPHIC.zidmtrip > 0 ")
                    .append(" ORDER BY ZGRAPHIC.ZIdMTRIP DESC; ");

            return db.rawQuery(queryUnsyncedFiles.toString(), null);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return null;
    }

    /**
     * Runs the same union as queryUnsyncedFiles, always joining all pictures per POI. It is true
     * when no row comes back, and also when the query fails.
     */
    public static boolean isAllSynced(Database db, String guideSegment) {
        Cursor cursor = null;
        try {

            StringBuilder subQuery = new StringBuilder();

            subQuery.append("SELECT zpicture.ZIdMTRIP AS ZIdMTRIP ")
                    .append("  FROM zpoi POIMTRIP        ")
                    .append("LEFT JOIN zguide ON zguide.zsku = '" + escapeSql(guideSegment) + "'")
                    .append("        LEFT JOIN        zcity CITYGUIDE ON CITYGUIDE.zguide = zguide.zidmtrip ")
                    .append(" left join zpicture on zpicture.zpoi=POIMTRIP.zidmtrip ")
                    .append(" WHERE zpicture.ZISSYNC!=1 AND zpicture.zidmtrip > 0 ")
                    .append("   AND zpicture.zpoi > 0  AND POIMTRIP.zidmtrip > 0 ")
                    .append("   AND POIMTRIP.zcity = CITYGUIDE.zidmtrip ")
                    .append("   AND POIMTRIP.zisactive = 1 ")
                    .append("   AND ifnull(POIMTRIP.ZHIDDEN, 0) != 1 ")

                    .append("UNION ")

                    .append("SELECT  ZGRAPHIC.ZIdMTRIP AS ZIdMTRIP  ")
                    .append(" FROM ZGRAPHIC ")
                    .append(" WHERE ZGRAPHIC.ZISSYNC!=1 AND ZGRAPHIC.zidmtrip > 0 ");

            String sql = new StringBuilder()
                    .append(" select * from (")
                    .append(subQuery.toString())
                    .append(") limit 1 ")
                    .toString();

            cursor = db.rawQuery(sql, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Both halves of the union filter for zidmtrip > 0, so any row returned makes the
                // result false.
                return (cursor.getInt(0) <= 0);
            }

        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }

        return true;
    }

    /**
     * True only when the first row for that file name has a positive zidmtrip. An empty or null
     * name gives false without a query.
     */
    public static boolean hasMtripId(Database db, String imageLastPath) {
        Cursor cursor = null;
        try {
            if (imageLastPath != null && imageLastPath.length() > 0) {
                cursor = db.query("ZPICTURE", new String[]{"zidmtrip"}, "ZIMAGEFILENAME = '" + escapeSql(imageLastPath) + "'", null);
                if (cursor != null && cursor.getInt(0) > 0) {
                    return true;
                }
            }
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }

        return false;
    }

    /**
     * True only when the first row for that file name has ZISSUGGEST equal to 1.
     */
    public static boolean isSuggested(Database db, String imageLastPath) {
        Cursor cursor = null;
        try {
            if (imageLastPath != null && imageLastPath.length() > 0) {
                cursor = db.query("ZPICTURE", new String[]{"ZISSUGGEST"}, "ZIMAGEFILENAME = '" + escapeSql(imageLastPath) + "'", null);
                if (cursor != null && cursor.getInt(0) == 1) {
                    return true;
                }
            }
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }

        return false;
    }

    /**
     * Looks up positions by image file name, sorts them in descending order and returns the
     * largest plus one. Example: stored positions 0 and 2 give 3. An empty name, no row or a
     * negative maximum gives 0.
     */
    public static int nextPosition(Database db, String zpoiImageFileName) {
        if (CommonUtils.isEmpty(zpoiImageFileName)) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("zpicture", new String[]{"ZPOSITION"}, "ZIMAGEFILENAME = '" + escapeSql(zpoiImageFileName) + "'",
                    null, "ZPOSITION desc");
            if (cursor != null && cursor.moveToFirst()) {
                int i = cursor.getInt(0);
                if (i >= 0) {
                    return i + 1;
                }
            }
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return 0;
    }

    /**
     * Produces one item per active subject of the guide's subject configuration that has at least
     * one POI with a picture in the guide's city. The path is built from the city sku, the guide's
     * source configuration and the subject id, and ends in pictures.zip. In SQLite, a NULL part
     * makes the whole concatenated URL NULL, and DISTINCT drops repeated rows.
     */
    public static ArrayList<DownloadItem> getDownloadUrls(Database db, String guideSegment) {
        ArrayList<DownloadItem> list = new ArrayList<DownloadItem>();
        Cursor cursor = null;
        try {
            String sql = new StringBuilder()
                    .append("SELECT distinct ")
                    .append(" 'https://files.example/export/v2/Pictures/'||zcity.zsku||'/'||zguide.zsourceconf||'/'||zsubjectconfitem.zsubject||'/pictures.zip'")
                    .append(" ,zsubjectconfitem.zsubject ")
                    .append(" FROM zguide ")
                    .append(" LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip ")
                    .append(" LEFT JOIN zsubjectconfitem ON zsubjectconfitem.zsubjectconf=zguide.zsubjectconf ")
                    .append(" LEFT JOIN zsubject ON zsubject.zidmtrip=zsubjectconfitem.zsubject ")
                    .append(" WHERE zguide.zsku= ? AND zsubject.zisactive=1")
                    .append(" AND ( SELECT zpoi.zidmtrip FROM zpoi WHERE zpoi.zcity=zcity.zidmtrip")
                    .append(" AND zsubject.zidmtrip=zpoi.zsubject")
                    .append(" AND zpoi.zpicture>0 AND zpoi.zidmtrip>0 limit 1 ) >0 ;")
                    .toString();

            cursor = db.rawQuery(sql, new String[]{guideSegment});

            while (cursor != null && cursor.moveToNext()) {
                final String url = cursor.getString(0);
                final int subjectId = cursor.getInt(1);
                list.add(new DownloadItem(url, subjectId));
            }

        } catch (Exception e) {
            AppUtils.logException(e, false);

        } finally {
            AppUtils.closeCursor(cursor);
        }
        return list;
    }

    /**
     * Compares the number of recorded poi_pictures downloads for the sku with the number of
     * subjects that getDownloadUrls would list. Example: 3 recorded against 4 subjects gives
     * false; 0 against 0 gives true. Failures give false.
     */
    public static boolean isPoiPicturesDownloaded(Database db, String guideSegment) {

        Cursor cursor = null;
        try {
            String sql = new StringBuilder()
                    .append("select")
                    .append(" (select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='poi_pictures' AND ZDATADOWNLOAD.zsku=? ) ")
                    .append(",(select count(ZSUBJECTCONFITEM.zsubject) from zguide LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubjectconf=zguide.zsubjectconf ")
                    .append(" LEFT JOIN zsubject ON zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject ")
                    .append(" LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip")
                    .append(" where zguide.zsku=? ")
                    .append(" AND zsubject.zisactive=1")
                    .append(" AND ( SELECT zpoi.zidmtrip FROM zpoi WHERE zpoi.zcity=zcity.zidmtrip")
                    .append(" AND zsubject.zidmtrip=zpoi.zsubject AND zpoi.zpicture>0 AND zpoi.zidmtrip>0 limit 1 ) >0  ")
                    .append(")")
                    .toString();

            cursor = db.rawQuery(sql, new String[]{guideSegment, guideSegment});

            if (cursor != null && cursor.moveToFirst()) {

                int downloadedSubjects = cursor.getInt(0);
                int subjectsCount = cursor.getInt(1);// only subjects that
                // contains pois

                return downloadedSubjects >= subjectsCount;
            }

        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }

        return false;
    }

    static void deletePictureFiles(String guideSegment, Database db) {

        new EmptyHolder('\0');
        Cursor cursor = null;
        try {
            String sql = new StringBuilder()
                    .append("select zpicture.ZIMAGEFILENAME ")
                    .append("from zpicture  where zpoi in ( ")
                    .append("select zidmtrip from zpoi  ")
                    .append("where zcity = (  ")
                    .append("SELECT zcity.zidmtrip FROM zguide ")
                    .append(" LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip ")
                    .append("WHERE zguide.zsku=? ")
                    .append(" limit 1))")
                    .toString();
            cursor = db.rawQuery(sql, new String[]{guideSegment});
            // The file names from zpicture are resolved under the pictures directory, while the
            // header image is resolved under the graphics directory.
            String parentPath = StoragePaths.getInstance(db.context).getPicturesPath();
            while (cursor != null && cursor.moveToNext()) {
                new File(parentPath + "/" + cursor.getString(0)).delete();
            }
            String headerImaGjpeg = StoragePaths.getInstance(db.context)
                    .appendHeaderSuffix(guideSegment);
            String headerFileName = StoragePaths.getInstance(db.context).getGraphicsPath();
            new File(headerFileName + "/" + headerImaGjpeg).delete();
            new File(headerFileName + "/" + headerImaGjpeg.replace("@2x", ""))
                    .delete();

        } catch (Exception e) {
            AppUtils.logException(e, false);

        } finally {
            AppUtils.closeCursor(cursor);
        }

    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder()
                .append(poiRowId + " |")
                .append("zimagefilename: ").append(imageFileName).append(" | ")
                .append("zpoi : ").append(poiPk).append(" | ")
                .append("zidmtrip: ").append(mtripId);
        return buffer.toString();
    }

}
