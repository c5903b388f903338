/*
 * Answers for each sku whether the guide has local data, reading the full list of stored skus from
 * the database on every call.
 */
package com.velbevik.network;

import android.content.Context;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

/**
 * Keeps, of the store's guides (InAppConfigLoader.loadFilteredGuides), those whose data is on this
 * device: a guide whose sku has a row in ZGUIDE. Used by the clean-data screen.
 */
public final class GuideFilter {

    private GuideFilter() {
    }

    public static boolean accepts(Context context, String guideSku) {
        if (guideSku == null || guideSku.length() == 0) {
            return false;
        }
        try {
            final ArrayList<String> skus = GuideDataAccess.getGuideSkus(MtripDao.getInstance(context));
            // A null list, or any exception while reading, makes accepts return false instead of
            // propagating the error.
            return skus != null && skus.contains(guideSku);
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return false;
        }
    }
}
