/*
 * Posts the Notification carried in a broadcast intent under the id from its extras, first
 * registering a high-importance channel on Android O and later.
 */
package com.pridebex.foods.tools.brushsession;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Show brush session notifications
 */

public class MyNotificationPublisher extends BroadcastReceiver {

    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);

        // Channels exist only from Android O on; re-creating one with an existing id adds no
        // second channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("everywaver", "Brush Sessions", importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Notifying with an id already shown replaces that notification, so intents without an id
        // extra, which all fall back to 0, replace one another.
        notificationManager.notify(id, notification);
    }
}
