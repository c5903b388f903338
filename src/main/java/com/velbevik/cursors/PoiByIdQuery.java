/*
 * Answers every query with Poi.queryCouponPois for the POI id fixed at construction. It ignores
 * all of the query arguments except the dao.
 */
package com.velbevik.cursors;

import android.database.Cursor;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public final class PoiByIdQuery implements CursorProvider
{
	private final int poiId;

	public PoiByIdQuery(int poiId)
	{
		this.poiId = poiId;
	}

	@Override
	public final Cursor query(ArrayList<Integer> catIds, int tripId, String sortKey, Date sdate, Date edate, MtripDao dao, int month, String offlineMode, int dayNumber, Object scope, int tripDay, String filter, SubjectInfo activity, int tripDuration, boolean isAllDayItins)
	{
		Cursor result = null;
		try
		{
			result = Poi.queryCouponPois(dao, poiId);
		}
		catch (Exception e)
		{
			// A failure is logged and reaches the caller as a null cursor, not as an exception.
			AppUtils.logError(e, false);
			result = null;
		}
		return result;
	}

}
