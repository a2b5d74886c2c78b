/*
 * Builds the notification VersionTracker posts when an update is available. It has expandable text
 * with the update info and a fixed title and ticker. Tapping it, or its Google Play action, opens
 * the store page for the app's own package. The notificationId given at construction serves as the
 * id the tracker posts under and as the request code of the pending intent.
 */
package com.norlavia.android.versiontracker;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.norlavia.android.commons.util.AppUtils;

public class DefaultNotificationFactory implements NotificationFactory {

    /**
     * Accent color, applied only from Lollipop on.
     */
    @ColorInt
    private final int color;
    private final int notificationId;
    @DrawableRes
    private final int smallIconRes;

    public DefaultNotificationFactory(int notificationId, @DrawableRes int smallIconRes, @ColorInt int color) {
        this.notificationId = notificationId;
        this.smallIconRes = smallIconRes;
        this.color = color;
    }

    @Override
    public Notification createNotification(Context context, String info) {
        Intent intent = AppUtils.getMarketIntent(context.getPackageName());
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addNextIntent(intent);
        // With FLAG_UPDATE_CURRENT, a matching pending intent under the same request code is
        // reused and its extras refreshed.
        PendingIntent resultPendingIntent = taskStackBuilder
                .getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

        // The content text is the collapsed one-line view and BigTextStyle shows the full info
        // when expanded. Auto-cancel removes the notification on tap, and the action is added with
        // icon 0.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setTicker("Доступна новая версия приложения!")
                .setWhen(System.currentTimeMillis())
                .setContentTitle("Доступна новая версия приложения!")
                .setContentText(info)
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(info))
                .addAction(0, "Google Play", resultPendingIntent)
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(smallIconRes);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(color);
        }
        return mBuilder.build();
    }

    @Override
    public int getNotificationId() {
        return notificationId;
    }

}
