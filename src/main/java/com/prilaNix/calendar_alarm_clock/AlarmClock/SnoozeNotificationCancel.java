/*
 * Handles the action on a snooze notification. It removes the notification whose id comes in the
 * "not_id" extra. Unless the "cancel" extra is false, it also empties the stored next snooze and
 * withdraws the pending snooze broadcast to AlarmReceiver. The notification id doubles as that
 * broadcast's request code. A running MainActivity is then refreshed, and the service stops after
 * each command.
 */
package com.prilaNix.calendar_alarm_clock.AlarmClock;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.grandcentrix.tray.AppPreferences;

public class SnoozeNotificationCancel extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A missing extra gives 0, which is then used as both the notification id and the request
        // code.
        int notId = intent.getIntExtra("not_id", 0);

        try {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notId);
        } catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }


        boolean cancel = intent.getBooleanExtra("cancel", true);
        if(cancel) {
            final AppPreferences setting = new AppPreferences(this);
            setting.put("next_snooze", "");

            // AlarmManager matches alarms by action, component and request code, not extras, so
            // these must equal the ones that scheduled the snooze.
            Intent alarmIntent = new Intent(this, AlarmReceiver.class);
            alarmIntent.setAction("alarmclock");

            int flag;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            }
            else{
                flag = PendingIntent.FLAG_CANCEL_CURRENT;
            }

            // FLAG_CANCEL_CURRENT replaces any matching PendingIntent. Alarms are matched by
            // intent equality, so cancelling with this new one still removes the alarm, and
            // cancelling the PendingIntent afterwards leaves none behind.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notId, alarmIntent, flag);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }

        MainActivity mainActivity = MainActivity.instance();
        if(mainActivity != null){
            mainActivity.refreshNextSnooze();
        }

        stopSelf();
        // START_NOT_STICKY means the service is not restarted if its process is killed after this
        // returns.
        return START_NOT_STICKY;
    }
}
