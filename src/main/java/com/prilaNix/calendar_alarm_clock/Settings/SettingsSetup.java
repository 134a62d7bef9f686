package com.prilaNix.calendar_alarm_clock.Settings;

import logging.ErrorLog;

import store.AppSettings;

import actions.ActionDispatcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.z_2;

import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.R;

import prefs.PreferenceStore;
import prefs.PreferenceFragmentBase;

import java.text.SimpleDateFormat;
import java.util.Date;

import clicks.StaticClickListener;

import net.grandcentrix.tray.core.ItemNotFoundException;

import changes.SharedPrefsChangeListener;

import util.AppUtils;

import listeners.ListChangeListener;
import listeners.FragmentListener;
import listeners.ClickAction;

public class SettingsSetup extends PreferenceFragmentBase {

    public static final int DEFAULT_VALUE = 0;
    public int selectedIndex = DEFAULT_VALUE;
    public AppSettings settings;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first result must equal 0 (permission granted). An empty results array, which a
        // cancelled request produces, falls through to the error toast.
        if (grantResults.length > 0 && grantResults[0] == 0) {
            switch (requestCode) {
                case 100:
                    Uri parsedUri;
                    try {
                        // Starts from the system default alarm sound, then replaces it with the
                        // stored "tone" if there is one. If anything here throws, parsedUri stays
                        // null and the picker opens with nothing preselected.
                        String uriString = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM).toString();
                        try {
                            uriString = settings.h("tone");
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
                    if (parsedUri != null) {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, parsedUri);
                    }
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    MainActivity.resumeFlag = false;
                    // Request code 256 must match the check in onActivityResult, which stores the
                    // picked tone.
                    startActivityForResult(intent, 256);
                    break;
                // This is the last case, so no break is needed.
                case 200:
                    AppUtils.continueAfterPermission(requireContext());

            }
        } else {
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(getContext(), getString(R.string.permission_error), 1).show();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            // Re-synced on every resume, since the ringer mode or volume may have changed while
            // the screen was hidden. Defaults to the app's own volume when the key was never set.
            boolean systemVol = PreferenceStore.getDefaultSharedPreferences(requireContext()).getBoolean("volSystem", false);
            syncVolumePrefs(systemVol);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            listView.i(new z_2(3, this));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void createPreferences(String rootKey) {
        setPreferencesFromResource(R.xml.settings_split_setup, rootKey);
        // Must be created before any listener below or onRequestPermissionsResult uses it.
        settings = new AppSettings(requireContext());

        SwitchPreferenceCompat darkMode = (SwitchPreferenceCompat) findPreference("dark_mode");
        if (darkMode != null) {
            darkMode.A = new FragmentListener(this, 1);
        }

        ListPreference intervalList = (ListPreference) findPreference("interval_list");
        if (intervalList != null) {
            intervalList.A = new ListChangeListener(this, intervalList, 0);
        }

        Preference weekDay = (ListPreference) findPreference("weekday");
        if (weekDay != null) {
            SharedPreferences sharedPreferences = PreferenceStore.getDefaultSharedPreferences(getContext());
            weekDay.A = new SharedPrefsChangeListener(3, this, sharedPreferences);
        }

        ListPreference daysSpan = (ListPreference) findPreference("days_span");
        if (daysSpan != null) {
            daysSpan.A = new ListChangeListener(this, daysSpan, 1);
        }

        SwitchPreferenceCompat volSystem = (SwitchPreferenceCompat) findPreference("volSystem");
        if (volSystem != null) {
            // Brings the volume and vibrate preferences in line with the switch's current state
            // before its change listener is attached.
            syncVolumePrefs(volSystem.j0);
            volSystem.A = new ActionDispatcher(this, volSystem, 8);
        }

        Preference autoActMain = (SwitchPreferenceCompat) findPreference("auto_act_main");
        if (autoActMain != null) {
            autoActMain.A = new handlers.PreferenceToggleHandler(this, autoActMain, 7);
        }

        Preference autoActRem = (SwitchPreferenceCompat) findPreference("auto_act_rem");
        if (autoActRem != null) {
            autoActRem.A = new handlers.PreferenceChangeHandler(7, this, autoActRem);
        }

        Preference google = findPreference("google");
        if (google != null) {
            google.B = new ClickAction(this, 1);
        }

        Preference selection = findPreference("selection");
        if (selection != null) {
            selection.B = new FragmentListener(this, 2);
        }

        Preference contact = findPreference("contact");
        Preference rate = findPreference("rate");
        Preference donate = findPreference("coffee");
        if (contact != null) {
            contact.B = new events.EventDispatcher(7, this);
        }

        if (rate != null) {
            rate.B = new StaticClickListener(8);
        }

        if (donate != null) {
            donate.B = new StaticClickListener(9);
        }

        Preference snoozeAll = findPreference("snooze_all");
        if (snoozeAll != null) {
            snoozeAll.B = new ClickAction(this, 2);
        }

        SwitchPreferenceCompat defRem = (SwitchPreferenceCompat) findPreference("def_rem");
        if (defRem != null) {
            // -1 means no default reminder. Otherwise the first literal "..." in the summary is
            // replaced by the formatted reminder time.
            int rem = settings.getInt(-1, "def_rem");
            if (rem >= 0) {
                defRem.x(getString(R.string.settings_def_rem_sum).replaceFirst("\\.\\.\\.", AppUtils.formatReminderTime(getContext(), rem)));
            } else {
                defRem.x(getString(R.string.def_rem_sum2));
            }
            defRem.A = new listeners.SwitchChangeListener(this, defRem, 1);
        }

        Preference alldaytime = findPreference("allday_time");
        SwitchPreferenceCompat alldayalarm = (SwitchPreferenceCompat) findPreference("allday_alarm");
        if (alldayalarm != null) {
            alldayalarm.A = new handlers.LinkedPreferenceHandler(this, alldayalarm, alldaytime, 15);
        }

        Preference fontStyle = findPreference("font_style");
        if (fontStyle != null) {
            fontStyle.B = new FragmentListener(this, 0);
        }
        if (alldaytime != null) {
            Preference preference = alldaytime;
            preference.y(alldayalarm.j0);
            boolean am = DateFormat.is24HourFormat(requireContext());
            // Parses the stored unpadded hour and minute. With the defaults 10 and 0, "10:0" is
            // shown as "10:00" on a 24-hour device and as "10:00 AM" otherwise.
            SimpleDateFormat format = new SimpleDateFormat("H:m");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(am ? "HH:mm" : "hh:mm a");
            int h = settings.getInt(10, "allday_h");
            int m = settings.getInt(0, "allday_m");
            try {
                String string2 = "" + h + ":" + m;
                Date parse = format.parse(string2);
                // Only the 24-hour form gets the "o'clock" suffix appended after a space.
                preference.x(simpleDateFormat.format(parse) + (am ? " " + getString(R.string.alarm_event_oclock) : ""));
            } catch (Exception e) {
                ErrorLog.logWithCause(e, e);
            }
            // The listener receives both formats and the stored hour and minute, so it can reuse
            // the same parse and display rules.
            preference.B = new listeners.TimePickListener(this, format, simpleDateFormat, am, h, m, 2);
        }

        Preference notifications = findPreference("notifications");
        SwitchPreferenceCompat calWeek = (SwitchPreferenceCompat) findPreference("calweek2");
        if (calWeek != null) {
            calWeek.A = new listeners.SwitchChangeListener(this, calWeek, 0);
        }

        if (notifications != null) {
            notifications.B = new ClickAction(this, 0);
        }
    }

    /**
     * When the system volume is used, mirrors the ringer state into the volume and vibrate
     * preferences and disables them; otherwise enables them again.
     */
    public final boolean syncVolumePrefs(boolean useSystemVolume) {
        boolean synced = false;
        SeekBarPreference volume = (SeekBarPreference) findPreference("volume");
        CheckBoxPreference vibrate = (CheckBoxPreference) findPreference("vibrate");

        // Returns false only when either preference is absent from the screen or an exception is
        // raised below.
        if (volume == null || vibrate == null) {
            return false;
        }

        // The app's own volume is in use, so the stored values are left alone and the two
        // preferences are only made editable again.
        if (!useSystemVolume) {
            volume.v(true);
            vibrate.v(true);

            return true;
        }
        try {
            int vol = 0;
            boolean vibrate2 = true;
            AudioManager audio = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
            int mode = audio.getRingerMode();

            if (mode == AudioManager.RINGER_MODE_SILENT) {
                vol = 0;
                vibrate2 = false;
            } else if (mode == AudioManager.RINGER_MODE_NORMAL) {
                double num = audio.getStreamVolume(AudioManager.STREAM_RING);
                double max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
                // Ring volume as a whole percentage of the stream maximum, truncated: 5 of 7 steps
                // gives 71, and 7 of 7 gives 100.
                vol = (int) (num * 100.0 / max);
                vibrate2 = true;

            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                // Vibrate mode reports volume 0 but leaves vibrate at its initial true, unlike
                // silent mode, which clears both.
                vol = 0;
            }

            volume.D(vol, true);
            vibrate.D(vibrate2);

            volume.v(false);
            vibrate.v(false);

            return true;
        } catch (Exception e) {
            ErrorLog.log(e);
        }

        return synced;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // resultCode is not checked. Any returned intent with a non-empty picked URI overwrites
        // the stored tone.
        if (requestCode == 256 && intent != null) {
            try {
                Uri uri = intent.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                // An absent or empty pick leaves the previously stored tone unchanged.
                if (uri != null && !uri.toString().equals("")) {
                    settings.putString("tone", uri.toString());
                }

            } catch (Exception e) {
                ErrorLog.log(e);
            }
        }

    }
}
