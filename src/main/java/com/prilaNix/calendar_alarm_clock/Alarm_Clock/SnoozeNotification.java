/*
 * Handles the snooze action. It stops the ringing alarm service and sound, cancels the event's
 * earlier snoozes, and schedules a new alarm for the same reminder after the "snooze_duration"
 * preference (10 minutes by default), then stops itself.
 */
package com.prilaNix.calendar_alarm_clock.Alarm_Clock;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.Date;

public class SnoozeNotification extends Service {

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
        ce = Tools.CalendarEventFromIntent(intent);

        Intent foregroundService = new Intent(this, ForegroundNotificationService.class);
        foregroundService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        foregroundService.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.stopService(foregroundService);
        // Stopping the sound here also restores the user's alarm-stream volume saved by AudioPlay.
        AudioPlay.stopAudio();
        Bundle bundle = intent.getExtras();
        int index = 0;
        if(bundle != null){
            // The decoded reminder number placed here by ForegroundNotificationService; 0 if it is
            // missing.
            index = bundle.getInt("index", 0);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int snoozeMinutes = 10;
        try{
            // A non-numeric preference is reported, and the 10-minute default stays.
            snoozeMinutes = Integer.valueOf(prefs.getString("snooze_duration", "10"));
        } catch(Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        ce.cancelSnoozes(this);

        // For example, 10 minutes puts the new alarm 600000 ms after now.
        long alarmtime = Calendar.getInstance().getTimeInMillis() + snoozeMinutes * 60 * 1000;

        Tools.snoozeNotification(getApplicationContext(), ce, index, new Date(alarmtime), false);

        stopSelf();
        return START_NOT_STICKY;
    }

}
