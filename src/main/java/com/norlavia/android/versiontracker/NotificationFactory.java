/*
 * Supplies the update notification and the id it is posted under.
 */
package com.norlavia.android.versiontracker;

import android.app.Notification;
import android.content.Context;

public interface NotificationFactory {

    Notification createNotification(Context context, String text);


    int getNotificationId();

}
