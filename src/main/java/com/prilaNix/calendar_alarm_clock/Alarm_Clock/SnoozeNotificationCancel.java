/*
 * Dismisses a snooze notification by the id in the "not_id" extra. Unless the "cancel" extra is
 * false, it also clears the stored next-snooze text and cancels the alarm broadcast scheduled
 * under that id. It then asks a running MainActivity to refresh its next-snooze display and stops
 * itself.
 */
package com.prilaNix.calendar_alarm_clock.Alarm_Clock;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.grandcentrix.tray.AppPreferences;

public class SnoozeNotificationCancel extends Service {

    private CalendarEvent ce;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra gives id 0, which is used both as the notification id and as the alarm's
        // request code.
        int not_id = intent.getIntExtra("not_id", 0);

        try {
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(not_id);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        if(intent.getBooleanExtra("cancel", true)){
            AppPreferences prefs = new AppPreferences(this);
            prefs.put("next_snooze", "");
            Intent alarmIntent = new Intent(this, AlarmReceiver.class);
            alarmIntent.setAction("alarmclock");
            // Matches the scheduled alarm only by receiver class, the "alarmclock" action and
            // request code not_id, since AlarmManager compares intents without their extras.
            PendingIntent sender = PendingIntent.getBroadcast(this, not_id, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.cancel(sender);
            // Also cancels the PendingIntent just created, so nothing can reuse it.
            sender.cancel();
        }
        MainActivity mainActivity = MainActivity.instance();
        // instance() is null when no MainActivity exists, so the refresh happens only while one
        // does.
        if (mainActivity != null) {
            mainActivity.refreshNextSnooze();
        }

        stopSelf();
        return START_NOT_STICKY;
    }

}
