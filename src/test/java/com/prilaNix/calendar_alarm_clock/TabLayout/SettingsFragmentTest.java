/*
 * Robolectric tests that open the settings tab of MainActivity, click its preferences and dialogs,
 * and check what ends up in the tray AppPreferences, the default SharedPreferences, TinyDB, the
 * shadow AlarmManager and the started intents. setUp runs before every test: it grants the
 * calendar permissions through CalendarData and puts "first" false into AppPreferences. Each test
 * then seeds any calendars, events or stored values it needs and only afterwards calls openTab,
 * because the activity is built there. After every click that posts work to the main looper,
 * idle() runs that work so dialogs and stored values have settled before the asserts.
 */
package com.prilaNix.calendar_alarm_clock.TabLayout;

import static com.prilaNix.calendar_alarm_clock.CalendarData.calendar;
import static com.prilaNix.calendar_alarm_clock.CalendarData.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.viewpager.widget.ViewPager;

import com.prilaNix.calendar_alarm_clock.CalendarData;
import com.prilaNix.calendar_alarm_clock.CustomViews.DurationPicker;
import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarService;
import com.prilaNix.calendar_alarm_clock.Processing.RefreshEventsReceiver;
import com.prilaNix.calendar_alarm_clock.Processing.TinyDB;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.prilaNix.calendar_alarm_clock.R;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private Application app;
    private AppPreferences prefs;
    /**
     * Both this and main are null until openTab builds the activity, and the coffee test hands its
     * intent to this controller.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        app = CalendarData.setUp(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        prefs = new AppPreferences(app);
        prefs.put("first", false);
    }

    /** The main screen with its settings tab open. */
    private SettingsFragment openTab() {
        // setup() takes the activity through create, start and resume, so the pager and its
        // fragments exist when the next line pages to the settings item.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(1, false);
        // Switching to page 1 can post fragment work, and the settings fragment may not be
        // attached until that work has run.
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) return (SettingsFragment) f;
        }
        // Fails the test at once if no SettingsFragment is attached, rather than letting a null
        // preference lookup fail further on.
        throw new AssertionError("no settings tab");
    }

    @Test
    public void defaultReminderIsSetThroughItsDialog() {
        SettingsFragment settings = openTab();
        SwitchPreferenceCompat defRem = settings.findPreference("def_rem");
        defRem.performClick();
        // The latest alert dialog is the one the def_rem click just opened, which holds the
        // duration picker.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DurationPicker) dialog.findViewById(R.id.def_rem_picker)).setMinutes(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The picker's minutes go to AppPreferences under def_rem; -1 is only the default here and
        // shows that nothing was written.
        assertEquals(30, prefs.getInt("def_rem", -1));
        assertTrue(defRem.isChecked());
        assertEquals("An alarm 30 min before every new event", defRem.getSummary().toString());
    }

    @Test
    public void eventFilterSummaryNamesTheChosenAnswers() {
        MultiSelectListPreference filter = openTab().findPreference("event_filter");
        // callChangeListener runs only the change listener and does not persist anything, so the
        // summary checked below must have been set by the fragment's listener.
        filter.callChangeListener(new HashSet<>(Arrays.asList("2", "4")));
        String summary = filter.getSummary().toString();
        assertTrue(summary, summary.startsWith("Events that ring: "));
        // For the set {2, 4} the summary must name Accepted and Declined and nothing else; the
        // order of the names is not checked, since a HashSet has no fixed order.
        assertTrue(summary, summary.contains("Accepted; ") && summary.contains("Declined; "));
        assertFalse(summary, summary.contains("Maybe") || summary.contains("Not answered"));

        filter.callChangeListener(new HashSet<>(Collections.singletonList("0")));
        // A set that holds only "0" must give the summary None.
        assertEquals("Events that ring: None", filter.getSummary().toString());
    }

    @Test
    public void calendarSelectionStoresTheUncheckedCalendars() {
        // Home is created first, so it is expected to be item 0 in the selection dialog.
        long home = calendar("Home", 0, 700);
        calendar("Work", 0, 700);
        SettingsFragment settings = openTab();
        settings.findPreference("selection").performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking item 0 toggles Home. Because cal_list then holds only Home's id, the items must
        // start checked, and the stored list keeps the calendars left unchecked.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // cal_list is expected to be a JSON array of id strings, for example ["1"] when Home got
        // id 1.
        assertEquals("[\"" + home + "\"]", prefs.getString("cal_list", ""));
    }

    @Test
    public void snoozePresetsAreSavedOnlyOnOk() {
        SettingsFragment settings = openTab();
        AlertDialog list = changeFirstPreset(settings, 45);
        // Cancelling the list dialog must drop the changed preset, so snooze_def is still unset
        // afterwards.
        list.cancel();
        idle();
        assertNull(prefs.getString("snooze_def", null));

        list = changeFirstPreset(settings, 45);
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After OK the whole preset list is written as a JSON array of seven minute values, with
        // the first entry now 45.
        assertEquals("[10,45,10,20,30,60,180]", prefs.getString("snooze_def", null));
    }

    /** Opens the snooze dialog and sets its first preset through the small duration picker. */
    private AlertDialog changeFirstPreset(SettingsFragment settings, int minutes) {
        settings.findPreference("snooze_all").performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping a preset row hides the list while the duration picker is shown.
        list.findViewById(R.id.preset_setting_1l).performClick();
        assertFalse(list.isShowing());
        // back on the picker shows the list again
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(list.isShowing());

        // The picker is opened a second time, this time to set a value and confirm it with the
        // done button.
        list.findViewById(R.id.preset_setting_1l).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((DurationPicker) picker.findViewById(R.id.snooze_duration)).setMinutes(minutes);
        picker.findViewById(R.id.done_button_snooze).performClick();
        // Done on the picker brings back the same list dialog, with the new value shown on the
        // first row.
        assertTrue(list.isShowing());
        assertEquals("45 min", ((TextView) list.findViewById(R.id.preset_setting_1)).getText().toString());
        return list;
    }

    @Test
    public void checkIntervalReschedulesTheRefresh() {
        ListPreference interval = openTab().findPreference("interval_list");
        // The value is in minutes, so 30 should become a repeat interval of 30 × 60000 = 1,800,000
        // ms.
        interval.callChangeListener("30");

        // Because callChangeListener does not persist, finding "30" here shows the fragment's
        // listener wrote it to the default SharedPreferences.
        assertEquals("30", PreferenceManager.getDefaultSharedPreferences(app).getString("interval_list", null));
        boolean scheduled = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Any scheduled alarm passes if it repeats every 1,800,000 ms and its PendingIntent
            // carries the refresh receiver's action.
            if (alarm.getIntervalMs() == 30 * 60000L
                    && RefreshEventsReceiver.ACTION_ALARM_RECEIVER.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                scheduled = true;
        }
        assertTrue(scheduled);
    }

    @Test
    public void onlyTitlesWithWKeepTheirAlarmsAfterStartW() {
        long cal = calendar("Work", 0, 700);
        long begin = CalendarData.tomorrowAt(10);
        CalendarEvent gym = CalendarService.findEvent(event(cal, "- W Gym", begin), begin, app);
        // Lunch starts 7,200,000 ms (two hours) after the gym event, which is tomorrow at 10:00,
        // so both are in the future when their alarms are set.
        CalendarEvent lunch = CalendarService.findEvent(event(cal, "Lunch", begin + 7200000), begin + 7200000, app);
        // Both events are stored under "events" in TinyDB before their alarms are set, so the list
        // is in place when start_w later decides which alarms to keep.
        new TinyDB(app).putListObject("events", new ArrayList<>(Arrays.asList(gym, lunch)));
        gym.setAlarm(app);
        lunch.setAlarm(app);
        prefs.put("is_active", true);

        SwitchPreferenceCompat startW = openTab().findPreference("start_w");
        startW.performClick();
        // The positive button of the dialog that start_w opens confirms the switch.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Polls up to 300 × 10 ms = 3 s until the lunch alarm is gone and idles the looper each
        // round; the loop stops early once lunch is inactive, and the asserts below fail if the 3
        // s run out first.
        for (int i = 0; i < 300 && lunch.isActive(app, 0); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }

        assertTrue(startW.isChecked());
        assertFalse(lunch.isActive(app, 0));
        assertTrue(gym.isActive(app, 0));
    }

    @Test
    public void coffeeGoesToTheOpenMainScreenSoTheTabKeepsReachingIt() throws Exception {
        SettingsFragment settings = openTab();
        settings.findPreference("coffee").performClick();
        // The coffee click does not open anything by itself here; Robolectric records the intent,
        // and the test then delivers it by hand.
        Intent coffee = shadowOf(main).getNextStartedActivity();
        // one main screen: the intent is handed to the open one instead of opening a second
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(coffee.getComponent(), 0).launchMode);
        // newIntent delivers the intent to the activity that is already running, as singleTask
        // launching would on a device.
        controller.newIntent(coffee);
        assertEquals(app.getString(R.string.pro_fail_toast), ShadowToast.getTextOfLatestToast());
        // The tab's activity must still be the one MainActivity.instance() returns, or the
        // fullscreen change below would act on a different window.
        assertSame(main, MainActivity.instance());

        settings.findPreference("fullscreen").callChangeListener(true);
        // The fullscreen listener must set FLAG_FULLSCREEN on the window of the same main screen.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void tonePickerGetsItsTitleAsText() {
        // Both the audio permission and a default alarm tone are in place before the tab opens, in
        // case the fragment reads them when its preferences are built.
        shadowOf(app).grantPermissions(Tools.READ_AUDIO_PERMISSION);
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, Uri.parse("content://media/alarm/1"));
        SettingsFragment settings = openTab();
        settings.findPreference("toneSelect").performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        // The picker intent must carry the settings_pick_a_sound string as its title extra.
        assertEquals(app.getString(R.string.settings_pick_a_sound), picker.getStringExtra(RingtoneManager.EXTRA_RINGTONE_TITLE));
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted dialog and preference work finishes
        // before the next step or assert.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
