/*
 * Handles geofence events queued as background work. On an enter transition it records which ZPOI
 * rows were entered and posts one alert notification. enqueue puts an Intent on the
 * JobIntentService queue, and onHandleWork reads it as a GeofencingEvent. Each event first clears
 * every ZGEOFENCE_POSITION and marks every subject selected. It then gives each triggering POI the
 * next position and sets ZGEOFENCE_NOTIFIED=1. A single trigger posts a notification for that POI
 * with its distance from the cached location, and several triggers post one shared notification
 * that lists up to three names. Any exception goes to AppUtils.handleException and the rest of
 * that event is dropped.
 */
package com.velbevik.dao.services;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.lybianspider.guide.libya.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.browse.GuideBrowserGeofenceListActivity;
import com.velbevik.view.poi.BrowseResultPoiGeofenceActivity;

import java.util.List;

@SuppressLint("Registered")
public class GeolocationService extends JobIntentService {

    /**
     * Entry point for callers holding a geofence Intent. JobIntentService expects every enqueue
     * for one service class to use the same job id, so this fixed id should stay unchanged.
     */
    public static void enqueue(Context context, Intent work) {
        enqueueWork(
                context,
                GeolocationService.class,
                5712215,
                work
        );
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A single catch covers the whole event. A non-numeric request id makes Integer.valueOf
        // throw, which ends handling after any database updates already made for earlier
        // geofences.
        try {
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Only enter transitions are acted on. Exits, dwell events and events that report an
            // error fall through and leave the database untouched.
            if (!geofencingEvent.hasError() && geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                // clear all geofence positions
                MtripDao.getInstance(getApplicationContext()).execSql(
                        "UPDATE ZPOI " +
                                " SET ZGEOFENCE_POSITION = null " +
                                " WHERE ZGEOFENCE_POSITION not null");
                // mark all subjects as selected
                MtripDao.getInstance(getApplicationContext()).execSql(
                        "update zsubject set ZISSELECTEDBYUSER=1");

                // The location is read once, before branching, and may be null. Only the
                // single-trigger branch uses it, to add a distance to the message.
                Location location = LocationCache.getInstance().getFreshLocation();

                // One trigger leads to a notification for that POI. Several triggers lead to one
                // combined list notification. An empty list does nothing beyond the two resets
                // above.
                if (triggeringGeofences.size() == 1) {
                    String strpoiId = triggeringGeofences.get(0).getRequestId();
                    // Request ids are expected to be POI primary keys in decimal. Ids that parse
                    // to zero or less are skipped.
                    int poiId = Integer.valueOf(strpoiId);
                    if (poiId > 0) {

                        // Because every position was cleared just above, the MAX subquery sees no
                        // values, coalesce gives 0, and this POI gets position 1.
                        MtripDao.getInstance(getApplicationContext()).execSql(
                                "UPDATE ZPOI " +
                                        " SET " +
                                        " ZGEOFENCE_POSITION = (SELECT coalesce(MAX(ZGEOFENCE_POSITION),0)  FROM ZPOI ) +1" +
                                        " , ZGEOFENCE_NOTIFIED=1 " +
                                        " WHERE ZPOI.z_pk=" + poiId
                        );

                        Poi poi = Poi.loadPoi(poiId, MtripDao.getInstance(getApplicationContext()));

                        if (poi != null && !CommonUtils.isBlank(poi.name)) {
                            String msg = poi.name;
                            if (location != null) {
                                double distance = MapUtils.distanceMeters(location.getLatitude(), location.getLongitude(), poi.getLatitude(), poi.getLongitude());
                                // The distance is appended only when it exceeds 0.1, in the units
                                // MapUtils.distanceMeters returns. The unit system of the
                                // formatted text follows AppSettings.isMetricDistance.
                                if (distance > 0.1) {
                                    msg += getString(R.string.at) + " " +
                                            MapUtils.formatDistance(getApplicationContext(), distance,
                                                    AppSettings.isMetricDistance(getApplicationContext()));
                                }
                            }

                            Context context = getApplicationContext();

                            Intent resultIntent = new Intent(context, BrowseResultPoiGeofenceActivity.class);
                            resultIntent.putExtra("fbMode", LocationService.fallbackCode);
                            resultIntent.putExtra("_id", poiId);
                            int zidmtrip = Poi.findSubjectId(poiId, (Database) MtripDao.getInstance(getApplicationContext()));
                            resultIntent.putExtra("ZIDMTRIP", zidmtrip);
                            // poiId is already above zero here, so the id equals poiId. Each POI
                            // therefore gets its own notification slot and PendingIntent request
                            // code. FLAG_UPDATE_CURRENT refreshes the extras when the same POI
                            // fires again.
                            int notificationId = Math.max(1, poiId);
                            resultIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);
                            // The value joins POI id and subject id with "###". For example, POI
                            // 42 in subject 7 gives "42###7".
                            resultIntent.putExtra("BRODCAST_INFO_INTENT", poiId + "###" + zidmtrip);

                            resultIntent.setAction(Intent.ACTION_VIEW);
                            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent resultPendingIntent =
                                    PendingIntent.getActivity(context, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder mBuilder = NotificationHelper.createBuilder(context, "ALERT_CHANNEL_1")
                                    .setSmallIcon(R.drawable.online_checking_notification_icon)
                                    .setAutoCancel(true)
                                    .setColor(AppUtils.getColor(getApplicationContext(), R.color.mainColor))
                                    .setContentTitle(getString(R.string.New_Location_Found))
                                    .setContentText(msg)
                                    .setAutoCancel(true)
                                    .setContentIntent(resultPendingIntent)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

                            NotificationHelper.createChannel(context, context.getString(R.string.Alert), "ALERT_CHANNEL_1", false)
                                    .notify(notificationId, mBuilder.build());
                        }
                    }
                } else if (triggeringGeofences.size() > 0) {
                    String firstString = "";
                    int iSize = 0;
                    StringBuilder sb = new StringBuilder();
                    for (Geofence trigger : triggeringGeofences) {
                        String strpoiId = trigger.getRequestId();
                        int poiId = Integer.valueOf(strpoiId);
                        if (poiId > 0) {

                            MtripDao.getInstance(getApplicationContext()).execSql(
                                    "UPDATE ZPOI " +
                                            " SET " +
                                            " ZGEOFENCE_POSITION = (SELECT coalesce(MAX(ZGEOFENCE_POSITION),0) FROM ZPOI ) +1" +
                                            ", ZGEOFENCE_NOTIFIED=1" +
                                            " WHERE " +
                                            " ZPOI.z_pk=" + poiId
                            );

                            // iSize counts named POIs already shown. Once it reaches 3, later POIs
                            // still get their database update but are not loaded.
                            if (iSize < 3) {
                                Poi poi = Poi.loadPoi(Integer.valueOf(strpoiId), MtripDao.getInstance(getApplicationContext()));

                                if (poi != null && !CommonUtils.isBlank(poi.name)) {
                                    // The first name becomes the short content text. The next
                                    // names go into sb, each followed by a newline except the
                                    // third. For example, A, B, C, D gives firstString "A" and sb
                                    // "B\nC", and D is left out.
                                    if (CommonUtils.isBlank(firstString)) {
                                        firstString += poi.name;
                                    } else {
                                        sb.append(poi.name).append(iSize + 1 == 3 ? "" : "\n");
                                    }

                                    iSize += 1;
                                }
                            }
                        }
                    }

                    // msg is empty when only one named POI was found, so the expanded text then
                    // ends with a trailing newline after the first name.
                    String msg = sb.toString();

                    Context context = getApplicationContext();

                    Intent resultIntent = new Intent(context, GuideBrowserGeofenceListActivity.class);
                    resultIntent.putExtra("fbMode", LocationService.fallbackCode);
                    // Math.max(1, 900011) is always 900011. Every multi-trigger notification
                    // therefore uses this one id and replaces the previous list notification
                    // instead of stacking.
                    int notificationId = Math.max(1, 900011);

                    resultIntent.setAction(Intent.ACTION_VIEW);
                    resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(context, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder mBuilder = NotificationHelper.createBuilder(context, "ALERT_CHANNEL_1")
                            .setSmallIcon(R.drawable.online_checking_notification_icon)
                            .setAutoCancel(true)
                            .setColor(AppUtils.getColor(getApplicationContext(), R.color.mainColor))
                            .setContentTitle(getString(R.string.New_Location_Found))
                            .setContentText(firstString)
                            .setAutoCancel(true)
                            .setContentIntent(resultPendingIntent)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(firstString + "\n" + msg))
                            .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

                    NotificationHelper.createChannel(context, context.getString(R.string.Alert), "ALERT_CHANNEL_1", false)
                            .notify(notificationId, mBuilder.build());
                }
            }
        } catch (Exception exc) {
            AppUtils.handleException(exc, false);
        }
    }
}
