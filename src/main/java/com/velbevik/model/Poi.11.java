package com.velbevik.model;

import android.database.Cursor;
import com.velbevik.dao.Database;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import java.util.ArrayList;
import java.util.Iterator;

public class Poi extends org.mapsforge.a.a.a_2 {
	public int numberOfVotes;
	public int priceRange;

	public int mtripId;
	public int shareId;
	public String localId;
	public double duration;
	
	public int bookingId;

	public String roomType;
	public String reservationCode;
	public String comments;


	public int priority;

	
	public String email;
	public String phone;
	public String address;

	public String houseNumber;
	public String street;

	public int poiId;
	public String name;
	public String code;
	public float rating = 1;
	public String picture;
	public String description;
	public int categoryId;
	public int subjectId;
	public int color;
	public String symbol;
	public String categoryName;

	public boolean usedInTrip;
	public boolean selected;
	public String kind;
	public String yelpUrl;
	
	public static ArrayList<Poi> findByCategories(ArrayList<Integer> categoriesSelected, Database db) {

		Cursor cursor = null;
		ArrayList<Poi> list = new ArrayList<Poi>();
		try {
			// Every fragment ends in "AND " because the query appends the visit and rating
			// conditions after it.
			String where = " zguide.zisselected=1  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ";
			String categoriesCond = "";
			Iterator<Integer> iterator = categoriesSelected.iterator();
			// Builds "ZCATEGORY.zidmtrip =3 OR ZCATEGORY.zidmtrip =7 OR " for [3, 7]. The trailing
			// " OR " is cut off below. Only int values are concatenated, so the SQL holds nothing
			// but digits here.
			while (iterator.hasNext()) {
				categoriesCond = categoriesCond + "ZCATEGORY.zidmtrip =" + iterator.next().intValue() + " OR ";
			}
			// restrict to the selected categories, if any
			if (categoriesSelected.size() > 0) {
				where = " zguide.zisselected=1  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND  ( "
						+ categoriesCond.substring(0, categoriesCond.lastIndexOf(" OR ")) + " ) AND ";
			}
			// The ZVISIT join matches by the first positive id in the order mtrip, share, local.
			// Rows with no visit in the main trip survive the "zvisit.z_pk is null" test, so only
			// POIs not yet planned are returned. Favorites and ratings below 3 are excluded as
			// well, and the most popular come first.
			cursor = db.query("zguide",
					" left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
					+ PoiQueries.categoryJoinClause("ZPOI.ZCATEGORY")
					+ " left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ",
					SqlFragments.POI_FAVORITE_COLUMNS,
					where
					+ " zvisit.z_pk is null  AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL)  AND (ZPOI.zmanuallydeletedfromtrip=0  OR ZPOI.zmanuallydeletedfromtrip is Null)  AND ZA_ZRATING >= 3",
					new String[0], " ZPOI.ZPOPULARITYRANK DESC");
			// A null cursor leaves the list empty rather than throwing.
			while (cursor != null && cursor.moveToNext()) {
				list.add(readFromCursor(cursor));
			}
		} catch (Throwable t) {
			// Errors are swallowed. The caller gets whatever rows were read before the failure,
			// possibly none.
			AppUtils.handleThrowable(t, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return list;
	}
	
	public static Poi fromCursor(Cursor c) {
		Poi poi = new Poi(c.getInt(c.getColumnIndex("_id")));
		poi.setLatitude(c.getDouble(c.getColumnIndex("ZA_ZLATITUDE")));
		poi.setLongitude(c.getDouble(c.getColumnIndex("ZA_ZLONGITUDE")));
		poi.duration = c.getDouble(c.getColumnIndex("ZA_ZDURATION"));
		poi.rating = c.getFloat(c.getColumnIndex("ZA_ZRATING"));
		poi.name = c.getString(c.getColumnIndex("ZA_ZNAME"));
		poi.picture = c.getString(c.getColumnIndex("ZA_ZPICTURE"));
		poi.categoryId = c.getInt(c.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP"));
		poi.subjectId = c.getInt(c.getColumnIndex("ZIDMTRIP"));
		poi.color = AppUtils.parseColor(c.getString(c.getColumnIndex("ZA_MAINCOLOR")));
		poi.symbol = c.getString(c.getColumnIndex("ZSYMBOL"));
		poi.categoryName = c.getString(c.getColumnIndex("ZCATEGORY_ZNAME"));
		// Only exactly 1 counts as used; 0, NULL and any other value give false.
		poi.usedInTrip = c.getInt(c.getColumnIndex("ZA_ZUSEDINTRIP")) == 1;
		poi.numberOfVotes = c.getInt(c.getColumnIndex("ZA_ZNUMBEROFVOTES"));
		poi.priceRange = c.getInt(c.getColumnIndex("ZA_ZPRICERANGE"));
		// Stores the ZA_HAS_YELP column value as it is.
		poi.yelpUrl = c.getString(c.getColumnIndex("ZA_HAS_YELP"));
		poi.applyDescription(c);
		return poi;
	}

	/**
	 * The order sets precedence. A positive bookingId always takes the hotel text. An activity
	 * takes its visit comment. When that is still blank, the POI text is chosen by the first id
	 * present, in the same mtrip, share, local order used by the visit joins.
	 */
	private void applyDescription(Cursor c) {
		if (bookingId > 0)
			description = c.getString(c.getColumnIndex("DESCRIPTION_HOTEL"));
		else {
			if ("activity".equalsIgnoreCase(kind)) {
				description = c.getString(c.getColumnIndex("visit_comment"));
			}		
			// Also reached for non-activities, whose description may still be null here.
			if (CommonUtils.isBlank(description)) {
				if (mtripId > 0) {
					description = c.getString(c.getColumnIndex("ZDESCRIPTION_POI_ZTEXTHTML"));
				} else if (shareId > 0) {
					description = c.getString(c.getColumnIndex("ZDESCRIPTION_POISHARE_ZTEXTHTML"));
				} else if (!CommonUtils.isBlank(localId)) {
					description = c.getString(c.getColumnIndex("ZDESCRIPTION_POILOCAL_ZTEXTHTML"));
				}
			}
		}
	}

	/**
	 * Loads the POI with the given primary key together with its visit details
	 * @param visitId primary key of the POI
	 * @param forceOnlyMain takes the visit with the lowest day number instead of the visit of the current day
	 * @param db database access for queries
	 * @return Poi or null if no visits
	 */
	public static Poi loadVisitDetails(int visitId, boolean forceOnlyMain, Database db) {
		// Zero is accepted, and only negative keys short-circuit.
		if(visitId < 0) return null;
		
		Cursor c = null;
		Poi poi = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT ")
				.append("ZVISIT.zreservation_code as ZVISIT_ZRESERVATION_CODE,")
				.append("ZVISIT.ztype_of_room as ZVISIT_ZTYPE_OF_ROOM,")
				.append("ZVISIT.ZCOMMENTS as ZVISIT_ZCOMMENTS, ")
				.append("ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER , ZPOI.ZLATITUDE AS ZA_ZLATITUDE , ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE , ZPOI.ZPHONE AS ZA_ZPHONE , ZPOI.ZSTREET AS ZA_ZSTREET , ")
				.append(SqlFragments.poiColumns())
				.append(" FROM ZPOI left join ztrip on ztrip.zismain=1  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ")
				.append(" LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ")
				.append(PoiQueries.poiJoinClause("Zpoi.zidmtrip"))
				.append(" WHERE ZPOI.z_pk=").append(visitId)
				.append(forceOnlyMain ? 
				    " order by ZVISIT.ZDAYNUMBER asc LIMIT 1"
				    :" AND ZVISIT.ZDAYNUMBER=ztrip.ZCURRENTDAYNUMBER ");
			// With forceOnlyMain the earliest day's visit is taken. Otherwise only a visit on the
			// trip's current day matches, and only the first row is read.
			c = db.rawQuery(sql.toString(), null);
			// Without a matching row the result stays null.
			if (c!= null && c.moveToNext()) {
				poi = new Poi(visitId);
				poi.reservationCode = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("ZVISIT_ZRESERVATION_CODE")));
				poi.roomType = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("ZVISIT_ZTYPE_OF_ROOM")));
				poi.comments = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("ZVISIT_ZCOMMENTS")));
				poi.houseNumber = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("ZA_ZHOUSE_NUMBER")));
				poi.street = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("ZA_ZSTREET")));
				poi.name = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("ZA_ZNAME")));
				poi.phone = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("ZA_ZPHONE")));
				// For "12" and "Main St" this gives "12 Main St". If either part is blank, the
				// street alone is used, which may be empty but never null.
				if(!CommonUtils.isBlank(poi.houseNumber) && !CommonUtils.isBlank(poi.street)) {
					poi.address = poi.houseNumber + " " + poi.street;
				} else {
					poi.address = poi.street;
				}
				double latitude = c.getDouble(c.getColumnIndex("ZA_ZLATITUDE"));
				double longitude = c.getDouble(c.getColumnIndex("ZA_ZLONGITUDE"));
				poi.setLatitude(latitude);
				poi.setLongitude(longitude);
			}
		} catch(Throwable t) {
			// A failure part-way through mapping returns null rather than a half-filled Poi.
			poi = null;
			AppUtils.handleThrowable(t, false);
		} finally {
			AppUtils.closeCursor(c);
		}
		return poi;
	}
}
