/*
 * Answers every query with the top POIs for the category id fixed at construction. It ignores all
 * of the query arguments except the dao. An exception is logged and returned as a null cursor.
 */
package com.velbevik.cursors;

import android.database.Cursor;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public final class CategoryPoiQuery implements CursorProvider
{
	private final int categoryId;

	public CategoryPoiQuery(int categoryId)
	{
		this.categoryId = categoryId;
	}

	@Override
	public final Cursor query(ArrayList<Integer> catIds, int tripId, String sortKey, Date sdate, Date edate, MtripDao dao, int month, String offlineMode, int dayNumber, Object scope, int tripDay, String filter, SubjectInfo activity, int tripDuration, boolean isAllDayItins)
	{
		Cursor result = null;
		try
		{
			result = Poi.getTopPois(dao, categoryId);
		}
		catch (Exception e)
		{
			// A failed lookup reaches the caller as null rather than as a thrown exception, so
			// callers must test the result for null.
			AppUtils.logError(e, false);
			result = null;
		}
		return result;
	}

}
