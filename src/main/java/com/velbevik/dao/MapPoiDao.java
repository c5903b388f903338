/*
 * Builds and runs SQL over the guide database to collect map points, subject lists, bounding boxes
 * and picture markers for the currently selected guide. Most loaders read a cursor row by row and
 * fill an AirportPoint, then append the item made by the PoiMapView to the caller's list and
 * return that same list. Other methods return the raw Cursor, which the caller must close. Several
 * queries share one language join that picks the user's language when the guide offers it and the
 * guide's default language otherwise. Each method logs failures and returns what it has so far, or
 * null, instead of throwing.
 */
package com.velbevik.dao;

import android.database.Cursor;
import android.graphics.Color;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.dao.schema.DbSchema;
import com.velbevik.model.PoiMarker;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.mapview.PoiMapView;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapUtils;

import org.mapsforge.android.maps.c.f;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Map and POI queries.
 */
public final class MapPoiDao
{
	/**
	 * Adds to mapPoisToDraw every favourite POI of the selected guide, wherever it lies, plus
	 * every active, unhidden POI inside the bounding box whose subject is shown on the map. Rows
	 * come in descending popularity rank. Any failure is logged and the list is returned with
	 * whatever was added before it.
	 */
	public static List<f> loadMapPois(final BoundingBox boundindBox, List<f> mapPoisToDraw, final PoiMapView poiMapView,
			MtripDao dao)
	{
		// Declared outside the try so the finally block can close it even when the query throws.
		Cursor c = null;
		try
		{
			double MIN_LONGITUDE = boundindBox.minLongitude;
			double MAX_LONGITUDE = boundindBox.maxLongitude;
			double MIN_LATITUDE = boundindBox.minLatitude;
			double MAX_LATITUDE = boundindBox.maxLatitude;
			// The LANGUAGE join's CASE picks a language row: if a row flagged as user language has
			// a code that appears in the guide's language config, that user language is joined;
			// otherwise the guide's default language is joined. Bounding-box doubles are
			// concatenated with Double.toString, which always uses a dot, so the BETWEEN bounds
			// stay valid SQL in any locale. Column order matters: 0 id, 1 latitude, 2 longitude, 3
			// subject id, 4 name, 5 rating, 6 colour, 7 symbol, 8 show-rating flag, 9 subject
			// type.
			c = dao.query(
					"zguide",
					" left join zcity city on zguide.zidmtrip=city.zguide " + " left join zpoi on zpoi.zcity=city.zidmtrip "
							+ " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
							+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
							+ " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
							+ " left join ZLANGUAGE LANGUAGE on "
							+ "case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
							+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP"),
					new String[] { "ZPOI.z_pk", "ZPOI.zlatitude",
							"ZPOI.zlongitude", "zsubject.zidmtrip",
							PoiQueries.localizedPoiNameColumn(), "ZPOI.zrating",
							"ZSubject.ZCOLOR", "zsubject.ZSYMBOL",
							"ZSUBJECTCONFITEM.ZSHOW_RATING", "zsubject.Ztype" }, " zguide.zisselected=1 "
							+ " AND (zpoi.zfavorite=1 OR ( ZSUBJECTCONFITEM.ZSHOW_ON_MAP=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND (ZPOI.zlongitude BETWEEN "
							+ MIN_LONGITUDE + " AND " + MAX_LONGITUDE + ") AND (ZPOI.zlatitude BETWEEN " + MIN_LATITUDE + " AND " + MAX_LATITUDE + ")) ) ", new String[] {}, "ZPOI.zpopularityrank DESC ");

			int fv;
			double fsid, fva;
			// The null check covers a DAO that returns no cursor; the loop then simply adds
			// nothing.
			while (c != null && c.moveToNext())
			{
				final AirportPoint t = new AirportPoint();
				t.poiId = c.getInt(0);
				t.rating = c.getFloat(5);
				// Column 3 is the subject id; a row with no positive subject id is skipped.
				fv = c.getInt(3);
				if (fv > 0)
				{
					fsid = c.getDouble(1);
					fva = c.getDouble(2);
					// Rows with coordinates that MapUtils rejects are dropped before any item is
					// built.
					if (!MapUtils.isValidCoordinate(fsid, fva))
					{
						continue;
					}
					// The subject id goes into minZoom and the parsed subject colour into maxZoom;
					// createPoiItem reads them from those fields.
					t.minZoom = fv;
					t.maxZoom = AppUtils.parseColor(c.getString(6));
					t.iconName = c.getString(7);
					// Set only when the subject's show-rating config flag is exactly 1.
					t.visible = (c.getInt(8) == 1);
					t.label = c.getString(9);
					t.setLatitude(fsid);
					t.setLongitude(fva);
					f item = poiMapView.createPoiItem(t);
					// Skips items that contains() finds already in the list, so calling this again
					// on the same list does not append the same POI twice.
					if (!mapPoisToDraw.contains(item))
					{
						mapPoisToDraw.add(item);
					}
				}
			}
		}
		catch (Throwable ex)
		{
			AppUtils.logException(ex, false);
		}
		finally
		{
			AppUtils.closeCursor(c);
		}
		return mapPoisToDraw;
	}

	/**
	 * Loads at most ten of the most popular active, unhidden POIs inside the bounding box for each
	 * subject id in parentIds and adds them to mapPoisToDraw. Favourite status comes back in
	 * column 9 and sets the point's selected flag. An empty parentIds returns the list untouched
	 * without touching the database.
	 */
	public static List<f> loadPoisForSubjects(final BoundingBox boundindBox, List<f> mapPoisToDraw,
			final PoiMapView poiMapView, ArrayList<Integer> parentIds, MtripDao dao)
	{
		Cursor c = null;
		String subQ = "";
		try
		{
			if (parentIds.isEmpty())
			{
				return mapPoisToDraw;
			}
			// Each per-subject select is wrapped in SELECT * FROM (...) because SQLite does not
			// allow ORDER BY or LIMIT on a single member of a compound UNION; the wrapper lets
			// every subject keep its own top ten. The symbol prefers a non-empty category symbol
			// and falls back to the subject symbol through coalesce and NULLIF.
			final String query = " SELECT * FROM ("
					+ " SELECT ZPOI.z_pk,ZPOI.zlatitude,ZPOI.zlongitude,zsubject.zidmtrip, ZPOI.zrating,zsubject.ZCOLOR,coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL) ,ZSUBJECTCONFITEM.ZSHOW_RATING,zsubject.Ztype,ZPOI.ZFAVORITE"
					+ " FROM zsubject "
					+ " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
					+ " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
					+ " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
					+ " left join zpoi on zpoi.zcity=city.zidmtrip "
					+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
					+ " WHERE "
					+ " ( ZSubject.zidmtrip=%d)"
					+ " AND zguide.zisselected=1 "
					+ " AND ZPOI.zsubject=zsubject.zidmtrip "
					+ " AND ( ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
					+ " AND (ZPOI.zlongitude BETWEEN "
					+ boundindBox.minLongitude
					+ " AND "
					+ boundindBox.maxLongitude
					+ ") AND (ZPOI.zlatitude BETWEEN "
					+ boundindBox.minLatitude
					+ " AND "
					+ boundindBox.maxLatitude + ")) ORDER BY ZPOI.zpopularityrank DESC LIMIT 10) ";

			// one sub-select per subject, joined with UNION
			for (int i = 0; i < parentIds.size() && poiMapView != null && !poiMapView.isCancelled(); i++)
			{
				// Locale.US keeps %d as plain ASCII digits. For parentIds [3, 7] the result is the
				// subject-3 select, " union ", then the subject-7 select, giving up to 20 rows;
				// UNION also drops rows that are identical across the two.
				subQ += String.format(Locale.US, query, parentIds.get(i));
				if (i < parentIds.size() - 1)
				{
					subQ += " union ";
				}
			}

			int fv;
			double fsid, fva;
			c = dao.rawQuery(subQ, (String[]) null);
			// Reading stops early once the map view reports cancellation, so a partly filled list
			// can be returned.
			while (c != null && c.moveToNext() && poiMapView != null && !poiMapView.isCancelled())
			{
				final AirportPoint t = new AirportPoint();
				t.poiId = c.getInt(0);
				// Column order differs from loadMapPois: here rating is 4, colour 5, symbol 6,
				// show-rating 7, type 8, favourite 9, and there is no name column.
				t.rating = c.getFloat(4);
				fv = c.getInt(3);
				if (fv > 0)
				{
					fsid = c.getDouble(1);
					fva = c.getDouble(2);
					if (MapUtils.isValidCoordinate(fsid, fva))
					{
						t.minZoom = fv;
						t.maxZoom = AppUtils.parseColor(c.getString(5));
						t.iconName = c.getString(6);
						t.visible = (c.getInt(7) == 1);
						t.label = c.getString(8);
						t.selected = (c.getInt(9) == 1);
						t.setLatitude(fsid);
						t.setLongitude(fva);
						f item = poiMapView.createPoiItem(t);
						if (!mapPoisToDraw.contains(item))
						{
							mapPoisToDraw.add(item);
						}
					}
				}
			}
		}
		catch (Throwable ex)
		{
			AppUtils.logException(ex, false);
		}
		finally
		{
			AppUtils.closeCursor(c);
		}
		return mapPoisToDraw;
	}

	/**
	 * Builds the same per-subject UNION as loadPoisForSubjects, but with subject symbols only, an
	 * active-subject filter and a check that excludes rows where latitude or longitude is exactly
	 * 0, and returns the cursor unread. The caller owns and must close it. An empty parentIds or
	 * any failure returns null.
	 */
	public static Cursor querySubjectPois(final BoundingBox boundindBox, ArrayList<Integer> parentIds, MtripDao dao)
	{
		String subQ = "";
		try
		{
			if (parentIds.isEmpty())
			{
				return null;
			}
			final String query = " SELECT * FROM ( "
					+ " SELECT ZPOI.z_pk,ZPOI.zlatitude,ZPOI.zlongitude,zsubject.zidmtrip, ZPOI.zrating,zsubject.ZCOLOR,zsubject.ZSYMBOL,ZSUBJECTCONFITEM.ZSHOW_RATING,zsubject.Ztype,ZPOI.ZFAVORITE "
					+ " FROM zsubject " + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
					+ " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
					+ " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " + " left join zpoi on zpoi.zcity=city.zidmtrip " + " WHERE "
					+ " zsubject.zisactive=1 AND zguide.zisselected=1 " + " AND ( ZSubject.zidmtrip=%d) "
					+ " AND ZPOI.zsubject=zsubject.zidmtrip AND ( ZPOI.ZISACTIVE=1 " + " AND ifnull(zpoi.ZHIDDEN,0) !=1 " + " AND (ZPOI.zlatitude!=0 AND ZPOI.zlongitude!=0 ) "
					+ " AND (ZPOI.zlongitude BETWEEN " + boundindBox.minLongitude + " AND " + boundindBox.maxLongitude + ") AND (ZPOI.zlatitude BETWEEN "
					+ boundindBox.minLatitude + " AND " + boundindBox.maxLatitude + ")) ORDER BY ZPOI.zpopularityrank DESC LIMIT 10) ";

			// one sub-select per subject, joined with UNION
			for (int i = 0; i < parentIds.size(); i++)
			{
				subQ += String.format(Locale.US, query, parentIds.get(i));
				if (i < parentIds.size() - 1)
				{
					subQ += " union ";
				}
			}
			// Returning from inside the try means the cursor is not closed here; that is left to
			// the caller.
			return dao.rawQuery(subQ, (String[]) null);
		}
		catch (Throwable ex)
		{
			AppUtils.logException(ex, false);
		}
		return null;
	}

	/**
	 * Adds POIs of one subject inside the bounding box, keeping only POIs whose category is
	 * selected, ordered by popularity and capped at ten when poiLimit is true. A subjectId of zero
	 * or less runs no query, leaves the cursor null and returns the list unchanged. Each
	 * qualifying row is appended without the contains check the other loaders use.
	 */
	public static List<f> loadSubjectPois(final BoundingBox boundindBox, int subjectId, List<f> mapPoisToDraw, ArrayList<Integer> parentIds, final PoiMapView poiMapView,
			boolean poiLimit, MtripDao dao)
	{
		Cursor c = null;
		try
		{
			double MIN_LONGITUDE = boundindBox.minLongitude;
			double MAX_LONGITUDE = boundindBox.maxLongitude;
			double MIN_LATITUDE = boundindBox.minLatitude;
			double MAX_LATITUDE = boundindBox.maxLatitude;
			if (subjectId > 0)
			{
				// The category join and its ZISSELECTED filter mean a POI without a selected
				// category is excluded. Column order: 0 id, 1 latitude, 2 longitude, 3 subject id,
				// 4 colour, 5 symbol, 6 name, 7 rating, 8 show-picture flag, 9 type.
				c = dao.query(
						"ZSUBJECT",
						" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
								+ " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
								+ " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
								+ " left join zpoi on zpoi.zcity=city.zidmtrip "
								+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
								+ " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
								+ " left join ZLANGUAGE LANGUAGE on "
								+ "case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
								+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
								+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ",
						new String[] { "ZPOI.z_pk", "ZPOI.zlatitude",
								"ZPOI.zlongitude", "zsubject.zidmtrip",
								"ZSubject.ZCOLOR", "zsubject.ZSYMBOL",
								PoiQueries.localizedPoiNameColumn(), "ZPOI.zrating",
								"ZSUBJECTCONFITEM.ZSHOW_PICTURE", "zsubject.ztype" }, " zguide.zisselected=1"
								+ " AND zsubject.zidmtrip = " + subjectId + " AND zpoi.zsubject=zsubject.zidmtrip " + " and zcategory.ZISSELECTED=1 "
								+ " AND ( ZPOI.ZISACTIVE=1" + " AND ifnull(zpoi.ZHIDDEN,0) !=1 " + " AND (ZPOI.zlongitude BETWEEN " + MIN_LONGITUDE + " AND " + MAX_LONGITUDE
								+ ") AND (ZPOI.zlatitude BETWEEN " + MIN_LATITUDE + " AND " + MAX_LATITUDE + ")) ", new String[] {},
						"ZPOI.zpopularityrank DESC ".concat(poiLimit ? " LIMIT 10" : ""));
			}

			String name;
			int fv;
			// Unlike the other loaders, the coordinates go straight into the AirportPoint
			// constructor and are not validated.
			while (c != null && c.moveToNext() && !poiMapView.isCancelled())
			{
				final AirportPoint t = new AirportPoint(c.getDouble(1), c.getDouble(2));
				t.poiId = c.getInt(0);
				name = c.getString(6);
				t.name = name;
				t.rating = c.getFloat(7);
				fv = c.getInt(3);
				if (fv > 0)
				{
					t.minZoom = fv;
					t.maxZoom = AppUtils.parseColor(c.getString(4));
					t.label = c.getString(9);
					t.iconName = c.getString(5);
					// Here the visible flag comes from the show-picture column, not the
					// show-rating column.
					t.visible = (c.getInt(8) == 1);
					mapPoisToDraw.add(poiMapView.createPoiItem(t));
				}
			}
		}
		catch (Throwable ex)
		{
			AppUtils.logException(ex, false);
		}
		finally
		{
			AppUtils.closeCursor(c);
		}
		return mapPoisToDraw;
	}

	/**
	 * Adds every favourite, active, unhidden POI of the selected guide to mapPoisToDraw, with no
	 * bounding-box limit, in descending popularity rank. Column order: 0 id, 1 latitude, 2
	 * longitude, 3 subject id, 4 name, 5 rating, 6 favourite, 7 popularity, 8 colour, 9 symbol, 10
	 * show-picture flag, 11 type; rows without a positive subject id are skipped.
	 */
	public static List<f> loadFavoritePois(List<f> mapPoisToDraw, final PoiMapView poiMapView, MtripDao dao)
	{
		Cursor c = null;
		try
		{
			c = dao.query(
					"ZGUIDE",
					" left join zcity city on zguide.zidmtrip=city.zguide "
							+ " left join zpoi on zpoi.zcity=city.zidmtrip "
							+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
							+ " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " + " left join ZLANGUAGE LANGUAGE on "
							+ "case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
							+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP") + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
							+ " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject ",
					new String[] { "ZPOI.z_pk", "ZPOI.zlatitude",
							"ZPOI.zlongitude", "zsubject.zidmtrip",
							PoiQueries.localizedPoiNameColumn(), "ZPOI.zrating",
							"ZPOI.zfavorite", "ZPOI.zpopularityrank",
							"ZSubject.ZCOLOR", "zsubject.ZSYMBOL",
							"ZSUBJECTCONFITEM.ZSHOW_PICTURE", "zsubject.ztype" },

					" zguide.zisselected=1 " + " AND ( ZPOI.zfavorite=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ) ", new String[] {}, "ZPOI.zpopularityrank desc");
			while (c != null && c.moveToNext())
			{
				final AirportPoint t = new AirportPoint(c.getDouble(1), c.getDouble(2));
				t.poiId = c.getInt(0);
				t.name = c.getString(4);
				t.rating = c.getFloat(5);
				int fv = c.getInt(3);
				if (fv > 0)
				{
					t.minZoom = fv;
					t.maxZoom = AppUtils.parseColor(c.getString(8));
					t.label = c.getString(11);
					t.iconName = c.getString(9);
					t.visible = (c.getInt(10) == 1);
					mapPoisToDraw.add(poiMapView.createPoiItem(t));
				}
			}
		}
		catch (Throwable ex)
		{
			AppUtils.logException(ex, false);
		}
		finally
		{
			AppUtils.closeCursor(c);
		}
		return mapPoisToDraw;
	}

	/**
	 * Loads one active POI by primary key into a PoiMarker, or returns null when no row matches,
	 * the POI is inactive or anything throws. The select joins three picture sources, the category
	 * name and a subquery that returns the first URL of a visible source type named 'yelp' for
	 * this POI.
	 */
	public static PoiMarker loadPoiDetail(int poiId, MtripDao dao)
	{
		Cursor c = null;
		try
		{
			// The POI id is appended as a number, so only an int can reach the SQL. The LANGUAGE
			// join follows the same user-or-default language rule as the other queries.
			final String query = " SELECT ZPOI.Z_PK AS _id, ZPOI.ZRATING AS ZA_ZRATING, ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING, zsubject.zcolor AS ZA_MAINCOLOR, ZSUBJECT.ZSYMBOL AS ZSYMBOL, ZSUBJECT.ZIDMTRIP AS ZIDMTRIP, ZPOI.ZLATITUDE AS ZA_ZLATITUDE, ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE, "
					+ PoiQueries.localizedPoiNameColumn()
					+ ", "
					+ SqlFragments.pictureColumn()
					+ " AS ZA_ZPICTURE, PICTUREMTRIP.zidmtrip AS ZA_ZPICTURE_IDMTRIP, "
					+ PoiQueries.categoryNameColumn()
					+ ", (select ZSOURCE.zurl FROM zsource LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP WHERE  ZSOURCETYPE.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) LIMIT 1 ) AS ZA_HAS_YELP"
					+ " FROM ZPOI "
					+ " left join zguide on zguide.zisselected=1 "
					+ " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
					+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
					+ " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
					+ " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
					+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
					+ " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
					+ " left join ZLANGUAGE LANGUAGE on "
					+ "case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
					+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY") + SqlFragments.subjectConfigItemJoin("zsubject.zidmtrip") + " WHERE "
					+ " ZPOI.z_pk=".concat(String.valueOf(poiId))
					+ " AND ZPOI.ZISACTIVE=1 ";
			c = dao.rawQuery(query, (String[]) null);
			// moveToFirst reads only the first row; any further rows produced by the joins are
			// ignored.
			if (c != null && c.moveToFirst())
			{
				final PoiMarker pm = new PoiMarker();
				// Columns are read by alias, not position; ZA_ZNAME and ZCATEGORY_ZNAME must be
				// produced by the columns PoiQueries supplies, because getColumnIndex returns -1
				// for a missing alias.
				pm.poiId = c.getInt(c.getColumnIndex("_id"));
				pm.name = c.getString(c.getColumnIndex("ZA_ZNAME"));
				pm.setLatitude(c.getDouble(c.getColumnIndex("ZA_ZLATITUDE")));
				pm.setLongitude(c.getDouble(c.getColumnIndex("ZA_ZLONGITUDE")));
				pm.subjectId = c.getInt(c.getColumnIndex("ZIDMTRIP"));
				// Color.parseColor throws IllegalArgumentException on an unknown or null colour
				// string; the catch below then turns the whole lookup into null.
				pm.color = Color.parseColor(c.getString(c.getColumnIndex("ZA_MAINCOLOR")));
				pm.sortOrder = -1;
				pm.symbol = c.getString(c.getColumnIndex("ZSYMBOL"));
				pm.showRating = (c.getInt(c.getColumnIndex("ZSHOW_RATING")) == 1);
				pm.rating = c.getInt(c.getColumnIndex("ZA_ZRATING"));
				// The category name is stored in the address field, the picture value in phone and
				// the picture id in count.
				pm.address = c.getString(c.getColumnIndex("ZCATEGORY_ZNAME"));
				pm.phone = c.getString(c.getColumnIndex("ZA_ZPICTURE"));
				pm.count = c.getInt(c.getColumnIndex("ZA_ZPICTURE_IDMTRIP"));
				pm.yelpUrl = c.getString(c.getColumnIndex("ZA_HAS_YELP"));

				// Returning inside the try still runs the finally block, so the cursor is closed
				// before the marker reaches the caller.
				return pm;
			}
		}
		catch (Throwable ex)
		{
			AppUtils.logException(ex, false);
		}
		finally
		{
			AppUtils.closeCursor(c);
		}
		return null;
	}

	/**
	 * Turns each bounding-box row of the selected guide into an item from createBoundingBoxItem
	 * and appends it to mapBoundingBoxesToDraw. Only Exception is caught here, so Errors propagate
	 * after the cursor is closed.
	 */
	public static void loadBoundingBoxes(List<f> mapBoundingBoxesToDraw, final PoiMapView poiMapView, MtripDao dao)
	{
		Cursor b = null;
		try
		{
			b = queryBoundingBoxes(dao);
			while (b != null && b.moveToNext())
			{
				final AirportPoint t = new AirportPoint(b.getDouble(b.getColumnIndex("ZBOUNDINGBOX_ZCENTERLATITUDE")), b.getDouble(b
						.getColumnIndex("ZBOUNDINGBOX_ZCENTERLONGITUDE")));

				// new BigDecimal(double) takes the exact binary value, setScale rounds up to one
				// decimal, and intValue then truncates: 14.25 becomes 14.3 and then 14.
				t.defaultZoom = new BigDecimal(b.getDouble(b.getColumnIndex("ZBOUNDINGBOX_ZMAXZOOM"))).setScale(1, BigDecimal.ROUND_CEILING).intValue();
				// initialized is true only for rows whose model type is city_area, compared
				// without regard to case.
				t.initialized = "city_area".equalsIgnoreCase(b.getString(b.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE")));
				t.subjectId = b.getInt(b.getColumnIndex("ZBOUNDINGBOX_ZMODELID"));
				t.name = b.getString(b.getColumnIndex("ZBOUNDINGBOX_TILE"));
				mapBoundingBoxesToDraw.add(poiMapView.createBoundingBoxItem(t));
			}
		}
		catch (Exception ex)
		{
			AppUtils.logException(ex, false);
		}
		finally
		{
			AppUtils.closeCursor(b);
		}
	}

	/**
	 * Builds the bounding-box query with column names from DbSchema for the DAO's context. Boxes
	 * are chosen by the guide's filter flags: city-area boxes if the city-area filter is 1,
	 * otherwise city boxes if the city filter is 1, otherwise guide boxes. Rows are ordered by
	 * city-area position under a city-area filter and by city position otherwise. Only boxes with
	 * a positive model id are returned.
	 */
	private static Cursor queryBoundingBoxes(MtripDao dao) throws Exception
	{
		final String query = " SELECT " + PoiQueries.joinColumns(DbSchema.boundingBoxColumns(dao.context)) + " FROM ZBOUNDINGBOX "
				+ " left join zguide on zguide.zisselected=1 "
				+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
				+ " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
				+ " left join ZLANGUAGE LANGUAGE on "
				+ "case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
				+ SqlFragments.cityJoin("ZBOUNDINGBOX.ZMODELID")
				+ SqlFragments.cityAreaJoin("ZBOUNDINGBOX.ZMODELID")
				+ " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide' "
				+ " and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE "
				+ " and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID " + " WHERE"
				+ " ZBOUNDINGBOX.ZMODELID>0" + " and ("
				+ " CASE"
				+ " WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 "
				+ " THEN ZBOUNDINGBOX.zmodeltype='city_area' "
				+ " ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN ZBOUNDINGBOX.zmodeltype='city' ELSE ZBOUNDINGBOX.zmodeltype='guide' "
				+ " END " + " end) " + " order by "
				+ " ( "
				+ " CASE" + " WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 " + " THEN cityarea.zposition"
				+ " ELSE city.zposition " + " END" + " ) "
				+ " asc ";
		// The cursor is returned open; loadBoundingBoxes and getBoundingBoxes's caller each close
		// it.
		return dao.rawQuery(query, (String[]) null);
	}

	/**
	 * Public wrapper that returns the open bounding-box cursor, or null after logging a failure.
	 */
	public static Cursor getBoundingBoxes(MtripDao dao)
	{
		try
		{
			return queryBoundingBoxes(dao);
		}
		catch (Exception ex)
		{
			AppUtils.logException(ex, false);
		}
		return null;
	}

	/**
	 * Returns a cursor of at most ten favourite, active, unhidden POIs of active subjects inside
	 * the bounding box, by descending popularity. ids is inserted verbatim into a NOT IN list, so
	 * it must already be a comma-separated list of numeric ids such as "4,9,12". A blank ids
	 * string adds no exclusion. Null is returned after a failure, and the caller closes the
	 * cursor.
	 */
	public static Cursor queryPoisExcluding(String ids, final BoundingBox boundindBox, MtripDao dao)
	{
		try
		{
			double MIN_LONGITUDE = boundindBox.minLongitude;
			double MAX_LONGITUDE = boundindBox.maxLongitude;
			double MIN_LATITUDE = boundindBox.minLatitude;
			double MAX_LATITUDE = boundindBox.maxLatitude;
			return dao.query("zsubject",
					" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
							+ " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
							+ " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
							+ " left join zpoi on zpoi.zcity=city.zidmtrip "
							+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
							+ " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
							+ " left join ZLANGUAGE LANGUAGE on " +
							"case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
							+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP"),
					new String[] {
							"ZPOI.z_pk", "ZPOI.zlatitude",
							"ZPOI.zlongitude", "zsubject.zidmtrip",
							PoiQueries.localizedPoiNameColumn(), "ZPOI.zrating",
							"ZSubject.ZCOLOR", "zsubject.ZSYMBOL"
					},

					" zsubject.zisactive=1 AND "
							+ " zguide.zisselected=1 " + " AND zpoi.zsubject=zsubject.zidmtrip "
							+ (CommonUtils.isBlank(ids) ? "" : " AND ZPOI.z_pk not IN (" + ids + ") ")
							+ " AND (ZPOI.zlongitude BETWEEN "
							+ MIN_LONGITUDE + " AND " + MAX_LONGITUDE + ") AND (ZPOI.zlatitude BETWEEN " + MIN_LATITUDE + " AND "
							+ MAX_LATITUDE + ") AND (ZPOI.zfavorite=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ) ", new String[] {}, "ZPOI.zpopularityrank DESC LIMIT 10");
		}
		catch (Throwable ex)
		{
			AppUtils.logException(ex, false);
		}
		return null;
	}

	/**
	 * Returns a distinct, position-ordered list of active subjects for the selected guide, with a
	 * translated name falling back to the subject's own name. Subjects of type advertising or
	 * free_text are excluded. Types 'accomodation' and 'arcticle', spelled exactly as the stored
	 * values, are always kept; any other type needs at least one POI in the guide's city with a
	 * non-zero latitude or longitude. Null is passed as selection args because the selection has
	 * no placeholders.
	 */
	public static Cursor querySubjectsForMap(Database database)
	{
		try
		{
			return database.query("ZSubject", " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
					+ " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
					+ " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
					+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
					+ " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
					+ " left join ZLANGUAGE LANGUAGE on "
					+
					"case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.subjectTranslationJoin("zsubject.zidmtrip"),
					new String[] { " distinct ZSubject.zidmtrip AS ZIDMTRIP",
							PoiQueries.coalesceColumns("SUBJECTTRANSLATION.ZNAME",
									"zsubject.zname") + " AS ZSUBJECT_TRANSLATION",
							"ZSubject.ZCOLOR AS ZA_MAINCOLOR",
							"ZSubject.ZSYMBOL AS ZSYMBOL",
							"ZSUBJECTCONFITEM.ZSHOW_ON_MAP AS ZSHOW_ON_MAP" },
					" zguide.zisselected=1 "
							+ " AND ZSUBJECT.ZISACTIVE=1 "
							+ " AND ZSubject.ztype != 'advertising'"
							+
							" AND ZSubject.ztype != 'free_text'" +
							" AND ( zsubject.ztype='accomodation' OR zsubject.ztype='arcticle' OR  ( select ZPOI.z_pk FROM ZPOI WHERE  zpoi.zcity=city.zidmtrip AND ZPOI.zsubject=zsubject.zidmtrip AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) LIMIT 1 ) >0 )",
					null, "ZSUBJECTCONFITEM.ZPOSITION asc");
		}
		catch (Throwable ex)
		{
			AppUtils.logException(ex, false);
		}
		return null;
	}

	/**
	 * Same subject list as querySubjectsForMap but without DISTINCT, and the POI-existence test
	 * also requires the subject's show-on-map flag to be 1, so subjects hidden from the map only
	 * appear when they are of the two always-kept types. The caller closes the cursor; null is
	 * returned on failure.
	 */
	public static Cursor querySubjectsWithPois(MtripDao dao)
	{
		try
		{
			return dao.query("ZSubject", " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
					+ " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
					+ " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
					+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
					+ " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
					+ " left join ZLANGUAGE LANGUAGE on " +
					"case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.subjectTranslationJoin("zsubject.zidmtrip"),
					new String[] {
							"ZSubject.zidmtrip AS ZIDMTRIP",
							PoiQueries.coalesceColumns("SUBJECTTRANSLATION.ZNAME", "zsubject.zname")
									+ " AS ZSUBJECT_TRANSLATION", "ZSubject.ZCOLOR AS ZA_MAINCOLOR",
							"ZSubject.ZSYMBOL AS ZSYMBOL",
							"ZSUBJECTCONFITEM.ZSHOW_ON_MAP AS ZSHOW_ON_MAP"
					},

					" zguide.zisselected=1 "
							+ " AND ZSUBJECT.ZISACTIVE=1 "
							+ " AND ZSubject.ztype != 'advertising'"
							+
							" AND ZSubject.ztype != 'free_text'" +
							" AND ( zsubject.ztype='accomodation' OR zsubject.ztype='arcticle' OR  ( select ZPOI.z_pk FROM ZPOI WHERE  ZSUBJECTCONFITEM.ZSHOW_ON_MAP=1 "
							+ " and zpoi.zcity=city.zidmtrip AND ZPOI.zsubject=zsubject.zidmtrip AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) LIMIT 1 ) >0 )", null,
					"ZSUBJECTCONFITEM.ZPOSITION asc");
		}
		catch (Throwable ex)
		{
			AppUtils.logException(ex, false);
		}
		return null;
	}

	/**
	 * Appends one MarkerOptions, with the given arrow icon, for each latitude and longitude pair
	 * returned by the picture query for the selected guide. Failures are logged and the markers
	 * added so far stay in the list.
	 */
	public static void addPictureMarkers(ArrayList<MarkerOptions> mapPoisToDraw, BitmapDescriptor arrowIcon, MtripDao dao)
	{
		Cursor c = null;
		try
		{
			final String query = " SELECT zpicture.zlatitude,zpicture.zlongitude"
					+ " FROM zpicture"
					+ " LEFT JOIN zguide ON zguide.zidmtrip=zpicture.zguide"
					+ " WHERE "
					+ " zguide.zisselected=1 AND"
					+ " zpicture.zidmtrip=0 AND"
					+ " zpicture.zguide ";

			c = dao.rawQuery(query, (String[]) null);
			while (c != null && c.moveToNext())
			{
				final MarkerOptions mo = new MarkerOptions();
				// Column 0 is latitude and column 1 longitude; LatLng takes them in that order.
				mo.position(new LatLng(c.getDouble(0), c.getDouble(1))).icon(arrowIcon);
				mapPoisToDraw.add(mo);
			}
		}
		catch (Throwable ex)
		{
			AppUtils.logException(ex, false);
		}
		finally
		{
			AppUtils.closeCursor(c);
		}
	}

	/**
	 * Adds a MarkerOptions for every active, unhidden POI with a non-zero latitude or longitude,
	 * either all favourites when onlyFavorites is true or all POIs of subject parentId otherwise.
	 * It returns the marker whose id equals poiId, or null when poiId is zero or less, no row
	 * matches, or a failure occurs. A negative parentId returns null before any query, even in
	 * favourites mode.
	 */
	public static MarkerOptions findMarkerOptions(Integer parentId, ArrayList<MarkerOptions>mapPoisToDraw, boolean onlyFavorites, BitmapDescriptor arrowIcon, int poiId, MtripDao dao)
	{
		if (parentId < 0)
		{
			return null;
		}
		Cursor c = null;
		MarkerOptions result = null;
		try
		{
			c = dao.query(
					"ZSUBJECT",
					" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
							+ " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
							+ " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
							+ " left join zpoi on zpoi.zcity=city.zidmtrip "
							+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
							+ " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
							+ " left join ZLANGUAGE LANGUAGE on "
							+ "case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
							+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP"),
					new String[] { "ZPOI.z_pk", "ZPOI.zlatitude",
							"ZPOI.zlongitude", "zsubject.zidmtrip",
							PoiQueries.localizedPoiNameColumn(), "ZPOI.zrating",
							"ZPOI.zfavorite", "ZPOI.zpopularityrank",
							"ZSubject.ZCOLOR", "zsubject.ZSYMBOL" },
					" zguide.zisselected=1" + " AND ZPOI.zsubject=zsubject.zidmtrip"
							+ (onlyFavorites ? " AND ZPOI.zfavorite=1 " : " AND zsubject.zidmtrip =".concat(String.valueOf(parentId)))
							+ " AND ( ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND (ZPOI.zlatitude!=0 OR ZPOI.zlongitude!=0 ) ) ",
					new String[] {}, "ZPOI.zpopularityrank desc");

			while (c != null && c.moveToNext())
			{

				final MarkerOptions mo = new MarkerOptions();
				// The snippet packs id, rating, subject id, parsed colour and symbol separated by
				// commas, and the title holds the name. A row with id 42, rating 4.5 and subject 7
				// gives a snippet starting "42,4.5,7,", followed by the colour and symbol.
				mo.position(new LatLng(c.getDouble(1), c.getDouble(2))).icon(arrowIcon)
				 .snippet(c.getInt(0) + "," + c.getFloat(5) + "," + c.getInt(3) + "," + AppUtils.parseColor(c.getString(8)) + "," + c.getString(9)).title(c.getString(4));

				// The marker of the row whose id is poiId is the one returned.
				if (poiId > 0 && c.getInt(0) == poiId)
				{
					result = mo;
				}
				// Every row is added to the list, including the one that is returned, so the
				// returned marker is also the one held in mapPoisToDraw.
				mapPoisToDraw.add(mo);
			}
			return result;
		}
		catch (Throwable ex)
		{
			AppUtils.logException(ex, false);
		}
		finally
		{
			AppUtils.closeCursor(c);
		}
		return null;
	}
}
