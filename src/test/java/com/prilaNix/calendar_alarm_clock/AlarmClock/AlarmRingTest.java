/*
 * Robolectric tests that follow a calendar reminder from its scheduled AlarmManager alarm through
 * the ringing ForegroundNotificationService and the AlarmActivate and AlarmLockScreen screens.
 * They also cover the snooze, dismiss, timeout, do-not-disturb, in-call and deleted-event paths.
 * Each test puts an event into the calendar through CalendarData and reads it back the way the app
 * does. It then hands that event as JSON in an "event" extra, with an "index" extra, to the
 * receiver, service or activity under test. Outcomes are checked on the shadowed AlarmManager and
 * NotificationManager, on the started or stopped components, and on AudioPlay's static playing
 * flags, while timeouts are driven by idling the main looper for set durations.
 */
package com.prilaNix.calendar_alarm_clock.AlarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.prilaNix.calendar_alarm_clock.Alarm_Clock.AudioPlay;
import com.prilaNix.calendar_alarm_clock.CalendarData;
import com.prilaNix.calendar_alarm_clock.EditDialog;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.TinyDB;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.prilaNix.calendar_alarm_clock.R;
import com.google.gson.Gson;

import net.grandcentrix.tray.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/** Issue 10: a calendar reminder rings, snoozes, is dismissed, stops by itself, or is held back. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {
    private Application app;
    private AppPreferences prefs;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;
    /**
     * Start time shared by every event a test creates, fixed once per test in setUp, so events
     * differ only in title and reminder minutes.
     */
    private long begin;

    @Before
    public void setUp() {
        // READ_CALENDAR is granted here because eventInCalendar reads events back through the
        // app's calendar reader, which needs it.
        app = CalendarData.setUp(Manifest.permission.READ_CALENDAR);
        prefs = new AppPreferences(app);
        prefs.put("update", false); // the events worker has had its pass
        alarmManager = app.getSystemService(AlarmManager.class);
        notificationManager = app.getSystemService(NotificationManager.class);
        // Registers the alarm tone's URI with the shadow media player as 60000 ms long with no
        // preparation delay, so AudioPlay can prepare and play it in every test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Tools.getAlarmUri(app)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Floors the clock to whole minutes and adds 120: at 10:17:42.5 this gives 12:17:00.000,
        // so a 30 minute reminder falls at 11:47:00, still in the future, and the begin time
        // formats exactly to HH:mm.
        begin = (System.currentTimeMillis() / 60000 + 120) * 60000;
        // Makes bindService for ForegroundNotificationService answer with a created service, so a
        // screen opened by a test can bind even when that test starts no service itself.
        bindTo(Robolectric.buildService(ForegroundNotificationService.class).create().get());
    }

    @After
    public void silence() {
        // AudioPlay's player and isplayingAudio are static, so a tone left playing would carry
        // into the next test's isplayingAudio checks.
        AudioPlay.stopAudio();
    }

    @Test
    public void scheduledReminderPostsTheAlarmOpensTheScreenAndPlaysTheTone() throws Exception {
        CalendarEvent event = eventInCalendar("Dentist", 30);
        // Schedules the reminder with index 1 and no ringing yet; the next line reads the single
        // alarm this puts on the shadow AlarmManager.
        event.setAlarm(app, 1);
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager).getNextScheduledAlarm();
        // 30 minutes before begin: 12:17:00 gives a trigger of 11:47:00, begin - 1800000 ms.
        assertEquals(begin - 30 * 60000, scheduled.triggerAtTime);

        // Firing the PendingIntent by hand and idling the main looper lets AlarmReceiver run; the
        // service it asks to start is then created and started through the startService helper.
        scheduled.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        ForegroundNotificationService service = startService(shadowOf(app).getNextStartedService());

        // The ringing notification is posted under getCode(0) of the event.
        Notification notification = shadowOf(notificationManager).getNotification(event.getCode(0));
        assertEquals("Dentist", notification.extras.getString(Notification.EXTRA_TITLE));
        // One reminder on the event and index 1 give this text.
        assertEquals("Reminder 1 of 1", notification.extras.getString(Notification.EXTRA_TEXT));
        // Two actions; the snooze test below takes actions[1] on the ringing notification as
        // snooze.
        assertEquals(2, notification.actions.length);
        // The tone plays and its left volume must equal 1 - ln 50 / ln 100, about 1 - 3.912 /
        // 4.605 ≈ 0.150.
        assertTrue(AudioPlay.mediaPlayer.isPlaying());
        // volume 50 on the curve 1 - ln(100 - v) / ln(100)
        assertEquals(1 - Math.log(50) / Math.log(100), ((ShadowMediaPlayer) Shadow.extract(AudioPlay.mediaPlayer)).getLeftVolume(), 0.001);

        // Rebinds to the service that is actually ringing, replacing the one bound in setUp,
        // before the screen is opened.
        bindTo(service);
        // The screen is built from the intent saved in the notification's full-screen
        // PendingIntent, i.e. the one the system would launch.
        AlarmActivate screen = Robolectric.buildActivity(AlarmActivate.class, shadowOf(notification.fullScreenIntent).getSavedIntent()).setup().get();
        assertEquals("Dentist", text(screen, R.id.tv_dlg_disp_title));
        // The expected clock text follows the device's 24 hour setting; begin sits on a whole
        // minute, so minutes compare exactly.
        String time = new SimpleDateFormat(DateFormat.is24HourFormat(app) ? "HH:mm" : "hh:mm a").format(new Date(begin));
        // The first argument is the failure message, so a mismatch prints the text actually shown.
        assertTrue(text(screen, R.id.tv_dlg_disp_time), text(screen, R.id.tv_dlg_disp_time).endsWith(time + ")"));
        assertTrue(AudioPlay.isplayingAudio);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.adView).getVisibility()); // the free version
        service.onDestroy();
    }

    @Test
    public void snoozeRingsTheSameReminderLaterAndItsNotificationCancelsIt() {
        CalendarEvent event = eventInCalendar("Dentist", 30);
        AlarmActivate screen = openScreen(event, 1);
        // Taken before the click so the snooze time can be compared to now plus 10 minutes within
        // 2000 ms.
        long now = System.currentTimeMillis();
        // The plain snooze button uses the 10 minute default this test expects.
        screen.findViewById(R.id.ll_snooze).performClick();

        // Snooze alarms carry the request code getCode(1) - 1, one less than the code of reminder
        // index 1, and its notification uses the same id.
        ShadowAlarmManager.ScheduledAlarm snooze = alarmWithRequestCode(event.getCode(1) - 1);
        assertEquals(now + 10 * 60000, snooze.triggerAtTime, 2000);
        Intent ring = shadowOf(snooze.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), ring.getComponent().getClassName());
        // Index -2 marks the ring as a snooze; the default 0 makes a missing extra fail the check.
        assertEquals(-2, ring.getIntExtra("index", 0));
        // The next_snooze preference records the pending snooze and ends with the event title.
        assertTrue(prefs.getString("next_snooze", "").endsWith("Dentist"));
        assertFalse(AudioPlay.isplayingAudio);

        // actions[0] of the snooze notification is the one that cancels the snooze.
        Notification notification = shadowOf(notificationManager).getNotification(event.getCode(1) - 1);
        Intent cancel = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // startCommand(0, 1) runs onStartCommand with start id 1 on the cancel intent taken from
        // that action.
        Robolectric.buildService(SnoozeNotificationCancel.class, cancel).create().startCommand(0, 1);
        // After the cancel, neither the alarm nor the notification under getCode(1) - 1 remains.
        assertNull(alarmWithRequestCode(event.getCode(1) - 1));
        assertNull(shadowOf(notificationManager).getNotification(event.getCode(1) - 1));
        // The default null tells apart a cleared value, which must be "", from a missing key.
        assertEquals("", prefs.getString("next_snooze", null));

        // the snooze dialog: a preset sets the picker, confirming snoozes for the picked time
        screen = openScreen(event, 1);
        // The arrow next to snooze opens a dialog with preset buttons and a confirm button.
        screen.findViewById(R.id.btn_snooze_arrow).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bt_snooze_fourth).performClick();
        dialog.findViewById(R.id.btnConfirmDialog).performClick();
        // The fourth preset is expected to set 30 minutes, scheduled under the same snooze request
        // code within 2000 ms.
        assertEquals(System.currentTimeMillis() + 30 * 60000, alarmWithRequestCode(event.getCode(1) - 1).triggerAtTime, 2000);
    }

    @Test
    public void notificationSnoozeActionStopsTheAlarmAndRingsItAgainLater() {
        CalendarEvent event = eventInCalendar("Dentist", 30);
        // Starting the service with reminder index 1 posts the ringing notification and starts the
        // tone.
        startService(serviceIntent(event, 1));
        Notification notification = shadowOf(notificationManager).getNotification(event.getCode(0));
        // actions[1] on the ringing notification is its snooze action.
        Intent snooze = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        long now = System.currentTimeMillis();
        // Running SnoozeNotification must stop the tone, stop the ringing service and schedule a
        // -2 ring 10 minutes on.
        Robolectric.buildService(SnoozeNotification.class, snooze).create().startCommand(0, 1);

        assertFalse(AudioPlay.isplayingAudio);
        assertEquals(ForegroundNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm again = alarmWithRequestCode(event.getCode(1) - 1);
        assertEquals(now + 10 * 60000, again.triggerAtTime, 2000);
        assertEquals(-2, shadowOf(again.operation).getSavedIntent().getIntExtra("index", 0));
    }

    @Test
    public void withTwoAlarmsRingingDismissingOneHandsTheServiceToTheOther() {
        CalendarEvent first = eventInCalendar("Dentist", 30);
        CalendarEvent second = eventInCalendar("Standup", 10);
        // One controller keeps both rings in the same service instance, with start ids 1 and 2.
        ServiceController<ForegroundNotificationService> controller = Robolectric.buildService(ForegroundNotificationService.class, serviceIntent(first, 1)).create().startCommand(0, 1);
        controller.withIntent(serviceIntent(second, 1)).startCommand(0, 2);
        ForegroundNotificationService service = controller.get();

        // The second event's delete intent, as the system would send it on swipe, is fed back to
        // the same service as start id 3.
        Intent delete = shadowOf(shadowOf(notificationManager).getNotification(second.getCode(0)).deleteIntent).getSavedIntent();
        controller.withIntent(delete).startCommand(0, 3);

        assertNull(shadowOf(notificationManager).getNotification(second.getCode(0)));
        // With the second removed, the first event's notification is foreground again, the service
        // keeps running and the tone goes on.
        assertEquals(first.getCode(0), shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(AudioPlay.isplayingAudio);
    }

    @Test
    public void eachTimeoutSnoozesItsOwnAlarmAndHandsTheServiceToTheOther() {
        CalendarEvent first = eventInCalendar("Dentist", 30);
        CalendarEvent second = eventInCalendar("Standup", 10);
        // Timeline in main looper seconds: first ring at 0, second at 5; each times out 12 s after
        // it started (wake_duration 10 s + 2 s), at 12 and 17.
        ServiceController<ForegroundNotificationService> controller = Robolectric.buildService(ForegroundNotificationService.class, serviceIntent(first, 1)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.withIntent(serviceIntent(second, 1)).startCommand(0, 2);
        // Now at 13: past the first ring's timeout at 12 but before the second's at 17.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8)); // the first one's timeout: wake_duration 10 s + 2 s

        // Only the first ring snoozed itself; the second still rings and now holds the foreground
        // notification.
        assertNotNull(alarmWithRequestCode(first.getCode(1) - 1));
        assertNull(alarmWithRequestCode(second.getCode(1) - 1));
        assertTrue(AudioPlay.isplayingAudio);
        assertEquals(second.getCode(0), shadowOf(controller.get()).getLastForegroundNotificationId());
        // Now at 18, past 17: the second ring snoozes too, and with nothing left ringing the
        // service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(alarmWithRequestCode(second.getCode(1) - 1));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void theTimeoutOfADismissedAlarmLeavesTheOtherRinging() {
        CalendarEvent first = eventInCalendar("Dentist", 30);
        CalendarEvent second = eventInCalendar("Standup", 10);
        ServiceController<ForegroundNotificationService> controller = Robolectric.buildService(ForegroundNotificationService.class, serviceIntent(first, 1)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.withIntent(serviceIntent(second, 1)).startCommand(0, 2);
        // The notifications map of the service is keyed by the event's getCode(0); the first ring
        // is dismissed at second 5, before its timeout.
        Intent delete = shadowOf(controller.get().notifications.get(first.getCode(0)).deleteIntent).getSavedIntent();
        controller.withIntent(delete).startCommand(0, 3);
        // Now at 13: the dismissed first ring's timeout has passed and must not snooze it, stop
        // the tone or stop the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8)); // past the first one's timeout

        assertTrue(AudioPlay.isplayingAudio);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(alarmWithRequestCode(first.getCode(1) - 1));
        assertNull(alarmWithRequestCode(second.getCode(1) - 1));
    }

    @Test
    public void dismissStopsToneServiceAndScreenAfterShowingTheNextEvent() {
        // commit() writes synchronously, so the large-button setting is in place before the screen
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("large_btn", true).commit();
        prefs.put("pro", true); // the paid version skips the interstitial
        CalendarEvent event = eventInCalendar("Dentist", 30);
        CalendarEvent next = eventInCalendar("Standup", 10);
        // The stored events list holds only Standup, so the screen's upcoming-event text has one
        // known entry to show.
        new TinyDB(app).putListObject("events", new ArrayList<>(Collections.singletonList(next)));
        ForegroundNotificationService service = startService(serviceIntent(event, 1));
        bindTo(service);
        AlarmActivate screen = openScreen(event, 1);
        assertTrue(AudioPlay.isplayingAudio);
        assertEquals(View.GONE, screen.findViewById(R.id.adView).getVisibility());

        screen.findViewById(R.id.btn_cancel_alarm).performClick();
        // Idling runs the work the dismiss posts: the tone stops and the waiting text names the
        // next event.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AudioPlay.isplayingAudio);
        assertTrue(text(screen, R.id.tv_waiting_to_end_alarm).contains("Standup"));

        // Three more seconds let the screen finish and the service stop itself, taking the ringing
        // notification with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(notificationManager).getNotification(event.getCode(0)));
    }

    @Test
    public void editOpensTheEventInTheEditorAndSilencesTheTone() {
        CalendarEvent event = eventInCalendar("Dentist", 30);
        AlarmActivate screen = openScreen(event, 1);
        assertTrue(AudioPlay.isplayingAudio);
        screen.findViewById(R.id.btn_dlg_display_edit).performClick();
        // The edit button starts EditDialog with the event as JSON and alarm set to true.
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditDialog.class.getName(), edit.getComponent().getClassName());
        // Events are compared by id after the Gson round trip, since the JSON object is a new
        // instance.
        assertEquals(event.getEventID(), new Gson().fromJson(edit.getStringExtra("event"), CalendarEvent.class).getEventID());
        assertTrue(edit.getBooleanExtra("alarm", false));
        assertFalse(AudioPlay.isplayingAudio);
    }

    @Test
    public void overASecureLockScreenTheLockScreenRingsAndHandsOverToTheScreenOnUnlock() {
        // Marks the user as new so the lock screen path with its banner is taken in the free
        // version.
        prefs.put("new_user", true); // the free version shows new users the lock screen with its banner
        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        // A secure, locked keyguard in restricted input mode makes the service's full-screen
        // intent target AlarmLockScreen.
        keyguard.setIsKeyguardSecure(true);
        keyguard.setKeyguardLocked(true);
        keyguard.setInRestrictedInputMode(true);
        CalendarEvent event = eventInCalendar("Dentist", 30);
        startService(serviceIntent(event, 1));
        Intent fullScreen = shadowOf(shadowOf(notificationManager).getNotification(event.getCode(0)).fullScreenIntent).getSavedIntent();
        assertEquals(AlarmLockScreen.class.getName(), fullScreen.getComponent().getClassName());

        ActivityController<AlarmLockScreen> controller = Robolectric.buildActivity(AlarmLockScreen.class, fullScreen).setup();
        AlarmLockScreen lockScreen = controller.get();
        assertEquals("Dentist", ((TextView) lockScreen.findViewById(R.id.alarm_title)).getText().toString());
        // Dismissing on the lock screen stops the tone and shows the unlock text instead of
        // closing.
        lockScreen.findViewById(R.id.alarm_dismiss).performClick();
        assertFalse(AudioPlay.isplayingAudio);
        assertEquals(View.VISIBLE, lockScreen.findViewById(R.id.unlockText).getVisibility());

        // Unlocking and then pausing and resuming the lock screen is what makes it hand over to
        // AlarmActivate.
        keyguard.setKeyguardLocked(false);
        keyguard.setInRestrictedInputMode(false);
        controller.pause().resume();
        Intent handOver = shadowOf(lockScreen).getNextStartedActivity();
        assertEquals(AlarmActivate.class.getName(), handOver.getComponent().getClassName());
        // aferLock is the extra name as the screens use it; the same event JSON must reach
        // AlarmActivate.
        assertTrue(handOver.getBooleanExtra("aferLock", false));
        assertEquals(fullScreen.getStringExtra("event"), handOver.getStringExtra("event"));
    }

    @Test
    public void cancellingTheUnlockLetsTheUserSlideAgainAndTheAlarmStillSnoozesItself() {
        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        keyguard.setIsKeyguardSecure(true);
        keyguard.setKeyguardLocked(true);
        keyguard.setInRestrictedInputMode(true);
        CalendarEvent event = eventInCalendar("Dentist", 30);
        // Builds the lock screen straight from the service intent with its class changed, so its
        // extras are kept and no service is started.
        AlarmLockScreen lockScreen = Robolectric.buildActivity(AlarmLockScreen.class, serviceIntent(event, 1).setClass(app, AlarmLockScreen.class)).setup().get();
        lockScreen.slideView.completeSlider();
        shadowOf(Looper.getMainLooper()).idle();
        // Relocking after the slide completed stands for the user backing out of the unlock
        // prompt.
        keyguard.setKeyguardLocked(true); // the user cancels the unlock prompt
        shadowOf(Looper.getMainLooper()).idle();

        // The current instance is taken from AlarmLockScreen's static accessor after the cancel.
        lockScreen = AlarmLockScreen.getInstance();
        assertFalse(lockScreen.slideView.isLocked());
        assertFalse(lockScreen.slideView.isCompleted());
        // Eleven seconds pass the 10 s wake duration; the test expects a snooze alarm under the
        // reminder's code by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNotNull(alarmWithRequestCode(event.getCode(1) - 1));
    }

    @Test
    public void belowApi26TheSlideHandsTheAlarmToTheRingingScreen() {
        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        // Locked but not secure, so setup alone starts no other activity, as the next assertion
        // checks.
        keyguard.setKeyguardLocked(true);
        keyguard.setInRestrictedInputMode(true);
        CalendarEvent event = eventInCalendar("Dentist", 30);
        Intent intent = serviceIntent(event, 1).setClass(app, AlarmLockScreen.class);
        AlarmLockScreen lockScreen = Robolectric.buildActivity(AlarmLockScreen.class, intent).setup().get();
        assertNull(shadowOf(lockScreen).getNextStartedActivity());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to N_MR1 through reflection and restored in finally so later tests see
        // the real level even if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            lockScreen.requestKeyguardDismiss(); // what the completed slide calls
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // On that level the keyguard dismiss request starts AlarmActivate at once and finishes the
        // lock screen.
        assertEquals(AlarmActivate.class.getName(), shadowOf(lockScreen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lockScreen.isFinishing());
    }

    @Test
    public void unansweredAlarmSnoozesItselfUpToMaxSnoozeThenReportsTheMissedEvent() {
        // Allows a single automatic snooze before the event counts as missed.
        prefs.put("max_snooze", 1);
        CalendarEvent event = eventInCalendar("Dentist", 30);
        startService(serviceIntent(event, 1));
        // Twelve seconds reach the ring timeout (wake_duration 10 s + 2 s), which stops the tone
        // and snoozes once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12)); // wake_duration 10 s + 2 s
        assertFalse(AudioPlay.isplayingAudio);
        ShadowAlarmManager.ScheduledAlarm snooze = alarmWithRequestCode(event.getCode(1) - 1);
        Intent again = shadowOf(snooze.operation).getSavedIntent();
        assertEquals(-2, again.getIntExtra("index", 0));
        // The snooze alarm is cancelled by hand so the later null check only sees alarms set by
        // the second ring.
        alarmManager.cancel(snooze.operation);

        // Replays the snooze ring into a new service start by copying all of its extras, including
        // index -2.
        startService(new Intent(app, ForegroundNotificationService.class).putExtras(again));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // The second timeout reaches max_snooze 1, so no snooze follows and a missed-event
        // notification is posted under getCode(0) - 1.
        assertNull(alarmWithRequestCode(event.getCode(1) - 1));
        Notification missed = shadowOf(notificationManager).getNotification(event.getCode(0) - 1);
        assertEquals(app.getString(R.string.tools_missed) + " Dentist", missed.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void doNotDisturbHoldsCalendarRemindersBack() {
        // Sets the global zen_mode setting to 1 before the receiver gets the ring.
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", 1);
        new AlarmReceiver().onReceive(app, ringIntent(eventInCalendar("Dentist", 30), 1));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void duringACallItVibratesAndSnoozesFiveMinutes() {
        // With the audio mode in a call, the receiver must vibrate and schedule a 5 minute snooze
        // instead of starting the ringing service.
        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
        CalendarEvent event = eventInCalendar("Dentist", 30);
        new AlarmReceiver().onReceive(app, ringIntent(event, 1));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        ShadowAlarmManager.ScheduledAlarm snooze = alarmWithRequestCode(event.getCode(1) - 1);
        assertEquals(System.currentTimeMillis() + 5 * 60000, snooze.triggerAtTime, 2000);
        assertEquals(-2, shadowOf(snooze.operation).getSavedIntent().getIntExtra("index", 0));
    }

    @Test
    public void reminderOfAnEventDeletedFromTheCalendarDoesNotRing() {
        CalendarEvent event = eventInCalendar("Dentist", 30);
        // Standup keeps the calendar from being empty, so no service is tied to the deleted event
        // alone.
        eventInCalendar("Standup", 10);
        app.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.getEventID()), null, null);
        new AlarmReceiver().onReceive(app, ringIntent(event, 1));
        // Idling lets anything the receiver posted to the main looper run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** An event in the calendar stand-in at begin with one reminder, as the app reads it. */
    private CalendarEvent eventInCalendar(String title, int reminderMinutes) {
        // Reads 14 days ahead, which covers begin two hours out, and returns the event whose id
        // matches the one just inserted.
        long id = CalendarData.event(1, title, begin, reminderMinutes);
        for (CalendarEvent event : CalendarData.read(app, 14)) if (event.getEventID() == id) return event;
        // Thrown when the app's reader did not return the event, e.g. when its reminder or time
        // falls outside what the reader keeps.
        throw new AssertionError(title + " not read");
    }

    /**
     * The intent AlarmReceiver gets when a reminder fires: action alarmclock, the event as JSON
     * and the reminder index.
     */
    private Intent ringIntent(CalendarEvent event, int index) {
        return new Intent(app, AlarmReceiver.class).setAction("alarmclock")
                .putExtra("event", new Gson().toJson(event)).putExtra("index", index);
    }

    /**
     * Same extras aimed at the ringing service; some tests retarget it with setClass and keep the
     * extras.
     */
    private Intent serviceIntent(CalendarEvent event, int index) {
        return new Intent(app, ForegroundNotificationService.class)
                .putExtra("event", new Gson().toJson(event)).putExtra("index", index);
    }

    private ForegroundNotificationService startService(Intent intent) {
        // Guards that the intent, e.g. one taken from getNextStartedService, really targets the
        // ringing service before running it with start id 1.
        assertEquals(ForegroundNotificationService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(ForegroundNotificationService.class, intent).create().startCommand(0, 1).get();
    }

    /** The screen binds to the running alarm service. */
    private void bindTo(ForegroundNotificationService service) {
        // Every later bindService for this component gets this service's binder, until another
        // call replaces it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundNotificationService.class), service.onBind(null));
    }

    private AlarmActivate openScreen(CalendarEvent event, int index) {
        // alarm true marks the screen as opened for a ringing alarm, as the service's full-screen
        // intent would.
        Intent intent = new Intent(app, AlarmActivate.class).putExtra("event", new Gson().toJson(event))
                .putExtra("index", index).putExtra("alarm", true);
        return Robolectric.buildActivity(AlarmActivate.class, intent).setup().get();
    }

    /**
     * Finds a scheduled alarm by its PendingIntent request code and returns null when none
     * matches, which tests use to prove no snooze is set.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmWithRequestCode(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Alarms set with a listener rather than a PendingIntent have no operation and are
            // skipped.
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        return null;
    }

    private static String text(AlarmActivate screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
