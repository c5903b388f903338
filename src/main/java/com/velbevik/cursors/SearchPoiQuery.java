/*
 * Returns the POIs of a tour from Poi.queryPoisOfTour, using the dao, the filter text, the subject
 * id, the category ids and the sort key. Every other argument is ignored.
 */
package com.velbevik.cursors;

import android.database.Cursor;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public final class SearchPoiQuery implements CursorProvider
{
	@Override
	public final Cursor query(ArrayList<Integer> catIds, int subjectId, String sortKey, Date sdate, Date edate, MtripDao dao, int dayNumber, String filter, int itemCount, Object scope, int limit, String offlineMode, SubjectInfo activity, int categoryId, boolean isAllDayItins)
	{
		Cursor result = null;
		try
		{
			result = Poi.queryPoisOfTour(dao, filter, subjectId, catIds, sortKey);
		}
		catch (Exception e)
		{
			// A failure is logged and reaches the caller as null, so callers must check the
			// result.
			AppUtils.logError(e, false);
			result = null;
		}
		return result;
	}

}
