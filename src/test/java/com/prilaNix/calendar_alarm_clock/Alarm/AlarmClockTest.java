/*
 * Robolectric tests that drive the alarm feature end to end. They save alarms through EditAlarm
 * and EditAlarmSingleInstance, read the system alarms back from the shadowed AlarmManager by
 * request code, fire them through AlarmReceiver, and let ForegroundNotificationServiceAlarm and
 * AlarmActivate ring, time out and snooze. Request codes are the alarm id plus a Monday-based
 * weekday index, and a snooze uses the id minus one. Alarms travel between components as Gson JSON
 * in the "alarmEvent" extra. setUp must run first: it pins 24-hour display and captures the
 * AlarmManager shadow that every helper reads.
 */
package com.prilaNix.calendar_alarm_clock.Alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.prilaNix.calendar_alarm_clock.AlarmClock.AlarmActivate;
import com.prilaNix.calendar_alarm_clock.AlarmClock.AlarmReceiver;
import com.prilaNix.calendar_alarm_clock.AlarmClock.ForegroundNotificationService;
import com.prilaNix.calendar_alarm_clock.AlarmSettingValues;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.prilaNix.calendar_alarm_clock.R;
import com.google.gson.Gson;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/**
 * Robolectric gives each test a new application, so the stored-alarm and scheduled-alarm counts
 * asserted below start from nothing in every test.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {
    /**
     * Indexed by weekday with Monday as 0, the same numbering used by next and by the request-code
     * offsets.
     */
    private static final int[] DAY_CELLS = {R.id.edit_day1_text_view, R.id.edit_day2_text_view, R.id.edit_day3_text_view,
            R.id.edit_day4_text_view, R.id.edit_day5_text_view, R.id.edit_day6_text_view, R.id.edit_day7_text_view};
    private Application app;
    /**
     * Every assertion about what was scheduled reads this shadow's list.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The 12-hour tests override this before building their activities.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        new AppPreferences(app).put("update", false);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** The trigger time of the alarm set under this request code, or -1. */
    private long triggerOf(int requestCode) {
        // Matching on the PendingIntent's request code separates the several alarms one event
        // sets, one per selected day.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm.triggerAtTime;
        }
        // No trigger time in these tests is -1, so an alarm that was never set fails the comparing
        // assertion.
        return -1;
    }

    /** The next date of the weekday dayNum (Monday = 0) at hour:minute, after now. */
    private static long next(int dayNum, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // DAY_OF_WEEK runs Sunday = 1 to Saturday = 7, and (x + 5) % 7 maps Monday to 0 and Sunday
        // to 6. On a Wednesday (index 2), asking for Monday adds (0 − 2 + 7) % 7 = 5 days. The
        // inner +7 keeps the dividend non-negative, because Java's % keeps the sign of the
        // dividend.
        c.add(Calendar.DAY_OF_MONTH, (dayNum - (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 7) % 7);
        // Today's date at a time already past, or exactly now, moves a week ahead. At 07:00 on a
        // Monday, next(0, 6, 30) gives the following Monday.
        if (!c.after(Calendar.getInstance())) c.add(Calendar.DAY_OF_MONTH, 7);
        return c.getTimeInMillis();
    }

    private static String title(Notification notification) {
        // A notification with no title throws here, which fails the test.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private ForegroundNotificationServiceAlarm ring(AlarmEvent alarm) {
        // Starts the ringing service directly, skipping AlarmReceiver, with the JSON in the same
        // extra the snooze intents carry.
        Intent intent = new Intent(app, ForegroundNotificationServiceAlarm.class).putExtra("alarmEvent", new Gson().toJson(alarm));
        return Robolectric.buildService(ForegroundNotificationServiceAlarm.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void alarmSavedInEditAlarmIsSetOnItsDaysAndRingsWithItsTitle() {
        // Three days on wraps through % 7: Saturday (5) gives Tuesday (1).
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int other = (today + 3) % 7;
        try (ActivityController<EditAlarm> controller = Robolectric.buildActivity(EditAlarm.class).setup()) {
            EditAlarm edit = controller.get();
            ((TextView) edit.findViewById(R.id.edit_title_text_view)).setText("Gym");
            // Picking today checks that the first ring is the next occurrence after now, which may
            // be today or a week away.
            edit.findViewById(DAY_CELLS[today]).performClick();
            edit.findViewById(DAY_CELLS[other]).performClick();
            // The value 6 stands for 06:00 because setUp forced 24-hour mode.
            edit.hourPicker.setValue(6);
            edit.minutePicker.setValue(30);
            edit.findViewById(R.id.edit_save).performClick();
            // Saving finishes the activity. Storage is read only after the try block has closed
            // the controller.
            assertTrue(edit.isFinishing());
        }

        List<AlarmEvent> stored = Tools.loadAll(app);
        assertEquals(1, stored.size());
        AlarmEvent alarm = stored.get(0);
        assertTrue(alarm.isActive());
        // One system alarm for each selected weekday, each under the alarm id plus that day's
        // index.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(next(today, 6, 30), triggerOf(alarm.getAlarmId() + today));
        assertEquals(next(other, 6, 30), triggerOf(alarm.getAlarmId() + other));

        // Delivers the first scheduled broadcast by hand, as AlarmManager would. The receiver is
        // expected to start the ringing service.
        Intent broadcast = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
        new AlarmReceiver().onReceive(app, broadcast);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundNotificationServiceAlarm.class.getName(), service.getComponent().getClassName());

        // Robolectric only records startService calls, so the recorded intent is replayed into a
        // real service instance.
        ForegroundNotificationServiceAlarm ringing = Robolectric.buildService(ForegroundNotificationServiceAlarm.class, service)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(ringing).getLastForegroundNotification();
        assertEquals("Gym", title(notification));
        // The notification's full-screen intent carries the ringing screen's intent, which opens
        // AlarmActivate below.
        Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        // the ringing screen binds the reminder service, as the system would create it
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundNotificationService.class),
                Robolectric.setupService(ForegroundNotificationService.class).onBind(null));
        // A matching title shows the alarm's data survived the hops through receiver, service and
        // notification.
        try (ActivityController<AlarmActivate> controller = Robolectric.buildActivity(AlarmActivate.class, screen).setup()) {
            assertEquals("Gym", ((TextView) controller.get().findViewById(R.id.tv_dlg_disp_title)).getText().toString());
        }
    }

    @Test
    public void anExceptionWinsAndAOneTimeAlarmCountsOnlyThreeDaysAhead() {
        boolean[] mondays = new boolean[7];
        // Monday (index 0) is the only regular day.
        mondays[0] = true;
        AlarmEvent weekly = new AlarmEvent("", 7, 0, mondays, 1000, Calendar.MONDAY);
        Calendar tuesday = Calendar.getInstance();
        tuesday.setTimeInMillis(next(1, 8, 0));
        // Tuesday is not a regular day, so with no exception the alarm is off there.
        assertFalse(weekly.getStateOn(tuesday).first);
        weekly.addException(new AlarmEvent.DateException(tuesday, false), app);
        Pair<Boolean, AlarmEvent.DateException> state = weekly.getStateOn(tuesday);
        // An exception turns the alarm on for that date, and the returned state carries the
        // exception with its own hour, 08:00.
        assertTrue(state.first);
        assertEquals(8, state.second.date.get(Calendar.HOUR_OF_DAY));
        // at the regular time an exception changes nothing and is dropped
        Calendar monday = Calendar.getInstance();
        monday.setTimeInMillis(next(0, 7, 0));
        weekly.addException(new AlarmEvent.DateException(monday, false), app);
        assertNull(weekly.getStateOn(monday).second);

        // With no weekdays the alarm rings once. Setting it twelve hours from the current hour,
        // for example 03:00 when it is 15:20, keeps it far from now on either side.
        AlarmEvent once = new AlarmEvent("", (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24, 0, new boolean[7], 2000, Calendar.MONDAY);
        Calendar day = Calendar.getInstance();
        // isRecentlyDue decides whether the single ring counts for today or for tomorrow, and the
        // checked day follows that choice.
        if (!once.isRecentlyDue()) day.add(Calendar.DAY_OF_MONTH, 1);
        assertTrue(once.getStateOn(day).first);
        // A week past the ring day lies beyond the few days a one-time alarm counts, so the alarm
        // is off there.
        day.add(Calendar.DAY_OF_MONTH, 7);
        assertFalse(once.getStateOn(day).first);
    }

    @Test
    public void timeoutSnoozesUnderIdMinusOneUntilMaxSnoozeThenTellsMissed() {
        AlarmEvent alarm = new AlarmEvent("Nap", 7, 0, new boolean[7], 5000, Calendar.MONDAY);
        AlarmSettingValues values = new AlarmSettingValues(app, false);
        // A one-second ring lets idleFor(3 s) run the timeout inside the test.
        values.setDurationSeconds(1);
        alarm.setAlarmValues(values);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        ring(alarm);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ScheduledAlarm snooze = alarms.getNextScheduledAlarm();
        // The snooze is scheduled under 5000 − 1.
        assertEquals(4999, shadowOf(snooze.operation).getRequestCode());
        // About ten minutes ahead, with a minute's tolerance for the time the test itself takes.
        assertTrue(Math.abs(snooze.triggerAtTime - Calendar.getInstance().getTimeInMillis() - 10 * 60000) < 60000);
        AlarmEvent snoozed = new Gson().fromJson(shadowOf(snooze.operation).getSavedIntent().getStringExtra("alarmEvent"), AlarmEvent.class);
        assertEquals(1, snoozed.getSnoozeNum());
        // The notification is posted under the same id, 4999, and its title ends with the alarm's
        // title.
        assertTrue(title(shadowOf(notifications).getNotification(4999)).endsWith("Nap"));

        // The counter goes from 1 to 3. At that count the next timeout schedules nothing and
        // rewrites the notification under 4999 as a missed alarm.
        snoozed.incrementSnoozeNum();
        snoozed.incrementSnoozeNum();
        ring(snoozed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(app.getString(R.string.tools_missed) + " Nap",
                title(shadowOf(notifications).getNotification(4999)));
    }

    @Test
    public void theRingingScreenAutoSnoozesAnAlarmClockUnderIdMinusOne() {
        AlarmEvent alarm = new AlarmEvent("Tea", 7, 0, new boolean[7], 6000, Calendar.MONDAY);
        AlarmSettingValues values = new AlarmSettingValues(app, false);
        values.setDurationSeconds(1);
        alarm.setAlarmValues(values);
        // A real binder is wired in so AlarmActivate can bind the reminder service during setup.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundNotificationService.class),
                Robolectric.setupService(ForegroundNotificationService.class).onBind(null));
        Intent screen = new Intent(app, AlarmActivate.class).putExtra("alarmEvent", new Gson().toJson(alarm));
        try (ActivityController<AlarmActivate> controller = Robolectric.buildActivity(AlarmActivate.class, screen).setup()) {
            // Two seconds outlast the one-second duration, so the open screen's own timeout
            // snoozes the alarm.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        ScheduledAlarm snooze = alarms.getNextScheduledAlarm();
        // The same id-minus-one rule as the service's timeout: 6000 gives 5999.
        assertEquals(5999, shadowOf(snooze.operation).getRequestCode());
        AlarmEvent snoozed = new Gson().fromJson(shadowOf(snooze.operation).getSavedIntent().getStringExtra("alarmEvent"), AlarmEvent.class);
        assertEquals(1, snoozed.getSnoozeNum());
    }

    @Test
    public void anExceptionIsSavedAndResetThroughEditAlarmSingleInstance() {
        AlarmEvent alarm = new AlarmEvent("", 7, 0, new boolean[]{true, true, true, true, true, true, true}, 7000, Calendar.MONDAY);
        // enable stores and schedules the alarm, so a system alarm exists for the request code of
        // the edited day.
        alarm.enable(app);
        Calendar date = alarm.getStartTime();
        date.add(Calendar.DAY_OF_MONTH, 2);
        // The code for the chosen date is 7000 plus its Monday-based index; a Thursday gives 7003.
        int code = 7000 + (date.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        Intent intent = new Intent(app, EditAlarmSingleInstance.class).putExtra("alarmDate", date.getTimeInMillis());

        try (ActivityController<EditAlarmSingleInstance> controller = Robolectric.buildActivity(EditAlarmSingleInstance.class,
                new Intent(intent).putExtra("alarm", new Gson().toJson(alarm))).setup()) {
            controller.get().hourPicker.setValue(9);
            // This button stores an exception for the date that carries the picker's hour, 9.
            controller.get().findViewById(R.id.delete_button_single_instance).performClick();
        }
        AlarmEvent stored = Tools.loadAll(app).get(0);
        assertEquals(9, stored.getStateOn(date).second.date.get(Calendar.HOUR_OF_DAY));
        // Moving the date from 07:00 to 09:00 shifts that day's system alarm by 2 × 3,600,000 ms.
        assertEquals(date.getTimeInMillis() + 2 * 3600000, triggerOf(code));

        try (ActivityController<EditAlarmSingleInstance> controller = Robolectric.buildActivity(EditAlarmSingleInstance.class,
                new Intent(intent).putExtra("alarm", new Gson().toJson(stored))).setup()) {
            // Given the stored alarm that already holds the exception, this button removes it. The
            // day's alarm then returns to the regular time.
            controller.get().findViewById(R.id.accept_single_instance_edit_button).performClick();
        }
        assertTrue(Tools.loadAll(app).get(0).getExceptions().isEmpty());
        assertEquals(date.getTimeInMillis(), triggerOf(code));
    }

    /** The wheel scrolled from one hour to the next, as the user's scroll sets and reports it. */
    private static void scrollHour(NumberPicker picker, int from, int to) {
        // NumberPicker.setValue does not notify the listener, so the listener is called by hand
        // with the old and new value, as a user scroll would do.
        picker.setValue(to);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, from, to);
    }

    @Test
    public void editAlarmIn12HourModeKeepsAnEveningHourAndTurnsToPmFrom11To12() {
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        AlarmEvent evening = new AlarmEvent("", 23, 30, new boolean[7], 8000, Calendar.MONDAY);
        try (ActivityController<EditAlarm> controller = Robolectric.buildActivity(EditAlarm.class,
                new Intent(app, EditAlarm.class).putExtra("alarm", new Gson().toJson(evening))).setup()) {
            // In 12-hour mode 23:30 shows as 11 on the wheel, yet saving without touching it keeps
            // 23.
            assertEquals(11, controller.get().hourPicker.getValue());
            controller.get().findViewById(R.id.edit_save).performClick();
        }
        assertEquals(23, Tools.loadAll(app).get(0).getStartHour());

        AlarmEvent morning = new AlarmEvent("", 11, 30, new boolean[7], 8000, Calendar.MONDAY);
        try (ActivityController<EditAlarm> controller = Robolectric.buildActivity(EditAlarm.class,
                new Intent(app, EditAlarm.class).putExtra("alarm", new Gson().toJson(morning))).setup()) {
            // Scrolling from 11 to 12 on a morning alarm crosses into the afternoon, and the saved
            // hour is 12.
            scrollHour(controller.get().hourPicker, 11, 12);
            controller.get().findViewById(R.id.edit_save).performClick();
        }
        assertEquals(12, Tools.loadAll(app).get(0).getStartHour());
    }

    @Test
    public void aSingleInstanceIn12HourModeKeepsItsOwnHourAndHalfOfTheDay() {
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        AlarmEvent alarm = new AlarmEvent("", 7, 0, new boolean[]{true, true, true, true, true, true, true}, 9000, Calendar.MONDAY);
        Calendar date = alarm.getStartTime();
        date.add(Calendar.DAY_OF_MONTH, 2);
        // A single date at 23:00 shows as 11, and its half of the day must survive the save.
        date.set(Calendar.HOUR_OF_DAY, 23);
        Intent intent = new Intent(app, EditAlarmSingleInstance.class).putExtra("alarm", new Gson().toJson(alarm));
        try (ActivityController<EditAlarmSingleInstance> controller = Robolectric.buildActivity(EditAlarmSingleInstance.class,
                new Intent(intent).putExtra("alarmDate", date.getTimeInMillis())).setup()) {
            assertEquals(11, controller.get().hourPicker.getValue());
            controller.get().findViewById(R.id.delete_button_single_instance).performClick();
        }
        assertEquals(23, Tools.loadAll(app).get(0).getStateOn(date).second.date.get(Calendar.HOUR_OF_DAY));

        // The same date at 11:00, scrolled to 12, must store 12.
        date.set(Calendar.HOUR_OF_DAY, 11);
        try (ActivityController<EditAlarmSingleInstance> controller = Robolectric.buildActivity(EditAlarmSingleInstance.class,
                new Intent(intent).putExtra("alarmDate", date.getTimeInMillis())).setup()) {
            scrollHour(controller.get().hourPicker, 11, 12);
            controller.get().findViewById(R.id.delete_button_single_instance).performClick();
        }
        assertEquals(12, Tools.loadAll(app).get(0).getStateOn(date).second.date.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void withoutAnAlarmTheSingleInstanceScreenOffersNoSave() {
        Intent intent = new Intent(app, EditAlarmSingleInstance.class).putExtra("alarmDate", System.currentTimeMillis());
        try (ActivityController<EditAlarmSingleInstance> controller = Robolectric.buildActivity(EditAlarmSingleInstance.class, intent).setup()) {
            // With a date but no "alarm" extra, the save button stays hidden.
            assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.delete_button_single_instance).getVisibility());
        }
    }

    @Test
    public void aSecondAlarmOnTheSameServiceIsNotEndedByTheFirstOnesTimeout() {
        AlarmEvent first = new AlarmEvent("One", 7, 0, new boolean[7], 10000, Calendar.MONDAY);
        AlarmSettingValues brief = new AlarmSettingValues(app, false);
        brief.setDurationSeconds(1);
        first.setAlarmValues(brief);
        AlarmEvent second = new AlarmEvent("Two", 7, 0, new boolean[7], 11000, Calendar.MONDAY);
        AlarmSettingValues longer = new AlarmSettingValues(app, false);
        longer.setDurationSeconds(60);
        second.setAlarmValues(longer);
        ServiceController<ForegroundNotificationServiceAlarm> service = Robolectric.buildService(ForegroundNotificationServiceAlarm.class,
                new Intent(app, ForegroundNotificationServiceAlarm.class).putExtra("alarmEvent", new Gson().toJson(first))).create().startCommand(0, 1);
        // A second start reaches the same service instance with a sixty-second alarm.
        service.withIntent(new Intent(app, ForegroundNotificationServiceAlarm.class).putExtra("alarmEvent", new Gson().toJson(second))).startCommand(0, 2);
        // Five seconds pass the first alarm's one-second timeout but stay well within the second
        // alarm's duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The service is still in the foreground and no snooze was set, so the first timeout did
        // not act on the alarm now ringing.
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        assertNull(alarms.getNextScheduledAlarm());
    }
}
