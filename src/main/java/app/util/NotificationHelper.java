/*
 * Builds and posts ongoing notifications on channels it creates as needed, using the application
 * context from Utils.getApp() throughout. The posting methods first register the channel with low
 * importance when running on Android O or newer, then build a non-auto-cancelling ongoing
 * notification with the launcher icon and default sound. createNotification returns that
 * notification without posting it. The send methods post it under the caller's id, so a later call
 * with the same id replaces it and cancelNotification removes it. startForegroundService chooses
 * the service start call by SDK level.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.blankj.utilcode.util.Utils;
import com.cn.quatator.downloader.R;

public class NotificationHelper {
    /**
     * Registers the channel with low importance and with lights and badge enabled; it runs before
     * every build because on O and newer a notification needs an existing channel, and creating
     * the same channel id again does not add a second channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void afterO(NotificationManager manager, String channelId, String channelName) {
        NotificationChannel notificationChannel =
                new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.enableLights(true);
        notificationChannel.setShowBadge(true);
        manager.createNotificationChannel(notificationChannel);
    }

    /**
     * Removes whatever notification was posted under this id, such as one from sendNotification or
     * sendProgressNotification.
     */
    public static void cancelNotification(int id) {
        NotificationManager manager = (NotificationManager) Utils.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }

    /**
     * Returns the notification unposted, so the caller can post it or hand it to a foreground
     * service; unlike the send methods it passes the intent to setContentIntent even when it is
     * null.
     */
    public static Notification createNotification(String channelId,
                                                  String channelName,
                                                  String contentTitle,
                                                  String text,
                                                  PendingIntent intent) {
        NotificationManager manager = (NotificationManager) Utils.getApp().getSystemService(Context.NOTIFICATION_SERVICE);

        // Older versions have no channels, so there the channel id is only handed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            afterO(manager, channelId, channelName);
        }
        return new NotificationCompat.Builder(Utils.getApp(), channelId)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(contentTitle)
                .setWhen(System.currentTimeMillis())
                .setContentText(text)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(intent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .build();
    }

    /**
     * Posts title and text under the given id; a null intent leaves the notification with no tap
     * action.
     */
    public static void sendNotification(int id, String channelId,
                                        String channelName,
                                        String contentTitle, String text,
                                        PendingIntent intent) {
        NotificationManager manager = (NotificationManager) Utils.getApp().getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            afterO(manager, channelId, channelName);
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(Utils.getApp(), channelId)
                        .setSmallIcon(R.mipmap.ic_launcher_round)
                        .setContentTitle(contentTitle)
                        .setWhen(System.currentTimeMillis())
                        .setContentText(text)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setDefaults(Notification.DEFAULT_SOUND);
        if (intent != null) {
            builder.setContentIntent(intent);
        }
        Notification notification = builder.build();
        manager.notify(id, notification);
    }

    /**
     * Posts or refreshes a determinate progress bar under the given id, showing the title and bar
     * with no content text.
     */
    public static void sendProgressNotification(int id,
                                                String channelId,
                                                String channelName,
                                                String contentTitle,
                                                int progress,
                                                PendingIntent intent) {
        NotificationManager manager = (NotificationManager) Utils.getApp().getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            afterO(manager, channelId, channelName);
        }

        // The maximum is 100, so progress is a percentage; 45 fills 45% of the bar. Posting again
        // with the same id updates the bar in place, and only the first post alerts.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(Utils.getApp(),
                channelId)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(contentTitle)
                .setWhen(System.currentTimeMillis())
                .setProgress(100, progress, false)
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setDefaults(Notification.DEFAULT_SOUND);
        if (intent != null)
            builder.setContentIntent(intent);

        Notification notification = builder.build();
        manager.notify(id, notification);
    }

    /**
     * On O and newer the service is started in foreground mode, and the started service must then
     * call startForeground soon or the system stops it; older versions use a plain start.
     */
    public static void startForegroundService(Context context, Class<?> cls) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, cls));
        } else {
            context.startService(new Intent(context, cls));
        }
    }
}
