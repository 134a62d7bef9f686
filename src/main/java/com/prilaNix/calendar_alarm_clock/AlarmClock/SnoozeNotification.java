/*
 * Handles the snooze action of an alarm notification. It decodes the "event" JSON extra, stops
 * both foreground alarm services and the audio, and calls cancelSnoozes on the event. It then
 * schedules a new snooze s_minutes from now with the given index and stops itself.
 */
package com.prilaNix.calendar_alarm_clock.AlarmClock;

import android.app.Service;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.prilaNix.calendar_alarm_clock.Alarm.ForegroundNotificationServiceAlarm;
import com.prilaNix.calendar_alarm_clock.Alarm_Clock.AudioPlay;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;

public class SnoozeNotification extends Service {

    public CalendarEvent event;
    public SnoozeNotification() {
    }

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

        BaseBundle extras = intent.getExtras();
        String eventJson = extras != null ? extras.getString("event") : null;

        try {
            Gson gson = new Gson();
            event = gson.fromJson(eventJson,CalendarEvent.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stop the foreground notification
        try {

            Intent intentService = new Intent(this, ForegroundNotificationService.class);
            intentService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentService.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Stopping the whole service ends every alarm it tracks, because its onDestroy cancels
            // all of their notifications, not only this one.
            stopService(intentService);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            Intent stopAlarmServiceIntent = new Intent(this, ForegroundNotificationServiceAlarm.class);
            stopAlarmServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            stopAlarmServiceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            stopService(stopAlarmServiceIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }

        AudioPlay.stopAudio();

        // This index is already decoded (non-negative), since the notification's snooze intent
        // carries index_n.
        int index = extras != null ? extras.getInt("index",0) : 0;
        PreferenceManager.getDefaultSharedPreferences(this);
        int s_minutes = extras != null? extras.getInt("s_minutes", 10) : 10;

        try {
            // A failure here, including a null event, is only logged and scheduling still goes
            // ahead.
            event.cancelSnoozes(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: the default 10 minutes gives now + 600000 ms.
        long s_time = Calendar.getInstance().getTimeInMillis() + s_minutes * 60000;
        Date exec = new Date(s_time);

        // This path passes false, while the in-call and auto-snooze paths pass true.
        Tools.snoozeNotification(getApplicationContext(), event, index,exec,false);

        stopSelf();  // Stop the service immediately
        return START_NOT_STICKY;
    }
}
