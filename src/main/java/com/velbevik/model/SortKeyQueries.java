/*
 * Decides the sort direction for a subject's default sort key. It uses the subject's own default
 * sort-key configuration item and falls back to the selected guide's default item when the subject
 * has none. The result applies only when the sort key name the caller passes matches the
 * configured key; otherwise the answer is ascending.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

public final class SortKeyQueries {

    /**
     * test si group ascend par rapport au sortkey donn&eacute;
     */
    public static int getSortKeyAscend(int subjectId, String sortKey, MtripDao dao) {
        // Default of 1 (ascending) is returned for a blank key, a non-positive subject id, no row,
        // a name mismatch or an error.
        int returni = 1;
        Cursor c = null;
        try {
            if (!CommonUtils.isBlank(sortKey) && subjectId > 0) {
                // The CASE treats a subject item whose ZIDMTRIP is null, empty or below 1 as
                // absent. ZASCEND and the joined zsortkey then both come from the guide default.
                // Example: subject 42 has no item and the guide default key "name" has ZASCEND 0;
                // sortKey "NAME" gives 0, while "distance" gives 1.
                c = dao.query("SELECT " +
                        " CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' " +
                        " THEN SORTKEYCONFITEMDEFAULT.ZASCEND else SUBJECTSORTKEYCONFITEM.ZASCEND end as ASCEND " +
                        ",zsortkey.zsortkey " +
                        " FROM zsubject " +
                        " left join zguide on zguide.zisselected = 1" +
                        " LEFT JOIN ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject" +
                        " LEFT JOIN ZSORTKEYCONFITEM SORTKEYCONFITEMDEFAULT ON SORTKEYCONFITEMDEFAULT.ZSORTKEYCONF=zguide.ZSORTKEYCONF AND SORTKEYCONFITEMDEFAULT.ZDEFAULTKEY=1" +
                        " LEFT JOIN ZSORTKEYCONFITEM SUBJECTSORTKEYCONFITEM ON SUBJECTSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF AND SUBJECTSORTKEYCONFITEM.ZDEFAULTKEY=1" +
                        " LEFT JOIN zsortkey ON" +
                        " CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' " +
                        " THEN zsortkey.zidmtrip=SORTKEYCONFITEMDEFAULT.ZSORTKEY " +
                        " ELSE zsortkey.zidmtrip=SUBJECTSORTKEYCONFITEM.ZSORTKEY END " +
                        " where zsubject.zidmtrip= ? ", new String[]{String.valueOf(subjectId)});
                if (c != null && c.moveToFirst()) {
                    // Only the first row is examined, and the name comparison ignores case.
                    if (sortKey.equalsIgnoreCase(c.getString(1))) {
                        returni = c.getInt(0);
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.handleException(e, false);
        } finally {
            AppUtils.closeQuietly(c);
        }
        return returni;
    }

}
