/*
 * Shows a full-screen ringing screen over the lock screen for either a calendar event reminder or
 * a plain alarm, both decoded from JSON in the launching intent's extras. onCreate sets up the
 * window, registers a receiver for screen and media-button broadcasts, reads the stored settings,
 * starts the audio and posts a delayed auto-snooze on a Handler. Volume keys, the dismiss button
 * or the screen turning off silence the alarm through showAlarmView, while a completed slide calls
 * requestKeyguardDismiss, which passes the same extras on to AlarmActivate. The shared active flag
 * and handler make sure that whichever path runs first cancels the pending auto-snooze. onResume
 * and the screen-on broadcast also forward to AlarmActivate once the device is unlocked.
 */
package com.prilaNix.calendar_alarm_clock.AlarmClock;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.prilaNix.calendar_alarm_clock.Alarm.AlarmEvent;
import com.prilaNix.calendar_alarm_clock.Alarm.ForegroundNotificationServiceAlarm;
import com.prilaNix.calendar_alarm_clock.AlarmSettingValues;
import com.prilaNix.calendar_alarm_clock.Alarm_Clock.AudioPlay;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.prilaNix.calendar_alarm_clock.R;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ncorti.slidetoact.SlideToActView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.grandcentrix.tray.AppPreferences;

public class AlarmLockScreen extends AppCompatActivity {
    /**
     * Set in onCreate and cleared again in cancelAlarm, finish and onDestroy, so getInstance
     * returns null whenever no ringing screen is alive.
     */
    public static AlarmLockScreen currentInstance;
    public boolean isPro;
    /**
     * True from onCreate until showAlarmView or requestKeyguardDismiss sets it to false;
     * snoozeAlarm checks it, so an auto-snooze that fires after the user already acted does
     * nothing. It is only created in onCreate.
     */
    public AtomicBoolean active;
    public TextView titleView;
    public CalendarEvent calendarEvent;
    public AlarmEvent alarmEvent;
    public boolean isAlarmEvent;
    /**
     * The launching intent's extras bundle itself, reused for every AlarmActivate intent; the
     * screen-on receiver and onResume add a boolean to it before forwarding.
     */
    public Bundle extras2;
    /**
     * Set by showAlarmView; onResume then forwards to AlarmActivate even while the keyguard is
     * still locked.
     */
    public boolean dismissed;
    /**
     * Holds the delayed auto-snooze runnable; removeCallbacksAndMessages(null) is how every other
     * path cancels it.
     */
    public Handler handler;
    public boolean pending = false;
    /**
     * Decoded from the "index" extra in onCreate; it picks the entry in the event's reminder list,
     * where 0 means the event itself is overdue.
     */
    public int snoozeIndex = 0;
    public SlideToActView slideView;

    public static final String[] backgroundUrls = {
            "https://photos.example/wp-content/uploads/2020/04/Eiswoog-Milchstrasse.jpg",
            "https://photos.example/wp-content/uploads/2020/03/Nebel-auf-Teneriffa.jpg",
            "https://photos.example/wp-content/uploads/2020/03/Blitz-Wolkenstuktur.jpg",
            "https://photos.example/wp-content/uploads/2020/03/Nebelfotografie-Oberpfalz.jpg",
            "https://photos.example/wp-content/uploads/2020/04/Felsen-Meer-Abendrot.jpg",
            "https://photos.example/wp-content/uploads/2020/04/Milchstrasse-Rhoen-Fotografie.jpg",
            "https://photos.example/wp-content/uploads/2020/04/Eiskristalle-glitzern.jpg",
            "https://photos.example/wp-content/uploads/2020/03/Wuerzburg-Nebel.jpg",
            "https://photos.example/wp-content/uploads/2020/04/Deutschland-Leuchtende-Nachtwolken.jpg"
    };

    /**
     * Starts as the built-in URL list and is replaced in onCreate when "imglist" holds a stored
     * JSON list. The entry picked by "imagenew" only supplies the file name that is looked up in
     * the local backgrounds directory.
     */
    public static List imageList = new ArrayList(Arrays.asList(backgroundUrls));

    /**
     * Left empty so the back button cannot close the ringing screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * On screen on, forwards to AlarmActivate if the keyguard is already unlocked. If it is still
     * locked, it checks once more after 200 ms and does nothing if it is locked then too. Screen
     * off silences the alarm without the unlock countdown, and a volume key delivered as a media
     * button silences it with the countdown.
     */
    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                System.out.println("SCREEN ON");
                KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (!myKM.isKeyguardLocked()) {
                    System.out.println("UNLOCKED");
                    // The alarm task is closed before AlarmActivate starts, so the ringing screen
                    // is replaced rather than left behind it.
                    finishAndRemoveTask();
                    Intent i = new Intent(AlarmLockScreen.this, AlarmActivate.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    extras2.putBoolean("aferLock", true);
                    i.putExtras(extras2);
                    startActivity(i);
                    overridePendingTransition(0, 0);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                            if (!myKM.isKeyguardLocked()) {
                                System.out.println("UNLOCKED");
                                finishAndRemoveTask();
                                Intent i = new Intent(AlarmLockScreen.this, AlarmActivate.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                extras2.putBoolean("aferLock", true);
                                i.putExtras(extras2);
                                startActivity(i);
                                overridePendingTransition(0, 0);
                            }
                        }
                    }, 200);

                }
            }
            // This is a separate if, not an else branch of the screen-on check, so a screen-on
            // intent falls through here and matches neither action.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                showAlarmView(false);
            } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                // A media-button broadcast that carries no KeyEvent is ignored.
                if (key == null) {
                    return;
                }

                int keycode = key.getKeyCode();
                if (keycode == KeyEvent.KEYCODE_VOLUME_DOWN || keycode == KeyEvent.KEYCODE_VOLUME_UP) {
                    showAlarmView(true);
                }
            }
        }
    };


    public static AlarmLockScreen getInstance() {
        return currentInstance;
    }

    /**
     * Runs for 4 seconds with a 1-second tick and is started from showAlarmView when a key
     * silenced the alarm. Each tick shows millisUntilFinished / 1000 as an integer, so 2999 ms
     * shows "2".
     */
    public CountDownTimer countdown = new CountDownTimer(4000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            TextView counttext = findViewById(R.id.counttext);
            counttext.setText(String.valueOf(millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            // Adding the two flags equals OR-ing them because each is a single distinct bit. Once
            // they are cleared the screen may time out and the lock screen can cover this
            // activity.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON + WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    };

    private void onDismissClick(View v) {
        showAlarmView(true);
    }

    /**
     * Dismisses a plain alarm, or posts a missed-event notification for a calendar event. It then
     * ends the task and clears the static instance.
     */
    public void cancelAlarm() {
        if (isAlarmEvent) {
            Tools.dismissAlarm(getApplicationContext(), alarmEvent);
        } else {
            Tools.eventMissedNotification(getApplicationContext(), calendarEvent);
        }

        finishAndRemoveTask();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        currentInstance = null;
    }

    /**
     * Stops both foreground services that keep the alarm alive. It is called from snoozeAlarm,
     * showAlarmView and finish, so each exit path stops them.
     */
    public final void stopNotificationServices() {
        Intent stopAlarmServiceIntent = new Intent(this, ForegroundNotificationServiceAlarm.class);
        stopAlarmServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        stopAlarmServiceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        stopService(stopAlarmServiceIntent);

        Intent stopForegroundIntent = new Intent(this, ForegroundNotificationService.class);
        stopForegroundIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        stopForegroundIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        stopService(stopForegroundIntent);
    }

    // Runs when the alarm was left untouched: snoozes it, or cancels it once the snooze limit is reached
    public final void snoozeAlarm(AppPreferences alarmStorage, int snooze) {
        // If the user already silenced the alarm or slid to unlock, the delayed callback leaves
        // without snoozing or finishing.
        if (active.get()) {
            // With "auto_snooze" off (it defaults to on), nothing is rescheduled, but the audio,
            // services and screen are still stopped below.
            if (alarmStorage.getBoolean("auto_snooze", true)) {
                int snoozeCount = isAlarmEvent ? alarmEvent.getSnoozeNum() : calendarEvent.getSnoozeNum();

                // The limit defaults to 3. For example, snoozeNum 3 with max_snooze 3 gives up:
                // "next_snooze" is cleared and the alarm is dismissed or reported as missed.
                if (snoozeCount >= alarmStorage.getInt("max_snooze", 3)) {
                    alarmStorage.put("next_snooze", "");
                    if (isAlarmEvent) {
                        Tools.dismissAlarm(getApplicationContext(), alarmEvent);
                    } else {
                        Tools.eventMissedNotification(getApplicationContext(), calendarEvent);
                    }
                } else {
                    // The minutes are turned into milliseconds from now; for example, 10 minutes
                    // gives now + 600000 ms.
                    Date d = new Date(Calendar.getInstance().getTimeInMillis() + (snooze * 60000));
                    if (isAlarmEvent) {
                        Tools.scheduleAlarm(getApplicationContext(), alarmEvent, d, true);
                    } else {
                        // A calendar reminder is rescheduled with its snoozeIndex, so the snoozed
                        // reminder keeps its place in the event's reminder list.
                        Tools.snoozeNotification(getApplicationContext(), calendarEvent, snoozeIndex, d, true);
                    }
                }
            }
            AudioPlay.stopAudio();
            stopNotificationServices();

            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            finish();
        }
    }

    /**
     * Silences the alarm and turns it into a notification. With fromKey true (volume key, dismiss
     * button or media button), every child of alarm_Lay except index 0 is hidden and the unlock
     * text and countdown are shown. With fromKey false (screen off), only keep-screen-on and
     * show-when-locked are cleared, so the device stays dark and locked.
     */
    public final void showAlarmView(boolean fromKey) {
        AudioPlay.stopAudio();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        active.set(false);

        if (fromKey) {
            ConstraintLayout alarmLay = findViewById(R.id.alarm_Lay);
            // The loop starts at 1, so the first child of the layout stays visible.
            for (int i = 1; i < alarmLay.getChildCount(); i++) {
                alarmLay.getChildAt(i).setVisibility(View.GONE);
            }

            TextView text = findViewById(R.id.unlockText);
            text.setVisibility(View.VISIBLE);
            TextView counttext = findViewById(R.id.counttext);
            counttext.setVisibility(View.VISIBLE);
            countdown.start();
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON + WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        stopNotificationServices();

        String title = isAlarmEvent ? alarmEvent.getDisplayTitle(this) : calendarEvent.getTitle();

        // The id is the alarm id, or the event's code(0), minus 25; for example, alarm id 100
        // gives 75. onResume cancels the notification with the same formula, so the two must stay
        // in sync.
        int notificationID = (isAlarmEvent ? alarmEvent.getAlarmId() : calendarEvent.getCode(0)) - 25;
        Tools.showNotification(this, title, notificationID);

        dismissed = true;
    }

    /**
     * Runs when the slide completes. It cancels the auto-snooze first, so that a dismiss which is
     * cancelled or never returns cannot snooze behind the user's back. On API 26+ it asks the
     * system to dismiss the keyguard and goes on from the result. Below that, or when any
     * exception is thrown, it goes straight to AlarmActivate.
     */
    public final void requestKeyguardDismiss() {
        try {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            active.set(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissCancelled() {
                        // The screen is set up again, so the user can slide once more after
                        // cancelling the unlock and the auto-snooze that the slide cancelled runs.
                        recreate();
                        super.onDismissCancelled();
                    }

                    @Override
                    public void onDismissError() {
                        super.onDismissError();
                        Intent i = new Intent(AlarmLockScreen.this, AlarmActivate.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        i.putExtras(extras2);
                        startActivity(i);
                        overridePendingTransition(0, 0);
                        finish();
                    }

                    @Override
                    public void onDismissSucceeded() {
                        super.onDismissSucceeded();

                        Intent i = new Intent(AlarmLockScreen.this, AlarmActivate.class);
                        // On success AlarmActivate is launched in a new, separate task with
                        // CLEAR_TOP, unlike the error path, which only reorders it to the front.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        i.putExtras(extras2);
                        startActivity(i);

                        overridePendingTransition(0, 0);
                        finish();
                    }
                });
            } else {
                // Below API 26 the ringing screen's own window flags dismiss the keyguard.
                Intent i = new Intent(this, AlarmActivate.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                i.putExtras(extras2);
                startActivity(i);
                finish();
            }
        } catch (Exception e) {
            // The failure is recorded, and the user still reaches AlarmActivate through the same
            // fallback as on older APIs.
            FirebaseCrashlytics.getInstance().recordException(e);

            Intent intent = new Intent(this, AlarmActivate.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtras(extras2);
            startActivity(intent);
            finish();
        }
    }


    @Override
    public void finish() {
        // Services are stopped and the static instance is cleared before super.finish(), so every
        // exit path silences the alarm and drops the instance.
        stopNotificationServices();
        currentInstance = null;
        super.finish();

        // After super.finish(), the lock-screen and wake flags are added to the closing window,
        // and overridePendingTransition(0, 0) removes the closing animation.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lock-screen display and screen wake-up use the activity methods on API 27+ and window
        // flags below that. They are set before setContentView, so the first frame already shows
        // over the keyguard.
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON +
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED +
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON +
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD +
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }

        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        Tools.fullScreencall(this);

        currentInstance = this;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The receiver is unregistered in onDestroy.
            registerReceiver(screenReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(screenReceiver, filter);
        }

        AppPreferences alarmStorage = new AppPreferences(this);

        String imageListJson = alarmStorage.getString("imglist", "");
        // An empty string means no list is stored, so the static default list is kept.
        if (!imageListJson.equals("")) {
            Gson g = new Gson();
            imageList = g.fromJson(imageListJson, new TypeToken<List<String>>() {
            }.getType());
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        Gson gson = new Gson();
        // The default array starts with the "snooze_duration" preference (a string, default "10"),
        // followed by fixed choices. It is used only when "snooze_def" is absent, and only element
        // 0 becomes snoozeMinutes; with nothing stored, that gives 10 minutes.
        int[] snooze = new int[]{Integer.parseInt(sharedPref.getString("snooze_duration", "10")), 5, 10, 20, 30, 60, 180};
        String defaultSnoozeJson = gson.toJson(snooze);

        String snoozeJson = alarmStorage.getString("snooze_def", defaultSnoozeJson);
        Gson gson2 = new Gson();
        int[] snoozeDurations = gson2.fromJson(snoozeJson, int[].class);
        int snoozeMinutes = snoozeDurations[0];

        // pro features stay unlocked for 24 hours after the "pro24" timestamp
        long proTill24 = (Calendar.getInstance().getTimeInMillis() - alarmStorage.getLong("pro24", 0));
        // Elapsed milliseconds are turned into whole hours. For example, a "pro24" stamp 30 hours
        // old gives 30, which is not below 24, so pro then depends on "pro" or "sub".
        long hours = proTill24 / (1000 * 60 * 60);

        isPro = alarmStorage.getBoolean("pro", false) || alarmStorage.getBoolean("sub", false) || hours < 24;

        setContentView(R.layout.activity_alarm_full);

        active = new AtomicBoolean(true);

        titleView = findViewById(R.id.alarm_title);

        Bundle extras = getIntent().getExtras();
        // extras2 is the same bundle object, not a copy, so later putBoolean calls change this
        // intent's extras too.
        extras2 = extras;

        String eventString = null;
        String alarmEventString = null;
        if (extras != null) {
            eventString = extras.getString("event", null);
            alarmEventString = extras.getString("alarmEvent", null);
        }

        // The "event" extra wins if both are present. isAlarmEvent is true only when "alarmEvent"
        // alone was supplied.
        if (eventString != null) {
            calendarEvent = new Gson().fromJson(eventString, CalendarEvent.class);
        } else if (alarmEventString != null) {
            alarmEvent = new Gson().fromJson(alarmEventString, AlarmEvent.class);
            isAlarmEvent = true;
        }

        final AlarmSettingValues asv = isAlarmEvent ? alarmEvent.getAlarmValues() : calendarEvent.getAlarmSettings(this);
        // When the event has no alarm settings of its own, a new AlarmSettingValues built with
        // false is used for the audio and the auto-snooze delay.
        AlarmSettingValues values = asv != null ? asv : new AlarmSettingValues(this, false);

        AdView adView = findViewById(R.id.adView);

        // Only non-pro users get an interstitial preload and a banner. A failed banner load sets
        // the ad unit id and requests again, and opening the ad stops the audio and closes this
        // screen.
        if (!isPro) {
            InterstitialAdHelper.preload(getApplicationContext());

            final AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    adView.loadAd(adRequest);
                }

                @Override
                public void onAdOpened() {
                    AudioPlay.stopAudio();
                    finish();
                    super.onAdOpened();
                }
            });

        } else {
            adView.setVisibility(View.GONE);
        }

        // a negative index is passed as -(index + 1) and marks a snoozed alarm
        int indexValue = extras != null ? extras.getInt("index", 0) : 0;
        boolean snoozed = false;
        // For example, an index of -3 becomes 2 and marks the alarm as snoozed; 0 and positive
        // values are used as they are.
        if (indexValue < 0) {
            indexValue = -(indexValue + 1);
            snoozed = true;
        }

        snoozeIndex = indexValue;

        TextView text = findViewById(R.id.over_text);
        TextView remText = findViewById(R.id.reminder_text);

        try {
            // The begin string is expected to hold the date and the time on two lines. If it has
            // no newline, timeSplit[1] throws, and the catch below leaves both texts as the layout
            // has them.
            String timeText = isAlarmEvent ? "" : calendarEvent.getBeginString(this, 0, true);

            String dateText = "";
            String overText = "";
            String reminderText = "";
            if (!isAlarmEvent) {
                String[] timeSplit = timeText.split("\n");
                timeText = timeSplit[1];
                dateText = timeSplit[0] + " ";

                // The shown date and time are the event's start, not the reminder's. "Today" is
                // decided by comparing day, month and year only.
                Date d = new Date(calendarEvent.getBegin().getTime());
                Calendar calendar = Calendar.getInstance();
                Date today = new Date(calendar.getTimeInMillis());
                boolean isToday = d.getDate() == today.getDate() && d.getMonth() == today.getMonth() && d.getYear() == today.getYear();

                // When the current reminder equals the stored default reminder ("def_rem", default
                // -1), the "x of y" position is left out of the text.
                boolean isDefaultReminder = calendarEvent.getReminderList().get(snoozeIndex) == alarmStorage.getInt("def_rem", -1);

                reminderText = "(" + (isToday ? (getString(R.string.today) + " ") : dateText) + getString(R.string.at_time) + " " + timeText + ")";

                // Index 0 means the event is overdue. Otherwise, index 2 in a list of size 4 reads
                // "2 of 3", since the size minus one counts the reminders after entry 0.
                if (snoozeIndex == 0)
                    overText = getString(R.string.this_event_is_overdue);
                else
                    overText = getString(R.string.this_is) + " " + (isDefaultReminder ? "" : (snoozeIndex + " " + getString(R.string.of) + " " + (calendarEvent.getReminderList().size() - 1) + " ")) + getString(R.string.reminder);
            }

            // A snoozed alarm has now rung, so its pending "next_snooze" entry is cleared.
            if (snoozed) {
                overText = "(" + getString(R.string.reminder_text) + ")\n" + overText;
                alarmStorage.put("next_snooze", "");
            }

            text.setText(overText);
            remText.setText(reminderText);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }

        ImageView bg = findViewById(R.id.imageView);
        // "imagenew" picks an entry of imageList, and the text after its last '/' names a file in
        // the private backgrounds directory. If the file is missing, or the index is out of range
        // and throws, the bundled background is shown.
        int imgNew = alarmStorage.getInt("imagenew", 0);

        try {
            final ContextWrapper cw = new ContextWrapper(this);
            File dir = cw.getDir("backgrounds", Context.MODE_PRIVATE);

            if (!dir.exists()) {
                dir.mkdir();
            }

            String filename = ((String) imageList.get(imgNew)).substring(((String) imageList.get(imgNew)).lastIndexOf('/') + 1);

            File file = new File(dir, filename);

            if (file.exists()) {
                Uri uri = Uri.fromFile(file);
                Glide.with(this).load(uri).apply(RequestOptions.bitmapTransform(new RoundedCorners(10))).into(bg);
            } else {
                bg.setImageResource(R.drawable.background);
            }
        } catch (Exception e) {
            bg.setImageResource(R.drawable.background);
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }

        // Audio starts only when it is not already playing, so a recreate after a cancelled unlock
        // does not restart or double the sound.
        if (!AudioPlay.isplayingAudio) {
            AudioPlay.playAudio(this, values);
        }

        titleView.setText(isAlarmEvent ? alarmEvent.getDisplayTitle(this) : calendarEvent.getTitle());
        TextView dismissButton = findViewById(R.id.alarm_dismiss);
        dismissButton.setOnClickListener(this::onDismissClick);

        ConstraintLayout mLayout = findViewById(R.id.alarm_Lay);
        // The layout takes focus in touch mode so its key listener receives volume keys. They are
        // handled on key release and consumed, so the system volume does not change.
        mLayout.setFocusableInTouchMode(true);
        mLayout.requestFocus();
        mLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        showAlarmView(true);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        showAlarmView(true);
                        return true;
                    }
                }
                return false;
            }
        });

        // A delay of 0 seconds turns auto-snooze off. For example, 60 posts snoozeAlarm after
        // 60000 ms with the snoozeMinutes captured above.
        int snoozeDelay = values.getDurationSeconds();
        handler = new Handler();
        if (snoozeDelay != 0) {
            handler.postDelayed(() -> snoozeAlarm(alarmStorage, snoozeMinutes), snoozeDelay * 1000);
        }

        slideView = findViewById(R.id.unlock);

        slideView.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideToActView view) {
                requestKeyguardDismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        // This balances the registration in onCreate, so broadcasts no longer reach a destroyed
        // activity.
        unregisterReceiver(screenReceiver);
        currentInstance = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // It forwards when the alarm was already silenced or the device is not locked. The
        // notification id is built as in showAlarmView so the matching notification is cancelled,
        // and a failure there is only recorded, so the forward still happens.
        final boolean locked = myKM.inKeyguardRestrictedInputMode();
        if (dismissed || !locked) {
            try {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                int notificationID = (isAlarmEvent ? alarmEvent.getAlarmId() : calendarEvent.getCode(0)) - 25;
                notificationManager.cancel(notificationID);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            finishAndRemoveTask();
            Intent i = new Intent(this, AlarmActivate.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            extras2.putBoolean("aferLock", true);
            i.putExtras(extras2);
            startActivity(i);
            overridePendingTransition(0, 0);
        }
    }
}
