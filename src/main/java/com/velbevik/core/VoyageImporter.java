/*
 * One static method that forwards all its arguments unchanged to VoyageSyncHelper.saveVoyage.
 */
package com.velbevik.core;

import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.SyncCallback;

import org.json.JSONObject;

/**
 * Imports one voyage answer of the voyage API into the database (TravelTasks.loadVoyageDetail),
 * the way the background voyage sync does: VoyageSyncHelper.saveVoyage. -10 is the success code.
 */
public final class VoyageImporter {

    private VoyageImporter() {
    }

    /**
     * Returns saveVoyage's status code unchanged, which leaves the success check to the caller.
     */
    public static int importVoyage(MtripDao dao, JSONObject json, int voyageId, boolean update,
                                   SyncCallback callback) {
        return VoyageSyncHelper.saveVoyage(dao, json, voyageId, update, callback);
    }
}
