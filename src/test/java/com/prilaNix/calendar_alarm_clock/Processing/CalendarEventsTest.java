/*
 * Robolectric tests that fill a calendar provider through CalendarData and check what the app
 * makes of it: scheduled alarm times, the overview's groups, the "events" list in TinyDB,
 * notifications and toasts. Work starts in one of three ways: a direct read(), a broadcast to
 * RefreshEventsReceiver, or starting MainActivity; the main looper is idled afterwards so the
 * posted steps finish. Preferences in the tray store and in the default SharedPreferences steer
 * filters, title flags, the default reminder, all-day times and the read span. setUp resets the
 * receiver's static lastRefresh and fixes now to a whole minute, so each test computes exact
 * trigger times.
 */
package com.prilaNix.calendar_alarm_clock.Processing;

import static android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
import static android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
import static android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_INVITED;
import static com.prilaNix.calendar_alarm_clock.CalendarData.calendar;
import static com.prilaNix.calendar_alarm_clock.CalendarData.event;
import static com.prilaNix.calendar_alarm_clock.CalendarData.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import androidx.preference.PreferenceManager;

import com.prilaNix.calendar_alarm_clock.CalendarData;
import com.prilaNix.calendar_alarm_clock.CustomViews.CustomCheckBox;
import com.prilaNix.calendar_alarm_clock.Expandable.CustomExpandableListAdapter;
import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.R;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import calendarprovider.CalendarProviderStandIn;

/**
 * Issue 3: calendar events become alarms (CalendarService, RefreshEventsReceiver, CalendarEvent,
 * the overview list), with the calendar provider stand-in as the device's calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventsTest {
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private Application app;
    private AppPreferences prefs;
    private long now;

    @Before
    public void setUp() {
        app = CalendarData.setUp(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        prefs = new AppPreferences(app);
        prefs.put("first", false);
        // The app is switched on by default; single tests turn it off to check the other path.
        prefs.put("is_active", true);
        // the receiver drops a refresh within 1 s of the last one, across tests too
        ReflectionHelpers.setStaticField(RefreshEventsReceiver.class, "lastRefresh", 0L);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // now is truncated to the start of the current minute, so every event time derived from it
        // lands on a whole minute.
        now = c.getTimeInMillis();
    }

    private List<String> titles(List<CalendarEvent> events) {
        List<String> titles = new ArrayList<>();
        for (CalendarEvent e : events) titles.add(e.getTitle());
        return titles;
    }

    /** The trigger times of the scheduled alarms. */
    private List<Long> alarmTimes() {
        List<Long> times = new ArrayList<>();
        AlarmManager am = (AlarmManager) app.getSystemService(AlarmManager.class);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            times.add(a.getTriggerAtMs());
        }
        // Sorted so that assertions do not depend on the order in which alarms were set.
        times.sort(null);
        return times;
    }

    /** A refresh in the background, as the periodic alarm or a calendar change starts it. */
    private void backgroundRefresh() {
        // An explicit broadcast to RefreshEventsReceiver; the idle runs the refresh it starts.
        app.sendBroadcast(new Intent(app, RefreshEventsReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private ExpandableListView overview(MainActivity activity) {
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        // The list gets a fixed 720 × 1280 size and a layout pass, so its views have real bounds
        // before the test inspects it.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private List<String> groupTitles(ExpandableListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            titles.add(((CalendarEvent) list.getExpandableListAdapter().getGroup(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void eventsBecomeAlarmsAndShowInTheOverview() {
        long cal = calendar("Work");
        long b = now + 5 * HOUR;
        long a = now + 2 * HOUR;
        // Sooner begins 2 h from now with reminders of 10 and 60 minutes; Later begins at 5 h with
        // a 30-minute reminder.
        event(cal, "Later", b, 30);
        event(cal, "Sooner", a, 10, 60);

        try (ActivityController<MainActivity> controller = startMain()) {
            ExpandableListView list = overview(controller.get());
            // Groups are ordered by begin time, not by insertion order.
            assertEquals(Arrays.asList("Sooner", "Later"), groupTitles(list));
            assertEquals(View.VISIBLE, list.getVisibility());
        }
        // Each event rings at its begin and at every reminder: a−60, a−10, a, then b−30, b.
        assertEquals(Arrays.asList(a - 60 * MINUTE, a - 10 * MINUTE, a, b - 30 * MINUTE, b), alarmTimes());
        // The same list is also saved under "events" in TinyDB, in begin order.
        assertEquals(Arrays.asList("Sooner", "Later"), titles(castAll(new TinyDB(app).getListObject("events", CalendarEvent.class))));
    }

    /**
     * TinyDB hands back plain Objects, so each one is cast.
     */
    private static List<CalendarEvent> castAll(List<Object> objects) {
        List<CalendarEvent> events = new ArrayList<>();
        for (Object o : objects) events.add((CalendarEvent) o);
        return events;
    }

    @Test
    public void readKeepsAttendeeStatesOfTheFilterAndLeavesOutExcludedCalendarsAndAllDayEvents() {
        long work = calendar("Work");
        long other = calendar("Other");
        event(work, "accepted", now + HOUR, now + 2 * HOUR, false, null, ATTENDEE_STATUS_ACCEPTED, false);
        event(work, "declined", now + 2 * HOUR, now + 3 * HOUR, false, null, ATTENDEE_STATUS_DECLINED, false);
        event(work, "invited", now + 3 * HOUR, now + 4 * HOUR, false, null, ATTENDEE_STATUS_INVITED, false);
        // The last boolean marks the event as the user's own; that is why this declined event
        // still passes the filter.
        event(work, "own, declined", now + 4 * HOUR, now + 5 * HOUR, false, null, ATTENDEE_STATUS_DECLINED, true);
        event(work, "all day", now + 2 * DAY, now + 3 * DAY, true, null, ATTENDEE_STATUS_ACCEPTED, true);
        event(other, "other calendar", now + 5 * HOUR);

        // "2" keeps accepted events, "1" invited ones; the organizer's own events always stay
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("event_filter", new HashSet<>(Arrays.asList("2"))).commit();
        // Calendars named in "cal_list" are left out, here Other.
        prefs.put("cal_list", "[\"" + other + "\"]");
        // read's second argument is a span in days, as the computed call in the summer-time test
        // shows. All-day events stay out while "allday_alarm" is off.
        assertEquals(Arrays.asList("accepted", "own, declined"), titles(read(app, 14)));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("event_filter", new HashSet<>(Arrays.asList("1", "2"))).commit();
        prefs.remove("cal_list");
        // With invited events allowed and no excluded calendar, invited and other calendar are
        // added; the declined event that is not the user's own stays out.
        assertEquals(Arrays.asList("accepted", "invited", "own, declined", "other calendar"), titles(read(app, 14)));
    }

    @Test
    public void allDayEventsRingAtTheSetTimeWhenSwitchedOn() {
        TimeZone zone = TimeZone.getDefault();
        // A zone far from UTC (UTC+9) checks that the stored UTC midnight is turned into the same
        // calendar date locally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            day.setTimeInMillis(now + 3 * DAY);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            // All-day events are stored from UTC midnight to the next UTC midnight.
            event(calendar("Home"), "holiday", day.getTimeInMillis(), day.getTimeInMillis() + DAY, true, null, ATTENDEE_STATUS_ACCEPTED, true);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("allday_alarm", true).commit();
            prefs.put("allday_h", 8);
            // With "allday_alarm" on, the all-day event rings at allday_h:allday_m local time,
            // here 8:30 on the event's date.
            prefs.put("allday_m", 30);

            List<CalendarEvent> events = read(app, 14);
            assertEquals(1, events.size());
            Calendar local = Calendar.getInstance();
            local.setTime(events.get(0).getBegin());
            assertEquals(day.get(Calendar.DAY_OF_MONTH), local.get(Calendar.DAY_OF_MONTH));
            assertEquals(8, local.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, local.get(Calendar.MINUTE));
        } finally {
            // The default zone is restored even if an assertion fails, so later tests are not
            // affected.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void anAllDayEventAfterTheEndOfSummerTimeKeepsItsDate() {
        TimeZone zone = TimeZone.getDefault();
        // a zone in summer time today, whichever half of the year it is
        TimeZone summer = TimeZone.getTimeZone("Europe/Berlin");
        // Whichever hemisphere is in summer time today is chosen, so a change back to standard
        // time always lies ahead.
        if (!summer.inDaylightTime(new Date())) summer = TimeZone.getTimeZone("Australia/Sydney");
        TimeZone.setDefault(summer);
        try {
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            day.setTimeInMillis(now);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            // Steps forward a UTC day at a time until the zone has left summer time.
            do day.add(Calendar.DAY_OF_MONTH, 1); while (summer.inDaylightTime(day.getTime()));
            day.add(Calendar.DAY_OF_MONTH, 1); // a whole day after the change
            event(calendar("Home"), "holiday", day.getTimeInMillis(), day.getTimeInMillis() + DAY, true, null, ATTENDEE_STATUS_ACCEPTED, true);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("allday_alarm", true).commit();

            // The span runs from now to the event in whole days, plus 2, so the event falls inside
            // the read.
            List<CalendarEvent> events = read(app, (int) ((day.getTimeInMillis() - now) / DAY) + 2);
            assertEquals(1, events.size());
            Calendar local = Calendar.getInstance();
            local.setTime(events.get(0).getBegin());
            assertEquals(day.get(Calendar.DAY_OF_MONTH), local.get(Calendar.DAY_OF_MONTH));
            // No allday_h or allday_m is set here, and the alarm lands at 10:00 local on the
            // event's own date, not a day off after the clock change.
            assertEquals(10, local.get(Calendar.HOUR_OF_DAY));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void onlyDashWTitlesWithStartW() {
        long cal = calendar("Work");
        long w = now + HOUR;
        // The leading space shows that "-W" need not open the title.
        event(cal, " -W talk", w);
        event(cal, "plain", now + 2 * HOUR);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_w", true).commit();

        backgroundRefresh();

        // With "start_w" on, only the "-W" event gets an alarm, at its begin, since it has no
        // reminders.
        assertEquals(Arrays.asList(w), alarmTimes());
        // "alarm added" once for the event that got its alarm
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void dashNTitlesNeverWithStartN() {
        long cal = calendar("Work");
        long plain = now + 2 * HOUR;
        event(cal, "-n lunch", now + HOUR, 10);
        event(cal, "plain", plain);
        // With "start_n" on, the "-n" event gets no alarm at all, its 10-minute reminder included.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_n", true).commit();

        backgroundRefresh();

        assertEquals(Arrays.asList(plain), alarmTimes());
    }

    @Test
    public void whileTheAppIsOffABackgroundRefreshOffersTheEventInstead() {
        event(calendar("Work"), "meeting", now + HOUR, 10);
        // The refresh runs while the app is switched off.
        prefs.put("is_active", false);

        backgroundRefresh();

        assertTrue(alarmTimes().isEmpty());
        List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notifications.size());
        Intent tap = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The single notification opens MainActivity with the "dialog" extra set, instead of any
        // alarm being scheduled.
        assertTrue(tap.getBooleanExtra("dialog", false));
    }

    @Test
    public void theDefaultReminderRingsOnce() {
        long begin = now + 3 * HOUR;
        event(calendar("Work"), "meeting", begin, 15, 30);
        prefs.put("def_rem", 15);

        backgroundRefresh();

        // reminders [0, 30, 15 (default), 15 (provider)]: one alarm 15 minutes before
        assertEquals(Arrays.asList(begin - 30 * MINUTE, begin - 15 * MINUTE, begin), alarmTimes());
    }

    @Test
    public void aReminderFourWeeksBeforeTheEventRingsThen() {
        // The 35-day span makes an event 30 days away part of the read.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("days_span", "35").commit();
        long begin = now + 30 * DAY;
        // 4 × 7 × 24 × 60 = 40320 minutes, a reminder exactly 28 days before the event.
        event(calendar("Work"), "conference", begin, 4 * 7 * 24 * 60);

        try (ActivityController<MainActivity> controller = startMain()) {
            assertEquals(Arrays.asList(begin - 28 * DAY, begin), alarmTimes());
        }
    }

    @Test
    public void reachingTheEndOfTheListAppendsTheNextPage() {
        long cal = calendar("Work");
        event(cal, "tomorrow", now + DAY);
        event(cal, "in three weeks", now + 21 * DAY);

        try (ActivityController<MainActivity> controller = startMain()) {
            ExpandableListView list = overview(controller.get());
            // The first page holds only the event a day away; the one 21 days out is not yet
            // loaded.
            assertEquals(Arrays.asList("tomorrow"), groupTitles(list));

            // more than a second after the first refresh, which would drop this one
            ReflectionHelpers.setStaticField(RefreshEventsReceiver.class, "lastRefresh", 0L);
            // The list's private scroll listener is read by reflection, and an idle scroll state
            // is sent to it as if the user had stopped at the end.
            AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
            scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(Arrays.asList("tomorrow", "in three weeks"), groupTitles(list));
        }
    }

    @Test
    public void theReadStopsAt400EventsAndSaysSo() {
        long cal = calendar("Work");
        // 401 events, one minute apart from an hour ahead, is one more than the read keeps.
        for (int i = 0; i < 401; i++) {
            event(cal, "event " + i, now + HOUR + i * MINUTE);
        }
        prefs.put("is_active", false);
        try (ActivityController<MainActivity> controller = startMain()) {
            ReflectionHelpers.setStaticField(RefreshEventsReceiver.class, "lastRefresh", 0L);
            // The refresh is started by hand after the lastRefresh reset, so the one-second drop
            // does not swallow it.
            controller.get().sendRefreshBroadcast(false, false, 0);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(app.getString(R.string.main_read_limit), ShadowToast.getTextOfLatestToast());
            // the partial list is shown: 400 events, fewer when the 7 s ran out first
            int shown = overview(controller.get()).getExpandableListAdapter().getGroupCount();
            assertTrue(shown > 0 && shown <= 400);
        }
    }

    /** The calendar stand-in that keeps every cursor it hands out. */
    public static class CursorKeepingCalendar extends CalendarProviderStandIn {
        /**
         * Static, so the test can read it after the provider is set up through its class; it is
         * cleared at the start of the test that uses it.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every cursor handed out is recorded before it is returned, so the test can later
            // check that each one was closed.
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void eachReadClosesItsCursorsAlsoWhenItStopsAtTheLimit() {
        // Replaces the calendar authority's provider with the recording one for this test.
        Robolectric.setupContentProvider(CursorKeepingCalendar.class, CalendarContract.AUTHORITY);
        CursorKeepingCalendar.cursors.clear();
        long cal = calendar("Work");
        event(cal, "event 0", now + HOUR);
        // First a small read that completes, then a read of 401 events that hits the limit; both
        // must close all their cursors.
        assertEquals(1, read(app, 14).size());
        for (int i = 1; i < 401; i++) {
            event(cal, "event " + i, now + HOUR + i * MINUTE);
        }
        assertTrue(read(app, 14).size() <= 400);

        assertFalse(CursorKeepingCalendar.cursors.isEmpty());
        for (Cursor cursor : CursorKeepingCalendar.cursors) assertTrue(cursor.isClosed());
    }

    @Test
    public void withoutCalendarPermissionNothingIsRead() {
        event(calendar("Work"), "meeting", now + HOUR, 10);
        // Calendar read access is taken away before the refresh.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);

        backgroundRefresh();

        assertTrue(alarmTimes().isEmpty());
        // No alarms are set and the stored "events" list stays empty.
        assertTrue(new TinyDB(app).getListObject("events", CalendarEvent.class).isEmpty());
    }

    @Test
    public void aReminderCheckBoxSetsItsAlarmAndCancelsItAfterTheQuestion() {
        long begin = now + 3 * HOUR;
        event(calendar("Work"), "meeting", begin, 20);
        // With "auto_act_rem" off, reminders start unchecked and only the begin alarm is set.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_act_rem", false).commit();

        try (ActivityController<MainActivity> controller = startMain()) {
            ExpandableListView list = overview(controller.get());
            assertEquals(Arrays.asList(begin), alarmTimes());
            CustomExpandableListAdapter adapter = (CustomExpandableListAdapter) list.getExpandableListAdapter();
            // Child 0 of group 0 is the meeting's 20-minute reminder row.
            View row = adapter.getChildView(0, 0, true, null, new FrameLayout(app));
            CustomCheckBox wake = row.findViewById(R.id.ReminderEventWake);
            assertFalse(wake.isChecked());

            // Checking the box adds the alarm 20 minutes before the meeting.
            wake.performClick();
            assertTrue(wake.isChecked());
            assertEquals(Arrays.asList(begin - 20 * MINUTE, begin), alarmTimes());

            // Unchecking the box does not cancel at once; it first raises a question dialog.
            wake.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(dialog);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(wake.isChecked());
            // Only after the positive answer, and the idle, is the reminder alarm cancelled,
            // leaving just the begin alarm.
            assertEquals(Arrays.asList(begin), alarmTimes());
        }
    }
}
