package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.QueryHelper;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import org.mapsforge.a.a.a_2;

/**
 * Row model for a point of interest, extending a_2; its fields are filled from the ZPOI columns
 * read by the queries below.
 */
public class Poi extends a_2 {
	public int poiId;
	public boolean active2;
	public int maxGuests;

	/**
	 * Marks every ZPOI row with the given zidshare as a favorite. Returns true only if at least
	 * one row was updated; a non-positive id, no matching row or any thrown error all give false.
	 */
	public static boolean setFavorite(final Database database, final int idShare) {
		// A non-positive share id is rejected before the database is touched, so no update runs
		// for it.
		if (idShare <= 0)
			return false;

		try {
			final ContentValues values = new ContentValues();
			values.put("zfavorite", 1);

			// The id is concatenated into the where clause; it is an int, so only digits and a
			// sign can reach the SQL.
			if (database.update("ZPOI", "zidshare=" + idShare, values) > 0) {
				return true;
			}
		} catch (Throwable t) {
			// Errors are logged and swallowed, so callers see a failure only as a false return.
			AppUtils.logError(t, false);
		}
		return false;
	}

	/**
	 * Lists active, visible POIs of selected guides and categories for a subject, with a distance
	 * column computed from location. Returns null if building or running the query throws, so
	 * callers must check for null.
	 */
	public static Cursor querySubjectPois(int subjectId, String orderby, a_2 location, String searchWhere, boolean joinTags, Database database) {

		Cursor c = null;
		try {
			final String[] ci1 = QueryHelper.concatColumns(QueryHelper.withDistance(location, QueryHelper.POI_COLUMNS));

			// The LANGUAGE join picks the user's language row when one flagged ZUSERLANGUAGE=1
			// shares a code with the guide's language configuration; otherwise it falls back to
			// the guide's default language.
			String _tm1 = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
					+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
					+ SqlFragments.poiDetailJoin("ZPOI.ZIDMTRIP")
					+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";

			// The tag join is added only on request because it can return several rows per POI.
			if (joinTags) {
				_tm1 = _tm1 + " LEFT JOIN ZMODELTRAVELTAG ON ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip END ) AND ZMODELTRAVELTAG.zmodeltype='poi' ";
			}

			final String where = " zguide.zisselected=1 and zcategory.ZISSELECTED=1  AND ZPOI.zsubject=zsubject.zidmtrip "
					+ SqlFragments.subjectFilter(subjectId, "zsubject.zidmtrip") + SqlFragments.specialSubjectFilter(subjectId == 900001)
					+ " AND zsubject.ztype != 'free_text' "
					+ (CommonUtils.isEmpty(searchWhere) ? "" : " AND " + SqlFragments.searchClause(searchWhere))
					+ " AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1 ";
			// The order clause is appended directly after the where text, so it must begin with
			// its own keyword.
			final String _query = where + QueryHelper.orderByDistance(orderby, location, true, database.context.getString(R.string.Others));
			c = database.query("zsubject", _tm1, ci1, _query, new String[0], null);
		} catch (Throwable t) {
			AppUtils.logError(t, false);
		}
		return c;
	}

	/**
	 * Lists active, visible POIs that carry at least one selected tag of the guide, with their
	 * lowest price category. joinTags is not read here. Returns null on error.
	 */
	public static Cursor queryTaggedPois(String searchWhere, int quick_search_id, String orderby, boolean joinTags, Database database) {
		Cursor c = null;
		try {
			// min() makes this an aggregate, so the group by _id added below is needed to keep one
			// row per POI.
			final String[] ci1 = QueryHelper.concatColumns(QueryHelper.POI_COLUMNS, "min(zpoipricecategory.zprice) AS ZA_ZPRICECAT",
					"ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID");

			String _tm1 = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
					+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
					+ SqlFragments.poiDetailJoin("ZPOI.ZIDMTRIP")
					+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk  LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
					+ SqlFragments.modelTagMtripJoin("zpoi.zidmtrip") + SqlFragments.modelTagShareJoin("zpoi.zidshare")
					+ " LEFT JOIN  ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                         (ZTAGCONFITEM.ztag = modeltagpoimtrip.ztag OR                          ZTAGCONFITEM.ztag = modeltagpoishare.ztag)   LEFT JOIN ztag TAGTO ON  modeltagpoimtrip.ztag>0 and modeltagpoimtrip.ztag=TAGTO.zidmtrip  OR modeltagpoishare.ztag>0 and modeltagpoishare.ztag=TAGTO.zidmtrip ";

			final String _order = QueryHelper.orderBy(orderby, database.context.getString(R.string.Others));
			// results are always grouped per POI
			final String _groupOrder = !_order.startsWith("group by") ? "group by _id " + _order : _order;

			// ZTAGCONFITEM.ztag > 0 in the where clause turns the tag left joins into inner ones,
			// dropping POIs without a configured tag.
			final String where = " zguide.zisselected=1  AND ZTAGCONFITEM.ztag > 0   and TAGTO.ZISSELECTED=1 "
					+ SqlFragments.subjectFilter(quick_search_id, "zsubject.zidmtrip")
					+ " AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
					+ SqlFragments.specialSubjectFilter(quick_search_id == 900001)
					+ (CommonUtils.isEmpty(searchWhere) ? "" : " AND " + SqlFragments.searchClause(searchWhere)) + _groupOrder;

			// The group and order text rides at the end of the where argument, so it has to stay
			// last in that string.
			c = database.query("zsubject", _tm1, ci1, where, new String[0], null);
		} catch (Throwable t) {
			AppUtils.logError(t, false);
		}
		return c;
	}


	/**
	 * Like queryTaggedPois, but limited to POIs of active tour subjects that have a relation
	 * pointing to tour_id and carry tag 202. joinTags is not read.
	 */
	public static Cursor queryTourPois(String searchWhere, int quick_search_id, String orderby, boolean joinTags, int tour_id, Database database) {
		Cursor c = null;
		try {
			final String[] ci1 = QueryHelper.concatColumns(QueryHelper.POI_COLUMNS, "min(zpoipricecategory.zprice) AS ZA_ZPRICECAT",
					"ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID");

			String _tm1 = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
					+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
					+ SqlFragments.poiDetailJoin("ZPOI.ZIDMTRIP")
					+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk  LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
					+ SqlFragments.modelTagMtripJoin("zpoi.zidmtrip") + SqlFragments.modelTagShareJoin("zpoi.zidshare")
					+ " LEFT JOIN  ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                         (ZTAGCONFITEM.ztag = modeltagpoimtrip.ztag OR                          ZTAGCONFITEM.ztag = modeltagpoishare.ztag)   LEFT JOIN ztag TAGTO ON  modeltagpoimtrip.ztag>0 and modeltagpoimtrip.ztag=TAGTO.zidmtrip  OR modeltagpoishare.ztag>0 and modeltagpoishare.ztag=TAGTO.zidmtrip ";

			final String _order = QueryHelper.orderBy(orderby, database.context.getString(R.string.Others));
			// results are always grouped per POI
			final String _groupOrder = !_order.startsWith("group by") ? "group by _id " + _order : _order;

			// active tours whose POIs are related to the given POI
			final String where = " zguide.zisselected=1  AND ZTAGCONFITEM.ztag > 0   and TAGTO.ZISSELECTED=1  AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND ZPOIRELATION.ztopoi ="
					+ tour_id
					+ " AND zmodeltag.ztag=202 AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
					+ SqlFragments.specialSubjectFilter(quick_search_id == 900001)
					+ (CommonUtils.isEmpty(searchWhere) ? "" : " AND " + SqlFragments.searchClause(searchWhere)) + _groupOrder;

			// Returns null on error, same as the other queries.
			c = database.query("zsubject", _tm1, ci1, where, new String[0], null);
		} catch (Throwable t) {
			AppUtils.logError(t, false);
		}
		return c;
	}
}
