/*
 * Robolectric tests drive the EditDialog activity against calendars and events built by
 * CalendarData, then query the calendar provider to see what was written. Each test opens the
 * dialog either by a long click in the overview or through open(), which passes the event as Gson
 * JSON in the "event" extra. It then changes fields through the dialog's own views and presses
 * done, cancel or delete. MainActivity is started before any dialog, because the time picker
 * fragment is looked up in its fragment manager. Much of the work is posted to the main looper, so
 * idle() must run after activities start and after clicks, before anything is checked.
 */
package com.prilaNix.calendar_alarm_clock;

import static android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
import static com.prilaNix.calendar_alarm_clock.CalendarData.calendar;
import static com.prilaNix.calendar_alarm_clock.CalendarData.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.prilaNix.calendar_alarm_clock.CustomViews.DurationPicker;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarService;
import com.prilaNix.calendar_alarm_clock.Processing.TinyDB;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditDialogTest {
    private Application app;
    private ContentResolver cr;
    private AppPreferences prefs;
    private MainActivity main;
    /**
     * Treated by the assertions as tomorrow at 10:00 in epoch millis, so 14:30 that day is
     * tomorrow10 + 270 minutes.
     */
    private long tomorrow10;

    @Before
    public void setUp() {
        // Both calendar permissions are set up here; single tests deny one of them later to check
        // the reduced path.
        app = CalendarData.setUp(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        cr = app.getContentResolver();
        prefs = new AppPreferences(app);
        // Cleared before any MainActivity is built, so every test starts the activity as a launch
        // that is not the first.
        prefs.put("first", false);
        tomorrow10 = CalendarData.tomorrowAt(10);
    }

    /** The main screen: the overview opens the dialog, the pickers and the delete question show on it. */
    private void startMain() {
        // setup() takes the activity through create, start and resume; the idle after it runs
        // whatever those steps posted.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @Test
    public void editTitleTimeAndRemindersThenDoneWritesThemToTheCalendar() {
        // 700 matches CalendarContract's owner access level, the level at which the calendar can
        // be written to; the other test's 200 is read access.
        long cal = calendar("Work", 0, 700);
        long early = event(cal, "Standup", tomorrow10 - 3600000, 5);
        // Dentist carries reminders of 10 and 60 minutes; the dialog's list holds them in
        // ascending order, so row 0 is the 10-minute one.
        long id = event(cal, "Dentist", tomorrow10, 10, 60);
        ArrayList<Object> events = new ArrayList<>(Arrays.asList(
                CalendarService.findEvent(early, tomorrow10 - 3600000, app), CalendarService.findEvent(id, tomorrow10, app)));
        // The overview shows what is stored under "events" in TinyDB, so both events are put there
        // before the screen starts.
        new TinyDB(app).putListObject("events", events);
        prefs.put("is_active", true);
        startMain();

        // a long click on the Dentist row of the overview, below the open Standup with its reminder row
        ExpandableListView overview = main.findViewById(R.id.expandableListView);
        // Expanding Standup inserts its one reminder row as flat position 1, which pushes the
        // Dentist group row down to position 2.
        overview.expandGroup(0);
        idle();
        overview.getOnItemLongClickListener().onItemLongClick(overview, overview.getChildAt(2), 2, 2);
        // The long click only queues an intent; the EditDialog is built from that intent by hand.
        EditDialog dialog = Robolectric.buildActivity(EditDialog.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("Dentist", ((EditText) dialog.findViewById(R.id.editText_title)).getText().toString());

        // begin time 14:30 through the time picker: the dialog reopens with the new times
        dialog.findViewById(R.id.edit_time).performClick();
        idle();
        // The picker is shown in MainActivity's fragment manager under the library's default tag,
        // not in the dialog's.
        TimePickerDialog picker = (TimePickerDialog) main.getSupportFragmentManager().findFragmentByTag("Timepickerdialog");
        picker.getOnTimeSetListener().onTimeSet(picker, 14, 30, 0);
        // Setting the time starts a fresh EditDialog, and every later step must act on that new
        // instance.
        dialog = Robolectric.buildActivity(EditDialog.class, shadowOf(dialog).getNextStartedActivity()).setup().get();

        ((EditText) dialog.findViewById(R.id.editText_title)).setText("Dentist moved");
        ListView reminders = dialog.findViewById(R.id.reminders_list);
        // Removes the 10-minute reminder, leaving 60; adding 30 below gives [30, 60].
        reminders.getAdapter().getView(0, null, reminders).findViewById(R.id.delete_reminder_row).performClick();
        ((DurationPicker) dialog.findViewById(R.id.durationPicker)).setMinutes(30);
        dialog.findViewById(R.id.edit_add_reminder).performClick();
        dialog.findViewById(R.id.edit_done_button).performClick();

        assertTrue(dialog.isFinishing());
        try (Cursor e = cr.query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
                new String[]{"title", "dtstart", "dtend"}, null, null, null)) {
            assertTrue(e.moveToFirst());
            assertEquals("Dentist moved", e.getString(0));
            // 14:30 is 4 h 30 min after 10:00, so the begin moves by 270 minutes; the end moves by
            // the same amount and keeps the one-hour length, giving 15:30.
            assertEquals(tomorrow10 + (4 * 60 + 30) * 60000L, e.getLong(1));
            assertEquals(tomorrow10 + (5 * 60 + 30) * 60000L, e.getLong(2));
        }
        assertEquals(Arrays.asList(30, 60), reminderMinutes(id));
    }

    @Test
    public void newEventGoesIntoTheFirstWritableCalendarAndWithoutWriteAccessGetsNoReminders() {
        // The read-only calendar comes first, so picking Work shows that calendars without write
        // access are skipped.
        calendar("Holidays", 0, 200);
        long writable = calendar("Work", 0, 700);
        // An id of -1 marks an event not yet in the provider; its reminders are 0 and 15.
        CalendarEvent ce = new CalendarEvent("", new java.util.Date(tomorrow10), new java.util.Date(tomorrow10 + 3600000),
                false, -1, new ArrayList<>(Arrays.asList(0, 15)), new ArrayList<>(), 0, 0, null, null);
        EditDialog dialog = open(ce);
        // 8 is View.GONE: a new event has nothing to delete.
        assertEquals(8, dialog.findViewById(R.id.edit_delete_button).getVisibility());
        // the calendar is looked up in the background
        TextView calText = dialog.findViewById(R.id.defCal_text);
        // Polls for up to 200 × 10 ms, running posted work each time, until the background lookup
        // writes the calendar name.
        for (int i = 0; i < 200 && !calText.getText().toString().contains("Work"); i++) {
            sleep();
            idle();
        }
        assertTrue(calText.getText().toString().contains("Work"));

        // Write access is taken away only after the calendar has been chosen. The event row is
        // still found afterwards, but none of its reminders, not even 0 and 15, are written.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        ((EditText) dialog.findViewById(R.id.editText_title)).setText("Call Ann");
        dialog.findViewById(R.id.edit_done_button).performClick();

        try (Cursor e = cr.query(CalendarContract.Events.CONTENT_URI, new String[]{"_id", "calendar_id", "dtstart"},
                "title = ?", new String[]{"Call Ann"}, null)) {
            assertTrue(e.moveToFirst());
            assertEquals(writable, e.getLong(1));
            assertEquals(tomorrow10, e.getLong(2));
            assertEquals(Collections.emptyList(), reminderMinutes(e.getLong(0)));
        }
    }

    @Test
    public void recurringEventGetsAnExceptionWithoutTheDefaultReminder() {
        prefs.put("def_rem", 15);
        long cal = calendar("Work", 0, 700);
        // A daily series of five occurrences with a 10-minute reminder; second is the next day's
        // occurrence.
        long series = event(cal, "Standup", tomorrow10, tomorrow10 + 3600000, false, "FREQ=DAILY;COUNT=5", ATTENDEE_STATUS_ACCEPTED, true, 10);
        long second = tomorrow10 + 24 * 3600000L;

        EditDialog dialog = open(CalendarService.findEvent(series, second, app));
        ListView reminders = dialog.findViewById(R.id.reminders_list);
        // The list shows the provider's 10 together with the default 15 from "def_rem".
        assertEquals(Arrays.asList(10, 15), ((EditDialogReminderAdapter) reminders.getAdapter()).getList());
        ((EditText) dialog.findViewById(R.id.editText_title)).setText("Standup (late)");
        dialog.findViewById(R.id.edit_done_button).performClick();

        try (Cursor e = cr.query(CalendarContract.Events.CONTENT_URI, new String[]{"_id", "title", "originalInstanceTime"},
                "original_id = ?", new String[]{String.valueOf(series)}, null)) {
            assertEquals(1, e.getCount());
            assertTrue(e.moveToFirst());
            assertEquals("Standup (late)", e.getString(1));
            assertEquals(second, e.getLong(2));
            // Only the provider's 10-minute reminder is copied; the default 15 that the list
            // showed is not stored.
            assertEquals(Collections.singletonList(10), reminderMinutes(e.getLong(0)));
        }
        assertEquals("Standup", title(series));
        // The series itself keeps its title and its single reminder.
        assertEquals(Collections.singletonList(10), reminderMinutes(series));
    }

    @Test
    public void deleteRemovesASingleEventAndCancelsItsAlarm() {
        long cal = calendar("Work", 0, 700);
        long id = event(cal, "Dentist", tomorrow10, 10);
        CalendarEvent ce = CalendarService.findEvent(id, tomorrow10, app);
        // Alarms are set directly, without the screen, so the delete has something to cancel;
        // indices 0 and 1 are both checked.
        ce.setAlarm(app);
        assertTrue(ce.isActive(app, 0) && ce.isActive(app, 1));

        EditDialog dialog = open(ce);
        dialog.findViewById(R.id.edit_delete_button).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button confirms the delete; the idle lets the posted deletion and
        // cancelling finish.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(title(id));
        assertFalse(ce.isActive(app, 0) || ce.isActive(app, 1));
    }

    @Test
    public void deleteConfirmedAfterTheScreenUnderTheQuestionIsGoneStillShowsItsToast() {
        long id = event(calendar("Work", 0, 700), "Dentist", tomorrow10, 10);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        // The delete question is raised while MainActivity is alive, and the activity is destroyed
        // before it is answered.
        open(CalendarService.findEvent(id, tomorrow10, app)).findViewById(R.id.edit_delete_button).performClick();
        screen.destroy();
        assertNull(MainActivity.instance());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(title(id));
        // Even with instance() null, confirming still deletes the event and shows the
        // edit_delete_done toast.
        assertEquals(app.getString(R.string.edit_delete_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteOnlyThisOccurrenceCancelsItAndKeepsTheSeries() {
        long cal = calendar("Work", 0, 700);
        // A five-day daily series without reminders.
        long series = event(cal, "Standup", tomorrow10, tomorrow10 + 3600000, false, "FREQ=DAILY;COUNT=5", ATTENDEE_STATUS_ACCEPTED, true);
        long second = tomorrow10 + 24 * 3600000L;

        EditDialog dialog = open(CalendarService.findEvent(series, second, app));
        dialog.findViewById(R.id.edit_delete_button).performClick();
        // The negative button removes only the shown occurrence.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals("Standup", title(series));
        assertNull(CalendarService.findEvent(series, second, app));
        // The first occurrence is still found and still begins at tomorrow10, so the series was
        // left in place.
        assertEquals(tomorrow10, CalendarService.findEvent(series, tomorrow10, app).getReminderBeginMillis());
    }

    @Test
    public void alarmSettingsAreStoredForTheEventOrForItsCalendar() {
        long cal = calendar("Work", 0, 700);
        long first = event(cal, "Dentist", tomorrow10);
        long second = event(cal, "Barber", tomorrow10 + 7200000);

        EditDialog dialog = open(CalendarService.findEvent(first, tomorrow10, app));
        // The starting state of vibrate is read first, so the test works whatever the default is.
        boolean vibrate = ((CheckBox) alarmPage(dialog).findViewById(R.id.alarmVibrate)).isChecked();
        ((CheckBox) alarmPage(dialog).findViewById(R.id.alarmVibrate)).performClick();
        dialog.findViewById(R.id.edit_done_button).performClick();
        // Toggling vibrate on one event changes only that event; Barber in the same calendar keeps
        // the old value.
        assertEquals(!vibrate, CalendarService.findEvent(first, tomorrow10, app).getAlarmSettings(app).isVibrate());
        assertEquals(vibrate, CalendarService.findEvent(second, tomorrow10 + 7200000, app).getAlarmSettings(app).isVibrate());

        dialog = open(CalendarService.findEvent(second, tomorrow10 + 7200000, app));
        ((CheckBox) alarmPage(dialog).findViewById(R.id.alarmDefault)).performClick();
        ((CheckBox) alarmPage(dialog).findViewById(R.id.alarmVibrate)).performClick();
        dialog.findViewById(R.id.edit_done_button).performClick();
        long third = event(cal, "Gym", tomorrow10 + 4 * 3600000);
        AlarmSettingValues forCalendar = CalendarService.findEvent(third, tomorrow10 + 4 * 3600000, app).getAlarmSettings(app);
        assertEquals(!vibrate, forCalendar.isVibrate());
        assertTrue(forCalendar.isCalendarGlobal());
    }

    @Test
    public void aDuplicateReminderIsRefusedAndCancelWritesNothing() {
        long cal = calendar("Work", 0, 700);
        long id = event(cal, "Dentist", tomorrow10, 10);

        EditDialog dialog = open(CalendarService.findEvent(id, tomorrow10, app));
        ListView reminders = dialog.findViewById(R.id.reminders_list);
        // This is the adapter's live list, so the assertions below see every change the add button
        // makes to it.
        List<Integer> list = ((EditDialogReminderAdapter) reminders.getAdapter()).getList();
        DurationPicker picker = dialog.findViewById(R.id.durationPicker);
        ImageButton add = dialog.findViewById(R.id.edit_add_reminder);
        picker.setMinutes(10);
        // 10 is already in the list, so adding it again leaves [10] unchanged.
        add.performClick();
        assertEquals(Collections.singletonList(10), list);
        picker.setMinutes(5);
        add.performClick();
        // A new value is inserted in ascending order: adding 5 to [10] gives [5, 10].
        assertEquals(Arrays.asList(5, 10), list);

        dialog.findViewById(R.id.edit_cancel_button).performClick();
        assertTrue(dialog.isFinishing());
        // Cancel finishes the dialog and discards the added 5; the provider still holds only 10.
        assertEquals(Collections.singletonList(10), reminderMinutes(id));
    }

    private EditDialog open(CalendarEvent ce) {
        // MainActivity is started lazily, because the time picker and the delete question rely on
        // it being there.
        if (main == null) startMain();
        Intent intent = new Intent(app, EditDialog.class).putExtra("event", new Gson().toJson(ce));
        EditDialog dialog = Robolectric.buildActivity(EditDialog.class, intent).setup().get();
        idle();
        return dialog;
    }

    private static android.view.View alarmPage(EditDialog dialog) {
        ((ViewPager) dialog.findViewById(R.id.viewPager2)).setCurrentItem(1, false);
        idle();
        // The decor view is returned so that findViewById searches the whole window, including the
        // page the pager just created.
        return dialog.getWindow().getDecorView();
    }

    private String title(long id) {
        try (Cursor e = cr.query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
                new String[]{"title"}, null, null, null)) {
            // Returns null when no row exists for the id, which is how the tests check that an
            // event is gone.
            return e.moveToFirst() ? e.getString(0) : null;
        }
    }

    private List<Integer> reminderMinutes(long eventId) {
        List<Integer> minutes = new ArrayList<>();
        // Sorted ascending, so the result can be compared directly with lists such as [30, 60]; an
        // event without reminders gives an empty list.
        try (Cursor r = cr.query(CalendarContract.Reminders.CONTENT_URI, new String[]{"minutes"},
                "event_id = ?", new String[]{String.valueOf(eventId)}, "minutes ASC")) {
            while (r.moveToNext()) minutes.add(r.getInt(0));
        }
        return minutes;
    }

    private static void idle() {
        // Runs every task queued on the main looper until the queue is empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            // A short pause that gives background work time to advance between idles; an
            // interruption is rethrown unchecked so the test fails.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
