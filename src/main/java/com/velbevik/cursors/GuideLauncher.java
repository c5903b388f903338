/*
 * Static entry points that open guide lists through AppNavigator.openBrowserList and open PDF
 * files. openGuide looks up the id of the area of type "tour" on a background thread and opens the
 * guide on it only when that id is positive. openPdf keeps a cached file under the pdf temp path,
 * downloading only when no file exists there, and hands the file to a PDF viewer. Whenever the
 * download or the viewer fails, it opens the original url in the browser instead. Message 95 is
 * sent before the work starts and posted again after it ends.
 */
package com.velbevik.cursors;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.api.NetworkUtils;
import com.velbevik.network.http.ApiResult;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.CityAreaModel;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.types.GuideType;
import com.velbevik.view.BaseMainMtripActivity;

import java.io.File;

public final class GuideLauncher {

    /**
     * Looks up the tour area id and opens the guide on it.
     *
     * @param context
     */
    public static void openGuide(final Context context) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... voids) {
                return loadTourCount();
            }

            @Override
            protected void onPostExecute(Integer tourCount) {
                super.onPostExecute(tourCount);
                if (tourCount != null && tourCount > 0) {
                    GuideLauncher.openGuideById(tourCount, context);
                }
            }

            private Integer loadTourCount() {
                // Starts at -1, so a failed lookup leaves a value that onPostExecute rejects, just
                // as it rejects null or zero.
                Integer count = -1;
                try {
                    MtripDao dao = MtripDao.getInstance(context);
                    count = CityAreaModel.findIdByType(dao, "tour");

                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return count;
            }
        };
        task.execute();

    }

    /**
     * Opens the guide on the given id.
     *
     * @param tourId  Voyage local id
     * @param context
     */
    public static void openGuideById(int tourId, Context context) {
        openGuideWithType(tourId, context, GuideType.GUIDE);

    }

    /**
     * Every guide opener in this class except openGuideWithFlag ends here, with makeHomeStack true
     * and -1 as the last argument.
     */
    private static void openGuideWithType(int tourId, Context context, GuideType type) {
        AppNavigator.openBrowserList(context, true, type, tourId, -1);


    }

    /**
     * Opens the favorites.
     *
     * @param context
     */
    public static void openFavoriteList(Context context) {
        // Uses the fixed id 900001 instead of an id looked up in the database.
        openGuideWithType(900001, context, GuideType.FAVORITE_LIST);

    }

    /**
     * Opens the guide with the given id and type.
     *
     * @param context Activity context
     */
    public static void openGuideWithFlag(int subcatId, Context context, boolean makeHomeStack, GuideType type) {
        // Unlike openGuideById, the caller chooses both the type and makeHomeStack.
        AppNavigator.openBrowserList(context, makeHomeStack, type, subcatId, -1);
    }


    /**
     * Downloads the pdf into local storage when it is missing and opens it in a viewer,
     * falling back to the browser.
     *
     * @param url      url of the pdf
     * @param activity BaseMainMtripActivity
     */
    public static boolean openPdf(final BaseMainMtripActivity activity, final String url) {
        AsyncTask<Void, Void, ApiResult<String>> task = new AsyncTask<Void, Void, ApiResult<String>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The activity is checked here and again in onPostExecute, because it may finish
                // while the file downloads.
                if (activity != null && !activity.isFinishing()) {
                    activity.sendEmptyMessage(95);
                }
            }

            @Override
            protected ApiResult<String> doInBackground(Void... params) {
                return downloadPdf();
            }


            @Override
            protected void onPostExecute(ApiResult<String> result) {
                super.onPostExecute(result);
                if (activity != null && !activity.isFinishing()) {

                    activity.postMessage(95);
                    // A null result, a non-success status or a blank path all fall back to opening
                    // the url in the browser.
                    if (result == null || !result.isSuccess() || CommonUtils.isBlank(result.body)) {
                        AppNavigator.openUrlInBrowser(url, activity);
                        return;
                    }
                    try {
                        File file = new File(result.body);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The Uri from AppUtils.getFileUri gets a read grant so the viewer app can
                        // open the file, and NO_HISTORY keeps the viewer out of the back stack.
                        intent.setDataAndType(AppUtils.getFileUri(activity.getApplicationContext(), file), "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AppNavigator.openUrlInBrowser(url, activity);
                    }
                }
            }

            private ApiResult<String> downloadPdf() {
                try {
                    ApiResult<String> result = new ApiResult<>();
                    // substring keeps the slash, so for a url ending in /guide.pdf, filename is
                    // "/guide.pdf"; a url with no slash makes substring(-1) throw, which ends in
                    // null and the browser.
                    int filePos = url.lastIndexOf("/");
                    String filename = url.substring(filePos);
                    String path = StoragePaths.getInstance(activity.getApplicationContext()).getPdfTempPath() + "/" + filename;

                    result.body = path;
                    File file = new File(path);
                    // A file already at the path is reused without checking its contents and
                    // counts as status 200.
                    if (!file.exists()) {
                        if (!NetworkUtils.writeFile(url, path, activity.getApplicationContext())) {
                            // -500 marks the failed download in the result.
                            result.statusCode = -500;
                        } else
                            result.statusCode = 200;
                    } else {
                        result.statusCode = 200;
                    }
                    return result;
                } catch (Exception e) {
                    // Any exception becomes null, which also sends the user to the browser.
                    return null;
                }

            }
        };
        task.execute(new Void[]{});
        // Returns true as soon as the task is queued, before any download result is known.
        return true;
    }
}
