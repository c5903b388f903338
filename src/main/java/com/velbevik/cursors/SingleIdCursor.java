/*
 * Wraps the id fixed at construction in a cursor with one row and a single _ID column. No query
 * arguments are read and the dao is never touched, so code that expects a cursor can be handed one
 * known id.
 */
package com.velbevik.cursors;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;

import java.util.ArrayList;
import java.util.Date;

public final class SingleIdCursor implements CursorProvider
{
	private int value;

	public SingleIdCursor(int id)
	{
		value = id;
	}

	@Override
	public final Cursor query(ArrayList<Integer> catIds, int tripId, String sortKey, Date sdate, Date edate, MtripDao dao, int month, String offlineMode, int dayNumber, Object scope, int tripDay, String filter, SubjectInfo activity, int tripDuration, boolean isAllDayItins)
	{
		// Each call builds a new cursor with room for exactly one row, so every caller owns and
		// closes its own copy.
		final MatrixCursor matrixCursor = new MatrixCursor(new String[] {
		        BaseColumns._ID
		}, 1);
		matrixCursor.addRow(new Object[] {
		        value
		});
		return matrixCursor;
	}

}
