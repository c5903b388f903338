/*
 * Looks up POIs near a GeoPoint fixed at construction for the given trip id. Mode 0 asks with
 * radius -1 and mode 1 with the stored radius. Any other mode, or a null point, returns null.
 * Exceptions from the Poi queries are not caught here.
 */
package com.velbevik.cursors;

import android.database.Cursor;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.Poi;

import org.mapsforge.core.model.GeoPoint;

import java.util.ArrayList;
import java.util.Date;

public final class MapPointQuery implements CursorProvider
{
	private GeoPoint point;
	private int radius;
	private int mode;

	public MapPointQuery(GeoPoint point, int rad, int mode)
	{
		this.point = point;
		radius = rad;
		this.mode = mode;
	}

	@Override
	public final Cursor query(ArrayList<Integer> catIds, int tripId, String sortKey, Date sdate, Date edate, MtripDao dao, int month, String offlineMode, int dayNumber, Object scope, int tripDay, String filter, SubjectInfo activity, int tripDuration, boolean isAllDayItins)
	{
		// A null point returns null before any database work.
		if (point == null)
		{
			return null;
		}

		Cursor result = null;
		// A mode other than 0 or 1 matches no case and leaves result null.
		switch (mode)
		{
			case 0:
				result = Poi.queryNearbyPois(dao, tripId, point, -1);
				break;
			case 1:
				result = Poi.queryNearbyPois(dao, tripId, point, radius);
				break;
		}

		return result;
	}

}
