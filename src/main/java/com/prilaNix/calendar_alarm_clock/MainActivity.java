/*
 * Main screen activity. On a first run it opens the intro and finishes; otherwise it builds the
 * two tabs and the on/off switch, whose state lives in the "is_active" preference. setActive is
 * the one path that changes that state: it stores it, tells the list by broadcast, starts or stops
 * the periodic calendar refresh and, when turning on, asks RefreshEventsReceiver for an immediate
 * read. Turning on needs calendar permission; when it is missing it is requested, and the turn-on
 * finishes in onRequestPermissionsResult. A static instance lets other classes, such as Tools,
 * reach the live activity to update the next alarm, the snooze line and the refresh indicator.
 */
package com.prilaNix.calendar_alarm_clock;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.prilaNix.calendar_alarm_clock.AlarmClock.InterstitialAdHelper;
import com.prilaNix.calendar_alarm_clock.CustomViews.CustomSwitch;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.RefreshEventsReceiver;
import com.prilaNix.calendar_alarm_clock.Processing.TinyDB;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.prilaNix.calendar_alarm_clock.SliderActivities.AlertActivity;
import com.prilaNix.calendar_alarm_clock.SliderActivities.HelpActivity;
import com.prilaNix.calendar_alarm_clock.SliderActivities.IntroActivity;
import com.prilaNix.calendar_alarm_clock.SliderActivities.ProActivity;
import com.prilaNix.calendar_alarm_clock.TabLayout.MyAdapter;
import com.google.android.material.tabs.TabLayout;

import net.grandcentrix.tray.AppPreferences;

import java.util.Map;

/**
 * Main screen: the on/off switch for all alarms, the next alarm and snooze, and the two tabs of
 * MyAdapter (alarm overview and settings).
 */
public class MainActivity extends AppCompatActivity {

    /** True when the screen was opened from the intro ("first_launch"). */
    public static boolean firstlaunch = false;
    /** The store's prices ("pro_once", "pro_sub"). There is no billing library, so it stays null. */
    public static Map<String, String> prices = null;

    /**
     * The request code that onRequestPermissionsResult checks, so only this calendar request can
     * turn alarms on.
     */
    private static final int REQUEST_CALENDAR = 300;
    /**
     * The live activity, set in onCreate and cleared in onDestroy; it is null while none exists,
     * so every user of instance() has to check for null.
     */
    private static MainActivity instance;

    private AppPreferences appPreferences;
    private CustomSwitch activeSwitch;

    public static MainActivity instance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        appPreferences = new AppPreferences(this);

        // A first run returns before setContentView, so activeSwitch stays null, and onResume
        // relies on that to skip its refreshes.
        if (appPreferences.getBoolean("first", true)) {
            startActivity(new Intent(this, IntroActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        ViewPager pager = findViewById(R.id.main_pager);
        TabLayout tabs = findViewById(R.id.main_tabs);
        // Two pages, the alarm overview at 0 and the settings at 1, matching the tab titles set
        // below.
        pager.setAdapter(new MyAdapter(this, getSupportFragmentManager(), 2));
        tabs.setupWithViewPager(pager);
        tabs.getTabAt(0).setText(R.string.main_tab_alarms);
        tabs.getTabAt(1).setText(R.string.main_tab_settings);

        activeSwitch = findViewById(R.id.main_switch);
        // Shows the stored state without going through setActive.
        activeSwitch.setChecked(appPreferences.getBoolean("is_active", false));
        // The switch only asks; setActive decides and sets the state.
        activeSwitch.setListener((position, cSwitch) -> {
            // The switch still shows the old state here: checked means alarms are on, so the tap
            // asks to turn them off.
            if (cSwitch.isChecked()) {
                setActive(false);
            } else if (hasCalendarPermissions()) {
                setActive(true);
            } else {
                // Without permission nothing changes now; a grant arrives in
                // onRequestPermissionsResult, which turns alarms on.
                requestCalendarPermissions();
            }
        }, 0);

        // Loaded here so an ad may be ready by the first adAction; premium users skip both.
        if (!isPremium()) InterstitialAdHelper.preload(this);
        makeFullscreen(PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("fullscreen", false), false);
        // handleIntent runs last because its dialog may call setActive, which needs activeSwitch.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A launch that reaches the running activity is handled like the first intent, including
        // the reset of firstlaunch.
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null only when onCreate left for the intro and no views were set.
        if (activeSwitch == null) return;
        refreshNextAlarm();
        refreshNextSnooze();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only while it still points here, so a newer activity created before this one's
        // onDestroy keeps its place.
        if (instance == this) instance = null;
    }

    private void handleIntent(Intent intent) {
        // Overwritten by every intent, so it is false unless the latest one carried
        // "first_launch".
        firstlaunch = intent.getBooleanExtra("first_launch", false);

        // The offer to turn alarms on appears only while they are off.
        if (intent.getBooleanExtra("dialog", false) && !appPreferences.getBoolean("is_active", false)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.main_inactive_title)
                    .setMessage(R.string.main_inactive_message)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        if (hasCalendarPermissions()) setActive(true);
                        else requestCalendarPermissions();
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }
        if (intent.getBooleanExtra("pro_exp", false)) {
            startActivity(new Intent(this, ProActivity.class));
        }
        // No billing library: every purchase is answered as unpaid, and no licence flag is set.
        if (intent.getBooleanExtra("buy_pro", false) || intent.getBooleanExtra("buy_sub", false)
                || intent.getBooleanExtra("buy_coffee", false)) {
            Toast.makeText(this, R.string.pro_fail_toast, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasCalendarPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCalendarPermissions() {
        // From API 33, notifications need the runtime POST_NOTIFICATIONS permission, asked
        // together with the calendar ones; the result checks only the two calendar permissions, so
        // declining notifications still turns alarms on.
        String[] permissions = Build.VERSION.SDK_INT >= 33
                ? new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        requestPermissions(permissions, REQUEST_CALENDAR);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code is left alone.
        if (requestCode != REQUEST_CALENDAR) return;
        // Checks the current grants rather than grantResults, so both calendar permissions must
        // now be held.
        if (hasCalendarPermissions()) {
            setActive(true);
        } else {
            Toast.makeText(this, R.string.main_permission_needed, Toast.LENGTH_LONG).show();
        }
    }

    /** Writes "is_active", which every receiver, the overview and the settings read. */
    private void setActive(boolean active) {
        // Stored first, so everything reached below already reads the new state.
        appPreferences.put("is_active", active);
        activeSwitch.setChecked(active);

        // The broadcast is limited to this package, so only the app's own receivers update the
        // list.
        Intent internalintent = new Intent("com.example.calendar.UPDATE_LIST");
        internalintent.setPackage(getPackageName());
        internalintent.putExtra("switch", false);
        sendBroadcast(internalintent);

        // The "interval_list" setting holds the interval in minutes as a string, "60" when unset,
        // which means hourly.
        if (active) {
            // The periodic background refresh runs from the moment alarms are on, at the
            // interval the settings give.
            Tools.activateRefreshBroadcast(this, Integer.parseInt(PreferenceManager
                    .getDefaultSharedPreferences(this).getString("interval_list", "60")));
            // Not quiet, so the indicator shows until the read finishes; turning off hides it at
            // once.
            sendRefreshBroadcast(false, false, 0);
        } else turnOffRefreshing();
        // Recomputed right away because the next-alarm line depends on "is_active": while alarms
        // are off it always shows that there is no next alarm.
        refreshNextAlarm();
        // Turning alarms on or off counts as a user action for the free version's ad.
        adAction();
    }

    /**
     * Asks RefreshEventsReceiver to read the calendar in the foreground. A quiet refresh (the
     * next page of the list) does not show the refresh indicator.
     */
    public void sendRefreshBroadcast(boolean quiet, boolean defAlarm, long start) {
        // An explicit intent, so it reaches only RefreshEventsReceiver.
        Intent intent = new Intent(this, RefreshEventsReceiver.class);
        intent.putExtra("main_refresh", true);
        intent.putExtra("defalarm", defAlarm);
        // start is passed through as given; this class itself only sends 0.
        intent.putExtra("start", start);
        // The receiver reads nothing without calendar permission, so nothing would end the
        // indicator then.
        if (!quiet && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)
            turnOnRefreshing();
        sendBroadcast(intent);
    }

    public void turnOnRefreshing() {
        View progress = findViewById(R.id.main_refreshing);
        // The view is looked up on each call and may be absent, e.g. on a first run without a
        // layout; then nothing happens.
        if (progress != null) progress.setVisibility(View.VISIBLE);
    }

    public void turnOffRefreshing() {
        View progress = findViewById(R.id.main_refreshing);
        if (progress != null) progress.setVisibility(View.GONE);
    }

    /** The calendar read stopped at its limit (400 events or 7 s): the list is partial. */
    public void getAllError() {
        Toast.makeText(this, R.string.main_read_limit, Toast.LENGTH_LONG).show();
    }

    /** Shows the earliest active alarm of the stored "events" list that is still to come. */
    public void refreshNextAlarm() {
        TextView next = findViewById(R.id.main_next_alarm);
        if (next == null) return;
        CalendarEvent nextEvent = null;
        int nextIndex = 0;
        // Long.MAX_VALUE as the starting value means any real reminder time is earlier; with no
        // candidate, nextEvent stays null.
        long nextTime = Long.MAX_VALUE;
        if (appPreferences.getBoolean("is_active", false)) {
            for (Object o : new TinyDB(this).getListObject("events", CalendarEvent.class)) {
                CalendarEvent event = (CalendarEvent) o;
                for (int i = 0; i < event.getReminderList().size(); i++) {
                    // A reminder rings its minutes before the begin, e.g. a begin of 09:00 with a
                    // 15-minute reminder gives 08:45; the L keeps the product in long arithmetic.
                    long time = event.getReminderBeginMillis() - event.getReminderList().get(i) * 60000L;
                    // Strict less-than keeps the first of several reminders at the same time; past
                    // and inactive reminders never count.
                    if (time < nextTime && event.isReminderFuture(i) && event.active(this, i)) {
                        nextTime = time;
                        nextEvent = event;
                        nextIndex = i;
                    }
                }
            }
        }
        // The begin string may span several lines; they are joined with spaces to fit one line.
        next.setText(nextEvent == null ? getString(R.string.main_no_next_alarm)
                : getString(R.string.main_next_alarm, nextEvent.getTitle() + ", "
                + nextEvent.getBeginString(this, nextIndex, true).replace("\n", " ")));
    }

    /** Shows the pending snooze stored in "next_snooze"; hidden when there is none. */
    public void refreshNextSnooze() {
        TextView snooze = findViewById(R.id.main_next_snooze);
        if (snooze == null) return;
        String text = appPreferences.getString("next_snooze", "");
        // Empty means no pending snooze; the text is set anyway, so it is up to date when the line
        // shows again.
        snooze.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        snooze.setText(getString(R.string.main_next_snooze, text));
    }

    /**
     * With force, back and taps outside cannot dismiss the dialog; only its two buttons close it.
     */
    public void ratingDialog(boolean force) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.main_rate_title)
                .setMessage(R.string.main_rate_message)
                .setCancelable(!force)
                .setPositiveButton(R.string.main_rate_now, (dialog, which) -> rateApp())
                .setNegativeButton(R.string.main_rate_later, null)
                .show();
    }

    public void rateApp() {
        try {
            // The market: scheme needs a store app; without one, ActivityNotFoundException leads
            // to the web page of the same listing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Applies the "fullscreen" setting now: the status and action bars are hidden, and the
     * overview's add button takes the place of the menu's.
     */
    public void makeFullscreen(boolean full, boolean fromSettings) {
        if (full) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (getSupportActionBar() != null) getSupportActionBar().hide();
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (getSupportActionBar() != null) getSupportActionBar().show();
        }
        View fab = findViewById(R.id.floatingActionButtonPager);
        // The add button is switched only when the change comes from the settings; the start-up
        // call leaves it as the layout has it.
        if (fromSettings && fab != null) fab.setVisibility(full ? View.VISIBLE : View.GONE);
    }

    /** After a user action, shows the free version's interstitial ad when one is loaded. */
    public static void adAction() {
        // Read once into a local, as onDestroy may clear instance in the meantime; without a live
        // activity no ad is shown.
        MainActivity main = instance;
        if (main != null && !main.isPremium()) InterstitialAdHelper.showAd(main, null);
    }

    private boolean isPremium() {
        // Either a one-time purchase ("pro") or a subscription ("sub") counts.
        return appPreferences.getBoolean("pro", false) || appPreferences.getBoolean("sub", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.main_menu_add) {
            // The same insert request as the overview's add button.
            Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
            // The extra travels with the insert request to whichever calendar app handles it.
            intent.putExtra("add_event", true);
            startActivity(intent);
        } else if (id == R.id.main_menu_help) {
            startActivity(new Intent(this, HelpActivity.class));
        } else if (id == R.id.main_menu_battery) {
            startActivity(new Intent(this, AlertActivity.class));
        } else if (id == R.id.main_menu_pro) {
            startActivity(new Intent(this, ProActivity.class));
        } else if (id == R.id.main_menu_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else {
            // Unknown items go to the default handling.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
