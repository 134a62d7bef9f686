/*
 * Posts and tracks ringing alarm notifications for calendar reminders. onStartCommand either
 * handles a CANCEL_NOTIFICATION action or decodes the "event" JSON and index. In the second case
 * it prepares the notification channel, builds pending intents for the alarm screens, dismiss and
 * snooze, starts the audio and makes the notification foreground. The notifications and events
 * maps hold every alarm still showing. cancelNotificationById removes one alarm and hands the
 * foreground slot and audio to a remaining one, or stops the service. An optional handler timeout
 * cancels an unanswered alarm and then either auto-snoozes it or posts a missed notification.
 */
package com.prilaNix.calendar_alarm_clock.AlarmClock;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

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
import android.os.BaseBundle;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.prilaNix.calendar_alarm_clock.AlarmSettingValues;
import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.R;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import com.prilaNix.calendar_alarm_clock.Alarm_Clock.AudioPlay;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;

import net.grandcentrix.tray.AppPreferences;

/**
 * Foreground service that shows one alarm notification per event, keyed by getCode(0).
 * Several alarms can be tracked at once, but only one is foreground and playing at a time.
 */
public class ForegroundNotificationService extends Service {
    /**
     * Hands bound clients the running instance, so they can read its fields, for example through
     * getEvent.
     */
    public class LocalBinder extends Binder {
        public ForegroundNotificationService getService() {
            return ForegroundNotificationService.this;
        }
    }
    /**
     * Created when the system builds the service on the main thread, so the timeouts run on the
     * same thread as onStartCommand and touch the maps from that thread.
     */
    public final Handler handler = new Handler();
    /**
     * Holds the most recently decoded event; each start command overwrites it.
     */
    public CalendarEvent event = null;
    public int pendingCount = 0;
    /**
     * The timeout compares its own Notification by identity with the entry stored here to tell
     * whether it is still current.
     */
    public HashMap<Integer,Notification> notifications = new HashMap<>();
    public HashMap<Integer,CalendarEvent> events = new HashMap<>();
    public ForegroundNotificationService() { }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * last_alarm is taken before removal. Example: with alarms A and B, cancelling A stops the
     * audio, cancels B's posted copy and its full-screen intent, restarts audio with B's settings
     * and makes B foreground again. With one alarm, or an empty map, the service stops.
     */
    public void cancelNotificationById(int id){

        NotificationManager manager = getSystemService(NotificationManager.class);

        boolean last_alarm = notifications.size() == 1;

        //Cancel notification
        manager.cancel(id);
        notifications.remove(id);

        AudioPlay.stopAudio();

        if(!notifications.isEmpty() && !last_alarm){

            // HashMap key order is not defined, so any remaining alarm may be the one that takes
            // over.
            int next_notification = notifications.keySet().stream().findFirst().get();
            CalendarEvent next_event = events.get(next_notification);

            try {
                // A cancelled PendingIntent can no longer be sent, so re-posting B through
                // startForeground does not launch its full-screen screen again.
                manager.cancel(next_notification);
                notifications.get(next_notification).fullScreenIntent.cancel();
            }catch (Exception e){
                e.printStackTrace();
            }

            if(next_event != null) AudioPlay.playAudio(this,next_event.getAlarmSettings(this));
            //Set new foreground notification
            startForeground(next_notification,notifications.get(next_notification));


        } else{

            stopForeground(true);  // Remove the foreground notification
            stopSelf();
        }




    }

    @Override
    public void onDestroy() {

        // Every notification still tracked is cleared, and pending timeouts are removed so none
        // runs after destruction.
        if(!notifications.isEmpty()){
            NotificationManager manager = getSystemService(NotificationManager.class);
            notifications.forEach((id ,notification) -> cancelNotificationEntry(manager, id, notification));

        }
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The cancel action returns before any event is parsed; START_NOT_STICKY keeps the system
        // from re-creating the service for it.
        if(intent != null && intent.getAction() != null){
            if("CANCEL_NOTIFICATION".equals(intent.getAction())){
                int id = intent.getIntExtra("notificationId",-1);
                if(id != -1) cancelNotificationById(id);
                return START_NOT_STICKY;
            }
        }

        AppPreferences ds = new AppPreferences(this);
        BaseBundle extras = intent != null ? intent.getExtras() : null;
        String calEventJs = extras != null ? extras.getString("event") : null;

        try {
            Gson gson = new Gson();
            event = gson.fromJson(calEventJs,CalendarEvent.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached on a missing extra or unreadable JSON.
        if(event==null) {
            stopForeground(true);  // Remove the foreground notification
            stopSelf();
            return START_NOT_STICKY;
        }

        int index = extras != null ? extras.getInt("index",0) : 0;
        AlarmSettingValues settings = event.getAlarmSettings(getApplicationContext());

        boolean snoozed = false;
        if(index < 0){
            snoozed = true;
        }
        //Negative indices mark snoozed alarms
        int index_n = snoozed ? -(index+1): index;

        if(snoozed){
            try{
                // For a snoozed alarm the stored next snooze is cleared, the main screen is
                // refreshed if open, and the notification whose id is one below this reminder's
                // code is cancelled.
                ds.put("next_snooze", "");
                if(MainActivity.instance() != null) MainActivity.instance().refreshNextSnooze();
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(event.getCode(index_n)-1);
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

        try {
            Intent intent_update = new Intent();
            intent_update.putExtra("notify", true);
            intent_update.setAction("com.example.calendar.UPDATE_LIST");
            sendBroadcast(intent_update);

        }  catch (Exception e) {
            e.printStackTrace();
        }


        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel id is kept in preferences. On O+ the default id is deleted here; if the
        // channel is then reported unusable, "3" is appended, for example "not_alarm3" becomes
        // "not_alarm33", and the new id is stored for later runs.
        String notiChannel_id = ds.getString("notiChannel","not_alarm3");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notiChannel_id.equals("not_alarm3")) notificationManager.deleteNotificationChannel(notiChannel_id);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(!Tools.isChannelUsable(getApplicationContext(),notiChannel_id)){

                //Clean up first !
                notificationManager.deleteNotificationChannel(notiChannel_id);
                notiChannel_id += "3";
                ds.put("notiChannel",notiChannel_id);
            }


            // Creating a channel whose id already exists only updates some properties, such as its
            // name and description.
            final NotificationChannel notificationChannel = new NotificationChannel(notiChannel_id,getString(R.string.notification_alarm), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(getString(R.string.alarm_notification_descr));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // The channel has no sound because AudioPlay plays the alarm itself.
            notificationChannel.setVibrationPattern(null);
            notificationChannel.enableVibration(true);
            //Set notification visible on Lockscreen
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationChannel.setBypassDnd(true);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        boolean new_user = ds.getBoolean("new_user",false);
        boolean double_ads_new = ds.getBoolean("double_ads_new",true);
        boolean double_ads_all = ds.getBoolean("double_ads_all",false);
        // Defaults are new=true and all=false, so for a new user with no stored flags double_ads
        // is true.
        boolean double_ads = double_ads_all || (double_ads_new && new_user);


        // Only the first entry is taken from the "snooze_duration" preference; a non-numeric value
        // throws here. An array stored under "snooze_def" takes precedence, and its first entry is
        // the default snooze length. Example: preference "15" and no stored array gives 15
        // minutes.
        int[] snooze_def = { 10,5,10,20,30,60,180 };

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        Gson gson = new Gson();
        snooze_def[0] = Integer.parseInt((sharedPref.getString("snooze_duration","10")));

        String snooze_json_def = ds.getString("snooze_def", gson.toJson(snooze_def));
        int default_min_snooze = (gson.fromJson(snooze_json_def, int[].class))[0];


        //Alarm activity intent
        Intent activityIntent = new Intent(this, AlarmLockScreen.class);
        activityIntent.putExtra("event", calEventJs);
        activityIntent.putExtra("index", index);
        activityIntent.putExtra("alarm", true);

        activityIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        // Offsets of -40, -50, -60 and -70 from getCode(0) keep this alarm's four PendingIntents
        // apart. FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same code.
        PendingIntent pActivityIntent = PendingIntent.getActivity(this, event.getCode(0) - 40, activityIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        Intent activateIntent = new Intent(this, AlarmActivate.class);
        activateIntent.putExtra("event", calEventJs);
        activateIntent.putExtra("index", index);
        activateIntent.putExtra("alarm", true);

        activateIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pActivateIntent = PendingIntent.getActivity(this, event.getCode(0) - 50, activateIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent(this, ForegroundNotificationService.class);
        deleteIntent.setAction("CANCEL_NOTIFICATION");
        // Dismissing or swiping the notification comes back to this service through the
        // CANCEL_NOTIFICATION path.
        deleteIntent.putExtra("notificationId", event.getCode(0));

        PendingIntent pdeleteIntent = PendingIntent.getService(this, event.getCode(0) - 60, deleteIntent,Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        Intent snoozeIntent = new Intent(this, SnoozeNotification.class);
        snoozeIntent.putExtra("event", calEventJs);
        // The snooze service gets the decoded index_n, while both activity intents get the raw,
        // possibly negative, index.
        snoozeIntent.putExtra("index", index_n);
        snoozeIntent.putExtra("s_minutes", default_min_snooze);

        PendingIntent pSnoozeIntent = PendingIntent.getService(this, event.getCode(0) - 70 , snoozeIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        boolean default_reminder;
        // True when this reminder's minutes equal the stored "def_rem". An index out of range or
        // any other failure gives false and is recorded.
        try{ default_reminder =  event.getReminderList().get(index_n) == ds.getInt("def_rem", -1); }catch (Exception e){ default_reminder = false;FirebaseCrashlytics.getInstance().recordException(e);}


        String message;
        String mTitle;

        // Example: index_n 2 with four reminders and no default match gives the alarm title
        // followed by "2", the "from" word and "3".
        if(index_n == 0) {

            mTitle = getString(R.string.reminder);

        }
        else {
            mTitle = getString(R.string.noti_alarm_title) +
                "" + (default_reminder ? "" :" " + index_n + " " + getString(R.string.from_n) + " " + (event.getReminderList().size()-1));
        }

        if(!snoozed) {
           message = mTitle;
        }
        else {
           message = "(" + getString(R.string.snooze) + ") " + mTitle;
        }

        long now = Calendar.getInstance().getTimeInMillis();

        // "pro24" holds a timestamp. It is treated as active for 24 hours: set 30 hours ago it
        // gives sub_hours 30 and false, and when never set (0) it is far in the past.
        long last_pro = ds.getLong("pro24",0);
        long sub_hours = (now - last_pro) / (1000*60*60);
        boolean sub24 = sub_hours < 24;

        boolean pro = ds.getBoolean("pro",false) || ds.getBoolean("sub",false) || sub24;

        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);


        // The full-screen target is AlarmLockScreen only on O+ for non-pro users with double_ads
        // and a secure keyguard; in every other case it is AlarmActivate.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(),notiChannel_id)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(2131755011)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pActivateIntent)
                .setContentTitle(event.getTitle())
                .setContentText(message)
                .setFullScreenIntent( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !pro && double_ads && myKM.isKeyguardSecure() ? pActivityIntent : pActivateIntent, true)
                .setDeleteIntent(pdeleteIntent);

        mBuilder.setSmallIcon(R.drawable.ic_stat_kumomemo32);
        // Set color of the notification icon
        mBuilder.setColor(getResources().getColor(R.color.light_gray));

        mBuilder.addAction(0,getString(R.string.alarm_delete),pdeleteIntent);

        mBuilder.addAction(0,getString(R.string.snooze) + " ("+ Tools.getReminderTxtFromMinutesShort(default_min_snooze,this) + ")",pSnoozeIntent);

        // Sound starts before the notification is posted and keeps playing until stopped through
        // AudioPlay.
        AudioPlay.playAudio(this,settings);

        // Build the notification
        Notification notification = mBuilder.build();



        // Start the service in the foreground with the notification
        startForeground(event.getCode(0), notification);
        // Stored after startForeground. A later start with the same code replaces both entries,
        // which the timeout's identity check then notices.
        notifications.put(event.getCode(0),notification);
        events.put(event.getCode(0),event);

        // A duration of 0 turns off the timeout. The delay is duration + 2 s, so 60 s gives 62000
        // ms.
        if(settings.getDurationSeconds() != 0){

            int finalIndex = index_n;
            // The timeout keeps its own event: a later alarm overwrites the event field.
            CalendarEvent finalEvent = event;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // An alarm already cancelled, or rung again with a newer notification, is left alone.
                    if (notifications.get(finalEvent.getCode(0)) != notification) return;

                    try{

                        // On timeout the sound, this alarm's notification, alarm screens and
                        // full-screen intent are all closed before any snooze is scheduled. A
                        // remaining alarm takes over; without one the service stops.
                        cancelNotificationById(finalEvent.getCode(0));

                        //Close open lock screen or active
                        if(AlarmLockScreen.getInstance() != null) AlarmLockScreen.getInstance().finish();
                        if(AlarmActivate.getInstance() != null) AlarmActivate.getInstance().finish();

                        //Remove full intent screen after timeout
                        notification.fullScreenIntent.cancel();

                        Intent intent_update = new Intent();
                        intent_update.setPackage("com.prilaNix.calendar_alarm_clock");
                        intent_update.setAction("CANCEL_RUNNING_ALARM_SCREEN");
                        sendBroadcast(intent_update);

                        // auto_snooze defaults to true and max_snooze to 3. Snooze counts 0, 1 and
                        // 2 are raised and snoozed to now + default_min_snooze minutes; at count 3
                        // the next snooze is cleared and a missed notification is posted.
                        if(ds.getBoolean("auto_snooze", true)){
                            if (finalEvent.getSnoozeNum() < ds.getInt("max_snooze", 3)) {

                                finalEvent.increaseSnoozeNum();
                                Date exec = new Date(Calendar.getInstance().getTimeInMillis() + default_min_snooze * 60000);
                                Tools.snoozeNotification(getApplicationContext(), finalEvent, finalIndex,exec,true);

                            } else{
                                ds.put("next_snooze", "");
                                Tools.eventMissedNotification(getApplicationContext(),finalEvent);
                            }

                        }else{
                            Tools.eventMissedNotification(getApplicationContext(),finalEvent);
                        }




                    }catch (Exception e){
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }

                }
            },(settings.getDurationSeconds()+2) * 1000L);


        }

        return START_NOT_STICKY;
    }

    /**
     * Returns null until an event has been decoded.
     */
    public static CalendarEvent getEvent(ForegroundNotificationService f){
        return f.event;
    }

    /**
     * Cancels by id only; a null id is skipped.
     */
    public static void cancelNotificationEntry(NotificationManager manager,Integer id, Notification notification) {
        if(id != null){
            manager.cancel(id);
        }
    }
    /**
     * Created with the instance and returned from every onBind.
     */
    public final IBinder binder = new ForegroundNotificationService.LocalBinder();
}
