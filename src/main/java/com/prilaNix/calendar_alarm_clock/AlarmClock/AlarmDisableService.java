/*
 * Handles each start by rebuilding a CalendarEvent from the intent, cancelling its alarm with
 * dismissal forced, cancelling its notification and then stopping right away.
 */
package com.prilaNix.calendar_alarm_clock.AlarmClock;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;

// dismisses the calendar event's alarm and cancels its notification
public class AlarmDisableService extends Service {

    public CalendarEvent calendarEvent;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        calendarEvent = Tools.CalendarEventFromIntent(intent);
        boolean forceDismiss = true;
        boolean manualDismiss = false;
        // The local names label the last two flags: this is not a manual dismissal, but it is
        // forced.
        calendarEvent.cancelAlarm(this, true, manualDismiss, false, forceDismiss);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is cancelled under id getCode(0) - 1.
        mNotificationManager.cancel(calendarEvent.getCode(0)-1);

        // The work is done in one pass, so the service stops at once and is not restarted if
        // killed.
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
