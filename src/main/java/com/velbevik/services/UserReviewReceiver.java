/*
 * Posts a daily evening reminder to review the day's activities. scheduleReview sets a one-shot
 * alarm for the next 19:00 that targets this receiver with a package-specific action. onReceive
 * checks that the current user's group has review activities and an unreviewed visit. It then
 * offers the reminder to in-app receivers through an ordered broadcast and posts a notification if
 * none claims it. For that action it then reschedules the alarm in every case. cancelReview builds
 * an equal PendingIntent so it matches the scheduled alarm.
 */
package com.velbevik.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.ReviewQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.fragment.trip.userreview.UserReviewListActivity;

import java.util.Calendar;

@SuppressWarnings("deprecation")
public class UserReviewReceiver extends BroadcastReceiver {
	/**
	 * Reused for every review broadcast; only the package and the fbMode extra are set on it.
	 */
	private final Intent reviewIntent = new Intent("com.velbevik.dl");

	/**
	 * Replaces any pending review alarm with one for the next 19:00 local time; a failure after
	 * the cancel is logged and leaves no alarm set.
	 */
	static public void scheduleReview(Context context) {
		try {
			cancelReview(context);

			Intent intent = new Intent(context, UserReviewReceiver.class);
			intent.setAction(context.getPackageName() + ".action.URR");
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			if (am == null) return;
            // Request code 13241, the action and the component together identify this alarm, so
            // cancelReview must build an equal intent for its cancel to match.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(
				context, 13241, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			final Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 19);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// Example: at 20:15 the target moves to 19:00 tomorrow, and at 18:00 it stays at 19:00
			// today. Adding to DAY_OF_WEEK advances the date by one day and rolls over month ends.
			if (Calendar.getInstance().getTime().after(calendar.getTime())) {
				calendar.add(Calendar.DAY_OF_WEEK, 1);
			}

			am.cancel(alarmIntent);
			// This is a single-shot alarm; the daily repeat comes from onReceive calling
			// scheduleReview again.
			AppUtils.setAlarmCompat(am, AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), alarmIntent);
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}

	static public void cancelReview(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am == null) return;
		// same action as the scheduled alarm, so the PendingIntent matches it
		Intent intent = new Intent(context, UserReviewReceiver.class);
		intent.setAction(context.getPackageName() + ".action.URR");
		am.cancel(PendingIntent.getBroadcast(context, 13241, intent,
				PendingIntent.FLAG_UPDATE_CURRENT));
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {
			return;
		}
		

		// Only the alarm's own action is handled; any other action returns without rescheduling.
		if ((context.getPackageName() + ".action.URR").equalsIgnoreCase(intent.getAction())) {
			try {
					GroupInfo group = GroupInfo.loadForCurrentUser(MtripDao.getInstance(context));
					// The reminder is posted only when there is a group, it has review activities
					// and at least one visit is unreviewed; otherwise control still reaches the
					// reschedule in the finally block.
					if (group != null && group.hasReviewActivities 
							&& ReviewQueries.hasUnreviewedVisit(MtripDao.getInstance(context))) {
						final String title = context.getString(R.string.app_icone_name);
						final String body = context.getString(R.string.We_want_to_hear_about_your_day___Please_rate_and_review_today_s_activities__);
						
                        reviewIntent.setPackage(context.getPackageName());
                        reviewIntent.putExtra("fbMode", 11256);
                        context.sendOrderedBroadcast(reviewIntent, null, new BroadcastReceiver(){
							public final void onReceive(Context context2, Intent i) {
						        final int result = getResultCode();
						        // A nonzero result code means an in-app receiver took the
						        // broadcast, so existing notifications are cleared and none is
						        // posted.
						        if (result != 0) {
						            "TimerActivity caught the broadcast, result ".concat(String.valueOf(result));
		                            AppUtils.clearNotifications();
						            return;
						        }
                                AppUtils.clearNotifications();

                                // The back stack puts the splash screen under the review list, so
                                // leaving the list returns to it rather than closing the app.
                                TaskStackBuilder builder = TaskStackBuilder.create(context2);
                                builder.addNextIntentWithParentStack(new Intent(context2, GuideContainerSplashScreenActivity.class));

                                Intent nextIntent = new Intent(context2, UserReviewListActivity.class);
                                nextIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", 13241);
                                nextIntent.putExtra("NOTIFICATION_ID", 13241);
                                nextIntent.putExtra("title_key", title);
                                builder.addNextIntent(nextIntent);

                                // FLAG_ONE_SHOT means this PendingIntent can be sent only once,
                                // and both the notification tap and the Rate action below use it.
                                PendingIntent pendingIntent = builder.getPendingIntent(0,
                                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
						        final NotificationCompat.Builder builderO = NotificationHelper.createBuilder(context2, "ALERT_CHANNEL_1")
				        				.setSmallIcon(R.drawable.online_checking_notification_icon)
				        				.setContentTitle(title)
				        				.setContentText(body)
				        				.setAutoCancel(true)
				        				.setContentIntent(pendingIntent)
				        				.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
				        				.setWhen(System.currentTimeMillis())
				        				.setDefaults(Notification.DEFAULT_LIGHTS 
				        						| Notification.DEFAULT_VIBRATE 
				        						| Notification.DEFAULT_SOUND);

                                builderO.addAction(R.drawable.rating_notification, context2.getString(R.string.Rate_it__), pendingIntent);

                            // The fixed id 13241 makes each day's reminder replace the previous
                            // one instead of stacking.
                            NotificationHelper.createChannel(context2, context2.getString(R.string.Event),
									"ALERT_CHANNEL_1", false).notify(13241, builderO.build());
							}
                        }, null, 0, null, null);
					}
			} catch (Exception e) {
				// Failures are logged, and the finally block still reschedules, so one failed run
				// does not stop the daily alarm.
				AppUtils.logException(e, false);
			} finally {
				// reschedule for the next day
				scheduleReview(context);
			}
		}
	}
}
