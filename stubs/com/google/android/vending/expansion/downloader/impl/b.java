/*
 * Stand-in for the APK-expansion downloader's obfuscated download notification
 * (com.google.android.vending.expansion.downloader.impl.b, a DownloadNotification): the ongoing
 * notification the app's own download service shows while it fetches guide data. It only shows
 * what the service tells it; it asks no licence server and starts no download of its own.
 * Members as the service calls them: a = notification id, a(PendingIntent) = the intent a tap opens,
 * a(String, boolean) = title and whether no progress is shown, a(DownloadProgressInfo) = progress,
 * b() = clear, c() = the Notification for startForeground.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

public class b {
    public static final int a = 2000104;
    private static final String CHANNEL_ID = "download_channel";

    private final Context context;
    private final NotificationManager manager;
    private PendingIntent contentIntent;
    private String title = "";
    private boolean noProgress = true;
    private DownloadProgressInfo progress;

    public b(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
    }

    public void a(PendingIntent intent) {
        this.contentIntent = intent;
    }

    public void a(String title, boolean noProgress) {
        this.title = title == null ? "" : title;
        this.noProgress = noProgress;
        this.progress = null;
        post();
    }

    public void a(DownloadProgressInfo progress) {
        this.progress = progress;
        post();
    }

    public void b() {
        progress = null;
        if (manager != null) {
            manager.cancel(a);
        }
    }

    public Notification c() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        if (noProgress || progress == null || progress.mOverallTotal <= 0) {
            builder.setProgress(0, 0, !noProgress);
        } else {
            int percent = (int) Math.min(100, progress.mOverallProgress * 100 / progress.mOverallTotal);
            // Only a percentage is shown, and the record's time left and speed are never read,
            // unlike the library's download notification, which also shows the time remaining.
            builder.setProgress(100, percent, false).setContentText(percent + "%");
        }
        return builder.build();
    }

    private void post() {
        if (manager != null) {
            manager.notify(a, c());
        }
    }
}
