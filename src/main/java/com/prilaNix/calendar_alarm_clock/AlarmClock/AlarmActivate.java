/*
 * Shows the full-screen ringing screen for either a calendar event or an alarm clock, picked from
 * the JSON in the "event" or "alarmEvent" intent extra. onCreate reads preferences, picks one of
 * four layouts, starts the sound and wires up the snooze, dismiss and edit controls, plus an
 * optional delayed auto-snooze on the shared handler. The dismiss and snooze paths end in
 * stopAlarm, which silences audio, drops pending handler callbacks and then shows an ad or a
 * waiting screen before closeTimer calls finishAndRemoveTask. finishAndRemoveTask stops the
 * matching foreground service or cancels the event's notification through the service bound in
 * onStart. The static instance lets AlarmCancelReceiver stop and close the screen from outside.
 */
package com.prilaNix.calendar_alarm_clock.AlarmClock;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.prilaNix.calendar_alarm_clock.Alarm.AlarmEvent;
import com.prilaNix.calendar_alarm_clock.Alarm.EditAlarm;
import com.prilaNix.calendar_alarm_clock.Alarm.ForegroundNotificationServiceAlarm;
import com.prilaNix.calendar_alarm_clock.AlarmSettingValues;
import com.prilaNix.calendar_alarm_clock.Alarm_Clock.AudioPlay;
import com.prilaNix.calendar_alarm_clock.CustomViews.DurationPicker;
import com.prilaNix.calendar_alarm_clock.EditDialog;
import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.prilaNix.calendar_alarm_clock.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;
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

import alarm.ActiveEventProvider;

import net.grandcentrix.tray.AppPreferences;

public class AlarmActivate extends AppCompatActivity {
    /**
     * Set true in onCreate and cleared by stopAlarm(false); while false, stopAlarm and
     * performAutoSnooze do nothing, so the ad and close sequence runs at most once per screen.
     */
    public AtomicBoolean isActive;
    /**
     * Created in onCreate and holds the pending auto-snooze callback; stopAlarm and onEditClick
     * clear every callback on it.
     */
    public Handler handler;
    public boolean stopped = false;
    /**
     * True when the "pro" or "sub" flag is set or the "pro24" purchase time is less than 24 whole
     * hours old; it picks the ad-free layouts and skips ads in showAd.
     */
    public boolean isPremium;
    public TextView titleView;
    public TextView reminderView;
    public LinearLayout snoozeLayout;
    public View cancelView;
    public TextView timeView;
    public ImageButton editButton;
    public ImageButton closeButton;
    /**
     * Filled from the "event" extra; stays null for alarm clocks.
     */
    public CalendarEvent calendarEvent;
    /**
     * Filled from the "alarmEvent" extra only when no "event" extra is present.
     */
    public AlarmEvent alarmEvent;
    /**
     * True only when alarmEvent was parsed; false both for calendar events and when neither extra
     * exists.
     */
    public boolean isAlarmClock;
    /**
     * Set to true before closing by the close timer, the waiting screen's close button and
     * showWaitingScreen when displayNext is off.
     */
    public boolean closedAfterDismiss = false;
    public AppPreferences prefs;
    /**
     * Set by AlarmCancelReceiver so finishAndRemoveTask leaves the event notification and its
     * service alone.
     */
    public boolean cancelledByReceiver = false;
    /**
     * Usable only while isBound is true; assigned in onServiceConnected.
     */
    public ForegroundNotificationService notificationService;
    public boolean isBound = false;
    /**
     * Bound in onStart and unbound in onStop; binding is asynchronous, so isBound can still be
     * false right after onStart.
     */
    public android.content.ServiceConnection connection = new android.content.ServiceConnection() {

        @Override
        public void onServiceConnected(android.content.ComponentName className, android.os.IBinder service) {
            // We've bound to ForegroundNotificationService, cast the IBinder and get ForegroundNotificationService instance
            ForegroundNotificationService.LocalBinder binder = (ForegroundNotificationService.LocalBinder) service;
            notificationService = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            isBound = false;
        }
    };

    /**
     * Read from the "disp_next" setting; when false, showWaitingScreen closes the screen at once
     * instead of showing the next event.
     */
    public boolean displayNext = true;

    /**
     * Silences the sound without dismissing when the screen turns off or a volume key arrives as a
     * media-button broadcast; registered in onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                AudioPlay.stopAudio();
            } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // A media-button broadcast without a key event extra is ignored.
                if (event == null) return;

                int keycode = event.getKeyCode();

                switch (keycode) {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        AudioPlay.stopAudio();
                        break;
                }
            }
        }
    };

    /**
     * Three-second close countdown ticking each second; onTick shows whole seconds left (2500 ms
     * left shows "2"), and onFinish closes the screen and its task.
     */
    public CountDownTimer closeTimer = new CountDownTimer(3000, 1000) {
                    @SuppressLint("SetTextI18n")
                    public void onTick(long millisUntilFinished) {
                        ((TextView) findViewById(R.id.tv_countdown)).setText(String.valueOf(millisUntilFinished / 1000));
                    }

                    public void onFinish() {
                        closedAfterDismiss = true;
                        finishAndRemoveTask();
                    }
                };
    /**
     * Set in onCreate, cleared in onDestroy and finishAndRemoveTask; read by AlarmCancelReceiver
     * and getInstance.
     */
    public static AlarmActivate instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which runs further down.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle bundle = getIntent().getExtras();

        // FLAG_TURN_SCREEN_ON wakes the display when the screen appears; onResume adds the
        // lock-screen handling.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Published early so AlarmCancelReceiver can reach this screen while it is still being set
        // up.
        instance = this;

        // Screen-off and media-button broadcasts both go to screenReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(screenReceiver, filter, Context.RECEIVER_EXPORTED);
        }else {
            registerReceiver(screenReceiver, filter);
        }


        prefs = new AppPreferences(this);

        // Analytics event only for users without the "new_user" flag; a failure is recorded and
        // does not stop the screen.
        if(!prefs.getBoolean("new_user", false)){
            try {
                FirebaseAnalytics.getInstance(this).logEvent("old_user_alarm", new Bundle());
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // A stored JSON list of image paths replaces the static default list; an empty string
        // keeps the defaults. Because imageList is static, the replacement also lasts for later
        // screens in the same process.
        String strImageList = prefs.getString("imglist", "");

        if(!strImageList.equals("")){
            imageList = new Gson().fromJson(strImageList, new TypeToken<List<String>>() {
            }.getType());
        }

        //load preferences
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        displayNext = sharedPrefs.getBoolean("disp_next", true);

        // Default snooze set: the first slot comes from the "snooze_duration" setting, followed by
        // six presets; "15" gives {15, 5, 10, 20, 30, 60, 180}.
        int[] standardDurations = new int[]{Integer.parseInt(sharedPrefs.getString("snooze_duration", "10")), 5, 10, 20, 30, 60, 180};

        //load standard snooze durations
        int[] durations = new Gson().fromJson(this.prefs.getString("snooze_def", new Gson().toJson(standardDurations)), int[].class);
        // durations[0] is the default snooze length and durations[1..6] label the six preset
        // buttons in showSnoozeDialog, so a stored "snooze_def" array needs at least seven
        // entries.
        int standardSnoozeDuration = durations[0];

        //check if user has purchased premium
        long diff = Calendar.getInstance().getTimeInMillis() - this.prefs.getLong("pro24", 0);

        // The millisecond difference divided by 3600000 gives whole hours: a purchase 23.9 hours
        // ago gives 23, which counts; 24.0 hours gives 24, which does not. With no stored time the
        // default 0 makes the difference huge, so this is false.
        boolean hasPro24 = (diff / 3600000) < 24;
        isPremium = this.prefs.getBoolean("pro", false) || this.prefs.getBoolean("sub", false) || hasPro24;

        // Four layouts: large-button or normal, each with or without the banner ad.
        setContentView(sharedPrefs.getBoolean("large_btn", false) ? (isPremium ? R.layout.activity_display_notification_long : R.layout.activity_display_notification_long_ad) : (isPremium ? R.layout.activity_display_notification : R.layout.activity_display_notification_ad));

        isActive = new AtomicBoolean(true);

        titleView = findViewById(R.id.tv_dlg_disp_title);

        String event = null, sAlarm= null;

        // Check if an event is attached, if not , an alarm is being displayed
        if(bundle != null) {
            // When both extras are present, "event" wins and the screen treats the alarm as a
            // calendar event.
            event = bundle.getString("event", null);
            sAlarm = bundle.getString("alarmEvent", null);
        }

        if (event != null) {
            //Get attached event and prepare the dialog according to it
            calendarEvent = new Gson().fromJson(event, CalendarEvent.class);
        } else if(sAlarm != null){
            alarmEvent = new Gson().fromJson(sAlarm, AlarmEvent.class);
            isAlarmClock = true;
        }

        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle params = new Bundle();
            // Logs which kind of alarm is ringing; failures are only recorded.
            firebaseAnalytics.logEvent(isAlarmClock ? "alarm_clock" : "alarm_event", params);
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        AlarmSettingValues alarmSettingValues = null;

        try {
            // A null event or a failing lookup leaves the settings null, and the line below falls
            // back to defaults.
            alarmSettingValues = isAlarmClock ? alarmEvent.getAlarmValues() : calendarEvent.getAlarmSettings(this);
        } catch(Exception e) {
            e.printStackTrace();
        }

        if (alarmSettingValues == null) alarmSettingValues = new AlarmSettingValues(this, false);

        AdView adView = findViewById(R.id.adView);

        // Non-premium users get a banner, and an interstitial is preloaded so showAd can display
        // it once the alarm is dismissed.
        if (!isPremium) {

            InterstitialAdHelper.preload(this);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Retry with the fallback ad unit
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

                    adView.loadAd(adRequest);
                }

                @Override
                public void onAdOpened() {
                    // Opening the banner ad counts as a dismissal: the sound stops and the ad and
                    // close sequence runs.
                    stopAlarm(false);
                    super.onAdOpened();
                }
            });
        } else {
            adView.setVisibility(View.GONE);
        }

        //The second and following reminders have an INT > 0. Save it, if necessary.
        int index = 0;

        if (bundle != null) {
            // Position of the reminder that fired in the event's reminder list; 0 is used when the
            // extra is missing.
            index = bundle.getInt("index", 0);
        }

        boolean showNextSnooze = false;

        try {
            // True when this alarm is itself a snooze, meaning its snooze count is not zero; a
            // null event throws and leaves it false.
            showNextSnooze = (isAlarmClock) ? this.alarmEvent.getSnoozeNum() != 0 : this.calendarEvent.getSnoozeNum() != 0;
        } catch(Exception e) {
            e.printStackTrace();
        }

        //If index ist negative, fix it
        if (index < 0) {
            // Maps -n to n-1: -1 becomes 0 and -3 becomes 2.
            index = -(index + 1);
        }

        reminderView = findViewById(R.id.tv_dlg_disp_reminder);
        timeView = findViewById(R.id.tv_dlg_disp_time);

        String text = "";
        String duration = "";

        try {
            if (!isAlarmClock) {
                //Prepare text (corresponding to alarm and next snooze text)
                String[] beginLines = calendarEvent.getBeginString(this, 0, true).split("\n");
                // getBeginString must return at least two lines. With fewer, beginLines[1] throws,
                // the catch below runs, and both texts stay empty.
                String dateText = beginLines[0] + " ";
                String timeText = beginLines[1];

                // The shown date and time are the event's start, not the reminder's.
                long t = calendarEvent.getBegin().getTime();

                // True when the event starts on today's calendar day in the device time zone. The
                // date part is then shown as the "today" string.
                boolean isToday = new Date(t).getDate() == new Date(Calendar.getInstance().getTimeInMillis()).getDate() &&
                        new Date(t).getMonth() == new Date(Calendar.getInstance().getTimeInMillis()).getMonth() &&
                        new Date(t).getYear() == new Date(Calendar.getInstance().getTimeInMillis()).getYear();

                // An index outside the reminder list throws here, and the catch below skips
                // setting both text views, so they keep their layout text.
                boolean isDefaultReminder = calendarEvent.getReminderList().get(index) == this.prefs.getInt("def_rem", -1);

                // Built as "(" + date or today + with + time + ")"; for an event starting today
                // the date part is replaced by the "today" string.
                duration = "(" + ((isToday) ? getString(R.string.today) + " " : dateText) + getString(R.string.label_with) + " " + timeText + ")";

                //Set the first line of the activity according to the event settings/index
                if (index == 0) {
                    text = getString(R.string.cal_event);
                } else {
                    text = getString(R.string.alarm) + " " + ((isDefaultReminder) ? "" : index + " " + getString(R.string.of) + " " + (calendarEvent.getReminderList().size() - 1) + " ") + getString(R.string.added);
                }
            }


            // For a snooze, the snooze label is put in front of the text and "next_snooze" is
            // cleared. For an alarm clock the text starts empty, so only the label, if any, is
            // shown and the time view stays empty.
            if (showNextSnooze) {
                text = "(" + getString(R.string.snooze) + ")\n" + text;
                prefs.put("next_snooze", "");
            }
            reminderView.setText(text);
            timeView.setText(duration);
        } catch(Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Load display image
        int imageIndex = prefs.getInt("imagenew", 0);

        // Any failure, such as an index beyond imageList, falls back to the bundled background.
        ImageView imageView = findViewById(R.id.img_display);
        try {
            ContextWrapper cw = new ContextWrapper(this);
            File directory = cw.getDir(
                    "backgrounds",
                    MODE_PRIVATE
            );

            if (!directory.exists()) {
                directory.mkdir();
            }

            // Only the part after the last '/' of the chosen entry is used, as a file name in the
            // app's private "backgrounds" directory; when no such file exists, the bundled
            // background is shown.
            String fileName = imageList.get(imageIndex).substring(imageList.get(imageIndex).lastIndexOf('/') + 1);

            File myImageFile = new File(directory, fileName);

            if (myImageFile.exists()) {
                Uri myImageFileUri = Uri.fromFile(myImageFile);

                Glide.with(this)
                        .load(myImageFileUri)
                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                        .into(imageView);
            } else {
                imageView.setImageResource(R.drawable.alarm_background);
            }
        } catch(Exception e){
            imageView.setImageResource(R.drawable.alarm_background);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        //Alarm
        if (!AudioPlay.isplayingAudio) {
            // Sound only starts when none is playing yet, so a second alarm screen does not
            // restart or double it.
            AudioPlay.playAudio(this, alarmSettingValues);
        }

        titleView.setText(isAlarmClock ? alarmEvent.getDisplayTitle(this) : calendarEvent.getTitle()); //Event title

        //Setup snooze text
        TextView tv_snooze = findViewById(R.id.tv_dlg_display_btn_snooze);
        // Large-button layouts put the duration on a new line; the normal layout separates it with
        // three spaces.
        tv_snooze.setText(getString(R.string.snooze) + ((sharedPrefs.getBoolean("large_btn", false)) ? "\n" : "   ") + Tools.getMinutesStringShortNoWeeks(standardSnoozeDuration, this));

        // Copy of index captured by the lambdas below; index itself is reassigned above and so
        // cannot be captured.
        int finalPos = index;

        snoozeLayout = findViewById(R.id.ll_snooze);
        ImageButton ib = findViewById(R.id.btn_snooze_arrow);
        // The arrow opens the custom-duration dialog, while a tap on the layout snoozes at once
        // for the default length.
        ib.setOnClickListener(v -> showSnoozeDialog(durations, standardSnoozeDuration, finalPos, v));


        snoozeLayout.setOnClickListener(v -> onSnoozeClick(standardSnoozeDuration, finalPos, v));


        ConstraintLayout cl = findViewById(R.id.display_alarm_layout);
        // The root layout takes focus so it receives hardware key events; volume up or down on
        // release silences the alarm and is consumed without dismissing it.
        cl.setFocusableInTouchMode(true);
        cl.requestFocus();
        cl.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        AudioPlay.stopAudio();

                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        AudioPlay.stopAudio();

                        return true;
                    }
                }

                return false;
            }
        });


        // Setup close button
        if (!sharedPrefs.getBoolean("large_btn", false)) {
            // The normal layout dismisses with a slide and the large layout with a button; either
            // becomes cancelView so showWaitingScreen can hide it.
            SlideToActView slideToActView = findViewById(R.id.slider_to_cancel);

            slideToActView.setOnSlideCompleteListener(v -> onSlideComplete(v));

            cancelView = slideToActView;
        } else {
            View cancelButton = findViewById(R.id.btn_cancel_alarm);

            cancelButton.setOnClickListener(v -> onCancelClick(v));

            cancelView = cancelButton;
        }

        //Automatically snooze if specified
        int autoSnooze = alarmSettingValues.getDurationSeconds();

        handler = new Handler();

        // An auto-snooze length of 0 turns it off; otherwise seconds become milliseconds, so 60
        // posts the callback after 60000 ms.
        if (autoSnooze != 0) {
            handler.postDelayed(() -> performAutoSnooze(standardSnoozeDuration, finalPos), autoSnooze * 1000);
        }


        // Setup edit & close button
        editButton = findViewById(R.id.btn_dlg_display_edit);
        // Its click listener is attached only in showWaitingScreen.
        closeButton = findViewById(R.id.btn_close);


        editButton.setOnClickListener(v -> onEditClick(v));
    }

    @Override
    public void onDestroy() {
        // Clears the static reference and the broadcast registration made in onCreate.
        instance = null;
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void finishAndRemoveTask() {
        // Alarm clocks run in their own foreground service, which is stopped here.
        if (isAlarmClock) {
            try {
                Intent intent = new Intent(this, ForegroundNotificationServiceAlarm.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                stopService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // For events not closed by the receiver, only this event's notification is cancelled when
        // the service is bound; without a binding or event, or on any error, the whole
        // notification service is stopped.
        if (!isAlarmClock && !cancelledByReceiver) {
            try {
                if (isBound) {
                    if (calendarEvent != null) {
                        notificationService.cancelNotificationById(calendarEvent.getCode(0));
                    } else {
                        stopNotificationService();
                    }
                } else {
                    stopNotificationService();
                }
            } catch (Exception e) {
                stopNotificationService();
            }
        }


        instance = null;

        super.finishAndRemoveTask();
        // Closes with no transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // From API 27 the activity methods show it over the lock screen and wake the display;
        // older versions use the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        else
        {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }

        Tools.fullScreencall(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = new Intent(this, ForegroundNotificationService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; isBound turns true only once
        // onServiceConnected runs.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unbind from the service
        if (isBound) {
            unbindService(connection);
            isBound = false;
        }
    }

    /**
     * Left empty so the back key cannot close the ringing screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Stops the event notification service as a whole, dropping every notification it shows.
     */
    public final void stopNotificationService()
    {
        Intent stopForegroundIntent = new Intent(this, ForegroundNotificationService.class);
        stopForegroundIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        stopForegroundIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        stopService(stopForegroundIntent);
    }

    /**
     * Cancels the current notification and reschedules the alarm for now plus time minutes; 10
     * minutes adds 600000 ms.
     */
    public void snoozeAlarm(AlarmEvent e, int time, int index) {
        e.cancelNotification(this);

        long date = new Date(Calendar.getInstance().getTimeInMillis() + time * 60 * 1000).getTime();

        Tools.scheduleAlarm(getApplicationContext(), e, new Date(date), false);
    }

    /**
     * Clears the event's pending snoozes, then schedules a new notification for the same reminder
     * index at now plus time minutes.
     */
    public void snoozeEvent(CalendarEvent e, int time, int index) {
        //Apply snooze etc

        e.cancelSnoozes(this);

        long date = new Date(Calendar.getInstance().getTimeInMillis() + time * 60 * 1000).getTime();

        Tools.snoozeNotification(getApplicationContext(), e, index, new Date(date), false);
    }

    /**
     * keepActive is used by the snooze dialog and the edit button so the alarm can still be
     * snoozed or dismissed afterwards.
     */
    public void stopAlarm(boolean keepActive) {
        if (isActive.get()) {

            AudioPlay.stopAudio();

            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            // With keepActive true, sound and pending auto-snooze callbacks stop, but isActive
            // stays true. A later stopAlarm(false) then still runs the ad and close sequence.
            if (!keepActive) {
                showAd(); //Show ad

                isActive.set(false);
            }
        }
    }

    /**
     * Non-premium users get an interstitial, except on the app's first launch. A dismissed ad
     * leads to the waiting screen and the countdown; a failed ad starts only the countdown; a
     * shown ad brings up the waiting screen after 500 ms, and the countdown then starts when the
     * ad is dismissed. Premium users and first launches go straight to the waiting screen and
     * countdown.
     */
    public final void showAd()
    {
        if (!isPremium && !MainActivity.firstlaunch) {

            System.out.println("ADSS SHOW");

            InterstitialAdHelper.showAd(this, new InterstitialAdHelper.AdCallback() {
                @Override
                public void onAdDismissed() {
                    showWaitingScreen(0);

                    closeTimer.start();
                }

                @Override
                public void onAdFailed() {
                    closeTimer.start();
                }

                @Override
                public void onAdShown() {
                    if(!prefs.getBoolean("new_user", false)) {
                        try {
                            FirebaseAnalytics.getInstance(AlarmActivate.this).logEvent("old_user_ad", new Bundle());
                        } catch(Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    showWaitingScreen(500);
                }

            });
        } else {
            showWaitingScreen(0);

            closeTimer.start();
        }
    }

    /**
     * Stops and closes the ringing screen from outside; it does nothing when no screen is open.
     */
    public static class AlarmCancelReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if(instance != null){
                    // The flag must be set before stopAlarm, which can already close the screen
                    // (and clear instance) through finishAndRemoveTask; that reads it to skip
                    // notification handling for events.
                    AlarmActivate screen = instance;
                    screen.cancelledByReceiver = true;
                    screen.stopAlarm(false);

                    // Closes the screen at once instead of waiting for the close countdown that
                    // stopAlarm started.
                    screen.finishAndRemoveTask();
                }
            } catch(Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Default background list; only the file name after the last '/' of each entry is used to find
     * a local copy.
     */
    public static final String[] IMAGE_URLS = {"https://photos.example/wp-content/uploads/2020/04/Eiswoog-Milchstrasse.jpg",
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
     * Mutable copy of the defaults; onCreate may replace it with the stored list.
     */
    public static List<String> imageList = new ArrayList<String>(Arrays.asList(IMAGE_URLS));

    /**
     * Immersive full-screen flags applied to the snooze dialog's window so the system bars stay
     * hidden while it is open.
     */
    public static int systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * stopAlarm(true) silences the sound and cancels auto-snooze but keeps the screen active, so
     * closing the dialog still leaves snooze and dismiss working. The six buttons load
     * durations[1..6] into the picker, which starts at the default length.
     */
    public final void showSnoozeDialog(final int[] durations, int standardSnoozeDuration, final int finalPos, View v) {
        stopAlarm(true);

        final AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivate.this, R.style.CustomAlertDialogStyle);
        builder.setCancelable(true);
        View snoozeView = getLayoutInflater().inflate(R.layout.dialog_snooze, null);
        builder.setView(snoozeView);

        //Prevent the the alert dialog from getting dismissed when snoozeView get's clicked
        snoozeView.setOnClickListener(null);

        //Initialize & update buttons
        final Button[] buttons = new Button[6];
        buttons[0] = snoozeView.findViewById(R.id.bt_snooze_first);
        buttons[1] = snoozeView.findViewById(R.id.bt_snooze_second);
        buttons[2] = snoozeView.findViewById(R.id.bt_snooze_third);
        buttons[3] = snoozeView.findViewById(R.id.bt_snooze_fourth);
        buttons[4] = snoozeView.findViewById(R.id.bt_snooze_fifth);
        buttons[5] = snoozeView.findViewById(R.id.bt_snooze_sixth);

        final ImageButton btnConfirm = snoozeView.findViewById(R.id.btnConfirmDialog);
        final ImageButton btnCancel = snoozeView.findViewById(R.id.btnCancelDialog);

        //Initialize minute picker
        final DurationPicker mp = snoozeView.findViewById(R.id.minute_picker);

        //Update buttons, add click event
        for (int i = 0; i < 6; i++) {
            final int i_ = i;
            buttons[i].setText(Tools.getMinutesStringShortNoWeeks(durations[i + 1], this));

            buttons[i].setOnClickListener(view -> selectPresetDuration(mp, durations, i_, view));
        }

        mp.setMinutes(standardSnoozeDuration);


        final AlertDialog dialog = builder.create();

        final Window dialogWin = dialog.getWindow();

        // A non-focusable dialog window keeps the immersive flags set on its decor view from being
        // reset when the dialog opens.
        dialogWin.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        View decorView = dialogWin.getDecorView();
        decorView.setSystemUiVisibility(systemUiFlags);
        dialogWin.setBackgroundDrawableResource(android.R.color.transparent);

        dialog.show();

        // Confirm snoozes for the picker's minutes; cancel only closes the dialog.
        btnConfirm.setOnClickListener(view -> confirmSnooze(dialog, mp, finalPos, view));

        btnCancel.setOnClickListener(view -> cancelSnoozeDialog(dialog, view));

        builder.setView(mp);

    }

    /**
     * For an alarm clock, the stored alarm JSON is looked up by its id; if found, EditAlarm opens
     * and the method returns with the alarm still ringing, otherwise it falls through and is
     * silenced. An event opens EditDialog with request code 100 and the sound stops while it is
     * edited.
     */
    public final void onEditClick(View v) {
        if(isAlarmClock) {
            String sAlarm = prefs.getString("***" + alarmEvent.getAlarmId(), null);

            if(sAlarm != null) {
                Intent intent = new Intent(AlarmActivate.this, EditAlarm.class);
                intent.putExtra("alarm", sAlarm);
                startActivity(intent);
                return;
            }
        } else{
            Intent intent = new Intent(AlarmActivate.this, EditDialog.class);

            //Edit the chosen event
            intent.putExtra("event", new Gson().toJson(calendarEvent));
            intent.putExtra("alarm", true);
            startActivityForResult(intent, 100/*Edit dialog*/);
        }

        stopAlarm(true);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs only while the screen is active and ends with stopAlarm(false) even when auto-snooze is
     * off in settings. Once the snooze count reaches "max_snooze" (default 3), for example a count
     * of 3, the alarm is dismissed or the event is reported as missed instead of snoozing again.
     */
    public final void performAutoSnooze(int standardSnoozeDuration, int finalPos) {

        if (isActive.get()) {
            if (prefs.getBoolean("auto_snooze", true)) {

                int num = (isAlarmClock) ? this.alarmEvent.getSnoozeNum() : this.calendarEvent.getSnoozeNum();

                if (num >= prefs.getInt("max_snooze", 3)) {
                    prefs.put("next_snooze", "");

                    if(isAlarmClock) {
                        Tools.dismissAlarm(getApplicationContext(), this.alarmEvent);
                    } else {
                        Tools.eventMissedNotification(getApplicationContext(), this.calendarEvent);
                    }
                } else {
                    Date snoozeTime = new Date(Calendar.getInstance().getTimeInMillis() + standardSnoozeDuration * 60 * 1000);
                    // An alarm clock has no calendar event: it snoozes through its own schedule,
                    // which also counts the snooze.
                    if(isAlarmClock) {
                        Tools.scheduleAlarm(getApplicationContext(), this.alarmEvent, snoozeTime, true);
                    } else {
                        // The event's snooze count is raised before scheduling, so later
                        // auto-snoozes can reach the max_snooze limit.
                        this.calendarEvent.increaseSnoozeNum();
                        Tools.snoozeNotification(getApplicationContext(), this.calendarEvent, finalPos, snoozeTime, true);
                    }
                }
            }
            stopAlarm(false);
        }
    }

    /**
     * Slide and button dismissal do the same thing: stop the sound and run the ad and close
     * sequence.
     */
    public final void onCancelClick(View v) {
        stopAlarm(false);
    }

    public final void onSlideComplete(SlideToActView v) {
        stopAlarm(false);
    }

    /**
     * Snoozes for the default length; alarm clocks have no reminder index, so 0 is passed.
     */
    public final void onSnoozeClick(int standardSnoozeDuration, int finalPos, View v) {
        if(isAlarmClock) {
            snoozeAlarm(alarmEvent, standardSnoozeDuration, 0);
        } else {
            snoozeEvent(calendarEvent, standardSnoozeDuration, finalPos);
        }

        stopAlarm(false);
    }

    /**
     * Offset by one because durations[0] holds the default and not a preset.
     */
    public static void selectPresetDuration(DurationPicker mp, int[] durations, int i, View view) {
        mp.setMinutes(durations[i + 1]);
    }

    public static void cancelSnoozeDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * The dialog closes first, then the alarm is snoozed for the picker's minutes and the ad and
     * close sequence runs.
     */
    public final void confirmSnooze(AlertDialog dialog, DurationPicker mp, int finalPos, View view) {
        dialog.dismiss();
        if(isAlarmClock) {
            snoozeAlarm(alarmEvent, mp.getMinutes(), 0);
        }else{
            snoozeEvent(calendarEvent, mp.getMinutes(), finalPos);
        }
        stopAlarm(false);
    }

    /**
     * After delay milliseconds the alarm controls are hidden and the waiting text, close button
     * and countdown are shown. The close button cancels the countdown and closes the screen at
     * once.
     */
    public final void showWaitingScreen(int delay) {
        if (!displayNext) {
            closedAfterDismiss = true;
            finishAndRemoveTask();
            return;
        }

        (new Handler(getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                titleView.setVisibility(View.INVISIBLE);
                reminderView.setVisibility(View.INVISIBLE);
                snoozeLayout.setVisibility(View.INVISIBLE);
                cancelView.setVisibility(View.INVISIBLE);
                timeView.setVisibility(View.INVISIBLE);
                editButton.setVisibility(View.INVISIBLE);
                ((TextClock) findViewById(R.id.digital_clock)).setVisibility(View.INVISIBLE);

                TextView tv = findViewById(R.id.tv_waiting_to_end_alarm);
                tv.setVisibility(View.VISIBLE);

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeTimer.cancel();
                        closedAfterDismiss = true;
                        finishAndRemoveTask();
                    }
                });

                closeButton.setVisibility(View.VISIBLE);

                // When there is a next event, the waiting text adds its title and start; otherwise
                // the layout's text stays.
                CalendarEvent evt = ActiveEventProvider.getNextEvent(AlarmActivate.this);

                if (evt != null) {
                    String waitingText = getString(R.string.waiting_to_stop_alarm) + "\n" + evt.getTitle();

                    waitingText += "\n" + evt.getBeginString(AlarmActivate.this, 0, true);

                    tv.setText(waitingText);
                }

                ((TextView) findViewById(R.id.tv_countdown)).setVisibility(View.VISIBLE);
            }
        }, delay);
    }

    /**
     * Returns null when no ringing screen is open.
     */
    public static AlarmActivate getInstance() {
        return instance;
    }
}
