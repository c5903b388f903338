/*
 * Builds Android send intents for a trip journal, an itinerary link, free text, a trip description
 * and one or many pictures, then opens the system share chooser with them. Most share methods
 * build the intent in an AsyncTask's doInBackground and return to the UI thread in onPostExecute,
 * which checks that the activity is still alive before calling startChooser. The journal,
 * itinerary and picture shares send message 93 in onPreExecute and post it again when the task
 * finishes. Any exception while building is logged and yields a null intent, and startChooser
 * quietly ignores a null intent.
 */
package com.velbevik.share;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.ImageFileCache;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.MtripDao;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.model.Picture;
import com.velbevik.model.TripDescription;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds no fields; every public method takes the host screen as an argument, so no state is shared
 * between calls.
 */
public final class ShareHelper {
    /**
     * Shares the current journal as an HTML card with a linked title, the first-to-last journal
     * date span, the journal URL and download links, plus a localized subject. The method returns
     * at once, and the chooser appears only after the background task finishes.
     */
    public static void shareJournal(BaseMtripActivity activity, JournalDao journalDao, MtripDao dao) {
        AsyncTask<Object, Integer, Intent> task = new AsyncTask<Object, Integer, Intent>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // 93 is the id of the share progress dialog
                activity.sendEmptyMessage(93);
            }

            @Override
            protected Intent doInBackground(Object... objects) {
                // Runs on the worker thread, so the DAO reads and string building in buildIntent
                // stay off the UI thread; a null result means building failed.
                return buildIntent();
            }

            @Override
            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);
                // If the activity was finished while the task ran, neither the second message nor
                // the chooser is issued. Otherwise message 93 is posted even when intent is null,
                // so a build failure still pairs it with the one sent in onPreExecute.
                if (activity != null && !activity.isFinishing()) {
                    activity.postMessage(93);
                    startChooser(activity, intent);
                }
            }

            private Intent buildIntent() {
                try {
                    Context context = activity.getApplicationContext();
                    String itinId = GuideUtils.getJournalUrl(journalDao, context);
                    String subject = context.getString(R.string.My_Trip_Journal);
                    // The date pattern comes from a string resource, so its layout follows the
                    // app's localization; it formats both ends of the span below.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(context.getString(R.string.dd_MMMM_yyyy));
                    Date startDate = null;
                    Date endDate = null;
                    // The first list entry is used as the start and the last as the end. On an
                    // empty list both stay null and the date line is left blank.
                    ArrayList<Date> tripDates = journalDao.getJournalDates();
                    if (!tripDates.isEmpty()) {
                        startDate = tripDates.get(0);
                        endDate = tripDates.get(tripDates.size() - 1);
                    }

                    // TRIP_JOURNAL_LINK_TAG occurs three times in this template, in two hrefs and
                    // once as visible link text, and replaceAll swaps every copy for https plus
                    // the journal URL. replaceAll treats each tag as a regular expression and the
                    // replacement as a pattern in which $ and backslash are special, and every
                    // inserted value below goes through that rule.
                    String html = ("<p>&nbsp;</p> <div class=\"table bloc\" style=\"background: white; display: table; border-collapse: separate; " +
                                    "background-color:white; padding: 10px; margin: 4px; border: solid 1px #CCC; -webkit-border-radius: 6px 6px 6px 6px; " +
                                    "-moz-border-radius: 6px 6px 6px 6px; -ms-border-radius: 6px 6px 6px 6px; -o-border-radius: 6px 6px 6px 6px; border-radius: " +
                                    "6px 6px 6px 6px; -webkit-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -moz-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); " +
                                    "-ms-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -o-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); box-shadow: 1px 1px 5px rgba(0, " +
                                    "0, 0, 0.2); font-family: Helvetica,Sans-serif;color:#333132; \" bgcolor=\"#FFFFFF\"> <div class=\"tr\"><div class=\"td\" " +
                                    "style=\"float:left;\" ><a href=\"TRIP_JOURNAL_LINK_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:15px; " +
                                    "text-decoration:none;\">TRIP_NAME_TAG</a></div><div class=\"td\" style=\"color:#999;font-size:12px;clear:both;\">TRIP_DATE_TAG</div> " +
                                    "</div> <div class=\"tr\" style=\"clear:both;\"><div class=\"tr\"> <div class=\"td\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\"><a " +
                                    "href=\"TRIP_JOURNAL_LINK_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\">TRIP_JOURNAL_LINK_TAG</a></div> " +
                                    "</div> </div></div> <p style=\"color:#CCC;font-size:11px; font-family:Arial, Helvetica, sans-serif; clear:both;\">SEND_VIA_TAG  " +
                                    "</p>").replaceAll("TRIP_JOURNAL_LINK_TAG", "https://" + itinId);

                    // The visible title is the label of the header returned by
                    // getMainJournalHeader.
                    html = html.replaceAll("TRIP_NAME_TAG",
                            journalDao.getMainJournalHeader(false, activity).label);
                    // != compares object identity, not calendar days. With a one-entry list,
                    // get(0) and get(size - 1) are the same index and the same object, so a single
                    // formatted date is shown. With three entries, indices 0 and 2 give "first |
                    // last", even if both fall on the same day.
                    String tripDate = (startDate == null) ? "" : (startDate != endDate) ?
                            simpleDateFormat.format(startDate) + " | " + simpleDateFormat.format(endDate) :
                            simpleDateFormat.format(startDate);
                    html = html.replaceAll("TRIP_DATE_TAG", tripDate);
                    // The download links become the small grey footer below the card.
                    html = html.replaceAll("SEND_VIA_TAG", GuideUtils.buildDownloadLinks(dao));
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/html");
                    // The finished HTML goes through AppUtils.prepareHtml before it becomes
                    // EXTRA_TEXT, while the subject stays the plain localized title.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.prepareHtml(html));
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    return sendIntent;
                } catch (Exception e) {
                    // A failure while reading the DAOs or resources is logged and turned into a
                    // null intent, so it never escapes the task.
                    AppUtils.logException(e, false);
                    return null;
                }
            }
        };
        // AsyncTask requires execute() to be called on the UI thread; the method returns
        // immediately.
        task.execute();
    }

    /**
     * Shares the itinerary as the same style of HTML card as the journal but without a date line;
     * the link is https plus getItineraryUrl and the title is the localized itinerary label. The
     * annotation silences lint's warning about the anonymous task holding the activity.
     */
    @SuppressLint("StaticFieldLeak")
    public static void shareTripLink(BaseMtripActivity activity, MtripDao dao) {
        AsyncTask<Object, Integer, Intent> task = new AsyncTask<Object, Integer, Intent>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                activity.sendEmptyMessage(93);
            }

            @Override
            protected Intent doInBackground(Object... objects) {
                return buildIntent();
            }

            @Override
            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);
                if (activity != null && !activity.isFinishing()) {
                    // As in the journal share, the second message 93 is posted whenever the
                    // activity is alive, even if building returned null.
                    activity.postMessage(93);
                    startChooser(activity, intent);
                }
            }

            private Intent buildIntent() {
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/html");
                    String itinId = GuideUtils.getItineraryUrl(dao);
                    String tripURL = "https://" + itinId;
                    // This is the journal template without the date cell; the link tag still
                    // appears three times and every copy becomes tripURL.
                    String html = ("<p>&nbsp;</p> <div class=\"table bloc\" style=\"background: white; display: table; border-collapse: separate; " +
                                    "background-color:white; padding: 10px; margin: 4px; border: solid 1px #CCC; -webkit-border-radius: 6px 6px 6px 6px; " +
                                    "-moz-border-radius: 6px 6px 6px 6px; -ms-border-radius: 6px 6px 6px 6px; -o-border-radius: 6px 6px 6px 6px; border-radius: " +
                                    "6px 6px 6px 6px; -webkit-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -moz-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); " +
                                    "-ms-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -o-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); box-shadow: 1px 1px 5px rgba(0, " +
                                    "0, 0, 0.2); font-family: Helvetica,Sans-serif;color:#333132; \" bgcolor=\"#FFFFFF\"> <div class=\"tr\"><div class=\"td\" " +
                                    "style=\"float:left;\" ><a href=\"TRIP_JOURNAL_LINK_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:15px; " +
                                    "text-decoration:none;\">TRIP_NAME_TAG</a></div> " +
                                    "</div> <div class=\"tr\" style=\"clear:both;\"><div class=\"tr\"> <div class=\"td\" " +
                                    "style=\"color:#0877BF; font-weight:bold;font-size:12px;\"><a " +
                                    "href=\"TRIP_JOURNAL_LINK_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\">TRIP_JOURNAL_LINK_TAG</a></div> " +
                                    "</div> </div></div> <p style=\"color:#CCC;font-size:11px; font-family:Arial, Helvetica, sans-serif; clear:both;\">SEND_VIA_TAG  " +
                                    "</p>").replaceAll("TRIP_JOURNAL_LINK_TAG", tripURL);
                    // The remaining tags do not overlap, so their replacement order only matters
                    // if an inserted title or link text itself contains a later tag's text.
                    String downloadLinks = GuideUtils.buildDownloadLinks(dao);
                    String tripName = activity.getString(R.string.My_itinerary);
                    html = html.replaceAll("TRIP_NAME_TAG", tripName);
                    html = html.replaceAll("SEND_VIA_TAG", downloadLinks);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.prepareHtml(html));
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.Check_out_my_itinerary__));
                    return sendIntent;
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return null;
                }
            }
        };
        task.execute();
    }

    /**
     * Shares caller-supplied text as HTML followed by download links. Unlike the journal and
     * itinerary shares, it sends no message 93 before or after the task.
     */
    public static void shareTripText(BaseMtripActivity activity, final String text) {
        AsyncTask<Void, Void, Intent> task = new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... voids) {
                return buildIntent();
            }

            private Intent buildIntent() {
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/html");
                    // The two breaks separate the caller's text from the download links appended
                    // next.
                    String msg = CommonUtils.nullToEmpty(text) + "<br/><br/> ";
                    // The DAO comes from MtripDao.getInstance with the application context rather
                    // than being passed in by the caller.
                    msg += GuideUtils.buildDownloadLinks(MtripDao.getInstance(activity.getApplicationContext()));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.prepareHtml(msg));
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.Check_out_where_I_went_during_my_trip));
                    return sendIntent;
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);
                if (activity != null && !activity.isFinishing()) {
                    startChooser(activity, intent);
                }
            }
        };
        task.execute();
    }

    /**
     * Shares the title and description loaded through TripDescription.loadDescription. When
     * emailTripContent is true it targets mail apps through ACTION_SENDTO with an empty mailto
     * address and no MIME type; otherwise it sends text/html through ACTION_SEND.
     */
    public static void shareAppContent(BaseMtripActivity activity, boolean emailTripContent) {
        AsyncTask<Void, Void, Intent> task = new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... voids) {
                return buildIntent();
            }

            private Intent buildIntent() {
                try {
                    Intent sendIntent = null;
                    TripDescription td = TripDescription.loadDescription(MtripDao.getInstance(activity.getApplicationContext()));
                    if (emailTripContent) {
                        sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                    } else {
                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/html");
                    }
                    // Both branches fill the same extras, so the description, through prepareHtml,
                    // becomes the body and the title becomes the subject.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.prepareHtml(td.description));
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, td.title);
                    return sendIntent;
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);
                if (activity != null && !activity.isFinishing()) {
                    startChooser(activity, intent);
                }
            }
        };
        task.execute();
    }

    /**
     * Shares one stored picture as an image stream. The bitmap is copied into the system gallery
     * with MediaStore.Images.Media.insertImage, titled by its filename and described by its
     * caption, and the returned URI is attached.
     */
    public static void sharePicture(BaseMtripActivity activity, String filename) {
        AsyncTask<Void, Void, Intent> task = new AsyncTask<Void, Void, Intent>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                activity.sendEmptyMessage(93);
            }

            @Override
            protected Intent doInBackground(Void... voids) {
                return buildIntent();
            }

            @Override
            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);
                if (activity != null && !activity.isFinishing()) {
                    // Called only while the activity is alive, with fixed arguments; its return
                    // value is not used.
                    activity.isValid("Picture", "Share", "Email");
                    activity.postMessage(93);
                    startChooser(activity, intent);
                }
            }

            private Intent buildIntent() {
                try {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    Context context = activity.getApplicationContext();
                    if (ImageFileCache.fileExists(filename, context)) {
                        Bitmap bm = activity.getSettings().loadBitmap(filename, context);
                        if (bm != null) {
                            // Each call inserts a new gallery entry, so sharing the same file
                            // twice creates two entries.
                            Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), bm, filename, Picture.getCaptionByFileName(MtripDao.getInstance(activity.getApplicationContext()), filename)));
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                    }
                    return share;
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return null;
                }
            }
        };
        task.execute();
    }

    /**
     * Shares several pictures at once through ACTION_SEND_MULTIPLE. Each picture is moved into the
     * device gallery, the resulting URIs are attached together with a download-links body, and
     * picsFilesList is emptied at the end.
     */
    public static void sharePictures(BaseMtripActivity activity, ArrayList<String> picsFilesList) {
        AsyncTask<Void, Void, Intent> task = new AsyncTask<Void, Void, Intent>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                activity.sendEmptyMessage(93);
            }

            @Override
            protected Intent doInBackground(Void... voids) {
                return buildIntent();
            }

            @Override
            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);
                if (activity != null && !activity.isFinishing()) {
                    activity.isValid("Picture", "Share", "Email");
                    activity.postMessage(93);
                    startChooser(activity, intent);
                }
            }

            private Intent buildIntent() {
                try {
                    Context context = activity.getApplicationContext();
                    final Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    sendIntent.setType("text/html");
                    String msg = "<br/><br/> ";
                    msg += GuideUtils.buildDownloadLinks(MtripDao.getInstance(activity.getApplicationContext()));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.prepareHtml(msg));
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.Check_out_where_I_went_during_my_trip));
                    // This overwrites the text/html type set above, so the intent goes out as
                    // plain/text.
                    sendIntent.setType("plain/text");
                    ArrayList<Uri> uriArray = new ArrayList<Uri>();
                    // Each name is loaded through getDataManager, and names whose bitmap is null
                    // are skipped. For example, three names with the second unreadable give two
                    // URIs in EXTRA_STREAM.
                    for (String targetVal : picsFilesList) {
                        Bitmap bitmap = activity.getDataManager().loadBitmap(targetVal, context);
                        if (bitmap != null) {
                            // The inner try keeps one failed picture from stopping the rest; its
                            // exception is logged and the loop moves on to the next name.
                            try {
                                String filepath = StoragePaths.getInstance(context).getDataPath()+"/"+targetVal;
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, targetVal);
                                values.put(MediaStore.Images.Media.BUCKET_ID, "mTrip Album");
                                values.put(MediaStore.Images.Media.DESCRIPTION, Picture.getCaptionByFileName(MtripDao.getInstance(activity.getApplicationContext()),targetVal));
                                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                                // A new row in external image storage is created first, and the
                                // JPEG bytes are then streamed into it at quality 100.
                                Uri imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                OutputStream outstream = activity.getContentResolver().openOutputStream(imageUri);
                                boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                                outstream.close();
                                // When compress reports failure, the row is deleted so no empty
                                // gallery entry remains, and the source file is left in place.
                                if (!written) {
                                    activity.getContentResolver().delete(imageUri, null, null);
                                    continue;
                                }
                                // The source file under getDataPath is deleted only after the JPEG
                                // was written, so a failed compress or an exception never removes
                                // the original.
                                File oldfile = new File(filepath);
                                oldfile.delete();
                                uriArray.add(imageUri);
                            }catch(Exception e){
                                AppUtils.logException(e, false);
                            }
                        }
                    }
                    // The caller's list is cleared on the worker thread, including names that were
                    // skipped, so callers must not read or change it while the task runs.
                    picsFilesList.clear();
                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray);
                    return sendIntent;
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return null;
                }
            }
        };
        task.execute();
    }

    /**
     * Offers the e-mail apps (mailto: with no recipient) with the given text as the message body.
     */
    public static void shareByEmail(FragmentActivity activity, String text) {
        // Runs on the calling thread without a background task, and the chooser gets its title
        // through startChooser.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_TEXT, CommonUtils.nullToEmpty(text));
        startChooser(activity, intent);
    }

    /**
     * Wraps the intent in a system chooser titled with R.string.Share. A null or finishing
     * activity, or a null intent, makes this a no-op. An exception from startActivity, such as
     * when no app handles the intent, is logged and reported with a long toast.
     */
    public static void startChooser(FragmentActivity activity, Intent sendIntent) {
        if (activity != null && !activity.isFinishing()) {
            if (sendIntent != null) {
                try {
                    String shareActionName = activity.getString(R.string.Share);
                    activity.startActivity(Intent.createChooser(sendIntent, shareActionName));
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    GuideUtils.showLongToast(activity, "No app available for this action");
                }
            }
        }
    }

    /**
     * This overload checks only that the fragment is non-null, not whether its host is finishing;
     * the toast is shown on the host activity returned by getActivity().
     */
    public static void startChooser(Fragment activity, Intent sendIntent) {
        if (activity != null) {
            if (sendIntent != null) {
                try {
                    String shareActionName = activity.getString(R.string.Share);
                    activity.startActivity(Intent.createChooser(sendIntent, shareActionName));
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    GuideUtils.showLongToast(activity.getActivity(), "No app available for this action");
                }
            }
        }
    }
}
