/*
 * Posts a notification carried inside the received broadcast: the Notification under
 * "notification" is shown through NotificationManager with the id under "notification_id", which
 * defaults to 0.
 */
package com.prilaNix.calendar_alarm_clock;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver{

    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra("notification");
        int notificationId = intent.getIntExtra("notification_id", 0);
        notificationManager.notify(notificationId, notification);
    }
}
