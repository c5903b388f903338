/*
 * Turns incoming Firebase data messages into notifications and reacts to refreshed push tokens.
 * onMessageReceived sends each message down one of three paths: a flight online check, a voyage
 * alert, or a URL or text alert. The first and last paths send an in-app ordered broadcast and
 * post the notification only from its final result receiver, while the voyage alert is posted
 * directly. Each notification opens GuideContainerSplashScreenActivity with extras describing the
 * message. The two Intent fields are reused across messages, and each send overwrites their
 * extras. onNewToken stores a changed token and queues a trip sync.
 */
package com.velbevik.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lybianspider.guide.libya.R;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.GuideContainerSplashScreenActivity;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {
    /**
     * Reused for every flight check message; each send overwrites the same four extras on this one
     * instance.
     */
    private final Intent chatIntent  = new Intent("com.velbevik.dl.chat");
    /**
     * Reused by every call to sendUrlBroadcast, which overwrites the four extras it uses before
     * each send.
     */
    private final Intent alertIntent = new Intent("com.velbevik.dl");

	@SuppressWarnings("deprecation")
	@Override
	public final void onMessageReceived(RemoteMessage message) {
		// A message with no data fields is dropped here.
		final Map<String, String> data = message.getData();
		if (data == null || data.isEmpty()) return;
		// twi_action is matched ignoring case, and once it matches this branch always returns, so
		// a flight message with a blank voyage_id or transport_id is dropped rather than handled
		// as a voyage alert.
		if ("flight_online_checking".equalsIgnoreCase(data.get("twi_action"))) {
			final String voyageId = CommonUtils.nullToEmpty(data.get("voyage_id"));
			final String transportId = CommonUtils.nullToEmpty(data.get("transport_id"));
			if (CommonUtils.isBlank(voyageId) || CommonUtils.isBlank(transportId)) return;
            final String twiTitle = CommonUtils.nullToEmpty(data.get("twi_title"));
            final String twiBody = CommonUtils.nullToEmpty(data.get("twi_body"));
            String mTitle = twiTitle;
            // A blank or missing twi_title falls back to the app name, so the notification gets a
            // title even when the sender sends none.
            if (CommonUtils.isBlank(mTitle)) mTitle = getString(R.string.app_icone_name);
            final String title = mTitle;
            final Context context = getApplicationContext();
            try {
                chatIntent.setPackage(context.getPackageName());
                chatIntent.putExtra("fbMode", 1231243569);
                chatIntent.putExtra("BRODCAST_INFO_TI_INTENT", transportId);
                chatIntent.putExtra("BRODCAST_INFO_VI_INTENT", voyageId);
                // Gives a value from 0 to 19, used both as the notification id and the
                // PendingIntent request code; if two messages draw the same value, say 7, the
                // later notification replaces the earlier one and FLAG_UPDATE_CURRENT rewrites the
                // earlier tap target's extras.
                final int notIdi = Helpers.sRandom.nextInt(20);
                chatIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notIdi);
                // The ordered broadcast is limited to this app's package, so in-app receivers see
                // it first and can set a nonzero result code; the anonymous receiver runs last and
                // starts from the initial code 0 passed below.
                context.sendOrderedBroadcast(chatIntent, null, new BroadcastReceiver(){
					public final void onReceive(Context context2, Intent broadcastIntent) {
						// A nonzero result code means an earlier in-app receiver took the message,
						// so no notification is posted.
						if ((getResultCode() != 0) && !Boolean.FALSE) return;
                        // The tap target carries the same transport id, voyage id and notification
                        // id that the broadcast carried.
                        final Intent intent = new Intent(context2, GuideContainerSplashScreenActivity.class);
                        intent.putExtra("fbMode", 1231243569);
                        intent.putExtra("BRODCAST_INFO_TI_INTENT", transportId);
                        intent.putExtra("BRODCAST_INFO_VI_INTENT", voyageId);
                        intent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notIdi);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // NEW_TASK with CLEAR_TOP opens the splash screen in its own task and
                        // removes any activities above an existing instance of it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        final PendingIntent pendingIntent = PendingIntent.getActivity(context2, notIdi, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
						final NotificationCompat.Builder builder = NotificationHelper.createBuilder(context2, "chat_channel_1")
								.setSmallIcon(R.drawable.flight_notification)
								.setContentTitle(title)
								.setContentText(twiBody)
								.setAutoCancel(true)
								.setContentIntent(pendingIntent)
								.setStyle(new NotificationCompat.BigTextStyle().bigText(twiBody))
								.setDefaults(Notification.DEFAULT_LIGHTS 
										| Notification.DEFAULT_VIBRATE 
										| Notification.DEFAULT_SOUND);
						// The channel id passed here matches the builder's, so on devices with
						// channels the notification lands in the chat channel and is posted under
						// notIdi.
						NotificationHelper.createChannel(context2, context2.getString(
								R.string.Chat), "chat_channel_1", false).notify(notIdi,
								builder.build());
					}
                }, null, 0, null, null);
            }catch(Exception ex){
            	// Any failure is logged and the message is dropped; nothing is rethrown to the
            	// Firebase service.
            	AppUtils.logException(ex, false);
            }
			return;
		}
        // The voyage alert path takes any message with a voyage_id that was not a flight check.
        // Unlike the other two paths it posts directly without an in-app broadcast, so a
        // foreground screen cannot suppress it.
        final String voyageId = CommonUtils.nullToEmpty(data.get("voyage_id"));
        if (!CommonUtils.isBlank(voyageId)) {
            final String twiTitle = CommonUtils.nullToEmpty(data.get("twi_title"));
            String mTitle = twiTitle;
            if (CommonUtils.isBlank(mTitle)) mTitle = getString(R.string.app_icone_name);
            final String title = mTitle;
            final String twiBody = CommonUtils.nullToEmpty(data.get("twi_body"));
            final Context context = getApplicationContext();
            try {
                if (CommonUtils.isBlank(title) && CommonUtils.isBlank(twiBody)) return;
                final int notIdi = Helpers.sRandom.nextInt(20);
                final Intent intent = new Intent(context, GuideContainerSplashScreenActivity.class);
                intent.putExtra("fbMode", 1231435694);
                // The body text, not the title, goes under the BUNDLE_TITLE key, the same as on
                // the URL path.
                intent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", twiBody);
                intent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notIdi);
                intent.putExtra("BRODCAST_INFO_VI_INTENT", voyageId);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                final PendingIntent pendingIntent = PendingIntent.getActivity(context, notIdi, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                final NotificationCompat.Builder builder = NotificationHelper.createBuilder(context, "ALERT_CHANNEL_1")
                        .setSmallIcon(R.drawable.online_checking_notification_icon)
                        .setContentTitle(title)
                        .setContentText(twiBody)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(twiBody))
                        .setDefaults(Notification.DEFAULT_LIGHTS
                                | Notification.DEFAULT_VIBRATE
                                | Notification.DEFAULT_SOUND);
                NotificationHelper.createChannel(context, context.getString(R.string.Alert),
                        "ALERT_CHANNEL_1", false).notify(notIdi,
                        builder.build());
            } catch (Exception ex) {
                AppUtils.logException(ex, false);
            }
            return;
        }
        // The fallback path handles messages that have neither the flight action nor a voyage_id.
        String mTitle = CommonUtils.nullToEmpty(data.get("twi_title"));
        if (CommonUtils.isBlank(mTitle)) mTitle = getString(R.string.app_icone_name);
        final String poiUrl = CommonUtils.nullToEmpty(data.get("poi_url"));
        // poi_url wins over url; when both are blank, an empty url is passed and sendUrlBroadcast
        // picks the non-URL mode.
        if (!CommonUtils.isBlank(poiUrl)){
            sendUrlBroadcast(poiUrl, CommonUtils.nullToEmpty(data.get("twi_body")),
                    mTitle, getApplicationContext());
        }else{
            sendUrlBroadcast(CommonUtils.nullToEmpty(data.get("url")),
                                CommonUtils.nullToEmpty(data.get("twi_body")), mTitle, getApplicationContext());
        }
    }

    @Override
    public final void onNewToken(String token) {
        super.onNewToken(token);
        try {
            AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
            // The tokens are compared ignoring case; an unchanged token causes no write and no
            // sync.
            if (!CommonUtils.nullToEmpty(appSettings.getString(
					"UFT_WEROIGER")).equalsIgnoreCase(token)) {
            	appSettings.setSecureString2("UFT_WEROIGER", token);
				// The flag is cleared before the sync is queued, so the binding built by the sync
				// sends the new token.
				appSettings.setBoolean("KEY_HAS_NOTIF_SENDED", false);
				// This runs only when the token changed, so repeated callbacks with the same token
				// queue no extra syncs.
				SyncLauncher.syncTrips(getApplicationContext());
            }
        }catch(Exception ex){
        	AppUtils.logException(ex, false);
        }
    }

    /**
     * Posts an alert for a URL or plain-text message, using the same broadcast-then-notify scheme
     * as the flight path but on the alert channel.
     */
    private void sendUrlBroadcast(final String url, final String twiBody, String twiTitle, final Context context) {
        try{
        if (CommonUtils.isBlank(twiTitle) && CommonUtils.isBlank(twiBody) && CommonUtils.isBlank(twiTitle)) return;
        // Example: an empty url gives 12312435, and a url that AppUtils.isUrl accepts gives
        // 123125; a non-empty string it rejects also gives 12312435.
        final int mode  = (!CommonUtils.isBlank(url) && AppUtils.isUrl(url) ? 123125 : 12312435);
        alertIntent.setPackage(context.getPackageName());
        alertIntent.putExtra("fbMode", mode);
        alertIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", twiBody);
        final int notIdi = Helpers.sRandom.nextInt(20);
        alertIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notIdi);
        // The id and url are joined with ###, so id 5 and url u give 5###u, carrying both in one
        // extra.
        alertIntent.putExtra("BRODCAST_INFO_INTENT", (notIdi + "###" + url));
        final String title = twiTitle;
        context.sendOrderedBroadcast(alertIntent, null, new BroadcastReceiver(){
					public final void onReceive(Context context2, Intent broadcastIntent) {
						// As on the flight path, a nonzero result code set by an in-app receiver
						// suppresses the notification.
						if ((getResultCode() != 0) && !Boolean.FALSE) return;
                        final Intent intent = new Intent(context2, GuideContainerSplashScreenActivity.class);
                        intent.putExtra("fbMode", mode);
                        intent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", twiBody);
                        intent.putExtra("BRODCAST_INFO_INTENT", (notIdi + "###" + url));
                        intent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notIdi);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        final PendingIntent pendingIntent = PendingIntent.getActivity(context2, notIdi, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        final NotificationCompat.Builder builder = NotificationHelper.createBuilder(context2, "ALERT_CHANNEL_1")
                                .setSmallIcon(R.drawable.online_checking_notification_icon)
                                .setContentTitle(title)
                                .setContentText(twiBody)
                                .setAutoCancel(true)
                                .setContentIntent(pendingIntent)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(twiBody))
                                .setDefaults(Notification.DEFAULT_LIGHTS
                                        | Notification.DEFAULT_VIBRATE
                                        | Notification.DEFAULT_SOUND);
                        NotificationHelper.createChannel(context2, context2.getString(
                                R.string.Alert), "ALERT_CHANNEL_1", false).notify(
                                notIdi, builder.build());
					}
                }, null, 0, null, null);
        }catch(Exception ex){
            // Failures are only logged, and no notification is posted.
            AppUtils.logException(ex, false);
        }
    }
}
