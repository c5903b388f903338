/*
 * Reports whether ZGROUPANCILLARY holds any row for the given positive group id.
 */
package com.velbevik.model;

import com.velbevik.dao.Database;

public final class GroupAncillary {

    public static boolean existsForGroup(int groupId, Database db) {
        return db.db.exists("ZGROUPANCILLARY", "ZGROUPID>0 and ZGROUPID= " + groupId, null);
    }
}
