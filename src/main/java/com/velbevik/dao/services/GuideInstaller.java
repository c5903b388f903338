/*
 * Makes an imported guide the selected one by calling GuideDataAccess.setSelectedGuide with the
 * DAO for the given context, and reports the outcome as a boolean instead of throwing.
 */
package com.velbevik.dao.services;

import android.content.Context;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

/**
 * Last step of a guide import (AutoSyncManadgerIntentService action 3), once its data has been
 * downloaded and its suggested itineraries imported: the guide becomes the selected one (guide
 * flag, main city, main trip, main bounding box through GuideDataAccess). A blank sku leaves the
 * selection unchanged.
 */
final class GuideInstaller {

    private GuideInstaller() {
    }

    static boolean install(Context context, String guideSku, boolean kitnews, String installId,
                           boolean importAction, int flags) {
        // Checked first, so no DAO is obtained for a blank sku.
        if (CommonUtils.isBlank(guideSku)) {
            return false;
        }
        try {
            GuideDataAccess.setSelectedGuide(guideSku, MtripDao.getInstance(context));
            return true;
        } catch (Exception e) {
            // Any exception from getting the DAO or selecting the guide is logged and reported as
            // false.
            AppUtils.logException(e, false);
            return false;
        }
    }
}
