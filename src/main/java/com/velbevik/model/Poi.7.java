package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import com.lybianspider.guide.libya.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import java.util.ArrayList;
import org.mapsforge.a.a.a_2;

public class Poi extends a_2 {
	public int id;
	public boolean flag;
	
	
	/**
	 * Returns the POIs of a tour, in a cursor
	 *
	 * @return a cursor if it succeeded, null otherwise
	 */
	public static Cursor queryPoisOfTour(final Database database, final String selection, final int id, final ArrayList<Integer> filters, final String sortKey) {
		try {
			String sql = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
					" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
					" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
					" left join zpoi on zpoi.zcity=city.zidmtrip " +
					" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "+
					" left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
					" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
					SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") +
					" LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "+
					SqlFragments.poiJoin("ZPOI.ZIDMTRIP") +
					" LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "+
					" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "+
					" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "+
					" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "+
					" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+
					" LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip "+
					" LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi "+
					" left join zmodeltag ON ( CASE WHEN  zmodeltag.ZMODELIDSHARE>0  THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare  ELSE zmodeltag.zmodelid=zpoi.zidmtrip  END  ) "+
					" AND zmodeltag.zmodeltype='poi' ";
			
			
			
			String finalSelection;
			// Both branches build the same conditions in a different order; a non-empty filter
			// list does not change the result, and the list itself is never read.
			if (filters != null && !filters.isEmpty()) {
				finalSelection = " zguide.zisselected=1"
						+" AND zsubject.zisactive=1 AND zsubject.ztype='tour'"
						+" AND ZPOI.zsubject=zsubject.zidmtrip "
						+" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
						+" AND zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
						+" AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject="+id+" AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1 ) "
						+SqlFragments.commonCondition(false)
						+(CommonUtils.isEmpty(selection) ? "" : " AND "+SqlFragments.searchCondition(selection))
						;
			} else {
				finalSelection = " zguide.zisselected=1"
						+" AND zsubject.zisactive=1 AND zsubject.ztype='tour'"
						+" AND ZPOI.zsubject=zsubject.zidmtrip "
						+" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
						+" AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject="+id+" AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1 ) "
						+" AND zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
						+SqlFragments.commonCondition(false)
						+(CommonUtils.isEmpty(selection) ? "" : " AND "+SqlFragments.searchCondition(selection))
						;
			}
		
			String[] projection = PoiQueries.poiPriceProjection;
			String orderBy=PoiQueries.orderClauseWithLocation(sortKey, null, true, database.context.getString(R.string.Others));

			// The order clause is appended to the selection string, so it must start with a space
			// or a keyword the query builder accepts after the where text.
			return database.query("zsubject", sql, projection, finalSelection+orderBy, new String[0], null);
			
		} catch (final Throwable t) {
			// Any failure, including a bad selection string, is logged and turned into a null
			// return, so callers must check for null.
			AppUtils.logError(t, false);
		}
		return null;
	}
	
	  /**
     * Returns nearby pois
     *
     * @return a cursor if it succeeded, null otherwise
     */
    public static Cursor queryNearbyPois(final Database database, final String selection, final int id, final int tag, final String sortKey, Location location, boolean isFilterSubject) {
        Cursor cursor = null;
        try {
            String[] projection = PoiQueries.poiMinPriceProjection;

            String sortClause ;
            if (location == null) {
                sortClause = PoiQueries.orderClause(sortKey,database.context.getString(R.string.Others));
            } else {
                // Distance columns and ordering are only added when a location is given; with no
                // location the results are sorted by the sort key alone.
                final a_2 curentLocation = new a_2(location);
                projection = PoiQueries.concatColumns(PoiQueries.withDistanceColumnsFromLocation(curentLocation, projection));
                sortClause = PoiQueries.orderClauseWithLocation(sortKey, curentLocation, true, database.context.getString(R.string.Others));
            }
            // Ensures one row per POI: the many left joins (prices, pictures, tags, relations) can
            // each multiply rows, so grouping by _id is added unless the sort clause already
            // groups.
            if(!sortClause.contains("group by")){
            	sortClause = " GROUP BY _id "+sortClause;
            }


            String join = 	" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"+
            		" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"+
            		" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
            		" left join zpoi on zpoi.zcity=city.zidmtrip " +
            		" LEFT JOIN ztrip ON ztrip.zismain=1 "+
            		" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "+
            		" left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
            		" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
            		" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+SqlFragments.categoryJoin("ZPOI.ZCATEGORY")+SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
            		+" LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "+SqlFragments.poiJoin("ZPOI.ZIDMTRIP")
            		+" LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
            		+" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
            		+" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
            		+" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " left join ZMODELTRAVELTAG modeltagTravelpoimtrip on modeltagTravelpoimtrip.zmodelid=zpoi.zidmtrip and modeltagTravelpoimtrip.zmodeltype='poi' "
                    + " left join ZMODELTRAVELTAG modeltagTravelpoishare on modeltagTravelpoishare.ZMODELIDSHARE=zpoi.zidshare and modeltagTravelpoishare.zmodeltype='poi' ";
            		
    		String finalSelection = " zguide.zisselected=1 AND ZPOI.zsubject=zsubject.zidmtrip "
                    + " AND ZPOI.ZISACTIVE=1 AND "
                    + "ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " AND ( modeltagTravelpoimtrip.ztag=" +
                    (tag > 0 ? tag : " ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) ")
                    + " OR modeltagTravelpoishare.ztag=" + (tag > 0 ? tag : " ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) ")
                    + " )"
                    + (id==900011 ? " AND (ZPOI.ZGEOFENCE_POSITION>0 AND zsubject.ZISSELECTEDBYUSER=1) " : "")
                    + SqlFragments.commonCondition(id == 900001)
                    + (CommonUtils.isEmpty(selection) ? "" : " AND "+ SqlFragments.searchCondition(selection))
                    +sortClause;

        	// On failure the cursor stays null and the error is only logged.
        	cursor = database.query( "zsubject", join, projection , finalSelection , new String[0], null);
       
            
        } catch (final Throwable t) {
            AppUtils.logError(t, false);
        }

        return cursor;
    }
    
    /**
	 * Returns up to ten tour POIs with their lowest price
	 * 
	 * @return a cursor if it succeeded, null otherwise
	 */
	public static Cursor queryBookedPoiPrices(final MtripDao dao) {
		try {
			String[] projection = PoiQueries.concatColumns(PoiQueries.poiCaseProjection, "min(zpoipricecategory.zprice) AS ZA_ZPRICECAT", 
					"ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID", "ZSUBJECT.ZIDMTRIP AS ZIDMTRIP");
					
			String sql = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
					" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
					" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
						" left join zpoi on zpoi.zcity=city.zidmtrip " +
					" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "+
					" left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
					" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
					SqlFragments.poiJoin("ZPOI.ZIDMTRIP") +
					" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+
					SqlFragments.categoryJoin("ZPOI.ZCATEGORY")+SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") +
					" LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk"+
					" LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "+
					" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "+
					" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "+
					" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "+
					" LEFT JOIN ztrip ON ztrip.zismain=1"+
					" LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "+
					" LEFT JOIN ZMODELTRAVELTAG ON  ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip END ) AND ZMODELTRAVELTAG.zmodeltype='poi' ";

			// The first config entry is the sort key; the second must be numeric or the call below
			// throws and the method returns null.
			final Object[] sortKeyConfig = dao.getSortKeyConfig();
			String sortKey = sortKeyConfig[0].toString();
			final String sortKeyOther = dao.context.getString(R.string.Others);
			// fails with an exception when the second entry is not a number
			Integer.valueOf(sortKeyConfig[1].toString()).intValue();
			
			String order = PoiQueries.orderClause(sortKey, sortKeyOther).trim();
			 // The clause is trimmed first so the prefix test sees "group by" at position zero;
			 // without grouping, the join to price categories would return one row per price and
			 // min() would collapse the whole result into a single row.
			 if(!order.startsWith("group by")){
	            	order = "group by _id "+order;
	            }

			
			return dao.query("zsubject", sql, projection,
					" zguide.zisselected=1 AND ZPOI.zsubject=zsubject.zidmtrip " 
					+" AND zsubject.zisactive=1 AND zsubject.ztype = 'tour' "
					+SqlFragments.commonCondition(false)
					+ " AND ZPOI.ZISACTIVE=1 "
					+ " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
					+ order
					+ " LIMIT 10", new String[0], null);

		} catch (final Throwable t) {
			AppUtils.logError(t, false);
		}
		return null;
		

	}
	
	/**
     * Returns the POIs of a subject in selected categories, ordered by distance to location
     *
     * @return a cursor if it succeeded, null otherwise
     */
    public static Cursor queryPoisByDistance(final Database handler, final int subjectID, final a_2 location, final String filter) {
        Cursor cursor = null;
        handler.getClass().getName();
        new EmptyHolder();

        try {
            String[] projection = PoiQueries.poiCaseProjection;

            // The location must be non-null here, since distance columns are computed from it and
            // the order is fixed to "distance".
            projection = PoiQueries.withDistanceColumnsFromLocation(location, projection);

			final String join = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
					" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
					" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
						" left join zpoi on zpoi.zcity=city.zidmtrip " +
					" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "+
					" left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
					" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
					" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+SqlFragments.categoryJoin("ZPOI.ZCATEGORY")+SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
					+" LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "+SqlFragments.poiJoin("ZPOI.ZIDMTRIP")
					+" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
					+" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
					+" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
	                +" LEFT JOIN ztrip ON ztrip.zismain=1"
	                +" LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
					;
					

			String selection = " zguide.zisselected=1"
					+" AND ZPOI.zsubject=zsubject.zidmtrip "
					+" AND ZPOI.ZISACTIVE=1 "
					+ " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
					+" AND zsubject.zidmtrip= "+subjectID
					+SqlFragments.commonCondition(false)
					+(CommonUtils.isEmpty(filter) ? "" : " AND "+SqlFragments.searchCondition(filter))
					+" and zcategory.ZISSELECTED=1 "
					+PoiQueries.orderClauseWithLocation("distance", location, true, handler.context.getString(R.string.Others));

			cursor = handler.query("zsubject", join, projection, selection, new String[0], null); 

        } catch (final Throwable e) {

            AppUtils.logError(e, false);
        }

        return cursor;
    }

    
	/**
	 * Mark POI as favorite in the database
	 *
	 * @return true if a row was updated
	 */
	public static boolean markPoiFavorite(final Database database, final int poiId) {
		// Ids of zero or below are rejected without touching the database.
		if (poiId <= 0)
			return false;
		else try {
			long count;
			ContentValues values = new ContentValues();
			values.put("zfavorite", Integer.valueOf(1));
			// All POI rows with this mtrip id are updated; the result is true if at least one row
			// changed.
			count = database.update("ZPOI", "zidmtrip="+poiId, values);
			return count > 0;
		} catch (final Throwable t) {
			AppUtils.logError(t, false);
			return false;
		}
	}
  
    
    
}
