/*
 * Checks two things the app does outside the background flow: the notification ProExpiredReceiver
 * posts and where tapping it leads, and which preference key Application.onCreate reads to choose
 * the night mode. Both tests drive the code directly, calling onReceive and onCreate themselves
 * instead of waiting for the system.
 */
package com.prilaNix.calendar_alarm_clock.Processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.SliderActivities.ProActivity;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 7: the "pro expired" notification leads to the pro slides; the app starts in the settings' night mode. */
@RunWith(RobolectricTestRunner.class)
public class ProExpiredAndNightModeTest {

    @Test
    public void proExpiredNotificationOpensTheMainScreenWhichShowsTheProSlides() {
        Application app = RuntimeEnvironment.getApplication();
        // With "first" false, MainActivity does not divert to the intro, so the started activity
        // can only come from the pro_exp extra.
        new AppPreferences(app).put("first", false);
        new ProExpiredReceiver().onReceive(app, new Intent(app, ProExpiredReceiver.class));

        // 12321 is the notification id the receiver posts under.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(12321);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("pro_exp", false));

        // setup runs the whole start of MainActivity, which reads the pro_exp extra of the tap
        // intent and starts the pro slides.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(ProActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAppAppliesNightModeFromTheSettingsTabsKey() {
        Application app = RuntimeEnvironment.getApplication();
        // AppCompatDelegate holds the default night mode statically, so it is reset first to keep
        // the result independent of earlier tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("darkmode", false).putBoolean("dark_mode", true).commit();
        // onCreate is called again by hand so the application reads the preferences just written.
        app.onCreate();
        // With the similarly named "dark_mode" true and "darkmode" false, the mode stays
        // unchanged, which shows that only "darkmode" is read.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("darkmode", true).commit();
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
