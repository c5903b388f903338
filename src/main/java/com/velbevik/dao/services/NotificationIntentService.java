/*
 * Stores broadcast messages in the "notif" TripDatabase and replays them later. sendMessageIntent
 * sets has_message_nis and sends action 111, whose receiver saves the wrapped intent's fields as a
 * row. notifyIfPending sends action 110 only while that flag is set, and the receiver then sends
 * each stored row as an ordered "com.velbevik.dl" broadcast within this package. A row is deleted
 * when its ordered broadcast completes, and the flag is cleared once no row is left. Three fbMode
 * values decide which extra names carry the title and the bundle text.
 */
package com.velbevik.dao.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.velbevik.dao.TripDatabase;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;

public class NotificationIntentService extends BroadcastReceiver {

    /**
     * The flag is set here, before sending, so it is already true while the save broadcast is
     * still queued.
     */
    public static void sendMessageIntent(Activity activity, Intent brodcastIntent) {
        AppSettings.getInstance(activity.getApplicationContext()).setBoolean("has_message_nis", true);

        Intent broadcastIntent = new Intent(activity, NotificationIntentService.class);
        broadcastIntent.putExtra("action", 111);
        // The caller's intent is wrapped as a parcelable extra; case 111 reads fbMode and the
        // BRODCAST_INFO_* extras from it.
        broadcastIntent.putExtra("BRODCAST_INFO_INTENT", brodcastIntent);
        activity.sendBroadcast(broadcastIntent);
    }

    public static void notifyIfPending(Activity activity) {

        boolean pendingNotification = AppSettings.getInstance(activity.getApplicationContext()).getBoolean("has_message_nis");
        // Nothing is waiting, so no action 110 broadcast is sent.
        if (!pendingNotification)
            return;

        Intent fbNotifierIntent = new Intent(activity, NotificationIntentService.class);
        fbNotifierIntent.putExtra("action", 110);
        activity.sendBroadcast(fbNotifierIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without an action extra the value is -1, which matches no case.
        int action = intent.getIntExtra("action", -1);
        switch (action) {
            case 110:
                TripDatabase notifDb = null;
                Cursor c = null;
                try {
                    notifDb = new TripDatabase(context, "notif");
                    c = notifDb.getMessages();
                    if(c!=null) {


                        // Each row's fields are set on the shared broadcastIntent and sent at
                        // once, one ordered broadcast per row.
                        while (c.moveToNext()) {


                            int fbMode = c.getInt(c.getColumnIndex("ZBROADCAST_MODE"));
                            broadcastIntent.putExtra("fbMode", fbMode);

                            final String bundle = c.getString(c.getColumnIndex("ZBUNDLE"));
                            // For the three listed modes, the title goes under
                            // BRODCAST_INFO_VI_INTENT and the bundle under
                            // BRODCAST_INFO_TI_INTENT. Any other mode uses
                            // BRODCAST_INFO_BUNDLE_TITLE and BRODCAST_INFO_INTENT, matching how
                            // case 111 saved them.
                            if (fbMode == 123124356 || fbMode == 1231243569 || fbMode == 1231435694) {
                                broadcastIntent.putExtra("BRODCAST_INFO_VI_INTENT", c.getString(c.getColumnIndex("ZTITLE")));
                                broadcastIntent.putExtra("BRODCAST_INFO_TI_INTENT", bundle);
                            } else {
                                broadcastIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", c.getString(c.getColumnIndex("ZTITLE")));
                                broadcastIntent.putExtra("BRODCAST_INFO_INTENT", bundle);
                            }


                            final int notificationId = c.getInt(c.getColumnIndex("ZNOTIFICATION_ID"));
                            broadcastIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);
                            // The final-result receiver below runs after the cursor has moved on,
                            // so it uses the captured mode, bundle and id of its own row. fbMode
                            // is copied into a final local for that.
                            final int finalFbMode = fbMode;
                            // setPackage limits delivery to receivers inside this app.
                            broadcastIntent.setPackage(context.getPackageName());
                            // This anonymous receiver is the ordered broadcast's result receiver:
                            // it runs after every other receiver has had the broadcast, and it
                            // deletes the delivered row.
                            context.sendOrderedBroadcast(broadcastIntent, null, new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context,  Intent intent) {
                                    "TimerActivity caught the broadcast, result ".concat(String.valueOf(getResultCode()));
                                    AppUtils.logTrace();
                                    TripDatabase tdb = null;
                                    try {
                                        tdb = new TripDatabase(context, "notif");

                                        if (finalFbMode == 123124356 || finalFbMode == 1231243569 || finalFbMode == 1231435694) {
                                            // Rows in the three modes are deleted by bundle and
                                            // notification id; all others by notification id
                                            // alone.
                                            tdb.deleteMessage(bundle, notificationId);
                                        } else {
                                            tdb.deleteMessageById(notificationId);
                                        }
                                        Cursor cs = tdb.getMessages();
                                        // Once no row is left the pending flag is cleared, so
                                        // notifyIfPending stops sending action 110.
                                        boolean mustSaveOnExit = cs.getCount() != 0;
                                        cs.close();
                                        if (!mustSaveOnExit)
                                            AppSettings.getInstance(context).setBoolean("has_message_nis", false);
                                    } catch (Exception e) {
                                        AppUtils.logException(e, false);
                                    } finally {
                                        if (tdb != null)
                                            tdb.close2();
                                    }
                                }
                            }, null, 0, null, null);
                        }
                    }


                } catch (Exception e) {

                } finally {
                    // The cursor and database are closed here while result receivers may still be
                    // pending; each of those opens its own TripDatabase.
                    if (c != null)
                        c.close();
                    if (notifDb != null)
                        notifDb.close2();
                }

                break;
            case 111:
                TripDatabase tdb = null;
                try {
                    tdb = new TripDatabase(context, "notif");

                    // Rebuilds a row from the wrapped intent. A missing fbMode or notification id
                    // becomes -1, and fbMode -1 takes the second branch like any mode outside the
                    // three.
                    Intent brodcastIntent = intent.getParcelableExtra("BRODCAST_INFO_INTENT");
                    int fbMode = brodcastIntent.getIntExtra("fbMode", -1);
                    if (fbMode == 123124356 || fbMode == 1231243569 || fbMode == 1231435694) {
                        tdb.saveMessage(
                                brodcastIntent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1),
                                fbMode,
                                brodcastIntent.getStringExtra("BRODCAST_INFO_VI_INTENT"),
                                brodcastIntent.getStringExtra("BRODCAST_INFO_TI_INTENT")
                        );
                    } else {
                        tdb.saveMessage(
                                brodcastIntent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1),
                                fbMode,
                                brodcastIntent.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE"),
                                brodcastIntent.getStringExtra("BRODCAST_INFO_INTENT")
                        );
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                } finally {
                    if (tdb != null)
                        tdb.close2();
                }
            default:
                break;
        }
    }

    /**
     * Shared by every row replayed in case 110; its action "com.velbevik.dl" is what receivers listen
     * for.
     */
    private final Intent broadcastIntent = new Intent("com.velbevik.dl");
}
