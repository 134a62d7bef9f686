/*
 * Robolectric tests of MainActivity: it starts with an overview tab and a settings tab, and its
 * switch turns the app on and off. With calendar permissions granted, the switch writes
 * "is_active" straight away and schedules an hourly repeating alarm. Without them, it first
 * requests READ_CALENDAR and WRITE_CALENDAR and turns on only once the grant results come back. A
 * last test fails if four resource ids change value. Every test builds the activity inside
 * try-with-resources, so the activity is destroyed when each block ends.
 */
package com.prilaNix.calendar_alarm_clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.prilaNix.calendar_alarm_clock.CustomViews.CustomSwitch;
import com.prilaNix.calendar_alarm_clock.TabLayout.AlarmsOverviewFragment;
import com.prilaNix.calendar_alarm_clock.TabLayout.SettingsFragment;
import com.google.android.material.tabs.TabLayout;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppPreferences prefs;

    @Before
    public void notFirstStart() {
        // "first" is set to false before each test, so the activity never starts as the first
        // launch.
        prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.put("first", false);
    }

    @Test
    public void startsWithBothTabsAndTheSwitchWritesIsActive() {
        Application app = RuntimeEnvironment.getApplication();
        // With both permissions granted up front, one click turns the app on without a permission
        // request; compare the next test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            assertEquals(activity, MainActivity.instance());
            TabLayout tabs = activity.findViewById(R.id.main_tabs);
            assertEquals(2, tabs.getTabCount());
            ViewPager pager = activity.findViewById(R.id.main_pager);
            // The pending work is run before the adapter is asked for fragments.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof AlarmsOverviewFragment);
            assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof SettingsFragment);

            CustomSwitch active = activity.findViewById(R.id.main_switch);
            active.performClick();
            assertTrue(prefs.getBoolean("is_active", false));
            assertTrue(active.isChecked());
            AlarmManager alarms = activity.getSystemService(AlarmManager.class);
            // The alarm scheduled when the switch turns on repeats every 60 × 60000 ms, one hour.
            assertEquals(60 * 60000L, shadowOf(alarms).peekNextScheduledAlarm().interval);
            // A second click turns the app off again and clears "is_active".
            active.performClick();
            assertFalse(prefs.getBoolean("is_active", true));
            assertFalse(active.isChecked());
        }
        assertNull(MainActivity.instance());
    }

    @Test
    public void turningOnAsksForTheCalendarFirst() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            CustomSwitch active = activity.findViewById(R.id.main_switch);
            // No permissions are granted in this test, so the click asks for them instead of
            // switching on.
            active.performClick();

            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.READ_CALENDAR, request.requestedPermissions[0]);
            assertEquals(Manifest.permission.WRITE_CALENDAR, request.requestedPermissions[1]);
            // "is_active" stays false while the request is still open.
            assertFalse(prefs.getBoolean("is_active", false));

            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
            // Two zeros are PERMISSION_GRANTED for both entries, and that result is what finally
            // switches the app on.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
            assertTrue(prefs.getBoolean("is_active", false));
        }
    }

    @Test
    public void pinnedIdsKeepTheirNumbers() {
        // Fails whenever any of these four resource ids changes its value.
        assertArrayEquals(new int[]{0x7f0d0021, 0x7f13027e, 0x7f130038, 0x7f100003},
                new int[]{R.layout.settings_activity, R.string.title_activity_settings,
                        R.string.alarm_default_title, R.mipmap.ic_launcher_round});
    }
}
