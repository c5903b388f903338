/*
 * Fetches an ancillary URL for a type key and a list position on a background thread, then on the
 * UI thread opens it in a simple web dialog when it is non-empty.
 */
package com.velbevik.view.travel;

import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;

/**
 * Raw AsyncTask: the String from doInBackground reaches onPostExecute as Object and is cast back
 * there, so both sides must keep that type.
 */
final class BookingInfoTask extends AsyncTask {
    final String type;
    final BaseMtripActivity activity;
    final int position;

    BookingInfoTask(final String type, final BaseMtripActivity activity,
                    final int position) {
        super();
        this.type = type;
        this.activity = activity;
        this.position = position;
    }

    @Override
    protected String doInBackground(Object[] params) {
        return loadInBackground();
    }

    private String loadInBackground() {
        try {
            String result = AncillaryInfo.getAncillaryUrl(
                    type,
                    MtripDao.getInstance(activity.getApplicationContext()),
                    position);
            return result;
        } catch (Exception e) {
            AppUtils.handleException(e, false);
        }
        // Any exception yields "", which onPostExecute treats as empty, so no dialog opens.
        return "";
    }

    @Override
    protected void onPostExecute(final Object param) {
        String result = (String) param;
        super.onPostExecute(result);
        boolean show = !CommonUtils.isEmpty(result);
        if (show) {
            AppNavigator.showWebDialogSimple(
                    activity.getSupportFragmentManager(), null,
                    result, true);
        }
    }
}
