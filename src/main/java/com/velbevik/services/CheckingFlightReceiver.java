/*
 * Schedules, cancels and delivers online check-in reminders for the check-in rows read from the
 * database. scheduleCheckIns sets a wake-up alarm 24 hours before each event that is at least a
 * day away, and packs the notification text, URL and ids into the alarm intent. When the alarm
 * fires, onReceive first sends an ordered broadcast inside the app so another receiver can handle
 * it. Only when no receiver sets a result does it post a notification that opens BookingActivity
 * with the URL, and it schedules a second alarm to remove that notification an hour after the
 * start time. The same receiver also handles boot and that removal alarm.
 */
package com.velbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.model.AppConstants;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.web.BookingActivity;

public class CheckingFlightReceiver extends BroadcastReceiver {
	/**
	 * Action for other receivers in this app; setPackage in onReceive keeps the ordered broadcast
	 * inside the package.
	 */
	private final Intent broadcastIntent = new Intent("com.velbevik.dl"); 
	
	public static void scheduleCheckIns(final MtripDao dao) {
		Cursor cursor = null;
		try {
			// Column indexes used below: 0, 1 and 2 build the notification text, 3 is the
			// transport id used as request code, 7 the event time in ms, 8 the check-in URL and 9
			// the voyage key.
			cursor = AppConstants.getOnlineCheckIns(dao);
			while (cursor != null && cursor.moveToNext()) {
				final long scheduledTimeMillis = cursor.getLong(7);
				final long remainingTimeSeconds = EventIntentService.secondsFromNow(scheduledTimeMillis);
				// 86400 = 24 hours to start
				// schedule only if the event is at least 24 hours from now 
				if(remainingTimeSeconds >= 0 && ((remainingTimeSeconds/60)/60) >= 24){
					// Fires 24 hours before the event on the elapsed-realtime clock. For 90000 s
					// remaining it fires 3600 s from now, and wall-clock changes do not move it.
					final long triggerAtMillis = SystemClock.elapsedRealtime() + (remainingTimeSeconds - 86400) * 1000;
					String url = cursor.getString(8);
					// Rows with a blank URL are skipped and get no alarm.
					if(CommonUtils.isBlank(url))
						continue;
					
					Context context = dao.context;
					String cdn = cursor.getString(2);
					String fn = cursor.getString(1);
					String vn = cursor.getString(0);
					int voyageId = cursor.getInt(3);
					int voyagePk = cursor.getInt(9);
					
					final Intent intent = buildIntent(context);
					intent.putExtra("TITLE_KEY", context.getString(R.string.app_icone_name));
					// nullToEmpty keeps the literal null out of the body when a column is empty.
					String body = String.format("%s %s \u2708\uFE0F %s:\n%s", new Object[] {
						CommonUtils.nullToEmpty(cdn), CommonUtils.nullToEmpty(fn), CommonUtils.nullToEmpty(vn),
						context.getString(R.string.Online_check_in_is_now_available)
					});
					intent.putExtra("body_key", body);
					// These keys must match the keys read in onReceive character for character.
					intent.putExtra("TRANSPORT_ID_KET", voyageId);
					intent.putExtra("ONLINE_CHECKING_URL", url);
					intent.putExtra("START_DATE_TZR", scheduledTimeMillis);
					intent.putExtra("VOYAGE_ID", voyagePk);
					
					
					final AlarmManager notifierAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					// The transport id is the request code, so rescheduling the same transport
					// updates its alarm instead of adding another. FLAG_UPDATE_CURRENT replaces
					// the stored extras.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, voyageId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					AppUtils.setExactAlarm(notifierAlarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
				}
			}
		} catch (Exception e) {
			// A failure ends the loop, so rows after the failing one are not scheduled.
			AppUtils.handleException(e, false);
		} finally {
			AppUtils.closeQuietly(cursor);
		}
	}
	
	private static Intent buildIntent(final Context context) {
		final String action = context.getPackageName() + ".action.CFR";
		// An intent with the CFR action, or one carrying the same positive VOYAGE_ID extra, counts
		// as filter-equal; otherwise the normal Intent comparison decides.
		return new Intent(context, CheckingFlightReceiver.class){
			@Override
			public final boolean filterEquals(Intent intent) {
				if (intent == null) return false;
				if (action != null
						&& action.equalsIgnoreCase(intent.getAction())) {
					return true;
				}
				int voyagePk = intent.getIntExtra("VOYAGE_ID", -1);
				int uvoyagePk = getIntExtra("VOYAGE_ID", -1);
				// The -1 default and the > 0 test keep intents without a voyage key from matching
				// each other.
				if(voyagePk > 0 && voyagePk == uvoyagePk)
					return true;
				return super.filterEquals(intent);
			}
		}.setAction(action);
	}
	
	public static void cancelCheckIns(final Context context) {
		MtripDao dao = MtripDao.getInstance(context);
		Cursor cursor = null;
		try {
			final AlarmManager alarmManager = (AlarmManager)dao.context.getSystemService(Context.ALARM_SERVICE);
			// Without an alarm service nothing is cancelled and the cursor is never opened.
			if(alarmManager == null) return;
			// One intent serves every row; only the request code, the transport id in column 3,
			// varies, as in scheduleCheckIns.
			final Intent intent = buildIntent(dao.context); 

			cursor = AppConstants.getOnlineCheckIns(dao);
			while (cursor != null && cursor.moveToNext()) {
				final int operationId = cursor.getInt(3);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(dao.context, operationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.cancel(pendingIntent);
			}
		} catch (Exception e) {
			AppUtils.handleException(e, false);
		} finally {
			AppUtils.closeQuietly(cursor);
		}
	}
	
	public static void cancelCheckIn(final Context context, int voyagePk) {
		final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if(alarmManager == null) return;
		Intent intent = buildIntent(context);
		intent.putExtra("VOYAGE_ID", voyagePk);
		// Alarms were scheduled with the transport id (column 3) as request code: cancel those of
		// the voyage's check-ins with the same code.
		Cursor cursor = null;
		try {
			cursor = AppConstants.getOnlineCheckIns(MtripDao.getInstance(context));
			while (cursor != null && cursor.moveToNext()) {
				// Only rows whose voyage key in column 9 equals voyagePk are cancelled; alarms of
				// other voyages stay.
				if (cursor.getInt(9) == voyagePk) {
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, cursor.getInt(3), intent, PendingIntent.FLAG_UPDATE_CURRENT);
					alarmManager.cancel(pendingIntent);
				}
			}
		} catch (Exception e) {
			AppUtils.handleException(e, false);
		} finally {
			AppUtils.closeQuietly(cursor);
		}
	}
	
	
	/**
	 * triggerAtMillis is on the elapsed-realtime clock, not wall time. The notification id is also
	 * the request code, and FLAG_ONE_SHOT lets the pending intent be sent once.
	 */
	public static void scheduleCancelNotification(final Context context, int notificationId, long triggerAtMillis) {
		final AlarmManager notifierAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		final Intent intent = new Intent(context, CheckingFlightReceiver.class);
		intent.setAction(context.getPackageName() + ".action.CANCEL_NOTIFICATION");
		intent.putExtra("NOTIFICATION_ID", notificationId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
		AppUtils.setExactAlarm(notifierAlarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Actions are compared case-insensitively; a missing NOTIFICATION_ID passes -1 to
		// cancelNotification.
		if((context.getPackageName() + ".action.CANCEL_NOTIFICATION").equalsIgnoreCase(intent.getAction())){
			NotificationHelper.cancelNotification(context, intent.getIntExtra("NOTIFICATION_ID", -1));
		} else if("android.intent.action.BOOT_COMPLETED".equalsIgnoreCase(intent.getAction())){
			// Android drops set alarms on reboot, so the event service is enqueued again here with
			// 1000/100, which is 10.
			EventIntentService.enqueueEvent(context, 1000/100);
		} else if((context.getPackageName() + ".action.CFR").equalsIgnoreCase(intent.getAction())){
			final String tile = intent.getStringExtra("TITLE_KEY");
			final String body = intent.getStringExtra("body_key");
			long eventDateTime = intent.getLongExtra("START_DATE_TZR", -1);
			final int tranId = intent.getIntExtra("TRANSPORT_ID_KET", 0);
			final String url = intent.getStringExtra("ONLINE_CHECKING_URL");
			this.broadcastIntent.setPackage(context.getPackageName());
			this.broadcastIntent.putExtra("fbMode", 1125);
			this.broadcastIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", body);
			// Transport id and URL are joined with ###, so transport 42 gives a value starting
			// with 42###.
			this.broadcastIntent.putExtra("BRODCAST_INFO_INTENT", tranId + "###" + url);
			// This final receiver runs after all others with a starting result code of 0. Any
			// receiver that sets a non-zero code stops the notification from being posted.
			context.sendOrderedBroadcast(broadcastIntent, null, new BroadcastReceiver() {
				@Override
                public final void onReceive(final Context context, final Intent intent) {
					final int bCode = getResultCode();
					// a non-zero result means an open activity already handled the broadcast
					if (bCode != 0) {
                        final String error = "TimerActivity caught the broadcast, result " + bCode;
				        AppUtils.resetState();
                    } else {
						AppUtils.resetState();
						// Open BookingActivity
						TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
						// Builds a back stack with the splash screen under BookingActivity.
						stackBuilder.addNextIntentWithParentStack(new Intent(context, GuideContainerSplashScreenActivity.class));
						Intent result = new Intent(context, BookingActivity.class);
						result.putExtra("TRANSPORT_ID_KET", tranId);
						result.putExtra("NOTIFICATION_ID", tranId);
						result.putExtra("url_web_view_key", url);
						result.putExtra("title_key", tile);
						result.putExtra("is_load_web_view_key", true);
						stackBuilder.addNextIntent(result);
						// The tranId request code keeps the notifications of different transports
						// from sharing one pending intent.
						PendingIntent pendingResultIntent = stackBuilder.getPendingIntent(tranId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
						
						final NotificationCompat.Builder b = NotificationHelper.createBuilder(context, "ALERT_CHANNEL_1")
							.setSmallIcon(R.drawable.online_checking_notification_icon)
							.setContentTitle(tile)
							.setContentText(body)
							.setAutoCancel(true)
							.setContentIntent(pendingResultIntent)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
							.setWhen(System.currentTimeMillis())
							.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
						
						b.addAction(R.drawable.flight_notification, context.getString(R.string.Online_check_in), pendingResultIntent);
						NotificationHelper.createChannel(context, context.getString(R.string.Alert), "ALERT_CHANNEL_1", true)
							.notify(tranId, b.build());
						
						// remove the notification one hour after the flight start
						final long triggerAtMillis = SystemClock.elapsedRealtime() + EventIntentService.
							secondsFromNow(eventDateTime + (60L*60L*1000L)) * 1000L;
						scheduleCancelNotification(context, tranId, triggerAtMillis);
					}
                }
			}, null, 0, null, null);
		}
	}
}
