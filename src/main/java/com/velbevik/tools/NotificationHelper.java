/*
 * Wraps notification setup: builders tinted with the app's main colour, creation of a channel on
 * first use, and cancelling by id. createChannel only creates a channel when none exists with that
 * id, so an existing channel keeps its settings.
 */
package com.velbevik.tools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lybianspider.guide.libya.R;

public final class NotificationHelper {

    public static NotificationCompat.Builder createBuilder(final Context cxt,
                                                final String channelId) {
        return new NotificationCompat.Builder(cxt,
                channelId).setColor(AppUtils.getColor(cxt, R.color.mainColor));
    }

    /**
     * Does nothing below API 26 or when the manager is null, and returns that manager either way.
     * low = true gives IMPORTANCE_HIGH, otherwise IMPORTANCE_DEFAULT. "DL_CHANNEL_1" in any letter
     * case gets no sound.
     */
    public static NotificationManager createChannel(Context cxt, String channelName,String channelId,boolean low) {
        NotificationManager notMManager = (NotificationManager) cxt
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notMManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            NotificationChannel  channel = notMManager
                    .getNotificationChannel(channelId);

            if (channel == null) {
                NotificationChannel
		                channelFixedLength = new NotificationChannel(
                        channelId, channelName,
                        low ? NotificationManager.IMPORTANCE_HIGH : NotificationManager
                                .IMPORTANCE_DEFAULT);
                if ("DL_CHANNEL_1".equalsIgnoreCase(channelId)) {
                    channelFixedLength.setSound(null, null);
                }
                channelFixedLength.setDescription(channelName);
                notMManager
                        .createNotificationChannel(channelFixedLength);
            }
        }
        return notMManager;
    }

    /**
     * A missing manager is skipped. Any exception goes to AppUtils.handleException instead of
     * reaching the caller.
     */
    public static void cancelNotification(Context context, int identifier) {
        try {
            NotificationManager notMManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if(notMManager != null) {
                notMManager.cancel(identifier);
            }
        } catch (Exception e) {
            AppUtils.handleException(e, false);
        }
    }

}
