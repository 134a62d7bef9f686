/*
 * Sets up one part of the settings screen from its own XML and attaches a change or click listener
 * to each preference found there, most of them built by the inherited SettingsFragment factories.
 * One AppPreferences store, held both as settings and as the inherited appPreferences, is created
 * in onCreatePreferences and is read by the listeners, the permission handler and the picker
 * result. Picking an alarm tone takes two steps: a granted request code 100 opens the system
 * ringtone picker with code 256, and onActivityResult stores the chosen URI under "tone". The
 * volume and vibrate preferences are re-synced from the device ringer on resume and whenever the
 * "volSystem" switch changes.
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

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.prilaNix.calendar_alarm_clock.Alarm.AlarmEvent;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.prilaNix.calendar_alarm_clock.R;
import com.prilaNix.calendar_alarm_clock.TabLayout.AlarmsOverviewFragment;
import com.prilaNix.calendar_alarm_clock.TabLayout.SettingsFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;

import net.grandcentrix.tray.AppPreferences;
import net.grandcentrix.tray.core.ItemNotFoundException;

/*
 * A part of the settings screen with its own XML. It is a SettingsFragment, so each key that the
 * settings tab also has is handled by the tab's own listener for that key.
 */
public class SettingsSetup extends SettingsFragment {

    public static final int DEFAULT_VALUE = 0;
    public int selectedIndex = DEFAULT_VALUE;
    /**
     * Null until onCreatePreferences runs, so a permission result or picker result that arrives
     * earlier cannot use it.
     */
    public AppPreferences settings;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // SettingsFragment's handler is not called: this screen answers the request codes itself.
        // The first result must be a grant. An empty results array, which a
        // cancelled request produces, falls through to the error toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A granted request with any code other than 100 or 200 does nothing and shows no
            // toast.
            switch (requestCode) {
                case 100:
                    Uri parsedUri;
                    try {
                        // The device's default alarm sound is read first and a stored "tone"
                        // replaces it. If no default exists, toString throws, the outer catch
                        // leaves parsedUri null, and the picker opens with nothing preselected.
                        String uriString = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM).toString();
                        try {
                            uriString = settings.getString("tone");
                        } catch (ItemNotFoundException e) {
                            // no tone stored yet, keep the default alarm sound
                        }
                        parsedUri = Uri.parse(uriString);
                    } catch (Exception e) {
                        parsedUri = null;
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.settings_pick_a_sound));
                    // Preselects the current sound only when one was found.
                    if (parsedUri != null) {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, parsedUri);
                    }
                    // The picker hides the silent entry but lists a "default" entry.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    // The flag on AlarmsOverviewFragment is cleared just before the picker
                    // activity covers this screen.
                    AlarmsOverviewFragment.refreshAtNextResume = false;
                    // Request code 256 is the one onActivityResult checks before reading the
                    // picked URI.
                    startActivityForResult(intent, 256);
                    break;
                case 200:
                    showSelectCalendarDialog();

            }
        } else {
            // Reached when the permission is denied or when the results array is empty.
            Toast.makeText(getContext(), getString(R.string.permission_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            // The ringer state may change while the screen is hidden, so the switch is read again
            // from the default SharedPreferences (false when never stored) and the controls are
            // re-synced. Failures such as a detached fragment are only printed.
            syncVolumePrefs(PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("volSystem", false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_split_setup, rootKey);
        // Must be created before any listener below or onRequestPermissionsResult uses it. The
        // listeners of SettingsFragment use it as appPreferences.
        settings = appPreferences = new AppPreferences(requireContext());

        SwitchPreferenceCompat darkMode = findPreference("darkmode");
        if (darkMode != null) {
            darkMode.setOnPreferenceChangeListener(darkModeListener(darkMode));
        }

        ListPreference intervalList = findPreference("interval_list");
        if (intervalList != null) {
            intervalList.setOnPreferenceChangeListener(intervalListener(intervalList));
        }

        // The weekday listener is static, so it is given this fragment for the context and the
        // default SharedPreferences for reading the weekday before the change.
        Preference weekDay = (ListPreference) findPreference("weekday");
        if (weekDay != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            weekDay.setOnPreferenceChangeListener(weekdayListener(this, sharedPreferences));
        }

        ListPreference daysSpan = findPreference("days_span");
        if (daysSpan != null) {
            daysSpan.setOnPreferenceChangeListener(daysSpanListener(daysSpan));
        }

        SwitchPreferenceCompat volSystem = findPreference("volSystem");
        if (volSystem != null) {
            // Brings volume and vibrate in line with the stored switch state before the user
            // touches anything.
            syncVolumePrefs(volSystem.isChecked());
            // The switch state is set here and the controls are synced right away. Returning false
            // stops the framework from applying the same change a second time.
            volSystem.setOnPreferenceChangeListener((preference, newValue) -> {
                volSystem.setChecked((boolean) newValue);
                syncVolumePrefs((boolean) newValue);
                return false;
            });
        }

        SwitchPreferenceCompat autoActMain = findPreference("auto_act_main");
        if (autoActMain != null) {
            autoActMain.setOnPreferenceChangeListener(autoActMainListener(autoActMain));
        }

        SwitchPreferenceCompat autoActRem = findPreference("auto_act_rem");
        if (autoActRem != null) {
            autoActRem.setOnPreferenceChangeListener(autoActRemListener(autoActRem));
        }

        Preference google = findPreference("google");
        if (google != null) {
            google.setOnPreferenceClickListener(googleListener());
        }

        Preference selection = findPreference("selection");
        if (selection != null) {
            selection.setOnPreferenceClickListener(selectionListener());
        }

        Preference contact = findPreference("contact");
        Preference rate = findPreference("rate");
        Preference donate = findPreference("coffee");
        if (contact != null) {
            contact.setOnPreferenceClickListener(contactListener());
        }

        if (rate != null) {
            rate.setOnPreferenceClickListener(rateListener());
        }

        if (donate != null) {
            donate.setOnPreferenceClickListener(coffeeListener());
        }

        Preference snoozeAll = findPreference("snooze_all");
        if (snoozeAll != null) {
            snoozeAll.setOnPreferenceClickListener(snoozeAllListener());
        }

        SwitchPreferenceCompat defRem = findPreference("def_rem");
        if (defRem != null) {
            // A stored value of -1, or no value, means no default reminder. Otherwise the first
            // "..." in the summary text is replaced by the short reminder text for that many
            // minutes, for example 15.
            int rem = settings.getInt("def_rem", -1);
            if (rem >= 0) {
                defRem.setSummary(getString(R.string.settings_def_rem_sum).replaceFirst("\\.\\.\\.", Tools.getReminderTxtFromMinutesShort(rem, getContext())));
            } else {
                defRem.setSummary(getString(R.string.def_rem_sum2));
            }
            defRem.setOnPreferenceChangeListener(defRemListener(defRem));
        }

        Preference alldaytime = findPreference("allday_time");
        SwitchPreferenceCompat alldayalarm = findPreference("allday_alarm");
        if (alldayalarm != null) {
            alldayalarm.setOnPreferenceChangeListener(alldayAlarmListener(alldayalarm, alldaytime));
        }

        if (alldaytime != null) {
            // The time row is visible only while the all-day alarm switch is on.
            alldaytime.setVisible(alldayalarm.isChecked());
            boolean is24HourFormat = DateFormat.is24HourFormat(requireContext());
            // "H:m" accepts unpadded numbers. With hour 9 and minute 5 it parses "9:5", which
            // displays as "09:05" followed by the o'clock word in 24-hour mode, or as "09:05 AM"
            // otherwise. The time defaults to 10:00.
            SimpleDateFormat parseFormat = new SimpleDateFormat("H:m");
            SimpleDateFormat displayFormat = new SimpleDateFormat(is24HourFormat ? "HH:mm" : "hh:mm a");
            int hour = settings.getInt("allday_h", 10);
            int minute = settings.getInt("allday_m", 0);
            try {
                alldaytime.setSummary(displayFormat.format(parseFormat.parse(hour + ":" + minute)) + (is24HourFormat ? " " + getString(R.string.alarm_event_oclock) : ""));
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // The listener receives the hour and minute that were read while the screen was being
            // built.
            alldaytime.setOnPreferenceClickListener(alldayTimeListener(parseFormat, displayFormat, is24HourFormat, hour, minute));
        }

        Preference notifications = findPreference("notifications");
        SwitchPreferenceCompat calWeek = findPreference("calweek");
        if (calWeek != null) {
            calWeek.setOnPreferenceChangeListener(calweekListener(calWeek));
        }

        if (notifications != null) {
            notifications.setOnPreferenceClickListener(notificationsListener());
        }
    }

    /**
     * When the system volume is used, mirrors the ringer state into the volume and vibrate
     * preferences and disables them; otherwise enables them again.
     */
    public final boolean syncVolumePrefs(boolean useSystemVolume) {
        boolean synced = false;
        SeekBarPreference volume = findPreference("volume");
        CheckBoxPreference vibrate = findPreference("vibrate");

        // If either preference is missing from this XML, nothing changes and false is returned.
        if (volume == null || vibrate == null) {
            return false;
        }

        // In manual mode the controls are enabled again and keep the values they had.
        if (!useSystemVolume) {
            volume.setEnabled(true);
            vibrate.setEnabled(true);

            return true;
        }
        try {
            int vol = 0;
            // Vibrate stays on only in normal and vibrate ringer modes, and both of those modes
            // end with vibrate checked.
            boolean vibrateOn = true;
            AudioManager audio = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
            int mode = audio.getRingerMode();

            if (mode == AudioManager.RINGER_MODE_SILENT) {
                vol = 0;
                vibrateOn = false;
            } else if (mode == AudioManager.RINGER_MODE_NORMAL) {
                double num = audio.getStreamVolume(AudioManager.STREAM_RING);
                double max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
                // Converts the ring volume to a percentage in double arithmetic to avoid integer
                // division. For example, 5 of 7 gives 500 / 7 = 71.4, which is cut to 71.
                vol = (int) (num * 100.0 / max);
                vibrateOn = true;

            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                vol = 0;
            }

            volume.setValue(vol);
            vibrate.setChecked(vibrateOn);

            // While the system volume is in use, the mirrored values are shown but cannot be
            // edited.
            volume.setEnabled(false);
            vibrate.setEnabled(false);

            return true;
        } catch (Exception e) {
            // On failure the exception is recorded and synced, still false, is returned.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return synced;
    }

    /**
     * The first day of the week (a Calendar day as a string, "2" = Monday) that EditAlarm lists the
     * alarm clocks' days from. Before the framework stores the new value, every stored alarm
     * clock's days are rotated by the change, so that each day stays on its weekday. Example: from
     * Monday (2) to Sunday (1) the days move by -1.
     */
    public static Preference.OnPreferenceChangeListener weekdayListener(Fragment fragment, SharedPreferences sharedPreferences) {
        return (preference, newValue) -> {
            // "2" is used when no weekday has been stored yet.
            int oldDay = Integer.parseInt(sharedPreferences.getString("weekday", "2"));
            int newDay = Integer.parseInt(newValue.toString());
            // requireContext throws if the fragment is detached when the preference changes, and
            // the rotation is then skipped.
            for (AlarmEvent alarm : Tools.loadAll(fragment.requireContext())) {
                alarm.rotateWeek(newDay - oldDay, newDay, fragment.requireContext());
            }
            // Returning true lets the framework store newValue, so the next change reads this day
            // as its oldDay.
            return true;
        };
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled picker can return a null intent, which leaves the stored tone unchanged.
        if (requestCode == 256 && intent != null) {
            try {
                // This key is RingtoneManager.EXTRA_RINGTONE_PICKED_URI written out as its string
                // value.
                Uri uri = intent.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                if (uri != null && !uri.toString().equals("")) {
                    // The stored tone is what a later request with code 100 preselects in the
                    // picker.
                    settings.put("tone", uri.toString());
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    }
}
