/*
 * Runs EventProcessingWorker, UpdateReceiver and AlarmDisableService against calendar rows written
 * through CalendarData, then checks the scheduled alarms, posted notifications, sent broadcasts
 * and stored lists they leave behind. Before each test, setUp grants calendar read access and
 * fetches the tray preferences and the system managers that the assertions read. The worker is run
 * synchronously by calling doWork directly with hand-built parameters, so every effect is in place
 * when it returns. Alarms are matched by the request code of their PendingIntent, which ties each
 * one to an event code of CalendarEvent.
 */
package com.prilaNix.calendar_alarm_clock.Processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.CalendarContract;

import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.prilaNix.calendar_alarm_clock.Alarm.AlarmEvent;
import com.prilaNix.calendar_alarm_clock.AlarmClock.AlarmDisableService;
import com.prilaNix.calendar_alarm_clock.CalendarData;

import com.google.gson.Gson;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Issue 7, the background parts: the events worker, the boot/update receiver and the "unset" action. */
@RunWith(RobolectricTestRunner.class)
public class EventProcessingWorkerTest {
    private Application app;
    private AppPreferences prefs;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        app = CalendarData.setUp(Manifest.permission.READ_CALENDAR);
        prefs = new AppPreferences(app);
        alarmManager = app.getSystemService(AlarmManager.class);
        notificationManager = app.getSystemService(NotificationManager.class);
    }

    @Test
    public void backgroundRunSwitchesRemindersOnAnnouncesAtMostThreeAndStoresTheEvents() {
        prefs.put("is_active", true);
        prefs.put("def_rem", 30);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_act_rem", false).commit();
        // Truncates the current time to the full hour and adds two hours, so the first event lies
        // between one and two hours ahead; at 10:20 the four events start at 12:00, 13:00, 14:00
        // and 15:00.
        long hour = (System.currentTimeMillis() / 3600000 + 2) * 3600000;
        for (int i = 0; i < 3; i++) putEvent("Event " + i, hour + i * 3600000L);
        // Only the last event carries a calendar reminder of 10 minutes, which gives it a third
        // reminder index.
        putEvent("Event 3", hour + 3 * 3600000L, 10);

        ListenableWorker.Result result = runWorker(true);

        assertEquals(ListenableWorker.Result.success(), result);
        List<CalendarEvent> events = CalendarData.read(app, 14);
        assertEquals(4, events.size());
        for (CalendarEvent event : events) {
            // index 0 = the start, 1 = the default reminder (30): both ring
            assertTrue(prefs.getBoolean(event.getStateKey(0), false));
            assertTrue(prefs.getBoolean(event.getStateKey(1), false));
            // The default reminder's alarm is looked up by the code the event gives its index 1.
            assertNotNull(alarmWithRequestCode(event.getCode(1)));
        }
        // the calendar's own reminder of 10 minutes is not switched on (auto_act_rem off)
        CalendarEvent withReminder = events.get(3);
        // The reminder list puts the start (0) first, then the default of 30, then the calendar's
        // own 10, which is why the calendar reminder sits at index 2.
        assertEquals(Arrays.asList(0, 30, 10), withReminder.getReminderList());
        assertFalse(prefs.getBoolean(withReminder.getStateKey(2), false));
        assertNull(alarmWithRequestCode(withReminder.getCode(2)));
        int announced = 0;
        for (CalendarEvent event : events) {
            // Announcements are read under the event's code for index 0 minus one; a null means
            // that event was not announced.
            Notification n = shadowOf(notificationManager).getNotification(event.getCode(0) - 1);
            if (n == null) continue;
            announced++;
            // each announcement's "unset" action carries its own event
            String unset = shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra("event");
            assertEquals(event.getTitle(), new Gson().fromJson(unset, CalendarEvent.class).getTitle());
        }
        // Four events qualify but only three notifications are expected, so one of the four is
        // left unannounced.
        assertEquals(3, announced);
        // The worker still stores all four events, the unannounced one included, under "events" in
        // TinyDB.
        assertEquals(4, new TinyDB(app).getListObject("events", CalendarEvent.class).size());
    }

    @Test
    public void unsetActionCancelsAllAlarmsOfTheEventAndItsNotification() {
        prefs.put("is_active", true);
        prefs.put("def_rem", 30);
        putEvent("Dentist", (System.currentTimeMillis() / 3600000 + 2) * 3600000, 10);
        // The worker runs first so the event has its alarms set and its announcement posted before
        // the unset action is tried.
        runWorker(true);
        CalendarEvent event = CalendarData.read(app, 14).get(0);
        Notification announced = shadowOf(notificationManager).getNotification(event.getCode(0) - 1);

        // The saved intent of the notification's first action is handed to the service as tapping
        // it would deliver it, and startCommand runs its onStartCommand.
        Intent unset = shadowOf(announced.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(AlarmDisableService.class, unset).create().startCommand(0, 1);

        // Indices 0 to 2 cover the start, the default reminder and the calendar reminder of 10
        // minutes, so every alarm of the event must be gone.
        for (int i = 0; i < 3; i++) {
            assertNull(alarmWithRequestCode(event.getCode(i)));
            assertFalse(event.active(app, i));
        }
        assertNull(shadowOf(notificationManager).getNotification(event.getCode(0) - 1));
    }

    @Test
    public void bootClearsTheStoredEventsSetsTheAlarmClocksAgainAndRefreshesTheEvents() throws Exception {
        WorkManagerImpl.setDelegate(null); // WorkManager starts anew with this test's application
        // A stored event list is planted so the test can see the receiver empty it.
        new TinyDB(app).putListObject("events", new ArrayList<>(Collections.singletonList(new CalendarEvent())));
        // The alarm clock is active on all seven days with code 500; the check below expects one
        // alarm per day under codes 500 to 506.
        AlarmEvent alarm = new AlarmEvent("Wake up", 7, 0, new boolean[]{true, true, true, true, true, true, true}, 500, Calendar.MONDAY);
        alarm.enable(app);
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(scheduled.operation); // a reboot drops every alarm
        }

        // The boot broadcast is delivered directly, as the system would send it after a restart.
        new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(new TinyDB(app).getListObject("events", CalendarEvent.class).isEmpty());
        // Codes 500 + day for day 0 to 6 show that the receiver set all seven days' alarms again
        // from the stored alarm clock.
        for (int day = 0; day < 7; day++) assertNotNull(alarmWithRequestCode(500 + day));
        // Exactly one work item under the unique name "events" shows that the receiver queued a
        // refresh of the events.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("events").get().size());
    }

    @Test
    public void aForegroundRunSendsTheEventListToThisAppOnly() {
        putEvent("Dentist", (System.currentTimeMillis() / 3600000 + 2) * 3600000, 10);

        runWorker(false);

        Intent list = null;
        // The last broadcast with the list-update action is kept, in case several were sent.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.example.calendar.UPDATE_LIST".equals(sent.getAction())) list = sent;
        }
        assertNotNull(list);
        assertEquals(1, ((List<?>) list.getSerializableExtra("ce_list")).size());
        // A package set on the intent limits its delivery to this app.
        assertEquals(app.getPackageName(), list.getPackage());
    }

    /** Half an hour in calendar 1. */
    private static void putEvent(String title, long begin, int... reminders) {
        // 1800000 ms is the half hour; the event is written with the attendee status accepted.
        CalendarData.event(1, title, begin, begin + 1800000, false, null, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED, true, reminders);
    }

    /** In the background as the alarm receiver queues it, or in the foreground. */
    private ListenableWorker.Result runWorker(boolean background) {
        // The "background" flag in the input data selects which kind of run the worker performs.
        Data input = new Data.Builder().putBoolean("background", background).build();
        // Runnable::run as the task executor runs any submitted work on the calling thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, 0, Runnable::run, null, null, null, null);
        return new EventProcessingWorker(app, params).doWork();
    }

    /**
     * Scans all scheduled alarms and returns the first whose PendingIntent has the given request
     * code, or null when none has; alarms without a PendingIntent are skipped because they have no
     * request code to compare.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmWithRequestCode(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        return null;
    }
}
