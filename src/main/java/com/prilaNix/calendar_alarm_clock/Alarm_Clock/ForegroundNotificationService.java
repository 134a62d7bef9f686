/*
 * Runs when an alarm goes off. It reads a calendar event and reminder index from the intent, posts
 * a high-priority full-screen notification with close and snooze actions, starts the sound through
 * AudioPlay and moves itself into the foreground. The index is the reminder number n, or -(n+1)
 * when that reminder was snoozed, and it is decoded before the texts and snooze intent are built.
 * If the alarm settings give an auto-stop duration, a delayed handler task later stops the sound
 * and the service, tells alarm screens to close, and either reschedules a snooze or reports the
 * event as missed. onDestroy removes that pending task.
 */
package com.prilaNix.calendar_alarm_clock.Alarm_Clock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.prilaNix.calendar_alarm_clock.AlarmSettingValues;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.prilaNix.calendar_alarm_clock.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;

import net.grandcentrix.tray.AppPreferences;

public class ForegroundNotificationService extends Service {

    /**
     * Holds the auto-stop task; onDestroy clears all its callbacks, so a service already ended by
     * close or snooze does not run the task afterwards.
     */
    private final Handler stopdelayed = new Handler();

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //a negative index marks a snoozed alarm
        boolean snoozed = false;

        Bundle bundle = intent.getExtras();
        String event = null;
        if (bundle != null) {
            event = bundle.getString("event");
        }

        // The intent must carry the event as JSON under "event"; everything below calls methods on
        // ce.
        CalendarEvent ce = new Gson().fromJson(event, CalendarEvent.class);
        int remind_no = 0;
        if (bundle != null) {
            remind_no = bundle.getInt("index", 0);
        }
        // Keeps the raw, possibly negative index for AlarmActivate, while remind_no is decoded
        // below.
        final int index = remind_no;

        AlarmSettingValues values = ce.getAlarmSettings(getApplicationContext());

        if(remind_no < 0){
            snoozed = true;
            // Decodes the snooze form: index -1 becomes reminder 0, and -3 becomes reminder 2.
            remind_no = -(remind_no+1);
        }
        if (snoozed) {
            try {
                NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Clears the notification posted under the reminder's code minus one; a failure is
                // only logged, so the alarm still fires.
                mNotificationManager.cancel(ce.getCode(remind_no)-1);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }
        }

        NotificationManager mNotificationManager;

        try {
            Intent loadEvents = new Intent();
            loadEvents.putExtra("notify", true);
            loadEvents.setAction("com.example.calendar.UPDATE_LIST");
            // Asks receivers of UPDATE_LIST to reload events; any failure is ignored, so the alarm
            // still fires.
            sendBroadcast(loadEvents);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 on. Registering an id that already exists leaves the
        // user's settings in place and only updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String ALARM_CHANNEL_ID = "not_alarm";
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.channel_alarm_goes_off);
            // The user-visible description of the channel.
            String description = getString(R.string.notification_channel_alarm_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mNotificationChannel = new NotificationChannel(ALARM_CHANNEL_ID, name, importance);
            mNotificationChannel.setDescription(description);
            mNotificationChannel.enableLights(true);
            mNotificationChannel.setLightColor(Color.RED);
            mNotificationChannel.setVibrationPattern(null);
            mNotificationChannel.enableVibration(true);
            // The channel itself is silent because AudioPlay plays the alarm sound on the alarm
            // stream.
            mNotificationChannel.setSound(null, null);
            // Register the channel with the system.
            mNotificationManager.createNotificationChannel(mNotificationChannel);
        }

        // Tapping the notification or its full-screen launch opens AlarmActivate with the raw
        // index.
        Intent intent1 = new Intent(this, AlarmActivate.class);
        intent1.putExtra("event", event);
        intent1.putExtra("index", index);
        intent1.putExtra("alarm", true);

        Intent intent2 = new Intent(this, AlarmActivate.class);
        intent2.putExtra("event", event);
        intent2.putExtra("index", index);
        intent2.putExtra("content", true);
        intent2.putExtra("alarm", true);

        PendingIntent pendingIntent1 = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // same request code, so this updates the extras of pendingIntent1
        PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intent3 = new Intent(this, CancelNotification.class);
        // One intent serves as both the close action and the delete intent below.
        PendingIntent pendingIntent3 = PendingIntent.getService(this, 0, intent3, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        Intent intent5 = new Intent(this, SnoozeNotification.class);
        intent5.putExtra("event", event);
        // Receives the decoded reminder number, not the raw index given to AlarmActivate.
        intent5.putExtra("index", remind_no);
        PendingIntent pendingIntent5 = PendingIntent.getService(this, 0, intent5, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AppPreferences prefs = new AppPreferences(this);
        // A reminder whose value equals the "def_rem" preference gets no counter text. The default
        // of -1 leaves the counter shown when that preference is unset.
        boolean is_default_remind = ce.getReminderList().get(remind_no) == prefs.getInt("def_rem", -1);
        // The count leaves out entry 0, the event start. For example, reminder 2 in a list of 4
        // reads " 2 <from> 3".
        String remind_txt = " " + remind_no + " " + getString(R.string.alarm_event_from) + " " + (ce.getReminderList().size()-1);
        // Reminder 0 uses the event-begin text; every other reminder uses the reminder text, plus
        // the counter unless it is the default reminder.
        String longText = remind_no == 0?getString(R.string.alarm_event_begin):
                getString(R.string.alarm_event_remind) + (is_default_remind?"":remind_txt);
        if(snoozed){
            longText = "(" + getString(R.string.large_snooze) + ") " + longText;
        }

        SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(this);
        int snoozeMinutes1 = Integer.parseInt(prefs1.getString("snooze_duration", "10"));
        // A stored "snooze_def" array replaces the whole list. Otherwise, the first choice is the
        // user's snooze_duration (10 by default). Only entry 0 is used here, for the snooze label
        // and the auto-snooze delay.
        String json = prefs.getString("snooze_def", new Gson().toJson(new int[]{snoozeMinutes1, 5, 10, 20, 30, 60, 180}));
        int[] snoozeDef = new Gson().fromJson(json, int[].class);

        NotificationCompat.Builder notification =
                new NotificationCompat.Builder(getApplicationContext(), "not_alarm")
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .addAction(0, getString(R.string.alarm_close), pendingIntent3)
                .addAction(0, getString(R.string.large_snooze) + " (" + Tools.getReminderTxtFromMinutesShort(snoozeDef[0], this) + ")", pendingIntent5)
                .setOngoing(true)
                .setContentText(longText)
                .setWhen(System.currentTimeMillis())
                .setGroup("Event Start Alarm")
                .setSmallIcon(R.drawable.ic_app)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent1)
                .setContentTitle(ce.getTitle())
                .setFullScreenIntent(pendingIntent1, true);

        // Swiping the notification away ends the alarm just like the close action.
        notification.setDeleteIntent(pendingIntent3);
        // From Lollipop on, a transparent icon tinted with the alert color is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.setSmallIcon(R.drawable.ic_app_trans);
            notification.setColor(getResources().getColor(R.color.colorAlert));
        } else {
            notification.setSmallIcon(R.drawable.ic_app);
        }

        // Uses reminder 0's code, so every reminder of the event shares one foreground
        // notification id.
        final int foreNotificationId = ce.getCode(0);
        final Notification foreNotification = notification.build();
        // The sound starts first; playAudio returns at once if an alarm is already playing.
        AudioPlay.playAudio(this, values);
        startForeground(foreNotificationId, foreNotification);

        final int remindForHandler = remind_no;
        // For example, a duration of 60 posts the task to run after 60000 ms.
        if (values.getDurationSeconds() != 0) {    //if autostop has been assigned
            final int finalMinutes = snoozeDef[0];
            stopdelayed.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AudioPlay.stopAudio();
                        stopForeground(true);
                        stopSelf();
                        Intent cancelRunningActivities = new Intent();
                        cancelRunningActivities.setAction("CANCEL_RUNNING_ALARM_SCREEN");
                        sendBroadcast(cancelRunningActivities);

                        // "auto_snooze" defaults to on. With the default limit of 3, an event
                        // snoozed 0, 1 or 2 times is rescheduled, and at 3 the next-snooze text is
                        // cleared and the event is reported as missed.
                        if(prefs.getBoolean("auto_snooze", true)){
                            if(ce.getSnoozeNum() >= prefs.getInt("max_snooze", 3)) {
                                prefs.put("next_snooze", "");
                                Tools.eventMissedNotification(getApplicationContext(), ce);
                            } else {
                                ce.increaseSnoozeNum();
                                // With snoozeDef[0] = 10, the new alarm fires 600000 ms from now.
                                Date snoozeDate = new Date(Calendar.getInstance().getTimeInMillis() + 1000*60*finalMinutes);
                                Tools.snoozeNotification(getApplicationContext(), ce, remindForHandler, snoozeDate, true);
                            }
                        } else{
                            Tools.eventMissedNotification(getApplicationContext(), ce);
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }
            }, values.getDurationSeconds() * 1000);    // delay x sec. before the alarm is stopped
        }

        // The system does not restart this service after killing it; a new alarm intent starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopdelayed.removeCallbacksAndMessages(null);
    }


}
