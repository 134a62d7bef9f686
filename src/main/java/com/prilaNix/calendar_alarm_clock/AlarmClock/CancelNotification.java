/*
 * Dismisses a ringing calendar reminder alarm when started with an "event" JSON extra. It asks
 * ForegroundNotificationService to cancel the notification keyed by the event's getCode(0), stops
 * ForegroundNotificationServiceAlarm, stops audio and then stops itself. Each step has its own
 * try, so a failure in one does not skip the later steps.
 */
package com.prilaNix.calendar_alarm_clock.AlarmClock;

import android.app.Service;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.IBinder;

import com.prilaNix.calendar_alarm_clock.Alarm.ForegroundNotificationServiceAlarm;
import com.prilaNix.calendar_alarm_clock.Alarm_Clock.AudioPlay;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.google.gson.Gson;

public class CancelNotification extends Service {

    public CancelNotification() {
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
        String calEventJs = extras != null ? extras.getString("event") : null;
        CalendarEvent event = null;
        try {
            Gson gson = new Gson();
            event = gson.fromJson(calEventJs,CalendarEvent.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try{
            Intent intentService = new Intent(this, ForegroundNotificationService.class);
            intentService.setAction("CANCEL_NOTIFICATION");
            // With a null event this throws and only the cancel request is skipped; the alarm
            // service and audio are still stopped.
            intentService.putExtra("notificationId", event.getCode(0));
            startService(intentService);
        }
        catch (Exception e){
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

        // Audio is also stopped directly, so sound ends even if the cancel request above failed.
        AudioPlay.stopAudio();

        stopSelf();  // Stop the service immediately
        return super.onStartCommand(intent, flags, startId);
    }



}
