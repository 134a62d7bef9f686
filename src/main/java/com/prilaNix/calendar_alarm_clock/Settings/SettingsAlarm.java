/*
 * Builds the alarm settings screen from its XML layout, finds each preference by key, and attaches
 * a change or click listener to it, setting summaries from stored values as it goes. A Tray
 * AppPreferences store is created in onCreatePreferences and read throughout; onActivityResult
 * writes to it when the ringtone picker returns. The tone flow runs openRingtonePicker first, then
 * onActivityResult with request code 256, which saves the picked URI under "tone" and refreshes
 * the tone summary. updateVolumeSettings runs at creation, on each volSystem change and on every
 * resume. It either unlocks the volume and vibrate controls, or fills them from the system ringer
 * state and locks them.
 */
package com.prilaNix.calendar_alarm_clock.Settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.prilaNix.calendar_alarm_clock.R;
import com.prilaNix.calendar_alarm_clock.TabLayout.AlarmsOverviewFragment;
import com.prilaNix.calendar_alarm_clock.TabLayout.SettingsFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Set;

import net.grandcentrix.tray.AppPreferences;
import net.grandcentrix.tray.core.ItemNotFoundException;

/**
 * Alarm settings screen. Each preference is wired by key, and a key missing from the layout is
 * skipped by the null check around it. It is a SettingsFragment, so each key that the settings tab
 * also has is handled by the tab's own listener for that key.
 */
public class SettingsAlarm extends SettingsFragment {

    public static final int DEFAULT_VALUE = 0;
    public int selectedIndex = 0;
    /**
     * Stays null until onCreatePreferences assigns it, so every read of it here depends on that
     * method having run first.
     */
    public AppPreferences settingsStore;
    /**
     * Also stored in the inherited tone field; onActivityResult rewrites this preference's summary
     * after a pick.
     */
    public Preference tonePreference;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The layout has to be set before any findPreference call below, because each lookup
        // searches this inflated screen.
        setPreferencesFromResource(R.xml.settings_split_alarm, rootKey);
        // Created after the layout loads and before every getBoolean and getInt read below, which
        // all depend on it. The listeners of SettingsFragment use it as appPreferences.
        this.settingsStore = appPreferences = new AppPreferences(requireContext());
        SwitchPreferenceCompat darkModePreference = findPreference("darkmode");
        if (darkModePreference != null) {
            darkModePreference.setOnPreferenceChangeListener(darkModeListener(darkModePreference));
        }
        this.tonePreference = tone = findPreference("toneSelect");
        // The summary read has its own try: without a toneSelect key, tonePreference is null, the
        // exception is only recorded, and the null check after it skips the listener.
        try {
            this.tonePreference.setSummary(Tools.getFileName(requireContext(), Tools.getAlarmUri(requireContext())));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (this.tonePreference != null) {
            this.tonePreference.setOnPreferenceClickListener(toneListener());
        }
        ListPreference intervalPreference = findPreference("interval_list");
        if (intervalPreference != null) {
            intervalPreference.setOnPreferenceChangeListener(intervalListener(intervalPreference));
        }
        Preference weekdayPreference = (ListPreference) findPreference("weekday");
        // The weekday listener comes from SettingsSetup and gets the default SharedPreferences
        // rather than the Tray store.
        if (weekdayPreference != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            weekdayPreference.setOnPreferenceChangeListener(SettingsSetup.weekdayListener(this, preferences));
        }
        ListPreference daysSpanPreference = findPreference("days_span");
        if (daysSpanPreference != null) {
            daysSpanPreference.setOnPreferenceChangeListener(daysSpanListener(daysSpanPreference));
        }
        SwitchPreferenceCompat volSystemPreference = findPreference("volSystem");
        if (volSystemPreference != null) {
            // Run once at creation so the volume and vibrate controls match the switch before any
            // change happens.
            updateVolumeSettings(volSystemPreference.isChecked());
            volSystemPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                volSystemPreference.setChecked((boolean) newValue);
                updateVolumeSettings((boolean) newValue);
                // Returning false stops the library from storing newValue itself; the lambda sets
                // the checked state by hand (setChecked persists it) and then syncs the controls.
                return false;
            });
        }
        // Premium holds when "pro" or "sub" is true in the store; both false or both missing
        // leaves it false, and then disp_next is hidden.
        boolean isPremium = true;
        if (!this.settingsStore.getBoolean("pro", false)) {
            if (!this.settingsStore.getBoolean("sub", false)) {
                isPremium = false;
            }
        }
        SwitchPreferenceCompat dispNextPreference = findPreference("disp_next");
        if (dispNextPreference != null) {
            dispNextPreference.setVisible(isPremium);
        }
        SwitchPreferenceCompat autoActMainPreference = findPreference("auto_act_main");
        if (autoActMainPreference != null) {
            autoActMainPreference.setOnPreferenceChangeListener(autoActMainListener(autoActMainPreference));
        }
        SwitchPreferenceCompat autoActRemPreference = findPreference("auto_act_rem");
        if (autoActRemPreference != null) {
            autoActRemPreference.setOnPreferenceChangeListener(autoActRemListener(autoActRemPreference));
        }
        Preference googlePreference = findPreference("google");
        if (googlePreference != null) {
            googlePreference.setOnPreferenceClickListener(googleListener());
        }
        Preference selectionPreference = findPreference("selection");
        if (selectionPreference != null) {
            selectionPreference.setOnPreferenceClickListener(selectionListener());
        }
        Preference contactPreference = findPreference("contact");
        Preference ratePreference = findPreference("rate");
        Preference coffeePreference = findPreference("coffee");
        if (contactPreference != null) {
            contactPreference.setOnPreferenceClickListener(contactListener());
        }
        if (ratePreference != null) {
            ratePreference.setOnPreferenceClickListener(rateListener());
        }
        if (coffeePreference != null) {
            coffeePreference.setOnPreferenceClickListener(coffeeListener());
        }
        Preference snoozeAllPreference = findPreference("snooze_all");
        if (snoozeAllPreference != null) {
            snoozeAllPreference.setOnPreferenceClickListener(snoozeAllListener());
        }
        SwitchPreferenceCompat defRemPreference = findPreference("def_rem");
        if (defRemPreference != null) {
            // -1 marks no default reminder; any value of 0 or more is a count of minutes.
            int defaultReminder = this.settingsStore.getInt("def_rem", -1);
            if (defaultReminder >= 0) {
                // Only the first literal "..." in the summary text is swapped for the short
                // reminder text that Tools builds from the stored minutes.
                defRemPreference.setSummary(getString(R.string.settings_def_rem_sum).replaceFirst("\\.\\.\\.", Tools.getReminderTxtFromMinutesShort(defaultReminder, getContext())));
            } else {
                defRemPreference.setSummary(getString(R.string.def_rem_sum2));
            }
            defRemPreference.setOnPreferenceChangeListener(defRemListener(defRemPreference));
        }
        // Looked up before the switch so the switch's listener can show or hide it.
        Preference allDayTimePreference = findPreference("allday_time");
        SwitchPreferenceCompat allDayAlarmPreference = findPreference("allday_alarm");
        if (allDayAlarmPreference != null) {
            allDayAlarmPreference.setOnPreferenceChangeListener(alldayAlarmListener(allDayAlarmPreference, allDayTimePreference));
        }
        if (allDayTimePreference != null) {
            // Reads allDayAlarmPreference with no null check, so this block needs allday_alarm to
            // exist whenever allday_time does; the time row is visible only while the switch is
            // on.
            allDayTimePreference.setVisible(allDayAlarmPreference.isChecked());
            boolean is24HourFormat = DateFormat.is24HourFormat(requireContext());
            // The "H:m" pattern accepts unpadded parts, so the stored ints can be joined as they
            // are: hour 9 and minute 5 give "9:5".
            SimpleDateFormat parseFormat = new SimpleDateFormat("H:m");
            SimpleDateFormat displayFormat = new SimpleDateFormat(is24HourFormat ? "HH:mm" : "hh:mm a");
            // With nothing stored, the time defaults to 10:00.
            int hour = this.settingsStore.getInt("allday_h", 10);
            int minute = this.settingsStore.getInt("allday_m", 0);
            try {
                // Tracing the defaults: "10:0" parses and shows as "10:00" plus a space and the
                // o'clock text in 24-hour mode, or as "10:00 AM" with no suffix in 12-hour mode
                // under an English locale.
                allDayTimePreference.setSummary(displayFormat.format(parseFormat.parse(hour + ":" + minute)) + (is24HourFormat ? " " + getString(R.string.alarm_event_oclock) : ""));
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // The listener receives the formats and the hour and minute read here, as they are at
            // creation.
            allDayTimePreference.setOnPreferenceClickListener(alldayTimeListener(parseFormat, displayFormat, is24HourFormat, hour, minute));
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // SettingsFragment's handler is not called: this screen answers the request codes itself.
        // Only the first result is checked. A denial or an empty result shows a long toast. A
        // grant for code 100 reopens the ringtone picker, 200 opens the calendar selection, and
        // any other code does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode != 100) {
                if (requestCode == 200) {
                    showSelectCalendarDialog();
                }
            } else {
                openRingtonePicker();
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.permission_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Repeated on each return because the ringer mode can change while the screen is away;
        // volSystem is read from the default SharedPreferences, false if unset.
        try {
            updateVolumeSettings(PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("volSystem", false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 256 is the code openRingtonePicker passes; resultCode is not checked, so a result is
        // ignored only when the intent is null or carries no URI.
        if (requestCode == 256) {
            if (intent != null) {
                try {
                    Uri uri = intent.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                    // A null or empty URI leaves both the stored tone and the summary unchanged.
                    if (uri == null || uri.toString().equals("")) {
                        return;
                    }
                    // Saved as a string under "tone", the key openRingtonePicker reads back to
                    // preselect it next time.
                    this.settingsStore.put("tone", uri.toString());
                    try {
                        // Nested so that a failing file-name lookup is recorded without affecting
                        // the save just above.
                        this.tonePreference.setSummary(Tools.getFileName(requireActivity(), uri));
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Returns true when both controls exist and were updated, false when either key is missing or
     * the audio service read threw.
     */
    public final boolean updateVolumeSettings(boolean useSystemVolume) {
        SeekBarPreference volumePreference = findPreference("volume");
        CheckBoxPreference vibratePreference = findPreference("vibrate");
        boolean updated = false;
        if (volumePreference != null && vibratePreference != null) {
            int volume = 0;
            // With the system volume off, the user's own slider and checkbox values are kept and
            // only made editable again.
            if (!useSystemVolume) {
                volumePreference.setEnabled(true);
                vibratePreference.setEnabled(true);
                return true;
            }
            // Mirror the system ringer state and lock the controls
            try {
                AudioManager audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode();
                // Silent mode gives volume 0 and no vibration, vibrate mode gives volume 0 with
                // vibration, and normal mode gives the ring stream as a percentage with vibration.
                boolean vibrate = true;
                if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                    vibrate = false;
                } else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    // Integer percentage, truncated: ring volume 5 of a maximum of 7 gives 500 / 7
                    // = 71.
                    volume = (int) (audioManager.getStreamVolume(AudioManager.STREAM_RING) * 100.0d / audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
                }
                volumePreference.setValue(volume);
                vibratePreference.setChecked(vibrate);
                volumePreference.setEnabled(false);
                vibratePreference.setEnabled(false);
                return true;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Reached only when a control is missing or the try block threw.
        return updated;
    }

    /**
     * Builds the summary from the base text plus the label of each selected value; values are
     * 1-based positions in getEntries() and "0" means no choice. With entries [A, B], the set
     * {"0", "2"} gives base + "B; ", while an empty set or one holding only "0" gives base +
     * "None". Labels follow the set's iteration order.
     */
    public final void updateEventFilterSummary(MultiSelectListPreference multiSelectListPreference, Set<String> set) {
        String summary = getString(R.string.settings_event_filter_sum);
        if (set.size() == 0 || (set.size() == 1 && set.toArray()[0].equals("0"))) {
            summary = summary + "None";
        } else {
            for (String str : set) {
                if (!str.equals("0")) {
                    // A value that is not numeric, or that points past the entries, throws here
                    // and is not caught.
                    summary = new StringBuilder(summary).append(multiSelectListPreference.getEntries()[Integer.parseInt(str) - 1]).append("; ").toString();
                }
            }
        }
        multiSelectListPreference.setSummary(summary);
    }

    public final void openRingtonePicker() {
        Uri uri;
        try {
            // Starts from the system default alarm tone, and a stored "tone" overrides
            // it. Any exception in this block leaves uri null, so the picker opens with nothing
            // preselected.
            String tone = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM).toString();
            try {
                tone = this.settingsStore.getString("tone");
            } catch (ItemNotFoundException ignored) {
                // No saved tone, keep the system default
            }
            uri = Uri.parse(tone);
        } catch (Exception e) {
            e.printStackTrace();
            uri = null;
        }
        Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
        // TYPE_ALL lists ringtone, notification and alarm sounds together.
        intent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_ALL);
        intent.putExtra("android.intent.extra.ringtone.TITLE", getString(R.string.settings_pick_a_sound));
        if (uri != null) {
            // EXISTING_URI preselects the current tone in the picker's list.
            intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", uri);
        }
        // The silent entry is hidden and a default entry is offered.
        intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
        intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
        // Clears the shared static flag in AlarmsOverviewFragment before the picker activity
        // opens.
        AlarmsOverviewFragment.refreshAtNextResume = false;
        // onActivityResult only acts on this request code.
        startActivityForResult(intent, 256);
    }

    /**
     * True only when every permission is granted to the fragment's context, and true for an empty
     * array; after the first denial, && skips the remaining checks.
     */
    public static boolean hasPermissions(SettingsAlarm settingsAlarm, String[] permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            granted = granted && ContextCompat.checkSelfPermission(settingsAlarm.requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }

    // Inflates the XML resource into the root group, then moves the new entries into the category
    public static void addPreferencesToCategory(SettingsAlarm settingsAlarm, int xmlRes, PreferenceCategory preferenceCategory) {
        PreferenceGroup root = settingsAlarm.getPreferenceScreen();
        // The count before inflating marks the index where the new entries start.
        int size = root.getPreferenceCount();
        settingsAlarm.addPreferencesFromResource(xmlRes);
        // Each pass removes the entry at that index, so the next new one slides into it, and the
        // loop ends when the root is back to its old size. With 3 entries before and 2 added,
        // index 3 is moved twice.
        while (root.getPreferenceCount() > size) {
            Preference preference = root.getPreference(size);
            root.removePreference(preference);
            preferenceCategory.addPreference(preference);
        }
    }
}
