/*
 * Posts a notification saying that Pro has expired. Tapping it opens MainActivity with the
 * "pro_exp" extra set to true. Each broadcast builds the channel, tap intent and notification
 * afresh and posts them under a fixed id. A repeated broadcast therefore replaces the notification
 * rather than adding another.
 */
package com.prilaNix.calendar_alarm_clock.Processing;

import androidx.core.app.NotificationCompat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.R;

public class ProExpiredReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "not_pro_exp";
        // The channel has lights and vibration on but no sound. From Android O its high
        // importance, not the builder's priority, decides how the notification shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "24h Pro expired", NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setDescription("Notification for expired Pro Version");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setVibrationPattern(null);
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(null, null);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent action = new Intent(context, MainActivity.class);
        action.putExtra("pro_exp", true);
        int flag;
        // FLAG_IMMUTABLE is added from Android M. Extras are not part of PendingIntent matching,
        // so FLAG_UPDATE_CURRENT writes pro_exp into any existing PendingIntent for MainActivity
        // with request code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        else{
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, action, flag);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);

        // The message goes into BigTextStyle so it can expand past one line. setWhen(0) together
        // with setShowWhen(false) shows no time, and VISIBILITY_SECRET hides the notification on
        // the lock screen.
        mBuilder.setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setShowWhen(false)
                .setWhen(0)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(context.getString(R.string.proExpiredMsg)))
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setContentTitle(context.getString(R.string.proExpiredTitle))
                .setContentText(context.getString(R.string.proExpiredMsg))
                .setContentIntent(resultPendingIntent);

        // Overrides the launcher icon set in the chain.
        mBuilder.setSmallIcon(R.drawable.ic_notification_white);
        mBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));

        // A later post with this same id replaces the notification.
        int notificationId = 12321;

        notificationManager.notify(notificationId, mBuilder.build());
    }
}
