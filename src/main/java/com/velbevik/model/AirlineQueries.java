/*
 * Airline lookup and bookkeeping helpers. searchAirlines returns a cursor over ZAIRLINECOMPANIES
 * that the caller owns and must close. The other two methods insert and delete rows of
 * ZAIRLINECOMPANY linked to destinations.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

public final class AirlineQueries {

	/**
	 * Returns null when the query throws. A blank search lists only recent airlines, sorted by
	 * name.
	 */
	public static Cursor searchAirlines(MtripDao dao, String searchValue) {
		Cursor c = null;
		try {
			if (CommonUtils.isBlank( searchValue )) {
				String sql = "SELECT ZAIRLINECOMPANIES.zidmtrip as _id  , ZAIRLINECOMPANIES.ZIATA as IATA  , ZAIRLINECOMPANIES.ZAIRLINE_NAME as AIRLINE_NAME  , "
						+ "ZAIRLINECOMPANIES.ZICAO  FROM ZAIRLINECOMPANIES  WHERE ZAIRLINECOMPANIES.ZRECENT = 1  order by  ZAIRLINECOMPANIES.zairline_name asc";

				c = dao.rawQuery( sql , null );
			} else {

				// Group 1 holds airlines whose IATA code starts with the search text.
				String iataSelectSql = "SELECT  ZAIRLINECOMPANIES.zidmtrip as _id, "
						+ "ZAIRLINECOMPANIES.ZIATA as IATA , ZAIRLINECOMPANIES.ZAIRLINE_NAME as AIRLINE_NAME, ZAIRLINECOMPANIES.ZICAO , 1 as filter "
						+ " FROM ZAIRLINECOMPANIES "
						+ " WHERE ZAIRLINECOMPANIES.ZIATA like ? || '%' "
						+ " order by  ZAIRLINECOMPANIES.ZIATA asc";


				// Group 2 holds names starting with the text, excluding group 1's IATA matches so
				// no airline appears twice.
				String aitlineNameSelectSql = "SELECT  ZAIRLINECOMPANIES.zidmtrip as _id, "
						+ "ZAIRLINECOMPANIES.ZIATA as IATA, "
						+ "ZAIRLINECOMPANIES.ZAIRLINE_NAME as AIRLINE_NAME"
						+ ", ZAIRLINECOMPANIES.ZICAO"
						+ ", 2 as filter "
						+ " FROM ZAIRLINECOMPANIES "

						+ " WHERE ZAIRLINECOMPANIES.ZIATA not like ? || '%' "
						+ " AND ZAIRLINECOMPANIES.zairline_name like ? || '%' "
						+ " order by  ZAIRLINECOMPANIES.zairline_name asc";

				// Group 3 holds names containing the text but not starting with it, again
				// excluding IATA prefix matches.
				String airlineNameSearchPart = "SELECT  "
						+ "ZAIRLINECOMPANIES.zidmtrip"
						+ " as _id, "
						+ "ZAIRLINECOMPANIES.ZIATA"
						+ " as IATA , "
						+ "ZAIRLINECOMPANIES.ZAIRLINE_NAME as AIRLINE_NAME "
						+ ", ZAIRLINECOMPANIES.ZICAO"
						+ ", 3 as filter"
						+ " FROM ZAIRLINECOMPANIES"
						+ " "

						+ " WHERE ZAIRLINECOMPANIES.ZIATA not like ? || '%' "
						+ " AND ZAIRLINECOMPANIES.zairline_name like '%' || ? || '%' "
						+ " AND ZAIRLINECOMPANIES.zairline_name not like ? || '%' "
						+ " order by  ZAIRLINECOMPANIES.zairline_name asc";

				// Sorts by group, then by IATA within group 1 and by name otherwise. For "al", an
				// airline with IATA "AL" comes first, then names starting with "Al", then names
				// merely containing "al".
				String sqlAll = "SELECT * FROM ( "
						+ " SELECT * FROM ( "
						+ iataSelectSql
						+ " )"
						+ "  union "
						+ " SELECT * FROM ( "
						+ aitlineNameSelectSql
						+ " ) "
						+ " union "
						+ " SELECT * FROM ( "
						+ airlineNameSearchPart
						+ "))  "
						+ "order by "
						+ " filter, CASE WHEN filter=1 THEN IATA else AIRLINE_NAME end ";

				// One bound value per placeholder, in query order
				String[] args = {searchValue, searchValue, searchValue, searchValue, searchValue, searchValue};

				c = dao.rawQuery( sqlAll , args );
			}
		} catch (Throwable t) {
			AppUtils.logException( t , false );
			return null;
		}

		return c;
	}

	/**
	 * Stores voyageId in ZDESTINATIONS. Returns true only for a positive row id; an exception or a
	 * non-positive id gives false.
	 */
	public static boolean insertAirline(MtripDao dao, String destinationsUrl, int voyageId, String loadDataLanguage) {
		ContentValues cv = new ContentValues();
		try {
			cv.put( "ZDESTINATIONS" , voyageId );
			cv.put( "zlanguage" , loadDataLanguage );
			cv.put( "ZURL" , destinationsUrl );

			long id = dao.insert( "ZAIRLINECOMPANY" , cv );

			return id > 0;
		} catch (Throwable t) {
			AppUtils.logException( t , false );
		} finally {
			cv.clear();
		}

		return false;
	}

	/**
	 * Deletes rows whose ZDESTINATIONS is a zdestinations z_pk with zvoyageid equal to the
	 * argument. Returns true even when the delete throws, since the error is only logged.
	 */
	public static boolean deleteAirlinesForVoyage(Database mSQLite , int z_pk) {
		try {
			String whereClause = "ZDESTINATIONS in (select z_pk from zdestinations where zvoyageid= ? ) ";
			String[] whereArgs = {String.valueOf( z_pk )};
			mSQLite.delete( "ZAIRLINECOMPANY" , whereClause , whereArgs );
		} catch (Throwable t) {
			AppUtils.logException( t , false );
		}

		return true;
	}
}
