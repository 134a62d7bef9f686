/*
 * Rings an alarm as a foreground service. Each start decodes an AlarmEvent from the "alarmEvent"
 * JSON extra, sets up a high-importance silent notification channel, and builds the ringing
 * notification with full-screen, dismiss and snooze PendingIntents. It then starts the audio
 * through AudioPlay and moves itself to the foreground under the alarm id. A start whose action is
 * "SNOOZE_ALARM" instead reschedules the alarm and stops the service. The instance keeps the last
 * alarmEvent and snoozeMinutes between starts, and its Handler carries one optional timeout that
 * stops the ring and then either auto-snoozes or dismisses the alarm.
 */
package com.prilaNix.calendar_alarm_clock.Alarm;

import android.app.KeyguardManager;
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
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.prilaNix.calendar_alarm_clock.AlarmClock.AlarmActivate;
import com.prilaNix.calendar_alarm_clock.AlarmClock.AlarmLockScreen;
import com.prilaNix.calendar_alarm_clock.AlarmClock.CancelNotification;
import com.prilaNix.calendar_alarm_clock.Alarm_Clock.AudioPlay;
import com.prilaNix.calendar_alarm_clock.AlarmSettingValues;
import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.prilaNix.calendar_alarm_clock.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import net.grandcentrix.tray.AppPreferences;

import java.util.Calendar;
import java.util.TimeZone;

public class ForegroundNotificationServiceAlarm extends Service {
    /**
     * Last alarm decoded from a start intent; it is kept across starts, so a later start without a
     * readable extra rings this same alarm again.
     */
    public AlarmEvent alarmEvent;

    /**
     * Runs the ring timeout on the thread that created the service; onDestroy and each new ring
     * clear its queue.
     */
    public final Handler handler = new Handler();
    /**
     * Snooze length in minutes, set at the last ring; both the snooze action and the auto-snooze
     * timeout add it to the current time.
     */
    public int snoozeMinutes;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending timeout so it cannot stop audio or reschedule the alarm after the
        // service is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The snooze action snoozes the alarm its notification was posted for (its extra) by the
        // snoozeMinutes this instance kept from the ring.
        if(intent != null && intent.getAction() != null)
        {
            String action = intent.getAction();
            if("SNOOZE_ALARM".equals(action)){
                //set the snooze from alarmEvent
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                // Example: with snoozeMinutes 10 the alarm is set 600000 ms from now; the long
                // literal makes the product a long.
                calendar.setTimeInMillis(calendar.getTimeInMillis() + snoozeMinutes * 60000L);
                // The alarm is decoded from this intent's own extra rather than the field, and it
                // is scheduled with false as the last argument, where the timeout path passes
                // true.
                Tools.scheduleAlarm(getApplicationContext(), new Gson().fromJson(intent.getStringExtra("alarmEvent"), AlarmEvent.class), calendar.getTime(), false);
                // Audio stops first; removing the foreground state then also removes the ringing
                // notification.
                AudioPlay.stopAudio();
                stopSelf();
                stopForeground(true);

                return Service.START_NOT_STICKY;

            }
        }

        String msg = null;
        try {
            // A null intent or missing extras throws here and is caught, which leaves msg null.
            msg = intent.getExtras().getString("alarmEvent");
        }catch(Exception e) {
            e.printStackTrace();
        }
        if(msg != null) {
            alarmEvent = new Gson().fromJson(msg, AlarmEvent.class);
        }

        // There is nothing to ring when neither this start nor an earlier one supplied an alarm.
        if(alarmEvent == null)
        {
            return Service.START_NOT_STICKY;
        }

        AlarmSettingValues alarmValues = alarmEvent.getAlarmValues();
        if(alarmValues == null)
        {
            // An alarm without settings gets defaults, which are saved back so later reads of the
            // event find them.
            alarmValues = new AlarmSettingValues(getApplicationContext(), false);
            alarmEvent.setAlarmValues(alarmValues);
            alarmEvent.save(getApplicationContext());
        }

        final AppPreferences storage = new AppPreferences(this);
        // Any nonzero snooze count marks this ring as a snooze, which adds a label to the
        // notification and runs the clean-up below.
        final boolean isSnooze = alarmEvent.getSnoozeNum() != 0;

        if(isSnooze)
        {
            try {
                // Clears the stored next snooze, refreshes the main screen if it is open, and
                // cancels the notification under alarmId - 1. Failures are only recorded, so the
                // ring still goes ahead.
                storage.put("next_snooze", "");

                if (MainActivity.instance() != null)
                    MainActivity.instance().refreshNextSnooze();
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(alarmEvent.getAlarmId() - 1);
            }catch(Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

        }

        //Must setup the notification channel because this is the ringing of the alarm on the foreground service
        int importance;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The stored channel id defaults to "not_alarm3"; while it has that value, it is deleted
        // on Android O and later and then recreated below.
        String notiChannel = storage.getString("notiChannel", "not_alarm3");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notiChannel.equals("not_alarm3"))
            notificationManager.deleteNotificationChannel(notiChannel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            //if the channel is not usable, switch to a new channel id
            if(!Tools.isChannelUsable(getApplicationContext(), notiChannel))
            {
                notificationManager.deleteNotificationChannel(notiChannel);
                // An unusable channel is deleted and "3" is appended to its id, which is stored,
                // so "not_alarm3" becomes "not_alarm33" for this ring and later ones.
                notiChannel = notiChannel + "3";
                storage.put("notiChannel", notiChannel);
            }

            //Create the alarm channel
            importance = NotificationManager.IMPORTANCE_HIGH;;
            NotificationChannel mChannel = new NotificationChannel(notiChannel, getString(R.string.alarm_ring), importance);
            mChannel.setDescription(getString(R.string.channel_descript));
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(null);
            mChannel.enableVibration(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setBypassDnd(true); //Can bypass dnd
            // The channel makes no sound because AudioPlay plays the ringtone itself.
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }

        final boolean newUser = storage.getBoolean("new_user", false);
        final boolean doubleAdsNew = storage.getBoolean("double_ads_new", true);
        final boolean doubleAdsAll = storage.getBoolean("double_ads_all", false);
        // Example: with the defaults (new_user false, double_ads_new true, double_ads_all false)
        // this is false; a new user or double_ads_all set makes it true.
        final boolean showDoubleAds = doubleAdsAll || (doubleAdsNew && newUser);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();
        // The "snooze_duration" setting is stored as a string and parsed here; a value that is not
        // a number throws NumberFormatException.
        int snoozeVal = Integer.parseInt(prefs.getString("snooze_duration", "10"));
        int[] snoozeList = {snoozeVal, 5, 10, 20, 30, 60, 180};
        String snoozeDef = storage.getString("snooze_def", gson.toJson(snoozeList));
        // The first entry of the stored "snooze_def" array wins, and the default list puts
        // snooze_duration first only when that key is missing. Example: no snooze_def and
        // snooze_duration "15" gives 15 minutes.
        snoozeVal = new Gson().fromJson(snoozeDef, int[].class)[0];
        snoozeMinutes = snoozeVal;

        Intent lockScreen = new Intent(this, AlarmLockScreen.class);
        lockScreen.putExtra("alarmEvent", new Gson().toJson(alarmEvent));
        lockScreen.putExtra("alarm", true);
        lockScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // The request code comes from the alarm id, so each alarm gets its own PendingIntent per
        // target, and FLAG_UPDATE_CURRENT refreshes its extras on a later ring.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, alarmEvent.getAlarmId() -40, lockScreen, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);


        Intent alarmActivate = new Intent(this, AlarmActivate.class);
        alarmActivate.putExtra("alarmEvent", new Gson().toJson(alarmEvent));
        alarmActivate.putExtra("alarm", true);
        alarmActivate.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, alarmEvent.getAlarmId() - 50, alarmActivate, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        Intent cancelNotification = new Intent(this, CancelNotification.class);
        // The delete intent and the dismiss action share this one PendingIntent to
        // CancelNotification.
        PendingIntent cancelNotificationPending = PendingIntent.getService(this, alarmEvent.getAlarmId() - 60, cancelNotification, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        Intent snoozeAlarm = new Intent(this, ForegroundNotificationServiceAlarm.class);
        // The intent targets this same service, and its action sends that start through the snooze
        // branch at the top of onStartCommand.
        snoozeAlarm.setAction("SNOOZE_ALARM");
        snoozeAlarm.putExtra("alarmEvent", new Gson().toJson(alarmEvent));
        PendingIntent snoozeAlarmPending = PendingIntent.getService(this, alarmEvent.getAlarmId() -70, snoozeAlarm, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);


        String message = "";
        if(isSnooze)
            message = "(" + getString(R.string.snooze) + ") ";

        long proUntil = storage.getLong("pro24", 0);
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // This is true when the stored "pro24" time is less than 24 hours before now, or later
        // than now. Example: a time 30 hours ago gives 30, so false; the default 0 gives a huge
        // value, so false.
        boolean isPro = ((currentTime - proUntil)/(60*60*1000) < 24);
        isPro = isPro || storage.getBoolean("pro", false) || storage.getBoolean("sub", false);

        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // The lock screen activity becomes the full-screen target only on Android O and later, for
        // non-pro users, when double ads apply and the keyguard is secure; otherwise AlarmActivate
        // opens.
        boolean lockShow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isPro && showDoubleAds && myKM.isKeyguardSecure();

        PendingIntent fullScreenActivity = contentPendingIntent;
        if(lockShow)
            fullScreenActivity = fullScreenPendingIntent;

        // The title comes from the alarm, and the text is either the snooze label or empty.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notiChannel)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setCategory("alarm")
                .setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(contentPendingIntent)
                .setContentTitle(alarmEvent.getDisplayTitle(getApplicationContext()))
                .setContentText(message)
                .setFullScreenIntent(fullScreenActivity, true)
                .setDeleteIntent(cancelNotificationPending);

        // Replaces the launcher icon that the chain above set.
        notificationBuilder.setSmallIcon(R.drawable.ic_alarm_white);

        notificationBuilder.setColor(getResources().getColor(R.color.colorPrimary));

        notificationBuilder.addAction(0, getString(R.string.dismiss), cancelNotificationPending);
        // The snooze button label shows snoozeMinutes in short form through Tools.
        notificationBuilder.addAction(0, getString(R.string.snooze) + " (" + Tools.getReminderTxtFromMinutesShort(snoozeMinutes, this) + ")", snoozeAlarmPending);

        // Audio starts with this alarm's settings before the service enters the foreground.
        AudioPlay.playAudio(this, alarmValues);

        final Notification notification = notificationBuilder.build();

        // The alarm id also serves as the id of the ringing notification.
        startForeground(alarmEvent.getAlarmId(), notification);

        // The timeout of an alarm this ring replaces must not end it.
        handler.removeCallbacksAndMessages(null);
        // A duration of 0 schedules no timeout, so the alarm rings until the user acts.
        if(alarmValues.getDurationSeconds() != 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Stops the ring in the same order as the snooze action, then closes any
                        // open alarm screens and cancels the full-screen PendingIntent.
                        AudioPlay.stopAudio();

                        stopForeground(true);
                        stopSelf();

                        if(AlarmLockScreen.getInstance() != null)
                            AlarmLockScreen.getInstance().finish();
                        if(AlarmActivate.getInstance() != null)
                            AlarmActivate.getInstance().finish();
                        notification.fullScreenIntent.cancel();

                        Intent cancel = new Intent();
                        cancel.setAction("CANCEL_RUNNING_ALARM_SCREEN");
                        // The broadcast lets receivers elsewhere close their running alarm screens
                        // too.
                        sendBroadcast(cancel);

                        // Auto-snooze defaults to on, and once the snooze count reaches max_snooze
                        // (default 3) the alarm is dismissed instead. Example: snoozeNum 3 with
                        // the defaults dismisses, while snoozeNum 2 snoozes again.
                        if (storage.getBoolean("auto_snooze", true)) {
                            if (alarmEvent.getSnoozeNum() >= storage.getInt("max_snooze", 3)) {
                                storage.put("next_snooze", "");
                                Tools.dismissAlarm(getApplicationContext(), alarmEvent);
                            } else {
                                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                                // Reads this instance's snoozeMinutes through the static accessor,
                                // so the timeout uses the value set at this ring.
                                calendar.setTimeInMillis(calendar.getTimeInMillis() + getSnoozeMinutes(ForegroundNotificationServiceAlarm.this) * 60000L);
                                Tools.scheduleAlarm(getApplicationContext(), alarmEvent, calendar.getTime(), true);
                            }
                        } else {
                            Tools.dismissAlarm(getApplicationContext(), alarmEvent);
                        }
                    }catch(Exception e)
                    {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }, (alarmValues.getDurationSeconds() + 2) * 1000L);
        }

        // With START_NOT_STICKY, the system does not restart a killed service unless new start
        // intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // This is a start-only service, and binding returns no interface.
        return null;
    }

    /**
     * Returns the given instance's snoozeMinutes, which stays 0 until a ring on that instance sets
     * it.
     */
    public static int getSnoozeMinutes(ForegroundNotificationServiceAlarm foregroundNotificationService) {
        return foregroundNotificationService.snoozeMinutes;
    }
}
