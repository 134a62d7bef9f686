/*
 * Receives scheduled alarm broadcasts and decides whether anything should ring. Each broadcast
 * first closes any open alarm screen, starts alarm rescheduling and calendar sync on their own
 * threads, asks for the remote ad flags, and may queue an event refresh. If the app is active, an
 * active "alarmEvent" JSON extra goes to ForegroundNotificationServiceAlarm. Otherwise an "event"
 * JSON extra is treated as a calendar reminder: it is checked against the calendar and handed to
 * startAlarm. startAlarm either starts ForegroundNotificationService or, during a call, vibrates
 * and snoozes instead.
 */
package com.prilaNix.calendar_alarm_clock.AlarmClock;

import net.grandcentrix.tray.AppPreferences;

import scheduling.WorkerHelper;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.prilaNix.calendar_alarm_clock.Alarm.AlarmEvent;
import com.prilaNix.calendar_alarm_clock.Alarm.ForegroundNotificationServiceAlarm;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarService;
import com.prilaNix.calendar_alarm_clock.Processing.RefreshEventsReceiver;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {

    public AlarmReceiver() {
    }

    /**
     * Runs on a worker thread started by onReceive; any failure is printed and swallowed, so the
     * thread ends quietly.
     */
    public static void rescheduleAlarms(Context ctx) {
        try {
            Tools.rescheduleAll(ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on its own thread like rescheduleAlarms, with no ordering against it or against the
     * rest of onReceive.
     */
    public static void refreshCalendars(Context ctx) {
        try {
            CalendarService.syncCalendars(ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get() returns at once and applyAdSettings runs later on completion, possibly after onReceive
     * has returned.
     */
    public final void loadAdSettings(Context ctx) {

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        try{
            db.collection("booleans")
                    .document("ads")
                    .get()
                    .addOnCompleteListener(task -> applyAdSettings(ctx, task));
        }catch (Exception e){e.printStackTrace();}

    }

    // Stores the remote ad flags once the settings document has been loaded
    public static void applyAdSettings(Context ctx,Task<DocumentSnapshot> task){
        if (task.isSuccessful()) {
            DocumentSnapshot document = task.getResult();
            if (document.exists()) {
                try{
                    // Mapping of the stored number: 0 sets double_ads_all only, 1 sets
                    // double_ads_new only, and any other value sets both to false. A missing field
                    // leaves earlier values in place, and a non-Long value throws and is only
                    // logged.
                    Long doubleAds = (Long)document.get("double_ads");
                    if(doubleAds != null) {

                        AppPreferences ds = new AppPreferences(ctx);
                        boolean double_ads_all = doubleAds == 0;
                        boolean double_ads_new = doubleAds == 1;

                        ds.put("double_ads_new",double_ads_new);
                        ds.put("double_ads_all",double_ads_all);

                    }
                }catch (Exception e){e.printStackTrace();}
            }
        }
    }

    /**
     * index is the decoded non-negative reminder index. During a call nothing rings: the phone
     * vibrates for 1200 ms and the reminder is snoozed to now + 5 * 60000 ms, that is five minutes
     * later.
     */
    public final void startAlarm(Context context,Intent intent,CalendarEvent event,int index){

        if (Tools.isInCall(context)) {
            Log.i("ALARM", "Snoozing because of Call ...");

            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(1200, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(1200);
            }

            Tools.snoozeNotification(context,event,index,new Date(Calendar.getInstance().getTimeInMillis()+5*60000),true);
        } else {

            Log.i("ALARM", "Starting Alarm ...");
            InterstitialAdHelper.preload(context);

            // From Android O a service started from the background must be started as a foreground
            // service, which then has to call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                ContextCompat.startForegroundService(context, intent);

            } else {
                context.startService(intent);
            }
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("ALARM","Alarm received");

        AppPreferences ds = new AppPreferences(context);

        try{

            // Closes an alarm screen still open from an earlier alarm before this one is handled.
            if(AlarmLockScreen.getInstance() != null) AlarmLockScreen.getInstance().cancelAlarm();

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Both threads run alongside the rest of onReceive, so an alarm may start before
        // rescheduling or syncing has finished.
        new Thread(() -> rescheduleAlarms(context)).start();

        new Thread(() -> refreshCalendars(context)).start();

        loadAdSettings(context);

        // "update" counts as true when it has never been stored.
        if (ds.getBoolean("update", true)) {
            try {

                WorkerHelper workerHelper = new WorkerHelper(context);
                workerHelper.enqueue("events");

                Intent restart = new Intent(context, RefreshEventsReceiver.class);
                context.sendBroadcast(restart);

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // If extras is null, the getString call below throws inside the try, alarmEvent stays
        // null, and the reminder branch then sees a null event and returns.
        BaseBundle extras = intent.getExtras();
        // This check comes after the background work, so rescheduling and syncing run even when
        // alarms are switched off.
        if (!ds.getBoolean("is_active", true)) return;

        AlarmEvent alarmEvent = null;
        try {
            String alarmEventJs = extras.getString("alarmEvent", null);
            Gson gson = new Gson();
            if (alarmEventJs != null) {
                alarmEvent = gson.fromJson(alarmEventJs, AlarmEvent.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Check if we have alarm ...
        if (alarmEvent != null && alarmEvent.isActive()) {
            // A due check that fails returns early only when the snooze count is 0, so an alarm
            // that was already snoozed rings regardless of getStateOn.
            Log.i("ALARM","Type: Alarm");

            //Check for ringing
            if(!alarmEvent.getStateOn(Calendar.getInstance()).first && alarmEvent.getSnoozeNum() == 0) return;

            Intent alarmIntent = new Intent(context, ForegroundNotificationServiceAlarm.class);

            Gson gson = new Gson();
            String json = gson.toJson(alarmEvent);
            alarmIntent.putExtra("alarmEvent", json);
            InterstitialAdHelper.preload(context);

            // The JSON extra was built before this call, so the service receives the event exactly
            // as it was decoded.
            if(alarmEvent.isNonRepeating()){

                alarmEvent.disable(context);
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                ContextCompat.startForegroundService(context, alarmIntent);

            } else {
                context.startService(alarmIntent);
            }

            return;
        } else {

            // dnd_mode defaults to true: while Do Not Disturb is on (zen_mode not 0) calendar
            // reminders are dropped. A missing setting is only logged, and processing goes on.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            try {
                if(sharedPref.getBoolean("dnd_mode",true)){
                    if(Settings.Global.getInt(context.getContentResolver(), "zen_mode") != 0) return;
                }

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            String eventJson = extras != null ? extras.getString("event") : null;

            CalendarEvent event = null;
            try {
                Gson gson = new Gson();
                // Gson returns null for a null string, so a missing "event" extra ends at the
                // corrupt check below.
                event = gson.fromJson(eventJson,CalendarEvent.class);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            //Check event corrupt ...
            if(event == null) return;

            // reloadEvent can return null or an event that still needs a refresh; both cases end
            // in the "Corrupted" log.
            if(event.needsRefresh()){

                event = Tools.reloadEvent(eventJson,context);
            }

            if(event != null && !event.needsRefresh()){



                int index;
                boolean snoozed = false;

                // event is reassigned above and so is not effectively final; this copy is what the
                // anonymous listener captures.
                CalendarEvent finalEvent = event;

                // Snoozed alarms carry negative indices: -1 becomes index_n 0 and -3 becomes 2,
                // while 2 stays 2. The service intent gets the raw index and startAlarm gets
                // index_n.
                index = extras != null ? extras.getInt("index", 0) : 0;

                if(index < 0){
                    snoozed = true;
                }
                //Negative indices mark snoozed alarms
                int index_n = snoozed ? -(index+1): index;

                Log.i("ALARM",snoozed ? "Snooze Alarm" : "No Snooze Alarm");
                try {

                    Log.i("ALARM","Type: Event");

                    Intent intentService = new Intent(context, ForegroundNotificationService.class);
                    Gson gson = new Gson();
                    String json = gson.toJson(event);
                    intentService.putExtra("event", json);
                    intentService.putExtra("index", index);

                    // Without calendar permission the event can't be checked, so it rings
                    // directly. Snoozed alarms also skip the check.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                        //Check event still exists ...
                        if(snoozed) startAlarm(context,intentService,event,index_n);
                        else
                        {
                            boolean exists = false;
                            try {
                                // The event is looked up by ID and reminder start and then matched
                                // for this reminder index. Any exception counts as "not found" and
                                // leads to the fallback load.
                                CalendarEvent found = CalendarService.findEvent(event.getEventID(), event.getReminderBeginMillis(), context);
                                if(found != null)
                                    exists = Tools.matchesEvent(event,found,index_n);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (exists) startAlarm(context,intentService,event,index_n);
                            else{

                                int i = index_n;
                                // Fallback full load. The callback runs later, possibly after
                                // onReceive has returned, and rings only if the event is in the
                                // result and its reminder is active; otherwise nothing rings.
                                CalendarService.readCalendar(context, 5, 0, true, 0L, new CalendarService.RefreshCalendarListener() {
                                    @Override
                                    public void OnNewEventAdded(ArrayList<CalendarEvent> result) { }

                                    @Override
                                    public void OnRefreshFinish(ArrayList<CalendarEvent> result,boolean fromCache) {

                                        if(Tools.eventPartOfList(result, finalEvent.getCode(i))
                                                && finalEvent.active(context, i)) {
                                            startAlarm(context,intentService,finalEvent,i);
                                        }
                                    }
                                });
                            }
                        }
                    } else startAlarm(context,intentService,event,index_n);


                }  catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            } else{
                // Reached when the reload returned null or an event that still needs a refresh.
                Log.i("ALARM","Type: Event, Corrupted");
            }

        }

    }
}
