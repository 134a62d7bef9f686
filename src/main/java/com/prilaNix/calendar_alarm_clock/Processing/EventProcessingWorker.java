/*
 * Background work that reads calendar events, turns their reminders on or off per the user's
 * preferences, schedules alarms and keeps a time-sorted list of upcoming events. doWork copies its
 * input flags into fields, may clear cached events, then has CalendarService read the calendar.
 * Each batch it delivers goes to processEvents. processEvents adjusts reminder states in
 * AppPreferences, broadcasts the sorted list when not in background, and hands future events to
 * storeEvents. storeEvents sets or cancels alarms, calls notifyNewEvent for newly set ones and
 * writes the list to TinyDB under "events". The fields are state shared across these calls and are
 * filled by doWork.
 */
package com.prilaNix.calendar_alarm_clock.Processing;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.prilaNix.calendar_alarm_clock.Alarm.AlarmEvent;
import com.prilaNix.calendar_alarm_clock.AlarmClock.AlarmDisableService;
import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import net.grandcentrix.tray.AppPreferences;

public class EventProcessingWorker extends Worker {
    public boolean firstPastFlag;
    public long rangeStart;
    public Context appContext;
    public SharedPreferences prefs;
    public boolean includePast;
    public boolean inBackground;
    public ArrayList upcomingEvents;
    public TinyDB storage;
    public boolean isActive;
    public boolean alarmByDefault;
    public boolean notifyEnabled;
    /**
     * Counts notifications posted by this worker instance. It is never reset in processEvents, so
     * at most 3 are posted per instance.
     */
    public int notificationCount = 0;
    /**
     * Titles already announced. The list is recreated at the start of each processEvents call, so
     * the title check applies within one batch.
     */
    public ArrayList notifiedEvents;
    public AppPreferences settings;
    public boolean autoActivateReminders;
    public boolean autoActivateMain;

    public int defaultReminder;

    public EventProcessingWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // A start of 0 marks a full refresh. Only then does storeEvents persist the list, and only
        // a nonzero start adds the "append" extra.
        rangeStart = getInputData().getLong("start", 0);
        long rangeEnd = getInputData().getLong("end", 0);
        includePast = getInputData().getBoolean("past", false);
        alarmByDefault = getInputData().getBoolean("defalarm", true);
        inBackground = getInputData().getBoolean("background", false);
        notifyEnabled = getInputData().getBoolean("notify", true);
        appContext = getApplicationContext();
        settings = new AppPreferences(appContext);
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        firstPastFlag = getInputData().getBoolean("firstPast", false);

        storage = new TinyDB(appContext);

        isActive = settings.getBoolean("is_active", false);
        defaultReminder = settings.getInt("def_rem", -1);

        // The flag defaults to true, so with nothing stored the cached events are cleared before
        // reading. A failure here is only printed and the work carries on.
        boolean emptyFlagSet = settings.getBoolean(appContext.getString(R.string.emptyFlagTag), true);
        if(emptyFlagSet){
            try {
                CalendarService.resetEvents(appContext);
                storage.remove("events");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Every stored AlarmEvent is loaded and written back unchanged before the calendar is
        // read.
        ArrayList<AlarmEvent> aEs = Tools.loadAll(appContext);

        AlarmEvent[] alarmEvents = aEs.toArray(new AlarmEvent[]{});
        Tools.saveAll(appContext, alarmEvents);

        // Both callbacks pass false, so the MainActivity reload at the top of processEvents is
        // skipped here. The flag given to OnRefreshFinish is not used.
        CalendarService.readCalendar(appContext, Integer.parseInt(prefs.getString("days_span", "14")), 0, false, rangeStart, new CalendarService.RefreshCalendarListener() {
            @Override
            public void OnNewEventAdded(ArrayList<CalendarEvent> events) {
                processEvents(events, appContext, false);
            }

            @Override
            public void OnRefreshFinish(ArrayList<CalendarEvent> events, boolean canceled) {
                processEvents(events, appContext, false);
            }
        });
        // Success is reported whatever the callbacks did.
        return Result.success();
    }

    /**
     * Runs for each batch the calendar read delivers. A canceled batch in a foreground run makes
     * MainActivity show its error state. Reminder states are kept in AppPreferences under each
     * event's state key and notified key, per reminder index.
     */
    public final void processEvents(ArrayList events, Context context, boolean canceled) {
        if(canceled && !inBackground){
            MainActivity mainActivity = MainActivity.instance();
            if(mainActivity != null){
                mainActivity.getAllError();
            }
        }

        notifiedEvents = new ArrayList();

        // def_rem is the reminder value treated as the default alarm. It is -1 when unset.
        Integer defRem = settings.getInt("def_rem", -1);

        autoActivateReminders = prefs.getBoolean("auto_act_rem", true);
        autoActivateMain = prefs.getBoolean("auto_act_main", true);

        boolean onlyWorkingDays = prefs.getBoolean("start_w", false);
        boolean dontRingAtNight = prefs.getBoolean("start_n", false);

        // An event whose reminder begins at or before now counts as past. Past events get no state
        // changes and are not stored; they only join the broadcast list.
        ArrayList<CalendarEvent> futureEvents = new ArrayList<>();
        ArrayList<CalendarEvent> pastEvents = new ArrayList<>();
        for (CalendarEvent event : (ArrayList<CalendarEvent>) events) {
            if (event.getReminderBeginMillis() <= Calendar.getInstance().getTimeInMillis()) {
                pastEvents.add(event);
            }
            else{
                futureEvents.add(event);
            }
        }

        long startTime = System.currentTimeMillis();

        for (CalendarEvent event : futureEvents) {
            try {
                // With only-working-days on, an event is skipped unless its title, lowercased with
                // spaces removed, starts with "-w". For example, "- W Standup" becomes "-wstandup"
                // and is kept. Skipped events stay in futureEvents, so they still reach
                // storeEvents.
                if(onlyWorkingDays){
                    if(!event.getTitle().toLowerCase().replaceAll(" ", "").startsWith("-w")){
                        continue;
                    }
                }

                // With no-night-ringing on, titles that start with "-n" after the same
                // normalisation are skipped.
                if(dontRingAtNight){
                    if(event.getTitle().toLowerCase().replaceAll(" ", "").startsWith("-n")){
                        continue;
                    }
                }


                // Becomes true once an active reminder equal to defRem is seen. Any later reminder
                // with the same value is then switched off.
                boolean hasDefAlarm = false;
                for (int j = 0; j < event.getReminderList().size(); j++) {
                    boolean isActive = settings.getBoolean(event.getStateKey(j), false);
                    boolean notified = settings.getBoolean(event.getNotifiedKey(j), false);
                    boolean hasReminder = event.isReminderFuture(j);
                    // Auto-activation only touches reminders that were never marked notified, are
                    // still in the future and are currently off. The main reminder (index 0) needs
                    // auto_act_main, and the others need auto_act_rem.
                    if (!notified) {
                        if (!isActive && hasReminder) {
                            if ((autoActivateMain && j == 0) || (autoActivateReminders && j != 0)) {
                                settings.put(event.getStateKey(j), true);
                                isActive = true;
                            }
                        }
                    }

                    // Example: reminders [10, 30, 30], defRem 30, none active and auto_act_rem
                    // off. Index 1 is switched on by the branch below and sets hasDefAlarm. Index
                    // 2 stays off. Had it been auto-activated, it would be switched off here and
                    // marked notified.
                    boolean isDefRem = defRem.equals(event.getReminderList().get(j));
                    if (isActive && hasDefAlarm && isDefRem) {
                        settings.put(event.getStateKey(j), false);
                        settings.put(event.getNotifiedKey(j), true);
                    }

                    // If no active default reminder has been seen, the first inactive, unnotified
                    // reminder with the default value is switched on. This branch does not check
                    // whether that reminder is in the future.
                    if (!hasDefAlarm && isDefRem && !isActive && !notified) {
                        settings.put(event.getStateKey(j), true);
                        settings.put(event.getNotifiedKey(j), false);
                        isActive = true;
                    }

                    if (isActive && defRem.equals(event.getReminderList().get(j))) {
                        hasDefAlarm = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        long end = System.currentTimeMillis();

        // Prints how many milliseconds the reminder loop took.
        System.out.println("DAS HAT: " + (end - startTime) + " ms GEDAUERT");

        // Only a foreground run sends the list to the UI. pastEvents is reused to hold past and
        // future events together.
        if (!inBackground) {
            Intent sendIntent = new Intent();
            try {
                pastEvents.addAll(futureEvents);
                // Nulls are removed before sorting, because the comparator dereferences both
                // entries.
                pastEvents.removeAll(Collections.singleton(null));
                // Sorts by reminder start, with ties broken by title. For example, two events at
                // the same time titled "B" and "A" are sent as A, then B.
                Collections.sort(pastEvents, (Object o1, Object o2) -> {
                    CalendarEvent e1 = (CalendarEvent) o1;
                    CalendarEvent e2 = (CalendarEvent) o2;
                    int timeComp = Long.compare(e1.getReminderBeginMillis(), e2.getReminderBeginMillis());
                    if (timeComp == 0) {
                        return e1.getTitle().compareTo(e2.getTitle());
                    }
                    return timeComp;
                });
                sendIntent.putExtra("sended", true);
                sendIntent.putExtra("ce_list", pastEvents);
                sendIntent.putExtra("first_past", firstPastFlag);
                // append is -1 when past events were requested and 1 otherwise. It is left out on
                // a full refresh (start 0).
                if (rangeStart != 0) {
                    sendIntent.putExtra("append", (includePast ? -1 : 1));
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }


            try {
                sendIntent.setAction("com.example.calendar.UPDATE_LIST");
                // setPackage limits delivery to receivers in this app.
                sendIntent.setPackage(context.getPackageName());
                context.sendBroadcast(sendIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only future events are stored, including those the title filters skipped.
        storeEvents(futureEvents);
    }

    /**
     * Posts a notification that an alarm was registered for an event. It only does so in
     * background runs, only when the "notify" input was true, at most 3 times per worker instance
     * and once per title within a batch. notifiedEvents is filled by processEvents before
     * storeEvents calls this.
     */
    public final void notifyNewEvent(Context context, CalendarEvent event){
        if (notificationCount >= 3) {
            return;
        }

        if (!notifyEnabled) {
            return;
        }

        if (inBackground) {
            if (notifiedEvents != null && notifiedEvents.contains(event.getTitle())) {
                return;
            }

            // An event with a recurrence rule counts as recurring. Such events more than 7,776,000,000 ms (90 days)
            // ahead are not announced.
            boolean isRecurring = event.getRecurrence() != null;

            if(isRecurring){
                long newEventTime = event.getReminderBeginMillis();
                long maxMaxTime = Calendar.getInstance().getTimeInMillis() + 7776000000L;
                if(newEventTime > maxMaxTime){
                    return;
                }
            }

            // The count rises before posting, so a failure below still uses up one of the 3.
            notificationCount++;

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = "not_new_event";
            // Channels exist from Android O. Creating one again with the same id does not reset
            // the user's settings for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getString(R.string.notificationChannelTitle), NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.setDescription(context.getString(R.string.notificationChannelDescription));
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setVibrationPattern(null);
                notificationChannel.enableVibration(true);
                notificationChannel.setSound(null, null);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            Intent action = new Intent(context, MainActivity.class);
            int flag;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            }
            else{
                flag = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            // With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent for
            // MainActivity with the same code is reused.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(context, 0, action, flag);

            Intent disableIntent = new Intent(context, AlarmDisableService.class);
            // The whole event goes to AlarmDisableService as a Gson JSON string in the "event"
            // extra.
            disableIntent.putExtra("event", new Gson().toJson(event));
            int flag2;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag2 = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            }
            else{
                flag2 = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            // One request code per event (its notification id): with a shared code every posted
            // notification's action would carry the last event.
            PendingIntent disablePend = PendingIntent.getService(context, event.getCode(0) - 1,
                    disableIntent, flag2);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);

            // PRIORITY_LOW only counts below Android O; from O on the channel's high importance
            // governs. VISIBILITY_SECRET keeps the notification off the lock screen. A recurring
            // event gets the next-occurrence and imprecision strings in its title, plus an
            // imprecision prefix on its text. Line breaks in the start string become " | ".
            mBuilder.setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setShowWhen(false)
                .addAction(0, context.getString(R.string.unsetReminderDefaultAlarm), disablePend)
                .setWhen(Calendar.getInstance().getTimeInMillis())
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setSubText("Registered Alarms")
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    .setContentTitle((isRecurring?context.getString(R.string.notificationNextOccurrenceMessage):context.getString(R.string.notificationEventTitle)) + event.getTitle() + context.getString(R.string.notificationEventAnnounce) + (isRecurring?context.getString(R.string.imprecisionInfo):""))
                    .setContentText((isRecurring?context.getString(R.string.notificationImprecision):"") + event.getBeginString(context, 0, true).replaceAll("\n", " | "))
                    .setContentIntent(resultPendingIntent);

            // This replaces the launcher icon set in the chain, because the later call wins.
            mBuilder.setSmallIcon(R.drawable.ic_notification_white);
            mBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));


            Notification not = mBuilder.build();

            int notificationId = event.getCode(0);

            // Posted under getCode(0) - 1; anything cancelling it must use the same id.
            notificationManager.notify(notificationId - 1, not);
            // The recorded title blocks a second notification for any event with the same title in
            // this batch.
            notifiedEvents.add(event.getTitle());
        }
    }


    /**
     * Sets or cancels alarms for each reminder and merges newly scheduled events into the
     * time-sorted upcoming list. In background the list is loaded from TinyDB "events". Otherwise
     * upcomingEvents keeps its current value, null on first use. With null nothing is merged, and
     * a full refresh stores the given events as they are.
     */
    public final void storeEvents(ArrayList<CalendarEvent> events) {
        try {
            if(inBackground) {
                upcomingEvents = storage.getListObject("events", CalendarEvent.class);
            }
        } catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        boolean notified;

        for (CalendarEvent event : events) {
            try {
                // Alarms are only set for events whose reminder begins within one month from now.
                Calendar minNotifyTime = Calendar.getInstance();
                minNotifyTime.add(Calendar.MONTH, 1);

                // contains relies on CalendarEvent equality. Once the event is in the list, later
                // reminders do not insert it again.
                boolean eventIsInList = (upcomingEvents != null && upcomingEvents.contains(event));
                notified = false;

                for (int j = 0; j < event.getReminderList().size(); j++) {
                    // A reminder that is on, has no alarm yet, lies in the future and falls within
                    // the month gets an alarm. The first such reminder per event triggers one
                    // notification. A reminder that is off but has an alarm gets that alarm
                    // cancelled.
                    boolean isActive = event.active(appContext, j);
                    boolean alarmSet = event.isActive(appContext, j);
                    boolean dismissed = settings.getBoolean(event.getNotifiedKey(j), false);
                    boolean hasReminder = event.isReminderFuture(j);
                    if (hasReminder && isActive && !alarmSet && event.getReminderBeginMillis() < minNotifyTime.getTimeInMillis()) {
                        event.setAlarm(appContext, j);
                        if (!notified) {
                            notifyNewEvent(appContext, event);
                            notified = true;
                        }
                    }
                    else if((!isActive) && alarmSet){
                        event.cancelAlarm(appContext, j, false);
                    }

                    boolean isDefRem = (event.getReminderList().get(j) == defaultReminder);

                    // Insertion checks the field this.isActive (is_active), not the local
                    // variable. A reminder whose alarm was already set is not inserted. A
                    // dismissed reminder still qualifies when it is the default reminder and
                    // defalarm was true.
                    if (!alarmSet && hasReminder && this.isActive && (!dismissed || (isDefRem && alarmByDefault))) {
                        if (upcomingEvents != null && !eventIsInList) {
                            boolean added = false;
                            // The event goes before the first entry that starts later, which keeps
                            // ascending order. For example, with starts [9:00, 11:00] a 10:00
                            // event lands at index 1. If no entry starts later, it is appended.
                            for (int k = 0; k < upcomingEvents.size(); k++) {
                                if (event.getReminderBeginMillis() < ((CalendarEvent) upcomingEvents.get(k)).getReminderBeginMillis()) {
                                    eventIsInList = true;
                                    upcomingEvents.add(k, event);
                                    added = true;
                                    break;
                                }
                            }
                            if (!added) {
                                upcomingEvents.add(event);
                                eventIsInList = true;
                            }
                        }
                    }

                    // With is_active off, a reminder that would have qualified for auto-activation
                    // marks the event notified. This blocks notifyNewEvent for its later
                    // reminders.
                    if(!notified && !this.isActive && !alarmSet && !dismissed && hasReminder && ((autoActivateMain && j == 0) || (autoActivateReminders && j != 0) || isDefRem)){
                        notified = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Clears the "update" flag after every event has been handled.
        settings.put("update", false);

        try {
            if (upcomingEvents != null) {
                // Drops leading entries that have already begun. This relies on ascending order,
                // so a past entry behind a later one stays.
                while (upcomingEvents.size() > 0 && ((CalendarEvent) upcomingEvents.get(0)).getReminderBeginMillis() < Calendar.getInstance().getTimeInMillis()) {
                    upcomingEvents.remove(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Only a full refresh (start 0) writes to TinyDB. It stores upcomingEvents when a list
        // exists, and the events passed in otherwise.
        if (rangeStart == 0) {
            events.removeAll(Collections.singleton(null));
            if (upcomingEvents != null) {
                upcomingEvents.removeAll(Collections.singleton(null));
            }
            try {
                storage.putListObject("events", (ArrayList) (upcomingEvents == null ? events : upcomingEvents));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
