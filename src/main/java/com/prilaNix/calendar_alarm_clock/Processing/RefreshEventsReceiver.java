/*
 * Refreshes alarms from the calendar on broadcast. onReceive drops calls within a second of the
 * last, checks READ_CALENDAR, loads stored events on a helper thread in the background case, and
 * calls CalendarService.readCalendar, whose listener runs processEvents. processEvents joins that
 * thread, walks each future event's reminders to cancel duplicate default alarms, re-arm missing
 * ones and set new ones, posts notifications, then saves the future list through TinyDB and, in
 * the foreground, broadcasts it within the app. Instance fields carry state from onReceive into
 * processEvents and the notification methods.
 */
package com.prilaNix.calendar_alarm_clock.Processing;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;

import net.grandcentrix.tray.AppPreferences;

public class RefreshEventsReceiver extends BroadcastReceiver{

    /**
     * Action for which onReceive returns early while MainActivity.instance() is non-null.
     */
    public static final String ACTION_ALARM_RECEIVER = "refresh";
    private static final int NOTIFICATION_ID = 3;
    private TinyDB tinydb;
    private AppPreferences appPreferences;
    /**
     * is_active preference: when true new alarms are set, when false a tap-to-add notification is
     * posted instead.
     */
    private boolean active = false;
    private Thread readEventsThread;
    private SharedPreferences sp;
    /**
     * False only for a refresh asked for by a live main screen; background runs read 14 days,
     * notify and update allEventsDB, foreground runs broadcast the list instead.
     */
    private boolean isInBackground =  true;
    /**
     * Static, so the one-second debounce holds across receiver instances.
     */
    private static long lastRefresh = 0;
    private long t;
    /**
     * Stored events ordered by reminder begin; loaded only in the background case.
     */
    private ArrayList<Object> allEventsDB;
    private boolean firstNoti = true;
    /**
     * Titles notified in the current processEvents run, so events sharing a title give one
     * notification.
     */
    private ArrayList<String> notifiedTitles;
    private boolean notify = true;
    /**
     * 0 for a normal refresh; otherwise the window start of a 31-day read whose result is not
     * saved.
     */
    private long start = 0;

    @Override
    public void onReceive(final Context context, final Intent intent)
    {

        System.out.println("RECEIVED REFRESH");
        // Example: a broadcast 400 ms after the previous one returns here. lastRefresh is set
        // before the action check, so a call that then returns still blocks others for a second.
        if(lastRefresh+1000>System.currentTimeMillis()) return;
        lastRefresh = System.currentTimeMillis();

        try {
            // main_refresh defaults to false, so plain broadcasts count as background.
            isInBackground =  !(intent.getBooleanExtra("main_refresh", false) && MainActivity.instance() != null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        t = Calendar.getInstance().getTimeInMillis();

        try {
            String action = intent.getAction();

            if(action!= null)
            {
                if(action.equals(ACTION_ALARM_RECEIVER)) //Don't run this receiver while the main screen is open
                {
                    if(MainActivity.instance() != null)
                    {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        appPreferences = new AppPreferences(context);
        active = appPreferences.getBoolean("is_active", false);
        // Without calendar read permission nothing is loaded, saved or sent.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }


        sp = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            notify = intent.getBooleanExtra("noti", true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        start = intent.getLongExtra("start",0);

        int daySpan;

        // days_span is stored as a string, so a non-numeric value throws NumberFormatException
        // here.
        if(start==0)
        {
            daySpan = Integer.parseInt(sp.getString("days_span", "14"));
        } else
        {
            daySpan = 31;
        }


        tinydb = new TinyDB(context);

        // Runs alongside the calendar query; if the load fails allEventsDB stays as it was, and
        // when null processEvents saves evFuture instead.
        readEventsThread = new Thread(() -> {
            try {
                if (isInBackground)
                    allEventsDB   = tinydb.getListObject("events", CalendarEvent.class);

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        readEventsThread.start();

        // Background calls always read 14 days, and daySpan applies only in the foreground.
        CalendarService.readCalendar(context,
                !isInBackground ? daySpan : 14,
                0,
                false,
                start,
                new CalendarService.RefreshCalendarListener() {
                    @Override
                    public void OnNewEventAdded(ArrayList<CalendarEvent> value) {

                    }
                    // readCalendar calls this on the same thread before returning; for an empty
                    // query it is never called, so nothing is saved or broadcast.
                    @Override
                    public void OnRefreshFinish(ArrayList<CalendarEvent> events, boolean canceled) {

                        processEvents(events,context,intent, canceled);
                    }

        });

    }

    /**
     * Each future event goes to evFuture (and evSend in the foreground); unless the title rules
     * exclude it, each reminder index y is checked against its alarm state, dismissed flag and
     * is_active. Afterwards past entries are trimmed from allEventsDB, the list is saved when
     * start is 0, and the foreground gets an UPDATE_LIST broadcast.
     */
    private void processEvents(ArrayList<CalendarEvent> events, Context context, Intent intent, boolean canceled)
    {
        if(canceled)
        {
            // A cut-short read is reported to the main screen only in the foreground; the partial
            // list is still processed.
            if(!isInBackground && MainActivity.instance()!=null) {MainActivity.instance().getAllError();}
        }

        try {
            // Waits for the stored-list load so allEventsDB is complete before it is changed.
            readEventsThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ArrayList<Object> evFuture = new ArrayList<>();
        ArrayList<CalendarEvent> evSend   	= new ArrayList<>();
        notifiedTitles = new ArrayList<>();



        boolean autoActivateReminders = sp.getBoolean("auto_act_rem", true);
        boolean autoActivateMain = sp.getBoolean("auto_act_main", true);
        boolean startOffW = sp.getBoolean("start_w", false);
        boolean startOffN = sp.getBoolean("start_n", false);
        boolean alarmByDefault = false;

        try {
            alarmByDefault = intent.getBooleanExtra("defalarm", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The same minutes loadEvent added to each reminder list; a reminder equal to it counts as
        // the default one.
        int defRem = appPreferences.getInt("def_rem", -1);

        try {
            if(intent.hasExtra("sended")) intent.getExtras().getBoolean("sended", false);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }


        for(int i=0; i<events.size(); i++)
        {
            CalendarEvent e = events.get(i);

            try {
			// Events whose reminder begin is now or earlier are skipped; an exception in one event
			// is recorded and the loop goes on.
			if(e.getReminderBeginMillis() > Calendar.getInstance().getTimeInMillis())
            {
                evFuture.add(e);
                if(!isInBackground) evSend.add(e);

                    //With "start_w" only titles starting with "-w" are handled, with "start_n" titles starting with "-n" are skipped
                    if((!startOffW || e.getTitle().toLowerCase().replaceAll(" ","").startsWith("-w")) && !(startOffN && e.getTitle().toLowerCase().replaceAll(" ","").startsWith("-n")))
                    {

                        // Example for the title rules: "- W Standup" lowercased without spaces is
                        // "-wstandup", which starts with "-w". These flags reset per event, so
                        // insertion, one active default and one notification hold per event.
                        boolean dbAdded = false;
                        boolean hasDef = false;
                        boolean used = false;

                        for (int y = 0; y < e.getReminderList().size(); y++)
                        {
                            boolean isActive = e.isActive(context, y);

                            // Dismissed flag in a Tray preference keyed by getCode(y) + 1, false
                            // by default.
                            boolean dismissed = appPreferences.getBoolean(String.valueOf(e.getCode(y) + 1), false);

                            boolean isFuture = e.isReminderFuture(y);
                            boolean isDef = e.getReminderList().get(y) == defRem;

                            // A second active reminder equal to defRem is cancelled, keeping the
                            // first.
                            if(isActive && hasDef && isDef)
                            {
                                e.cancelAlarm(context, y, false);
                            }

                            if(isActive && isDef) hasDef = true;

                            if(isFuture)
                            {
                                // An alarm that active(context, y) reports as wanted but is not
                                // registered is set again and counted as active, so it is not set
                                // a second time below.
                                if(e.active(context, y) && !isActive)
                                {
                                    //Register again an alarm that should be set but is not
                                    e.setAlarm(context, y);
                                    isActive = true;
                                }
                            }

                            // A new alarm needs all of these: is_active is on, the reminder is in
                            // the future and unregistered, and either dismissed is false or this is
                            // the default reminder with defalarm set and no default already held.
                            if (!isActive &&
                                isFuture &&
                                active &&
                                (!dismissed || (isDef && alarmByDefault && !hasDef))
                            )
                            {
                                // Inserts the event once, before the first stored event with a
                                // later reminder begin; stored 100 and 300 with a new 200 give
                                // 100, 200, 300, and with no later entry it is appended.
                                if(allEventsDB != null && !dbAdded)
                                {
                                    boolean insert = false;
                                    for(int row  = 0; row<allEventsDB.size(); row++)
                                    {
                                        if(e.getReminderBeginMillis() < ((CalendarEvent) allEventsDB.get(row)).getReminderBeginMillis())
                                        {
                                            allEventsDB.add(row,e);
                                            insert = true;
                                            break;
                                        }
                                    }

                                    if(insert) dbAdded = true;
                                    else {
                                        allEventsDB.add(e);
                                        dbAdded = true;
                                    }
                                }

                                // Index 0 is the 0-minute alarm at the event start; the default
                                // reminder is set regardless of the auto-activate settings unless
                                // an active default already exists.
                                if((autoActivateMain && y == 0) || (autoActivateReminders && y != 0) || isDef)
                                {
                                    if(!(hasDef && isDef))
                                    {
                                        e.setAlarm(context, y);
                                        if(!used)
                                        {
                                            pushNotification(context, e); //Sent only once per event
                                            used = true;
                                        }

                                        if(isDef) hasDef = true;
                                    }
                                }
                            }

                            // With is_active off no alarm is set; a future, unregistered,
                            // undismissed reminder that would be auto-activated leads to one
                            // tap-to-add notification per event.
                            if(!used &&
                                !active &&
                                !isActive &&
                                !dismissed &&
                                isFuture &&
                                (
                                    (autoActivateMain && y == 0) ||
                                    (autoActivateReminders && y != 0) ||
                                    isDef)
                            )
                            {
                                pushNotificationInactive(context, e);
                                used = true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        try {
            if (allEventsDB != null)
            {
                // Removes past entries from the head only and stops at the first future one, so it
                // relies on the list staying ordered by reminder begin.
                while (allEventsDB.size() > 0 && ((CalendarEvent) allEventsDB.get(0)).getReminderBeginMillis() < Calendar.getInstance().getTimeInMillis())
                {
                    allEventsDB.remove(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if(start == 0)
        {
            // Extended reads are not saved, so they never replace the stored list; when
            // allEventsDB is null, evFuture is saved.
            tinydb.putListObject("events", allEventsDB != null ? allEventsDB : evFuture);

            if (MainActivity.instance() != null) {
                MainActivity.instance().refreshNextAlarm();
            }
        }

        if(!isInBackground)
        {
            // append marks an extended read; setPackage keeps the broadcast within this app.
            Intent broadcastIntent = new Intent();

            try {
                broadcastIntent.putExtra("sended", true);
                broadcastIntent.putExtra("ce_list", evSend);
                if(start!=0) {broadcastIntent.putExtra("append", true);}
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            try {
                broadcastIntent.setAction("com.example.calendar.UPDATE_LIST");
                broadcastIntent.setPackage(context.getPackageName());
                context.sendBroadcast(broadcastIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Posts the alarm-added notification only in the background, when noti is on and no
     * same-titled event was notified this run. Its id is getCode(0) - 1, so a later refresh for
     * the same event replaces it.
     */
    private void pushNotification(Context c, CalendarEvent e)
    {
        if(!notify) return;

        if(isInBackground && (notifiedTitles == null || !notifiedTitles.contains(e.getTitle())))
        {
            NotificationManager notificationManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);


            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                // createNotificationChannel with an existing id keeps the user's settings for it,
                // so this runs on every call.
                NotificationChannel notificationChannel = new NotificationChannel("not_new_event", c.getString(R.string.channel_alarm_added), NotificationManager.IMPORTANCE_HIGH);

                // Configure the notification channel.
                notificationChannel.setDescription(c.getString(R.string.notification_channel_description_ev));

                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setVibrationPattern(null);
                notificationChannel.enableVibration(true);
                notificationChannel.setSound(null, null);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            boolean isRep = e.getRecurrence() != null;

            Intent intent = new Intent(c, MainActivity.class);
            // Extras are not part of PendingIntent matching, so with request code 0 and
            // FLAG_UPDATE_CURRENT this and the inactive notice share one PendingIntent to
            // MainActivity, carrying the latest call's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(c, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(c,"not_new_event")
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setCategory(Notification.CATEGORY_EVENT)
                    .setOngoing(false)
                    .setWhen(Calendar.getInstance().getTimeInMillis())
                    .setSmallIcon(R.drawable.ic_app)
                    .setGroup("Registered Alarms")
                    .setPriority(Notification.PRIORITY_LOW)
                    .setContentTitle(c.getString(isRep ? R.string.notification_alarm_for_ev2 : R.string.notification_alarm_for_ev) + e.getTitle() + c.getString(R.string.notification_alarm_added) + (isRep ? c.getString(R.string.alarm_added_recurring2) : ""))
                    .setContentText((isRep ? c.getString(R.string.alarm_added_recurring1) : "") + e.getBeginString(c, 0, true).replaceAll("\n" , " | "))
                    .setContentIntent(pendingIntent);

            if (android.os.Build.VERSION.SDK_INT >=    android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                notificationBuilder.setSmallIcon(R.drawable.ic_app_trans);
                notificationBuilder.setColor(c.getResources().getColor(R.color.colorAlert));
            } else
            {
                notificationBuilder.setSmallIcon(R.drawable.ic_app);
            }

            notificationManager.notify(e.getCode(0)-1, notificationBuilder.build());

            notifiedTitles.add(e.getTitle());
        }
    }

    /**
     * Posts the tap-to-add notice for an event found while the app is inactive, under the same
     * notify, background and title rules as pushNotification. A Tray flag keyed by getCode(0) - 2
     * defaults to true and is set false once posted, so each event gets it once across runs; that
     * value is also the notification id, one below the alarm-added id.
     */
    private void pushNotificationInactive(Context c, CalendarEvent e)
    {
        if(!notify) return;

        if(isInBackground && (notifiedTitles == null || !notifiedTitles.contains(e.getTitle())))
        {
            AppPreferences appPreferences = new AppPreferences(c);
            boolean could = appPreferences.getBoolean(String.valueOf(e.getCode(0)-2),true);
            if(could)
            {
                NotificationManager notificationManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                {

                    NotificationChannel notificationChannel = new NotificationChannel("not_active", c.getString(R.string.channel_app_is_inactive), NotificationManager.IMPORTANCE_HIGH);

                    // Configure the notification channel.
                    notificationChannel.setDescription(c.getString(R.string.notification_channel_inactive));

                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setVibrationPattern(null);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setSound(null, null);

                    notificationManager.createNotificationChannel(notificationChannel);
                }

                Intent intent = new Intent(c, MainActivity.class);
                intent.putExtra("dialog", true);
                PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(c, "not_active")
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setCategory(Notification.CATEGORY_STATUS)
                        .setOngoing(false)
                        .setWhen(Calendar.getInstance().getTimeInMillis())
                        .setSmallIcon(R.drawable.ic_app)
                        .setGroup("Event found")
                        .setPriority(Notification.PRIORITY_LOW)
                        .setContentTitle(c.getString(R.string.notification_new_event) + " \"" + e.getTitle() + "\" " + c.getString(R.string.notification_new_event_found))
                        .setContentText(c.getString(R.string.notification_new_event_tap_to_add))
                        .setContentInfo("Info")
                        .setContentIntent(pendingIntent);

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    notificationBuilder.setSmallIcon(R.drawable.ic_app_trans);
                    notificationBuilder.setColor(c.getResources().getColor(R.color.colorAccent));
                } else
                {
                    notificationBuilder.setSmallIcon(R.drawable.ic_app);
                }

                notificationManager.notify(e.getCode(0)-2, notificationBuilder.build());
                appPreferences.put(String.valueOf(e.getCode(0)-2),false);

                notifiedTitles.add(e.getTitle());
            }
        }
    }
}
