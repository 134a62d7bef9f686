/*
 * Drives SettingsActivity under Robolectric; it starts on the tab's SettingsFragment, and
 * subscreens are opened through onPreferenceStartFragment just as tapping a preference that names
 * a fragment would. Each test gets a fresh activity from start, with a default reminder of 30
 * minutes stored beforehand, and stop closes it. The helpers idle the main looper before looking
 * up the fragment in the settings container, because fragment transactions are committed
 * asynchronously. The tests then call change listeners directly and check the stored preferences,
 * summaries and enabled states.
 */
package com.prilaNix.calendar_alarm_clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.prilaNix.calendar_alarm_clock.Alarm.AlarmEvent;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.prilaNix.calendar_alarm_clock.Settings.SettingsAlarm;
import com.prilaNix.calendar_alarm_clock.Settings.SettingsEvents;
import com.prilaNix.calendar_alarm_clock.Settings.SettingsSetup;
import com.prilaNix.calendar_alarm_clock.TabLayout.SettingsFragment;

import net.grandcentrix.tray.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private AppPreferences prefs;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before
    public void start() {
        prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        // Stored before the activity is built so the default reminder summary reads 30 minutes.
        prefs.put("def_rem", 30);
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        controller.close();
    }

    private Fragment shown() {
        // Pending fragment transactions run only when the main looper is idled; without this the
        // previous screen would be returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Opens the split screen the way a preference naming it would, through the start-fragment callback. */
    private <T extends Fragment> T open(Class<T> screen, String title) {
        Preference link = new Preference(activity);
        link.setFragment(screen.getName());
        link.setTitle(title);
        // The fragment currently shown is passed as the caller; true means the activity handled
        // the switch.
        assertTrue(activity.onPreferenceStartFragment((PreferenceFragmentCompat) shown(), link));
        return screen.cast(shown());
    }

    @Test
    public void showsTheTabsSettingsAndOpensASplitScreenWhoseSettingsWorkAsOnTheTab() {
        assertEquals(SettingsFragment.class, shown().getClass());
        // The raw resource id is the title the activity shows for the tab's settings, compared
        // again after going back.
        assertEquals(activity.getString(0x7f13027e), activity.getTitle().toString());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        SettingsAlarm alarm = open(SettingsAlarm.class, "Alarm");
        assertEquals("Alarm", activity.getTitle().toString());
        SwitchPreferenceCompat defRem = alarm.findPreference("def_rem");
        // The first literal "..." of the summary text is replaced with the short text for 30
        // minutes; the dots are escaped because replaceFirst takes a regular expression.
        String sum = activity.getString(R.string.settings_def_rem_sum)
                .replaceFirst("\\.\\.\\.", Tools.getReminderTxtFromMinutesShort(30, activity));
        assertEquals(sum, defRem.getSummary().toString());
        // switching the default reminder off clears it, as on the tab
        assertTrue(defRem.callChangeListener(false));
        assertEquals(-1, prefs.getInt("def_rem", 0));
        assertEquals(activity.getString(R.string.def_rem_sum2), defRem.getSummary().toString());

        // Back pops the subscreen and restores the tab's screen and title.
        activity.onBackPressed();
        assertEquals(SettingsFragment.class, shown().getClass());
        assertEquals(activity.getString(0x7f13027e), activity.getTitle().toString());
    }

    @Test
    public void volSystemLocksAndFillsVolumeAndVibrateFromTheRinger() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The ring volume is set to 5 out of at most 7 steps.
        shadowOf(audio).setStreamMaxVolume(7);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        SettingsSetup setup = open(SettingsSetup.class, "Setup");
        SwitchPreferenceCompat volSystem = setup.findPreference("volSystem");
        SeekBarPreference volume = setup.findPreference("volume");
        CheckBoxPreference vibrate = setup.findPreference("vibrate");

        volSystem.callChangeListener(true);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("volSystem", false));
        // 5 of 7 steps is 71 as a whole percentage, which the seek bar takes over from the ringer.
        assertEquals(71, volume.getValue());
        assertTrue(vibrate.isChecked());
        // While the system volume is followed, both dependent settings are locked.
        assertFalse(volume.isEnabled() || vibrate.isEnabled());

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Calling the listener again with the ringer silent refills the values: volume 0 and
        // vibration off.
        volSystem.callChangeListener(true);
        assertEquals(0, volume.getValue());
        assertFalse(vibrate.isChecked());

        // Switching back unlocks both settings again.
        volSystem.callChangeListener(false);
        assertFalse(volSystem.isChecked());
        assertTrue(volume.isEnabled() && vibrate.isEnabled());
    }

    @Test
    public void weekdayRotatesTheStoredAlarmClocksDays() {
        // Monday only, in a week that starts on Monday (2)
        new AlarmEvent("Work", 7, 0, new boolean[]{true, false, false, false, false, false, false}, 1000, 2)
                .save(activity);
        SettingsSetup setup = open(SettingsSetup.class, "Setup");

        // The weekday value "1" makes Sunday the first day of the week.
        assertTrue(setup.findPreference("weekday").callChangeListener("1"));
        AlarmEvent alarm = Tools.loadAll(activity).get(0);
        assertEquals(1, alarm.getFirstDayOfWeek());
        // The day array starts at the first weekday, so Monday moves from index 0 to index 1 once
        // Sunday comes first, and the alarm stays on the same real day.
        assertArrayEquals(new boolean[]{false, true, false, false, false, false, false}, alarm.getActiveDays());
    }

    @Test
    public void sharedListenersStoreTheirSettingWithNoMainScreenOpen() throws Exception {
        // Building and closing MainActivity leaves no main screen instance, so the listeners below
        // must store their settings without one.
        Robolectric.buildActivity(MainActivity.class).setup().close();
        assertNull(MainActivity.instance());
        prefs.put("is_active", true);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

        ((PreferenceFragmentCompat) shown()).findPreference("fullscreen").callChangeListener(true);
        assertTrue(sp.getBoolean("fullscreen", false));

        // the week number switch uses the key the overview reads
        open(SettingsSetup.class, "Setup").findPreference("calweek").callChangeListener(false);
        assertFalse(sp.getBoolean("calweek", true));
        activity.onBackPressed();

        open(SettingsAlarm.class, "Alarm").findPreference("allday_alarm").callChangeListener(true);
        assertTrue(sp.getBoolean("allday_alarm", false));
        activity.onBackPressed();

        open(SettingsEvents.class, "Events").findPreference("start_n").callChangeListener(true);
        // Broadcasts sent before confirming are counted so that only the ones caused by the dialog
        // are checked.
        int sent = shadowOf(activity).getBroadcastIntents().size();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sp.getBoolean("start_n", false));
        // the pass over the events ends by telling the list ("notify"), also with no overview list to go through
        for (int i = 0; i < 300 && shadowOf(activity).getBroadcastIntents().size() < sent + 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The second broadcast after the counted ones is the closing one that must carry "notify".
        assertTrue(shadowOf(activity).getBroadcastIntents().get(sent + 1).getBooleanExtra("notify", false));
    }
}
