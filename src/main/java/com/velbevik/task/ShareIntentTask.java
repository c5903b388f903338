/*
 * Builds a share Intent carrying an HTML card for a point of interest and opens a chooser with it,
 * holding the activity only through a WeakReference. onPreExecute checks the activity and the
 * network and sends message 93. buildShareIntent then fills the HTML template from the parameters
 * on the background thread, and onPostExecute posts message 93 and starts the chooser. Parameters
 * are read by position: the POI id, the city or category line, the description, the POI name and,
 * when six are given, a subject.
 */
package com.velbevik.task;

import android.content.Intent;
import android.os.AsyncTask;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Poi;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;

import java.lang.ref.WeakReference;

public final class ShareIntentTask extends AsyncTask<Object, Void, Intent> {

    private WeakReference<BaseMtripActivity> activityRef;

    public ShareIntentTask(BaseMtripActivity _activity) {
        activityRef = new WeakReference<BaseMtripActivity>(_activity);
    }

    private Intent buildShareIntent(final Object... _params) {
        try {
            final BaseMtripActivity activity = activityRef.get();
            // Returns null when the activity is gone or finishing, or when no parameters were
            // passed; fewer than four parameters fail on the index access and also return null
            // through the catch.
            if (activity == null || activity.isFinishing() || _params == null || _params.length <= 0) {
                return null;
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/html");
            final Object poiId = _params[0];
            // The DAO is later cast to Database for the download links, so getInstance must return
            // a Database, or the cast throws and the method returns null.
            final MtripDao dao = MtripDao.getInstance(activity.getApplicationContext());
            //@formatter:off
			String html = "<p>&nbsp;</p> <div class=\"table bloc\" style=\"background: white; display: table; border-collapse: separate; background-color:white; padding: 10px; margin: 4px; border: solid 1px #CCC; -webkit-border-radius: 6px 6px 6px 6px; -moz-border-radius: 6px 6px 6px 6px; -ms-border-radius: 6px 6px 6px 6px; -o-border-radius: 6px 6px 6px 6px; border-radius: 6px 6px 6px 6px; -webkit-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -moz-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -ms-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -o-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); font-family: Helvetica,Sans-serif;color:#333132; \" bgcolor=\"#FFFFFF\"> <div class=\"tr\"> <div class=\"td\" style=\"float:left;\" ><a href=\"URL_POI_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:15px; text-decoration:none;\"><b>POI_NAME_TAG</b></a></td><div class=\"td\" style=\"color:#999;font-size:12px;clear:both;\">CITY_CATEGORY_TAG</div> </div> <div class=\"tr\" style=\"clear:both;\"> <div class=\"td\" style=\"color:#333;font-size:14px;\">DESCRIPTION_TAG</div> </div> <div class=\"tr\"> <div class=\"td\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\"><a href=\"URL_POI_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\">MORE_INFO_TAG</a></div> </div> </div></div> <p style=\"color:#CCC;font-size:11px; font-family:Arial, Helvetica, sans-serif; clear:both;\">SEND_VIA_TAG </p>";
			//@formatter:on
            html = html
                    .replaceAll("URL_POI_TAG", "")
                    .replaceAll("URL_PICTURE_TAG", "")
                    .replaceAll("CITY_CATEGORY_TAG", _params[1].toString())
                    .replace("DESCRIPTION_TAG", _params[2].toString())
                    .replaceAll("POI_NAME_TAG", _params[3].toString())
                    .replaceAll("MORE_INFO_TAG", activity.getString(R.string.more))
                    .replaceAll("SEND_VIA_TAG", GuideUtils.buildDownloadLinks((Database) dao));

            // The text extra is the filled template after AppUtils.formatHtml, matching the
            // text/html type set above.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, AppUtils.formatHtml(html));
            // With exactly six parameters, params[5] becomes the subject. Otherwise the POI id is
            // parsed as an Integer, and the default subject is added only when that POI has no
            // coupon, so a coupon POI gets no subject. An id such as "abc" throws
            // NumberFormatException and the method returns null.
            if (_params.length == 6) {
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, _params[5].toString());
            } else if (!Poi.hasCouponPoi(dao, Integer.valueOf(poiId.toString()))) {
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.Check_out_where_I_went_during_my_trip));
            }
            return shareIntent;
        } catch (final Exception e) {
            AppUtils.logException(e, false);
        }
        return null;
    }

    @Override
    protected final Intent doInBackground(final Object... _params) {
        return buildShareIntent(_params);
    }

    @Override
    protected final void onPostExecute(final Intent _shareIntent) {
        final BaseMtripActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Message 93 is posted after the background work, pairing with the one sent in
        // onPreExecute; a null intent from a failed build is still passed to startChooser.
        activity.postMessage(93);
        ShareHelper.startChooser(activity, _shareIntent);
        super.onPostExecute(_shareIntent);
    }

    @Override
    protected final void onPreExecute() {
        final BaseMtripActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Returning here only skips message 93, since AsyncTask still runs doInBackground after
        // onPreExecute.
        if (!activity.ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        activity.sendEmptyMessage(93);
        super.onPreExecute();
    }
}
