/*
 * Shared query contract for cursor sources: callers pass the whole filter set and each
 * implementation reads only the arguments it needs.
 */
package com.velbevik.cursors;

import android.database.Cursor;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;

import java.util.ArrayList;
import java.util.Date;

public interface CursorProvider {
    Cursor query(@Deprecated ArrayList<Integer> ids, int categoryId, String name, Date startDate, Date endDate,
            MtripDao dao, int type, String search, int page, Object extra, int mode, String orderBy,
            SubjectInfo activity, int count, boolean visibleOnly);
}
