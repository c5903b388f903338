/*
 * Returns the POIs of a guide from Poi.queryByGuide for the given subject, filter and sort key.
 * The sort direction is looked up first from the stored setting for that subject and key.
 */
package com.velbevik.cursors;

import android.database.Cursor;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.Poi;
import com.velbevik.model.SortKeyQueries;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public final class VisitedPoiQuery implements CursorProvider
{
	@Override
	public final Cursor query(ArrayList<Integer> catIds, int subjectId, String sortKey, Date sdate, Date edate, MtripDao dao, int dayNumber, String filter, int itemCount, Object scope, int limit, String offlineMode, SubjectInfo activity, int categoryId, boolean isAllDayItins)
	{
		Cursor result = null;
		try
		{
			// The direction is ascending only when SortKeyQueries returns exactly 1; any other
			// value, such as 0, sorts descending.
			result = Poi.queryByGuide(filter, subjectId, sortKey, SortKeyQueries.getSortKeyAscend(subjectId, sortKey, dao) == 1, dao);
		}
		catch (Exception e)
		{
			// Errors from either the direction lookup or the query are logged and returned as
			// null.
			AppUtils.logError(e, false);
			result = null;
		}
		return result;
	}

}
