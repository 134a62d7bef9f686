/*
 * Drives the app's settings screen. onCreatePreferences inflates R.xml.settings, reads current
 * values from the Tray AppPreferences store to fill summaries, and attaches to each preference it
 * finds a listener built by one of the factory methods below. Most change listeners return false
 * and store the new value themselves through setChecked or setValue, then pass the change on
 * through MainActivity.instance() or a broadcast with action com.example.calendar.UPDATE_LIST.
 * Alarm rework after a confirmed dialog walks AlarmsOverviewFragment's event list on a background
 * thread and posts the follow-up back to the UI thread. Permission-gated actions run click, check,
 * request, onRequestPermissionsResult; the tone picker returns through onActivityResult, and all
 * of these need appPreferences and tone set by onCreatePreferences first.
 */
package com.prilaNix.calendar_alarm_clock.TabLayout;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.prilaNix.calendar_alarm_clock.CustomViews.DurationPicker;
import com.prilaNix.calendar_alarm_clock.CustomViews.MultiSpinner;
import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.prilaNix.calendar_alarm_clock.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.grandcentrix.tray.AppPreferences;

public class SettingsFragment extends PreferenceFragmentCompat {

    // appPreferences and tone are also set by the split settings screens (Settings/), which are
    // SettingsFragments and use its listeners.
    protected AppPreferences appPreferences;
    private  Preference mListPreference;
    /**
     * Request code for the audio read permission that guards the tone picker; it is passed to
     * requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int READ_STORAGE_PERMISSION_REQUEST_CODE = 100;
    /**
     * Request code for the combined READ_CALENDAR and WRITE_CALENDAR request made before the
     * calendar selection opens.
     */
    private static final int READ_CALENDAR_PERMISSION_REQUEST_CODE = 200;
    /**
     * Click count for the "google" preference. It is kept per fragment instance, so it starts
     * again at 0 whenever the screen is recreated.
     */
    private int counter = 0;
    private boolean self= false;

    /**
     * Tone row, whose summary shows the file name of the stored "tone" URI and is set again in
     * onActivityResult after a new pick.
     */
    protected Preference tone;
    private Preference selectCals;

    /**
     * Runs on each creation of the screen. It inflates the XML, creates the store every listener
     * reads and writes, fills summaries from stored values and attaches listeners. Most lookups
     * are null-checked, so a preference missing from the inflated XML is simply left unwired.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);



        // Must exist before any listener fires, because every listener and dialog below reads or
        // writes appPreferences.
        appPreferences = new AppPreferences(requireContext());

        tone = findPreference("toneSelect");
        // A stored "tone" string wins; otherwise the system's current default alarm sound is used.
        // The default expression is evaluated even when a tone is stored. Any exception from it or
        // from reading the file name is recorded in Crashlytics and leaves the summary as the XML
        // set it.
        try {
            Uri uri = Uri.parse(appPreferences.getString("tone",
                    RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM).toString()));
            tone.setSummary(Tools.getFileName(requireContext(),uri));
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Clicking the tone row checks the audio read permission before opening the system
        // ringtone picker; see toneListener.
        tone.setOnPreferenceClickListener(toneListener());


        // The listener receives this local ListPreference, not the field of the same name.
        final ListPreference mListPreference = findPreference("interval_list");
        if(mListPreference!=null){
            mListPreference.setOnPreferenceChangeListener(intervalListener(mListPreference));
        }





        final SwitchPreferenceCompat darkmode_setting = findPreference("darkmode");
        if (darkmode_setting != null){


            // Applies night mode at screen start when the switch is already on. An unchecked
            // switch does not reset the mode here; only darkModeListener does that, and only on a
            // change.
            if(darkmode_setting.isChecked())
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            darkmode_setting.setOnPreferenceChangeListener(darkModeListener(darkmode_setting));
        }


        // A new days span is stored by the listener itself, which then triggers both a
        // MainActivity refresh and a list update broadcast.
        final ListPreference days_span_setting = findPreference("days_span");
        if(days_span_setting!=null){
            days_span_setting.setOnPreferenceChangeListener(daysSpanListener(days_span_setting));
        }



        final SeekBarPreference volume_preference = findPreference("volume");
        // When turned on while alarms are active, start_w cancels the alarms of every event whose
        // normalized title does not begin with "-w"; see startWListener.
        final SwitchPreferenceCompat code_setting = findPreference("start_w");
        if (code_setting != null) {
            code_setting.setOnPreferenceChangeListener(startWListener(code_setting));
        }







        // Sets or cancels the alarm at reminder index 0 of every loaded event, after a confirming
        // dialog.
        final SwitchPreferenceCompat start_setting = findPreference("auto_act_main");
        if (start_setting != null) {
            start_setting.setOnPreferenceChangeListener(autoActMainListener(start_setting));
        }








        // Sets or cancels the alarms at reminder indexes 1 and up of every loaded event, after a
        // confirming dialog.
        final SwitchPreferenceCompat rem_setting = findPreference("auto_act_rem");
        if (rem_setting != null) {
            rem_setting.setOnPreferenceChangeListener(autoActRemListener(rem_setting));
        }














        // Each click counts toward the trigger in googleListener.
        final Preference google = findPreference("google");

        if(google != null){
            google.setOnPreferenceClickListener(googleListener());
        }






        selectCals = findPreference("selection");
        if(selectCals != null){
            selectCals.setOnPreferenceClickListener(selectionListener());
        }


        // Fullscreen is applied at once to the running MainActivity, if there is one.
        final SwitchPreferenceCompat fullscr = findPreference("fullscreen");
        if(fullscr != null){
            fullscr.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning false keeps the framework from storing the value; setChecked right
                    // after stores it instead. Most switch listeners in this class follow the same
                    // pattern.
                    boolean isfull = (boolean) newValue;
                    fullscr.setChecked(isfull);

                    // makeFullscreen(isfull, true) is skipped when no MainActivity instance
                    // exists, but the setting is still saved by setChecked above.
                    if (MainActivity.instance() != null) MainActivity.instance().makeFullscreen(isfull, true);
                    MainActivity.adAction();
                    return false;
                }
            });
        }


        // The all-day time row is shown only while the all-day alarm switch is on, both here at
        // start and later in alldayAlarmListener.
        final Preference time_allday_alarm = findPreference("allday_time");
        final SwitchPreferenceCompat allday_setting = findPreference("allday_alarm");
        if(allday_setting != null){
            allday_setting.setOnPreferenceChangeListener(alldayAlarmListener(allday_setting, time_allday_alarm));

            time_allday_alarm.setVisible(allday_setting.isChecked());
        }


        // A change to the calendar-week display only asks the list to redraw with notify=true; no
        // alarms are touched.
        final SwitchPreferenceCompat calweek_setting = findPreference("calweek");
        if(calweek_setting != null){
            calweek_setting.setOnPreferenceChangeListener(calweekListener(calweek_setting));
        }


        // Contact, rate and coffee all leave the settings screen: an email chooser, MainActivity's
        // rate flow, or MainActivity started with the buy_coffee extra.
        final Preference contact = findPreference("contact");
        final Preference rate = findPreference("rate");
        final Preference coffee = findPreference("coffee");


        if(contact != null) {
            contact.setOnPreferenceClickListener(contactListener());
        }


        if(rate != null) {
            rate.setOnPreferenceClickListener(rateListener());
        }
        if(coffee != null) {
            coffee.setOnPreferenceClickListener(coffeeListener());
        }









        // Opens the snooze dialog, which edits seven snooze durations, the auto-snooze switch and
        // the maximum snooze count.
        final Preference snooze_pref = findPreference("snooze_all");
        if(snooze_pref != null){
            snooze_pref.setOnPreferenceClickListener(snoozeAllListener());
        }


        // The summary shows the stored all-day alarm time and falls back to 10:00 when "allday_h"
        // and "allday_m" were never written.
        if(time_allday_alarm != null){
            boolean europ = DateFormat.is24HourFormat(requireContext());
            // The input pattern H:m parses unpadded text built by concatenation, such as "9:5".
            // The output pattern follows the device's 12/24-hour setting. Example: hour 9 and min
            // 5 give "09:05" plus a space and the o'clock string in 24-hour mode, or "09:05 AM" in
            // 12-hour mode with an English locale.
            SimpleDateFormat formatter_from = new SimpleDateFormat("H:m");
            SimpleDateFormat endFormatt = new SimpleDateFormat((europ)?"HH:mm":"hh:mm a");

            int hour = appPreferences.getInt("allday_h", 10);
            int min = appPreferences.getInt("allday_m", 0);

            try {
                Date d = formatter_from.parse(hour + ":" + min);
                time_allday_alarm.setSummary(endFormatt.format(d) + ((europ)?" " + getString(R.string.alarm_event_oclock):""));
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // hour and min passed here serve only as fallbacks; the listener reads the stored
            // values again on each click.
            time_allday_alarm.setOnPreferenceClickListener(alldayTimeListener(formatter_from, endFormatt, europ, hour, min));
        }




        // Sends the user to the system notification settings for this app.
        final Preference notification_alarm = findPreference("notifications");
        if(notification_alarm != null){
            notification_alarm.setOnPreferenceClickListener(notificationsListener());
        }


        // "def_rem" holds a default reminder in minutes, and -1 means none; the summary shows
        // which case applies.
        final SwitchPreferenceCompat def_rem = findPreference("def_rem");
        if(def_rem != null){

            int pref_def = appPreferences.getInt("def_rem", -1);
            // Example: a stored 30 replaces the first literal "..." in settings_def_rem_sum with
            // Tools' short text for 30 minutes. A stored -1, or any negative value, shows
            // def_rem_sum2 instead.
            if(pref_def >= 0)
                def_rem.setSummary(getString(R.string.settings_def_rem_sum).replaceFirst("\\.\\.\\.", Tools.getReminderTxtFromMinutesShort(pref_def, getContext())));
            else
                def_rem.setSummary(getString(R.string.def_rem_sum2));

            def_rem.setOnPreferenceChangeListener(defRemListener(def_rem));

            // The event filter and the start_n switch are wired only inside the def_rem null
            // check, so they stay unwired when def_rem is absent from the XML.
            MultiSelectListPreference multifilter = findPreference("event_filter");
            if(multifilter != null){

                // The summary is built once here from the stored values and rebuilt on each change
                // by eventFilterListener.
                refreshSummary(multifilter, multifilter.getValues());
                multifilter.setOnPreferenceChangeListener(eventFilterListener());
            }

            // When turned on while alarms are active, start_n cancels the alarms of events whose
            // normalized title begins with "-n".
            final SwitchPreferenceCompat code_setting2 = findPreference("start_n");
            if (code_setting2 != null) {
                code_setting2.setOnPreferenceChangeListener(startNListener(code_setting2));
            }
        }
    }


    /**
     * Stores the switch and applies night mode at once. On forces night mode; off follows the
     * system rather than forcing day.
     */
    public Preference.OnPreferenceChangeListener darkModeListener(SwitchPreferenceCompat darkmode_setting) {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                darkmode_setting.setChecked((boolean) newValue);
                if (newValue.equals(true)) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {

                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                }
                return false;
            }
        };
    }

    /**
     * The new list value must be an integer string, or Integer.valueOf throws
     * NumberFormatException. The refresh schedule is reset through Tools before the value is
     * stored, and returning false avoids a second store by the framework.
     */
    public Preference.OnPreferenceChangeListener intervalListener(ListPreference mListPreference) {
        return (preference, newValue) -> {
            Tools.activateRefreshBroadcast(getContext(), Integer.valueOf(newValue.toString()));

            mListPreference.setValue(newValue.toString());
            return false;
        };
    }

    /**
     * Stores the new span, asks MainActivity (if running) to refresh, then broadcasts UPDATE_LIST
     * with switch=false. If the broadcast cannot be sent, for instance because requireContext
     * fails after the fragment is detached, the error is only printed.
     */
    public Preference.OnPreferenceChangeListener daysSpanListener(ListPreference days_span_setting) {
        return (preference, newValue) -> {

            days_span_setting.setValue(newValue.toString());
            if(MainActivity.instance()!=null)
                MainActivity.instance().sendRefreshBroadcast(false, false, 0);

            try{

                Intent internalintent = new Intent();
                internalintent.putExtra("switch", false);
                internalintent.setAction("com.example.calendar.UPDATE_LIST");
                requireContext().sendBroadcast(internalintent);
            }catch (Exception e){
                e.printStackTrace();
            }

            return false;
        };
    }

    /**
     * Turning the switch on while "is_active" is true asks for confirmation before reworking
     * alarms. Turning it off, or any change while inactive, only stores the switch. Answering No
     * also keeps the new switch state, because setChecked has already run.
     */
    public Preference.OnPreferenceChangeListener startWListener(SwitchPreferenceCompat code_setting) {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                code_setting.setChecked((boolean) newValue);
                if(!appPreferences.getBoolean("is_active", false)) {
                    return false;
                }

                if(newValue.equals(true)) {

                    new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.dialog_apply))
                            .setMessage(getString(R.string.dialog_code_act))
                            .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Refreshing is turned on and the list is told list_a=true
                                    // before the work starts; the event list is then walked off
                                    // the UI thread.
                                    if (MainActivity.instance() != null) MainActivity.instance().turnOnRefreshing();
                                    Intent internalintent = new Intent();
                                    internalintent.putExtra("list_a", true);
                                    internalintent.setAction("com.example.calendar.UPDATE_LIST");
                                    requireContext().sendBroadcast(internalintent);

                                    new Thread(() -> {
                                        List<CalendarEvent> loadedEventList = null;

                                        try {
                                            // If getInstance() or getEventList() fails, the list
                                            // stays null and the loop is skipped, but the notify
                                            // broadcast below still goes out.
                                            loadedEventList = AlarmsOverviewFragment.getInstance().getEventList();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        if (loadedEventList != null) for (CalendarEvent c : loadedEventList) {

                                            // Titles are lowercased and stripped of spaces before
                                            // the prefix test. Example: "- W Standup" becomes
                                            // "-wstandup" and keeps its alarms, while "Lunch" gets
                                            // cancelAlarm with flags false, false, true, true.
                                            if (!c.getTitle().toLowerCase().replaceAll(" ", "").startsWith("-w"))
                                                c.cancelAlarm(getContext(), false, false, true, true);

                                        }

                                        // After the loop, adAction and the notify broadcast are
                                        // posted back to the main thread; errors inside that block
                                        // are printed.
                                        requireActivity().runOnUiThread(() -> {

                                            try{
                                                MainActivity.adAction();
                                                Intent internalintent2 = new Intent();
                                                internalintent2.putExtra("notify", true);
                                                internalintent2.setAction("com.example.calendar.UPDATE_LIST");
                                                requireContext().sendBroadcast(internalintent2);
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }

                                        });
                                    }).start();
                                }
                            })
                            .setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    dialog.dismiss();
                                    MainActivity.adAction();
                                }
                            }).show();
                }


                return false;
            }
        };
    }

    /**
     * Confirms first, then sets (on) or cancels (off) the alarm at reminder index 0 of every
     * loaded event. Unlike the prefix switches, both directions show the dialog.
     */
    public Preference.OnPreferenceChangeListener autoActMainListener(SwitchPreferenceCompat start_setting) {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Captured as final so the background thread uses the value chosen at click time.
                final boolean active = (boolean) newValue;
                start_setting.setChecked(active);
                if(!appPreferences.getBoolean("is_active", false)) {

                    return false;
                }
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.dialog_apply))
                        .setMessage((active)?getString(R.string.dialog_start_activate):getString(R.string.dialog_start_deact))
                        .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (MainActivity.instance() != null) MainActivity.instance().turnOnRefreshing();
                                Intent internalintent = new Intent();
                                internalintent.putExtra("list_a", true);
                                internalintent.setAction("com.example.calendar.UPDATE_LIST");
                                requireContext().sendBroadcast(internalintent);

                                new Thread(() -> {
                                    List<CalendarEvent> loadedEventList = null;

                                    try {
                                        loadedEventList = AlarmsOverviewFragment.getInstance().getEventList();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // setAlarm(context, 0) and cancelAlarm(context, 0, false)
                                    // address index 0 only; reminders at higher indexes are
                                    // handled by autoActRemListener.
                                    if (loadedEventList != null) for (CalendarEvent c : loadedEventList) {

                                        if (active) {
                                            c.setAlarm(getContext(), 0);
                                        } else {
                                            c.cancelAlarm(getContext(), 0, false);
                                        }

                                    }

                                    // This try also catches the IllegalStateException that
                                    // requireActivity throws once the fragment has been detached,
                                    // so the thread then ends quietly.
                                    try {
                                        requireActivity().runOnUiThread(() -> {

                                            MainActivity.adAction();
                                            Intent internalintent2 = new Intent();
                                            internalintent2.putExtra("notify", true);
                                            internalintent2.setAction("com.example.calendar.UPDATE_LIST");
                                            requireContext().sendBroadcast(internalintent2);

                                        });
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }).start();
                            }
                        })
                        .setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();
                                MainActivity.adAction();
                            }
                        }).show();
                return false;
            }
        };
    }

    /**
     * Same confirm-and-rework flow as autoActMainListener, but for reminder indexes 1 and up.
     */
    public Preference.OnPreferenceChangeListener autoActRemListener(SwitchPreferenceCompat rem_setting) {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final boolean active = (boolean) newValue;
                rem_setting.setChecked(active);
                if(!appPreferences.getBoolean("is_active", false)) {

                    return false;
                }
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.dialog_apply))
                        .setMessage((active)?getString(R.string.dialog_reminder_activate):getString(R.string.dialog_reminder_deactivate))
                        .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (MainActivity.instance() != null) MainActivity.instance().turnOnRefreshing();
                                Intent internalintent = new Intent();
                                internalintent.putExtra("list_a", true);
                                internalintent.setAction("com.example.calendar.UPDATE_LIST");
                                requireContext().sendBroadcast(internalintent);

                                new Thread(() -> {
                                    List<CalendarEvent> loadedEventList = null;

                                    try {
                                        loadedEventList = AlarmsOverviewFragment.getInstance().getEventList();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (loadedEventList != null) for (CalendarEvent c : loadedEventList) {
                                        if (active) {
                                            // Index 0 is skipped. Example: an event with a
                                            // reminder list of size 3 gets setAlarm for indexes 1
                                            // and 2 only, and a size of 0 or 1 sets nothing.
                                            for (int i = 1; i < c.getReminderList().size(); i++) {
                                                c.setAlarm(getContext(), i);
                                            }
                                        } else {
                                            // Deactivation cancels with flags true, true, false,
                                            // false, the inverse of the flags used by the start_w
                                            // and start_n paths.
                                            c.cancelAlarm(getContext(), true, true, false, false);
                                        }
                                    }
                                    requireActivity().runOnUiThread(() -> {


                                        try{
                                            MainActivity.adAction();
                                            Intent internalintent2 = new Intent();
                                            internalintent2.putExtra("notify", true);
                                            internalintent2.setAction("com.example.calendar.UPDATE_LIST");
                                            requireContext().sendBroadcast(internalintent2);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }

                                    });
                                }).start();
                            }
                        })
                        .setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();
                                MainActivity.adAction();
                            }
                        }).show();
                return false;
            }
        };
    }

    /**
     * Each click raises counter, so the 7th and every later click call ratingDialog(true) while
     * MainActivity is running. Returning false lets the preference's normal click handling, such
     * as an XML intent, continue.
     */
    public Preference.OnPreferenceClickListener googleListener() {
        return new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                counter++;
                if(counter > 6) {
                    if(MainActivity.instance()!= null)
                        MainActivity.instance().ratingDialog(true);
                }
                return false;
            }
        };
    }

    /**
     * Both calendar permissions must already be granted to open the dialog directly. Otherwise
     * both are requested, and onRequestPermissionsResult opens the dialog after a grant.
     */
    public Preference.OnPreferenceClickListener selectionListener() {
        return new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                if(checkPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))
                    showSelectCalendarDialog();
                else
                    requestPermissionForReadCalendar(READ_CALENDAR_PERMISSION_REQUEST_CODE);

                return false;
            }
        };
    }

    /**
     * Shows or hides the time row together with the switch, then asks MainActivity, if running, to
     * refresh.
     */
    public Preference.OnPreferenceChangeListener alldayAlarmListener(SwitchPreferenceCompat allday_setting, Preference time_allday_alarm) {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean active = (boolean) newValue;
                allday_setting.setChecked(active);
                time_allday_alarm.setVisible(active);
                if (MainActivity.instance() != null) MainActivity.instance().sendRefreshBroadcast(false, false, 0);
                MainActivity.adAction();
                return false;
            }
        };
    }

    public Preference.OnPreferenceChangeListener calweekListener(SwitchPreferenceCompat calweek_setting) {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean active = (boolean) newValue;
                calweek_setting.setChecked(active);

                try{
                    MainActivity.adAction();
                    Intent internalintent2 = new Intent();
                    internalintent2.putExtra("notify", true);
                    internalintent2.setAction("com.example.calendar.UPDATE_LIST");
                    requireContext().sendBroadcast(internalintent2);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return false;
            }
        };
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
     */
    public Preference.OnPreferenceClickListener contactListener() {
        return preference -> {


            Intent emailin = new Intent(Intent.ACTION_SENDTO);
            Uri data = Uri.fromParts("mailto", "contact@app.example", null);
            emailin.setData(data);

            startActivity(Intent.createChooser(emailin, "Send email..."));
            return false;
        };
    }

    /**
     * Does nothing when MainActivity is not running.
     */
    public Preference.OnPreferenceClickListener rateListener() {
        return preference -> {

            MainActivity mainActivity =  MainActivity.instance();
            if(mainActivity != null)
                mainActivity.rateApp();


            return false;
        };
    }

    /**
     * Starts MainActivity with buy_coffee=true; MainActivity decides what happens next.
     */
    public Preference.OnPreferenceClickListener coffeeListener() {
        return preference -> {

            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.putExtra("buy_coffee", true);
            startActivity(intent);


            return false;
        };
    }

    public Preference.OnPreferenceClickListener snoozeAllListener() {
        return new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setCancelable(true);
                alert.setTitle(R.string.settings_snooze);
                SharedPreferences pre_default = PreferenceManager.getDefaultSharedPreferences(getContext());

                // Seven durations in minutes are kept as a JSON int array under "snooze_def".
                // Without a stored array, the default starts with the "snooze_duration" string
                // from the default SharedPreferences ("10" if unset), followed by six fixed
                // presets. Example: snooze_duration "15" yields [15,5,10,20,30,60,180]. A
                // non-numeric snooze_duration makes parseInt throw.
                String snoozelist = appPreferences.getString("snooze_def", new Gson().toJson(new int[]{Integer.parseInt(pre_default.getString("snooze_duration", "10")), 5, 10, 20, 30, 60, 180}));
                int[] snoozearray = new Gson().fromJson(snoozelist, int[].class);

                // Edits change snoozearray in place and are written back only on OK; cancelling
                // the dialog drops them.
                alert.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    appPreferences.put("snooze_def", new Gson().toJson(snoozearray));
                });


                LayoutInflater factory = getLayoutInflater();
                View select_dialog = factory.inflate(R.layout.snooze_dialog, null);

                TextView t1 = select_dialog.findViewById(R.id.default_snooze_txt);
                TextView t2 = select_dialog.findViewById(R.id.preset_setting_1);
                TextView t3 = select_dialog.findViewById(R.id.preset_setting_2);
                TextView t4 = select_dialog.findViewById(R.id.preset_setting_3);
                TextView t5 = select_dialog.findViewById(R.id.preset_setting_4);
                TextView t6 = select_dialog.findViewById(R.id.preset_setting_5);
                TextView t7 = select_dialog.findViewById(R.id.preset_setting_6);

                // Text views and row layouts share indexes 0 to 6 with snoozearray, so row i shows
                // and edits snoozearray[i].
                TextView[] tarray = new TextView[]{t1,t2,t3,t4,t5,t6,t7};

                LinearLayout l1 = select_dialog.findViewById(R.id.default_snooze_txtl);
                LinearLayout l2 = select_dialog.findViewById(R.id.preset_setting_1l);
                LinearLayout l3 = select_dialog.findViewById(R.id.preset_setting_2l);
                LinearLayout l4 = select_dialog.findViewById(R.id.preset_setting_3l);
                LinearLayout l5 = select_dialog.findViewById(R.id.preset_setting_4l);
                LinearLayout l6 = select_dialog.findViewById(R.id.preset_setting_5l);
                LinearLayout l7 = select_dialog.findViewById(R.id.preset_setting_6l);

                LinearLayout[] larray = new LinearLayout[]{l1,l2,l3,l4,l5,l6,l7};

                SwitchCompat snooze_toggle = select_dialog.findViewById(R.id.auto_snooze_switch);
                LinearLayout snooze_num = select_dialog.findViewById(R.id.auto_snooze_num);
                NumberPicker snooze_num_pick = select_dialog.findViewById(R.id.auto_snooze_num_pick);
                // The maximum snooze count is limited to 1..100 and defaults to 3.
                snooze_num_pick.setMinValue(1);
                snooze_num_pick.setMaxValue(100);
                snooze_num_pick.setWrapSelectorWheel(true);


                snooze_num_pick.setValue(appPreferences.getInt("max_snooze", 3));

                // Unlike the durations, the auto-snooze switch and the maximum count are saved as
                // soon as they change, even if the dialog is cancelled afterwards.
                snooze_toggle.setChecked(appPreferences.getBoolean("auto_snooze", true));
                if(snooze_toggle.isChecked()) {
                    snooze_num.setVisibility(View.VISIBLE);
                }
                else {
                    snooze_num.setVisibility(View.GONE);
                }

                snooze_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        appPreferences.put("auto_snooze", isChecked);

                        if(snooze_toggle.isChecked()) {
                            snooze_num.setVisibility(View.VISIBLE);
                        }
                        else {
                            snooze_num.setVisibility(View.GONE);
                        }
                    }
                });

                snooze_num_pick.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                        appPreferences.put("max_snooze", newVal);
                    }
                });

                alert.setView(select_dialog);

                // Rows are filled and wired after create, because each row listener hides and
                // re-shows this same dialog instance.
                AlertDialog ad = alert.create();
                ad.show();

                // The loop reads seven entries, so a stored "snooze_def" array must hold at least
                // seven numbers.
                for (int i=0; i < 7; i++){
                    tarray[i].setText(Tools.getMinutesStringShortNoWeeks(snoozearray[i], getContext()));
                    final int j = i;
                    larray[i].setOnClickListener(n -> {
                        // hide() rather than dismiss() keeps the dialog and its views, so it can
                        // be shown again with the edited text.
                        ad.hide();

                        AlertDialog.Builder alert1 = new AlertDialog.Builder(getContext(), R.style.DuarionPickerTheme);
                        alert1.setCancelable(true);


                        LayoutInflater factory1 = getLayoutInflater();
                        View view = factory1.inflate(R.layout.duration_picker_dialog_small, null);


                        alert1.setView(view);
                        AlertDialog small = alert1.create();
                        view.setOnClickListener(null);
                        ImageButton done_button = view.findViewById(R.id.done_button_snooze);
                        ImageButton cancle_button = view.findViewById(R.id.cancel_button_snooze);
                        TextView title1 = view.findViewById(R.id.snooze_title);
                        title1.setText(R.string.settings_select_duration);



                        DurationPicker picker = view.findViewById(R.id.snooze_duration);
                        // The picker opens at the row's current value.
                        picker.setMinutes(snoozearray[j]);

                        // Back or an outside touch cancels the small dialog and brings the main
                        // one back without changing the value.
                        small.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                ad.show();
                            }
                        });

                        done_button.setOnClickListener(n1 -> {
                            // Example: picking 45 minutes on row 2 sets snoozearray[2] to 45 and
                            // updates that row's text. The value is saved only when the main
                            // dialog's OK is pressed.
                            snoozearray[j] = picker.getMinutes();
                            tarray[j].setText(Tools.getMinutesStringShortNoWeeks(snoozearray[j], getContext()));

                            small.dismiss();

                            ad.show();
                        });
                        cancle_button.setOnClickListener(n2 -> {
                            small.dismiss();
                            ad.show();
                        });

                        Window windo = small.getWindow();
                        // FLAG_NOT_FOCUSABLE keeps this window from taking input focus, and the
                        // transparent background leaves only the inflated layout visible.
                        windo.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        windo.setBackgroundDrawableResource(android.R.color.transparent);
                        small.show();
                    });
                }
                return false;
            }
        };
    }

    /**
     * The formatters and the europ flag are fixed when onCreatePreferences runs and are reused for
     * every later summary.
     */
    public Preference.OnPreferenceClickListener alldayTimeListener(SimpleDateFormat formatter_from, SimpleDateFormat endFormatt, boolean europ, int hour, int min) {
        return new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The chosen hour and minute are stored as separate ints, and the alarms are
                // refreshed before the summary is rebuilt. The picker opens at the stored time.
                TimePickerDialog dpd = TimePickerDialog.newInstance((view, hourOfDay, minute1, second) -> {
                    appPreferences.put("allday_h", hourOfDay);
                    appPreferences.put("allday_m", minute1);

                    if(MainActivity.instance()!=null)
                        MainActivity.instance().sendRefreshBroadcast(false, false, 0);
                    try{
                        Date d = formatter_from.parse(hourOfDay + ":" + minute1);
                        preference.setSummary(endFormatt.format(d) + ((europ)?" " + getString(R.string.alarm_event_oclock):""));
                    }catch (Exception e){
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }, appPreferences.getInt("allday_h", hour), appPreferences.getInt("allday_m", min), DateFormat.is24HourFormat(requireContext()));

                dpd.show(requireActivity().getSupportFragmentManager(), "timepicksetting");

                return false;
            }
        };
    }

    /**
     * The intent carries the extras older systems read (app_package, app_uid) and
     * android.provider.extra.APP_PACKAGE, which newer systems read.
     */
    public Preference.OnPreferenceClickListener notificationsListener() {
        return new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent();
                i.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra("app_package", requireContext().getPackageName());
                i.putExtra("app_uid", requireContext().getApplicationInfo().uid);
                i.putExtra("android.provider.extra.APP_PACKAGE", requireContext().getPackageName());
                startActivity(i);

                // Clears AlarmsOverviewFragment.refreshAtNextResume as the app goes to the system
                // screen.
                AlarmsOverviewFragment.refreshAtNextResume = false;
                return false;
            }
        };
    }

    /**
     * Turning off stores -1, updates the summary, refreshes and returns true, so the framework
     * stores the unchecked state. Turning on returns false and leaves the switch off until the
     * dialog's positive button stores the minutes and calls setChecked(true). No or cancel leaves
     * it off.
     */
    public Preference.OnPreferenceChangeListener defRemListener(SwitchPreferenceCompat def_rem) {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean checked = (boolean) newValue;
                if(!checked){
                    appPreferences.put("def_rem", -1);
                    def_rem.setSummary(getString(R.string.def_rem_sum2));
                    if(MainActivity.instance()!=null)
                        MainActivity.instance().sendRefreshBroadcast(false, false, 0);
                    return true;
                }else{



                    LayoutInflater factory = getLayoutInflater();
                    View view = factory.inflate(R.layout.default_reminder_alert, null);


                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setView(view);
                    alert.setCancelable(true);
                    alert.setTitle(R.string.def_rem_dia_title);


                    DurationPicker picker = view.findViewById(R.id.def_rem_picker);
                    // A negative stored value means no default yet, so the picker keeps its own
                    // starting value.
                    int m =  appPreferences.getInt("def_rem", -1);
                    if(m >= 0)
                        picker.setMinutes(m);


                    TextView exp = view.findViewById(R.id.def_rem_exp);
                    // The explanation text follows the picker while it scrolls and is also set
                    // once below for the starting value.
                    picker.setListener(new DurationPicker.ChangeListener() {
                      @Override
                      public void onScrollChanged(int durationInMinutes) {
                         exp.setText(getString(R.string.settings_def_rem_sum).replaceFirst("\\.\\.\\.", Tools.getReminderTxtFromMinutesShort(durationInMinutes, getContext())));
                      }
                    });


                    exp.setText(getString(R.string.settings_def_rem_sum).replaceFirst("\\.\\.\\.", Tools.getReminderTxtFromMinutesShort(picker.getMinutes(), getContext())));




                    alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            if(checked)
                                appPreferences.put("def_rem", picker.getMinutes());
                            else
                                appPreferences.put("def_rem",-1);
                            def_rem.setChecked(checked);


                            // The summary uses the same replacement of the first literal "..." as
                            // in onCreatePreferences.
                            def_rem.setSummary(getString(R.string.settings_def_rem_sum).replaceFirst("\\.\\.\\.", Tools.getReminderTxtFromMinutesShort(picker.getMinutes(), getContext())));

                            if(MainActivity.instance()!=null)
                                MainActivity.instance().sendRefreshBroadcast(false, true, 0);

                            MainActivity.adAction();
                        }
                    });
                    alert.setNegativeButton(android.R.string.no, null);
                    alert.show();



                }
                return false;
            }
        };
    }

    /**
     * Returns true, so the framework stores the new set, but only after this listener returns; the
     * refresh request goes out first.
     */
    public Preference.OnPreferenceChangeListener eventFilterListener() {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {



                if(MainActivity.instance()!=null)
                    MainActivity.instance().sendRefreshBroadcast(false, true, 0);

                // newValue is the Set<String> of selected entry values supplied by
                // MultiSelectListPreference.
                refreshSummary((MultiSelectListPreference) preference, (Set<String>) newValue);
                return true;
            }
        };
    }

    /**
     * Same flow as startWListener, but with the "-n" prefix test, inverted so that matching titles
     * are cancelled, and a different dialog message.
     */
    public Preference.OnPreferenceChangeListener startNListener(SwitchPreferenceCompat code_setting2) {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                code_setting2.setChecked((boolean) newValue);
                if(!appPreferences.getBoolean("is_active", false)) {

                    return false;
                }

                if(newValue.equals(true)) {

                    new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.dialog_apply))
                            .setMessage(getString(R.string.dialog_code_dis))
                            .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (MainActivity.instance() != null) MainActivity.instance().turnOnRefreshing();
                                    Intent internalintent = new Intent();
                                    internalintent.putExtra("list_a", true);
                                    internalintent.setAction("com.example.calendar.UPDATE_LIST");
                                    requireContext().sendBroadcast(internalintent);

                                    new Thread(() -> {
                                        List<CalendarEvent> loadedEventList = null;

                                        try {
                                            loadedEventList = AlarmsOverviewFragment.getInstance().getEventList();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        if (loadedEventList != null) for (CalendarEvent c : loadedEventList) {

                                            // Example: "-N Gym" normalizes to "-ngym" and has its
                                            // alarms cancelled, while titles without the prefix
                                            // keep theirs.
                                            if (c.getTitle().toLowerCase().replaceAll(" ", "").startsWith("-n"))
                                                c.cancelAlarm(getContext(), false, false, true, true);

                                        }

                                        requireActivity().runOnUiThread(() -> {

                                            try{
                                                MainActivity.adAction();
                                                Intent internalintent2 = new Intent();
                                                internalintent2.putExtra("notify", true);
                                                internalintent2.setAction("com.example.calendar.UPDATE_LIST");
                                                requireContext().sendBroadcast(internalintent2);
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }

                                        });
                                    }).start();
                                }
                            })
                            .setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    dialog.dismiss();
                                    MainActivity.adAction();
                                }
                            }).show();
                }


                return false;
            }
        };
    }

    /**
     * The request helper rethrows its exceptions, so any failure is caught and recorded here.
     */
    public Preference.OnPreferenceClickListener toneListener() {
        return new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(checkPermissions(Tools.READ_AUDIO_PERMISSION)) {
                    showPickToneDialog();
                }else {
                    try {
                        requestPermissionForReadExtertalStorage(READ_STORAGE_PERMISSION_REQUEST_CODE);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
                return false;
            }
        };
    }

    /**
     * "cal_list" holds the IDs the user deselected, not the selected ones, so calendars added
     * later start out selected.
     */
    protected void showSelectCalendarDialog(){
        String cal_selection = appPreferences.getString("cal_list", "");

        List<String> deselected = null;
        // A missing or empty "cal_list" leaves deselected null, so every calendar starts out
        // selected.
        if(cal_selection != null && !cal_selection.equals(""))
         deselected = new Gson().fromJson(cal_selection, new TypeToken<List<String>>(){}.getType());



        MultiSpinner multiSpinner = new MultiSpinner(requireActivity());

        // The code treats ids and items as parallel lists: index i in the spinner, selected[] and
        // booleansstate all refer to the same calendar.
        List<String> ids = Tools.getCalendars(getContext(), true);
        final List<String> items = Tools.getCalendars(getContext(), false);

        if(ids.size()>0) {
            multiSpinner.setItems(items, "", new MultiSpinner.MultiSpinnerListener() {
                @Override
                public void onDoneSelecting(boolean[] selected) {
                    // Example: ids [a, b, c] with selected [true, false, true] stores ["b"]. IDs
                    // of calendars no longer listed drop out of cal_list on the next save.
                    List<String> deselectedIds = new ArrayList<>();
                    for (int i = 0; i < selected.length; i++) {
                        //if not selected
                        if (!selected[i])
                            deselectedIds.add(ids.get(i));
                    }
                    appPreferences.put("cal_list", new Gson().toJson(deselectedIds));
                    if (MainActivity.instance() != null)
                        MainActivity.instance().sendRefreshBroadcast(false, false, 0);
                }
            }, true);
            //by default select all

            boolean[] booleansstate = new boolean[ids.size()];
            Arrays.fill(booleansstate, true);

            // Deselected IDs that are not among the current ids are ignored.
            if (deselected != null && deselected.size() > 0)
                for (int i = 0; i < ids.size(); i++) {

                    String id = ids.get(i);
                    try {
                        if (deselected.contains(id))
                            booleansstate[i] = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            multiSpinner.setSelected(booleansstate);
            multiSpinner.performClick();
        }else{
            // Reached when Tools reports no calendars.
            Toast.makeText(getContext(), "No Calendars found!", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Set values are 1-based indexes into the entry list, and "0" is skipped. An empty set, or one
     * holding only "0", shows "None". Example: {"2", "0"} appends entries[1] followed by "; ".
     * Entries follow the set's iteration order, and the last one keeps its trailing "; ".
     */
    private void refreshSummary(MultiSelectListPreference multifilter, Set<String> set){

        StringBuilder result = new StringBuilder();
        result.append(getString(R.string.settings_event_filter_sum));

        if(set.size()==0 || (set.size()==1 && set.toArray()[0].equals("0")))
            result.append("None");

        else
        for (String s:set) {
            if(!s.equals("0")){
                String sel =  multifilter.getEntries()[Integer.parseInt(s)-1].toString();
                result.append(sel).append("; ");
            }
        }
        multifilter.setSummary(result);
    }

    private void showPickToneDialog()
    {
        // Must equal the 111 checked in onActivityResult.
        final int REQUEST_CODE_PICK_RINGTONE = 111;

        // Passed as EXTRA_RINGTONE_EXISTING_URI so the picker opens with the current tone marked.
        Uri uri = Uri.parse(appPreferences.getString("tone",
                RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM).toString()));

        Intent ringtone_intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        ringtone_intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        ringtone_intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.settings_pick_a_sound));
        ringtone_intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        // Silent is hidden and the system default entry is offered.
        ringtone_intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        ringtone_intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        startActivityForResult(ringtone_intent, REQUEST_CODE_PICK_RINGTONE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // data is null when the picker is closed without a choice. The resulting exception is
        // caught and recorded, and nothing is stored.
        if (requestCode == 111) {
            try {
                Uri selected_tone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if ( selected_tone != null)
                {

                    appPreferences.put("tone", selected_tone.toString());
                    tone.setSummary(Tools.getFileName(requireActivity(), selected_tone));
                }
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }




    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0] decides the outcome. For the calendar request that is
        // READ_CALENDAR. An interrupted request (no results) counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // A grant for the storage code opens the tone picker, and a grant for the calendar
            // code opens the calendar dialog; other codes are ignored.
            switch (requestCode) {
                case READ_STORAGE_PERMISSION_REQUEST_CODE: {
                    showPickToneDialog();
                    break;
                }
                case READ_CALENDAR_PERMISSION_REQUEST_CODE: {
                    showSelectCalendarDialog();
                    break;
                }
            }

        } else {
            // Any denial, whatever the request code, shows the same permission error toast.
            Toast.makeText(getContext(), getString(R.string.permission_error), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Exceptions are printed and rethrown to the caller; toneListener catches them.
     */
    private void requestPermissionForReadExtertalStorage(int RC) {
        try {
            requestPermissions(new String[]{Tools.READ_AUDIO_PERMISSION},RC);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    private void requestPermissionForReadCalendar(int RC){
        try {
            requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},RC);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * True only if every listed permission is granted; once one fails, the rest are not checked.
     * With no arguments, the result is true.
     */
    private boolean checkPermissions(String... permissions){
        boolean allpermissions = true;
        for (String perm :permissions){
            if(!(allpermissions && (ContextCompat.checkSelfPermission(requireContext(),perm) == PackageManager.PERMISSION_GRANTED)))
                allpermissions = false;
        }
        return allpermissions;
    }
}
