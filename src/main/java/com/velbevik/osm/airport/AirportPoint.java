/*
 * Resolves airport gate text into map points by querying the guide whose sku is the lower-cased
 * airport code plus "_airport", and turns matching places into markers or bare coordinates.
 * findGate tries three queries in turn: an exact name match, a match inside city areas named like
 * the search text, then a match on the fragment's leading letters. It accepts a query only when
 * that query yields exactly one row. loadGatePoints reuses the area query to collect every
 * matching coordinate, and addGateOverlayItems builds overlay items for all places of one subject.
 * Each query method logs and swallows exceptions and closes its cursor in a finally block.
 */
package com.velbevik.osm.airport;

import android.database.Cursor;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.SqlFragments;
import com.velbevik.model.Poi;
import com.velbevik.model.PoiMarker;
import com.velbevik.osm.views.mapview.PoiGateOverlay;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.map.MapViewFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mapsforge.a.a.a_2;
import org.mapsforge.android.maps.c.f;

/**
 * Equality rests only on subjectId and poiId, so two markers with different coordinates or names
 * are equal when those two ids match.
 */
public final class AirportPoint extends PoiMarker {
    /**
     * findGate fills airportCode when the exact-name or leading-letters query matches; the area
     * query leaves it unset.
     */
    public String airportCode, label;
    public int baseId, gateIndex, poiIndex, radius, subjectId;
    /**
     * findGate copies active from its caller's flag, and addGateOverlayItems forces it to false;
     * the Poi constructor starts initialized at false.
     */
    public boolean active, selected, initialized;
    public int defaultZoom = 14;
    /** Subject of the place (900000: the user's own places, 900002: journal pictures). */
    public int category;
    /** Marker colour of the subject. */
    public int iconCode;
    /** Kind of the point on itinerary and journal maps (a subject id, or 900000 / 900002). */
    public int typeCode;
    /** Position of the place in its itinerary (1-based), shown on numbered markers. */
    public int index;
    public boolean highlighted;
    public String poiName;
    /** The full place, loaded when its balloon is built. */
    public Poi poi;

    public AirportPoint() {
        super();
    }

    public AirportPoint(double latitude, double longitude) {
        super(latitude, longitude);
    }

    /**
     * baseId takes whatever poiId holds after the PoiMarker constructor has run, while gateIndex
     * and poiIndex copy the place's endIndex and pictureCount.
     */
    public AirportPoint(Poi poi) {
        super(poi);
        this.baseId = this.poiId;
        this.gateIndex = poi.endIndex;
        this.poiIndex = poi.pictureCount;
        this.initialized = false;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null || !(obj instanceof AirportPoint)) {
            return false;
        }
        AirportPoint point = (AirportPoint) obj;
        return this.subjectId == point.subjectId && this.poiId == point.poiId;
    }

    /**
     * Returns null when no query yields exactly one row or when any query throws. The marker's
     * name is the Gate string formatted with the fragment, not the stored place name. Example:
     * airport "ABC" with fragment "B12" searches sku "abc_airport" for a place named "B12", then
     * for areas containing the search text, then for a place named "B".
     */
    public static AirportPoint findGate(String fragmento, String airPortID, String search,
                                        boolean active, MtripDao mtripDao) {
        AirportPoint airPoinnt;
        Cursor cursor = null;
        try {
            // Exact name match among the airport's points, only when the fragment starts with letters
            if (countAlphaRuns(fragmento) > 0) {
                cursor = mtripDao.query(" select distinct zpoi.z_pk ,zpoi.zlatitude,zpoi.zlongitude "
                        + " from zguide "
                        + " left join zcity on zguide.zidmtrip=zcity.zguide "
                        + " left join zpoi on zpoi.zcity=zcity.zidmtrip "
                        + SqlFragments.poiTranslationJoin("zpoi.zidmtrip")
                        + " where  zguide.zsku=? "
                        + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                        + " and (zpoi.zname=? or POITRANSLATION.zname=?)",
                        new String[]{ airPortID.toLowerCase()+"_airport", fragmento,fragmento});
                // A count other than 1, whether zero rows or several places with the same name,
                // counts as no match, so the next strategy runs.
                if(cursor!=null && cursor.moveToFirst() && cursor.getCount() == 1){
                    airPoinnt = new AirportPoint(cursor.getDouble(1), cursor.getDouble(2));
                    airPoinnt.poiId = cursor.getInt(0);
                    airPoinnt.name = mtripDao.context.getString(R.string.Gate_STRING, fragmento);
                    airPoinnt.active = active;
                    airPoinnt.airportCode = airPortID;
                    return airPoinnt;
                }
                AppUtils.closeCursor(cursor);
                // Clearing the reference keeps the finally block from closing this cursor a second
                // time if the next query throws before reassigning it.
                cursor = null;
            }
            // Match inside the city areas whose name contains the search text
            cursor = queryGateCursor(fragmento,airPortID,search,mtripDao);
            if(cursor!=null && cursor.moveToFirst() && cursor.getCount() == 1){
                airPoinnt = new AirportPoint(cursor.getDouble(1), cursor.getDouble(2));
                airPoinnt.poiId = cursor.getInt(0);
                airPoinnt.name = mtripDao.context.getString(R.string.Gate_STRING, fragmento);
                airPoinnt.active = active;
                return airPoinnt;
            }
            // The variable is reassigned just below, so the finally block only closes the third
            // cursor.
            AppUtils.closeCursor(cursor);
            // Fall back to the leading letters of the fragment, in cities without areas
            String frgletras =extractLeadingLetters(fragmento);
            // A fragment such as "12", which has no leading letters, is passed on unchanged. The
            // count subquery keeps only cities with no child areas, and the place must not belong
            // to any area.
            cursor = mtripDao.query(" select  distinct zpoi.z_pk  , zpoi.zlatitude,zpoi.zlongitude "
                    + " from zguide "
                    + " left join zcity on zguide.zidmtrip=zcity.zguide "
                    + " left join zpoi on zpoi.zcity=zcity.zidmtrip "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.poiTranslationJoin("zpoi.zidmtrip")
                    + " where  zguide.zsku=? "
                    + " and (select count(cityarea.zidmtrip) from zcity cityarea         WHERE   cityarea.zparentregion = zcity.zidmtrip ) <1 "
                    + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " and (zpoi.zcityarea is null or zpoi.zcityarea<1) and (zpoi.zname=? or POITRANSLATION.zname=?) ",
                    new String[]{ airPortID.toLowerCase()+"_airport", frgletras,frgletras});
            if(cursor!=null && cursor.moveToFirst() && cursor.getCount() == 1){
                airPoinnt = new AirportPoint(cursor.getDouble(1), cursor.getDouble(2));
                airPoinnt.poiId = cursor.getInt(0);
                airPoinnt.name = mtripDao.context.getString(R.string.Gate_STRING, fragmento);
                airPoinnt.active = active;
                airPoinnt.airportCode = airPortID;
                return airPoinnt;
            }
        } catch (Exception e) {AppUtils.logException(e, false);
        }finally{
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * The pattern is anchored with ^ and MULTILINE is not set, so find can succeed at most once.
     * The result is 1 when str starts with an ASCII letter, 0 otherwise, and -1 if matching
     * throws, for example on a null string. The caller's > 0 test treats 0 and -1 alike.
     */
    private static int countAlphaRuns(String str) {
        try {
            Matcher matcher = Pattern.compile("^[A-Za-z]+", Pattern.DOTALL).matcher(str);
            int count = 0;
            while (matcher.find()) count++;
            return count;
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return -1;
    }

    /**
     * Arguments bind in this order: sku, the search text wrapped in % for area-name containment,
     * the bare search text for the area translation, the fragment for the place name, and the
     * fragment for the translation equality. The bare LIKE arguments have no wildcards, so they
     * match whole names, though SQLite's LIKE ignores ASCII case. The caller must close the
     * returned cursor.
     */
    private static Cursor queryGateCursor(String fragmento, String airPortID, String search,
                                          MtripDao mtripDao) {
        return mtripDao.query(" select  distinct zpoi.z_pk ,zpoi.zlatitude,zpoi.zlongitude "
                + " from zguide "
                + " left join zcity city on city.zguide=zguide.zidmtrip "
                + " left join zcity cityarea on cityarea.zparentregion=city.zidmtrip "
                + " left join zpoi on zpoi.zcityarea=cityarea.zidmtrip "
                + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                + SqlFragments.poiTranslationJoin("zpoi.zidmtrip")
                + SqlFragments.cityAreaTranslationJoin("cityarea.zidmtrip")
                + " where  zguide.zsku=? "
                + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                + " and (cityarea.zname like ? or CITYAREATRANSLATION.zname like ?) "
                + " and (zpoi.zname like ?  or POITRANSLATION.zname=? )"
                , new String[]{ airPortID.toLowerCase()+"_airport", "%"+search+"%",search ,fragmento,fragmento});
    }

    /**
     * Returns the leading run of ASCII letters, so "A7" gives "A". It returns the input unchanged
     * when the input does not start with a letter or when matching throws.
     */
    private static String extractLeadingLetters(String str) {
        try {
            Matcher matcher = Pattern.compile("^[A-Za-z]+", Pattern.DOTALL).matcher(str);
            if(matcher.find()){
                return matcher.group();
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return str;
    }

    /**
     * Appends to the caller's list rather than replacing it. Coordinates added before the fragment
     * stops or becomes null stay in the list.
     */
    public static void loadGatePoints(ArrayList<a_2> geoPoints, String fragmento,
            String airPortID, String search, MapViewFragment mvf, MtripDao mtripDao) {
        Cursor cursor = null;
        try {
            cursor = queryGateCursor(fragmento, airPortID, search, mtripDao);
            while (cursor != null && cursor.moveToNext()
                    && mvf != null && !mvf.isStopped()) {
                // Column 0, the place id, is ignored here; columns 1 and 2 hold latitude and
                // longitude.
                geoPoints.add(new a_2(cursor.getDouble(1), cursor
                        .getDouble(2)));
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Returns null on every path; its output comes back only through itemList. Unlike the findGate
     * queries, this query filters on subject 1045 alone and does not check the active or hidden
     * flags.
     */
    public static AirportPoint addGateOverlayItems(List<f> itemList, String airPorId,
            PoiGateOverlay gateOverlay, MtripDao mtripDao) {
        Cursor cursor = null;
        try {
            cursor = mtripDao
                    .query(" select zpoi.zlatitude,zpoi.zlongitude,zpoi.zname ,zpoi.z_pk from zguide "
                                    + " left join zcity on zguide.zidmtrip=zcity.zguide "
                                    + " left join zpoi on zpoi.zcity=zcity.zidmtrip "
                                    + " where zguide.zsku=?"
                                    + " and zpoi.zsubject=1045"
                            , new String[]{ airPorId.toLowerCase()+"_airport"});
            // The cancellation check runs after each row is fetched, so a cancel stops the loop
            // before the next item is built.
            while (cursor != null && cursor.moveToNext()
                    && gateOverlay != null && !gateOverlay.isCancelled()) {
                AirportPoint gate = new AirportPoint(cursor
                        .getDouble(0), cursor.getDouble(1));
                gate.poiId = cursor.getInt(3);
                gate.name =cursor.getString(2);
                gate.active = false;
                PoiGateOverlay.GateItem item = gateOverlay
                        .createItem(gate);
                // Duplicate detection depends on how the overlay's GateItem defines equality.
                // Calling this again with the same list skips items already present.
                if(!itemList.contains(item)){
                    itemList.add(item);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally{
            AppUtils.closeCursor(cursor);
        }
        return null;
    }
}
