/*
 * Schedules one wall-clock alarm that reminds the user to head back to their ship. When it fires,
 * an in-app receiver may handle it; otherwise a notification is posted that opens the cruise route
 * map. scheduleCruise always cancels the previous alarm first and stores the time under
 * key.SAVE_TIME, and cancelCruise removes both. The arrival point travels as the key.ARR_GEO extra
 * from the alarm intent into the ordered broadcast and the notification's activity, and
 * launchRoute builds an a_2 from it again.
 */
package com.velbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.ActivityActions;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.map.CruiseRouteMapActivity;

import java.util.Calendar;

import org.mapsforge.a.a.a_2;

/**
 * This class receive cruise event
 * subclass of BroadcastReceiver creates receiver responsible for
 * receiving and filtering  android system and application defined intents.
 */
public class CruiseReceiver extends BroadcastReceiver { 
	/**
	 * Action for other receivers in this app; setPackage in onReceive keeps the ordered broadcast
	 * inside the package.
	 */
	private final Intent broadcastIntent = new Intent("com.velbevik.dl"); 
	
	public static void launchRoute(final BaseMainMtripActivity context, final Intent intent) {
		// Uses the key.ARR_GEO extra that scheduleCruise filled from j().
		a_2 geoPoint = new a_2(intent.getStringExtra("key.ARR_GEO"));
		ActivityActions.getLastKnownLocation(context, geoPoint);
    }

	public static void scheduleCruise(final Context context, final long timeMillis, final a_2 arrivalGeoPoint) {
		try {
			final AppSettings applicationSettings = AppSettings.getInstance(context);
			// Cancelling first leaves at most one cruise alarm; it also removes key.SAVE_TIME,
			// which is written again below.
			cancelCruise(context);
			Intent intent = new Intent(context, CruiseReceiver.class);
			intent.setAction(context.getPackageName() + ".action.CR");
			intent.putExtra("key.ARR_GEO", arrivalGeoPoint.j());
			
			final AlarmManager notifierAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// Returning here comes after cancelCruise has cleared the saved time, so nothing is
			// scheduled or stored.
			if(notifierAlarmManager == null)
				return;
			
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 
					15543241, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timeMillis);
			applicationSettings.setLong("key.SAVE_TIME", timeMillis);
			notifierAlarmManager.cancel(pendingIntent);			
			// RTC_WAKEUP takes a wall-clock time in ms and wakes the device to fire it.
			final long triggerAtMillis = calendar.getTimeInMillis();
			//wakelock
			AppUtils.setExactAlarm(notifierAlarmManager, AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
		} catch (Exception e) {
			// A failure here, such as a null arrivalGeoPoint, happens after cancelCruise, so the
			// old alarm stays cancelled and no new one is set.
			AppUtils.handleException(e, false);
		}
	}
	
	public static void cancelCruise(final Context context) {
		AppSettings.getInstance(context).removeKey("key.SAVE_TIME");
		final AlarmManager notifierAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if(notifierAlarmManager == null)
			return;
		// Same action and request code as scheduleCruise, so the stored alarm is matched.
		Intent intent = new Intent(context, CruiseReceiver.class);
		intent.setAction(context.getPackageName() + ".action.CR");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 15543241, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notifierAlarmManager.cancel(pendingIntent);
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			if((context.getPackageName() + ".action.CR").equalsIgnoreCase(intent.getAction())){
				final String arrGEO = intent.getStringExtra("key.ARR_GEO");
				final String title = context.getString(R.string.Cruise);
				final String msg = context.getString(R.string.It_s_time_to_head_back_to_your_ship__);
				broadcastIntent.setPackage(context.getPackageName());
				// In-app receivers of the ordered broadcast get fbMode 1122356 and the arrival
				// extra.
				broadcastIntent.putExtra("fbMode", 1122356);
				broadcastIntent.putExtra("key.ARR_GEO", arrGEO);
				context.sendOrderedBroadcast(broadcastIntent, null, new BroadcastReceiver() {
					@Override
					public final void onReceive(Context context, Intent intent) {
						final int bCode = getResultCode();
						// a non-zero result means an open activity already handled the broadcast
						if (bCode != 0) {
	                        final String error = "TimerActivity caught the broadcast, result " + bCode;
					        AppUtils.resetState();
	                    } else {
							AppUtils.resetState();
	                        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context)
								.addNextIntentWithParentStack(new Intent(context, GuideContainerSplashScreenActivity.class));
							Intent result = new Intent(context, CruiseRouteMapActivity.class);
							// Both ids equal the id passed to notify below.
							result.putExtra("BRODCAST_INFO_NOTIFICATION_ID", 15543241);
							result.putExtra("NOTIFICATION_ID", 15543241);
							result.putExtra("title_key", title);
							result.putExtra("key.ARR_GEO", arrGEO);
							stackBuilder.addNextIntent(result);
							// Request code 0 with FLAG_UPDATE_CURRENT means each new reminder
							// replaces the extras of the previous pending intent.
							PendingIntent pendingResultIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
							
							final NotificationCompat.Builder b = NotificationHelper.createBuilder(context, "ALERT_SHIP_1")
								.setSmallIcon(R.drawable.online_checking_notification_icon)
								.setContentTitle(title)
								.setContentText(msg)
								.setAutoCancel(true)
								.setContentIntent(pendingResultIntent)
								.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
								.setWhen(System.currentTimeMillis())
								.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
							
							b.addAction(R.drawable.rating_notification, context.getString(R.string.Route), pendingResultIntent);
							// A fixed notification id means a new reminder replaces an earlier one
							// still shown.
							NotificationHelper.createChannel(context, context.getString(R.string.Route), "ALERT_SHIP_1", true)
								.notify(15543241, b.build());
	                    }
					}
				}, null, 0, null, null);
			}
		} catch (Exception e) {
			AppUtils.handleException(e, false);
		}
	}
}
