/*
 * Builds the event settings screen from its XML layout. It wires the same tone, volume, reminder
 * and all-day controls as the alarm screen, plus an event filter and the start_w and start_n
 * switches. Values come from a Tray AppPreferences store created in onCreatePreferences; picking a
 * tone runs openRingtonePicker and then onActivityResult with request code 256, which saves the
 * URI under "tone". updateVolumeSettings runs at creation, on each volSystem change and on every
 * resume, so the volume and vibrate controls either follow the system ringer while locked or stay
 * editable. updateEventFilterSummary sets the filter summary once at creation.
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
 * Event settings screen, wired by key like the alarm screen. Each key absent from this layout is
 * skipped by its null check. It is a SettingsFragment, so each key that the settings tab also has
 * is handled by the tab's own listener for that key.
 */
public class SettingsEvents extends SettingsFragment {

    public static final int DEFAULT_VALUE = 0;
    public int selectedIndex = 0;
    /**
     * Null until onCreatePreferences assigns it; the reminder, all-day and tone-saving code all
     * read through it.
     */
    public AppPreferences settingsStore;
    /**
     * Shares its value with the inherited tone field and is updated by onActivityResult after a
     * pick.
     */
    public Preference tonePreference;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come first, since each findPreference below searches the screen this inflates.
        setPreferencesFromResource(R.xml.settings_split_events, rootKey);
        // Must be assigned before the getInt reads below use it. The listeners of SettingsFragment
        // use it as appPreferences.
        this.settingsStore = appPreferences = new AppPreferences(requireContext());
        SwitchPreferenceCompat darkModePreference = findPreference("darkmode");
        if (darkModePreference != null) {
            darkModePreference.setOnPreferenceChangeListener(darkModeListener(darkModePreference));
        }
        this.tonePreference = tone = findPreference("toneSelect");
        // If toneSelect is missing, the null preference throws inside this try, the exception is
        // recorded, and the null check below skips the click listener.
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
        if (weekdayPreference != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The weekday listener is given the default SharedPreferences, not the Tray store.
            weekdayPreference.setOnPreferenceChangeListener(SettingsSetup.weekdayListener(this, preferences));
        }
        ListPreference daysSpanPreference = findPreference("days_span");
        if (daysSpanPreference != null) {
            daysSpanPreference.setOnPreferenceChangeListener(daysSpanListener(daysSpanPreference));
        }
        SwitchPreferenceCompat volSystemPreference = findPreference("volSystem");
        if (volSystemPreference != null) {
            // Syncs the volume and vibrate controls with the switch's current state before any
            // user change.
            updateVolumeSettings(volSystemPreference.isChecked());
            volSystemPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                volSystemPreference.setChecked((boolean) newValue);
                updateVolumeSettings((boolean) newValue);
                // Returning false keeps the library from storing the value itself; setChecked
                // above stores it and updates the switch.
                return false;
            });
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
            // A stored -1, or nothing stored, means no default reminder; any value of 0 or more is
            // a minute count.
            int defaultReminder = this.settingsStore.getInt("def_rem", -1);
            if (defaultReminder >= 0) {
                // The first literal "..." in the summary text is replaced by the short reminder
                // text for the stored minutes.
                defRemPreference.setSummary(getString(R.string.settings_def_rem_sum).replaceFirst("\\.\\.\\.", Tools.getReminderTxtFromMinutesShort(defaultReminder, getContext())));
            } else {
                defRemPreference.setSummary(getString(R.string.def_rem_sum2));
            }
            defRemPreference.setOnPreferenceChangeListener(defRemListener(defRemPreference));
        }
        Preference allDayTimePreference = findPreference("allday_time");
        SwitchPreferenceCompat allDayAlarmPreference = findPreference("allday_alarm");
        if (allDayAlarmPreference != null) {
            allDayAlarmPreference.setOnPreferenceChangeListener(alldayAlarmListener(allDayAlarmPreference, allDayTimePreference));
        }
        if (allDayTimePreference != null) {
            // allDayAlarmPreference is used without a null check, so allday_time needs
            // allday_alarm in the same layout; the time row shows only while that switch is on.
            allDayTimePreference.setVisible(allDayAlarmPreference.isChecked());
            boolean is24HourFormat = DateFormat.is24HourFormat(requireContext());
            // "H:m" parses the joined ints without zero padding, so hour 7 and minute 30 give
            // "7:30".
            SimpleDateFormat parseFormat = new SimpleDateFormat("H:m");
            SimpleDateFormat displayFormat = new SimpleDateFormat(is24HourFormat ? "HH:mm" : "hh:mm a");
            int hour = this.settingsStore.getInt("allday_h", 10);
            int minute = this.settingsStore.getInt("allday_m", 0);
            try {
                // Hour 7 and minute 30 show as "07:30" plus a space and the o'clock text in
                // 24-hour mode, or as "07:30 AM" in 12-hour mode under an English locale.
                allDayTimePreference.setSummary(displayFormat.format(parseFormat.parse(hour + ":" + minute)) + (is24HourFormat ? " " + getString(R.string.alarm_event_oclock) : ""));
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // The listener gets the hour and minute as read at creation.
            allDayTimePreference.setOnPreferenceClickListener(alldayTimeListener(parseFormat, displayFormat, is24HourFormat, hour, minute));
        }
        SwitchPreferenceCompat startWPreference = findPreference("start_w");
        SwitchPreferenceCompat startNPreference = findPreference("start_n");
        MultiSelectListPreference multiSelectListPreference = findPreference("event_filter");
        if (multiSelectListPreference != null) {
            // Fills the summary from the stored selection before any change, so the screen opens
            // with the current filter listed.
            updateEventFilterSummary(multiSelectListPreference, multiSelectListPreference.getValues());
            multiSelectListPreference.setOnPreferenceChangeListener(eventFilterListener());
        }
        if (startNPreference != null) {
            startNPreference.setOnPreferenceChangeListener(startNListener(startNPreference));
        }
        if (startWPreference != null) {
            startWPreference.setOnPreferenceChangeListener(startWListener(startWPreference));
        }
    }

    /**
     * The request codes match those used for the tone picker and calendar selection on this
     * screen.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // SettingsFragment's handler is not called: this screen answers the request codes itself.
        // Only the first grant result counts. Code 100 reopens the ringtone picker after a grant,
        // 200 opens the calendar selection, and any denial or empty result shows a long toast.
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
        try {
            // Runs on every return to the screen so a ringer change made elsewhere is reflected;
            // volSystem defaults to false when unset.
            updateVolumeSettings(PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("volSystem", false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Matches the code openRingtonePicker uses; resultCode is ignored, so only a null intent
        // or a missing URI leaves the tone untouched.
        if (requestCode == 256) {
            if (intent != null) {
                try {
                    Uri uri = intent.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                    if (uri == null || uri.toString().equals("")) {
                        return;
                    }
                    // Stored under "tone", the key openRingtonePicker reads to preselect the
                    // current choice.
                    this.settingsStore.put("tone", uri.toString());
                    try {
                        // Its own try, so a failed file-name lookup does not affect the tone
                        // already saved.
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
     * Returns true after enabling or syncing both controls; returns false when the volume or
     * vibrate key is missing or reading the audio service throws.
     */
    public final boolean updateVolumeSettings(boolean useSystemVolume) {
        SeekBarPreference volumePreference = findPreference("volume");
        CheckBoxPreference vibratePreference = findPreference("vibrate");
        boolean updated = false;
        if (volumePreference != null && vibratePreference != null) {
            int volume = 0;
            // Off means the user's slider and checkbox values are left alone and just made
            // editable.
            if (!useSystemVolume) {
                volumePreference.setEnabled(true);
                vibratePreference.setEnabled(true);
                return true;
            }
            // Mirror the system ringer state and lock the controls
            try {
                AudioManager audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode();
                boolean vibrate = true;
                // Silent mode shows volume 0 without vibration, vibrate mode shows volume 0 with
                // vibration, and normal mode shows the ring level as a percentage with vibration.
                if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                    vibrate = false;
                } else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    // Truncated integer percentage: 3 of a maximum of 7 gives 300 / 7 = 42.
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
        return updated;
    }

    /**
     * Lists each selected entry's label after the base text, reading values as 1-based positions
     * in getEntries() and skipping "0". With entries [A, B, C], {"1", "3"} gives base + "A; C; "
     * in the set's iteration order; an empty set or {"0"} gives base + "None".
     */
    public final void updateEventFilterSummary(MultiSelectListPreference multiSelectListPreference, Set<String> set) {
        String summary = getString(R.string.settings_event_filter_sum);
        if (set.size() == 0 || (set.size() == 1 && set.toArray()[0].equals("0"))) {
            summary = summary + "None";
        } else {
            for (String str : set) {
                if (!str.equals("0")) {
                    // A non-numeric value or one beyond the entry count throws here, uncaught.
                    summary = new StringBuilder(summary).append(multiSelectListPreference.getEntries()[Integer.parseInt(str) - 1]).append("; ").toString();
                }
            }
        }
        multiSelectListPreference.setSummary(summary);
    }

    public final void openRingtonePicker() {
        Uri uri;
        try {
            // Starts from the system default alarm tone; any exception in this outer block leaves
            // uri null, so the picker opens with nothing preselected.
            String tone = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM).toString();
            try {
                // A saved tone replaces the default; when the key is missing, the catch keeps the
                // default.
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
            // Preselects the current tone when one could be resolved.
            intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", uri);
        }
        // Hides the silent entry and offers a default one.
        intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
        intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
        // Clears the shared static flag in AlarmsOverviewFragment before the picker opens.
        AlarmsOverviewFragment.refreshAtNextResume = false;
        startActivityForResult(intent, 256);
    }

    /**
     * True only when each permission is granted to the fragment's context; an empty array gives
     * true, and after the first denial the remaining checks are skipped by &&.
     */
    public static boolean hasPermissions(SettingsEvents settingsEvents, String[] permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            granted = granted && ContextCompat.checkSelfPermission(settingsEvents.requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }
}
