package com.prilaNix.calendar_alarm_clock.Settings;

import actions.LinkedSwitchAction;
import actions.PreferenceChangeAction;
import actions.SwitchChangeAction;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.w0_2;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.z_2;

import callbacks.SharedPrefsListener;

import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.R;
import com.google.android.gms.internal.ads.uz0;
import com.google.android.gms.internal.measurement.k3_2;

import common.Snippets;

import crash.CrashReporter;

import feedback.FeedbackClick;

import handlers.AllDayTimeClick;
import handlers.EventsListChange;
import handlers.EventsSettingsAction;
import handlers.EventsSettingsHandler;
import handlers.EventsSwitchChange;

import java.text.SimpleDateFormat;
import java.util.Set;

import links.ExternalClick;

import listeners.PreferenceActionListener;

import net.grandcentrix.tray.core.ItemNotFoundException;

import permission.Permissions;

import prefs.PreferenceFragmentBase;
import prefs.PreferenceHelper;

import store.SettingsStore;

import text.Strings;

import util.AlarmUtils;

/**
 * Event settings screen, wired by key like the alarm screen. Each key absent from this layout is
 * skipped by its null check.
 */
public class SettingsEvents extends PreferenceFragmentBase {

    public static final int DEFAULT_VALUE = 0;
    public int selectedIndex = 0;
    public SettingsStore settingsStore;
    public Preference tonePreference;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public final void onCreatePreferences(String str) {
        loadFromResource(R.xml.settings_split_events, str);
        // Must be assigned before the getInt reads below use it.
        this.settingsStore = new SettingsStore(requireContext());
        SwitchPreferenceCompat darkModePreference = (SwitchPreferenceCompat) find("dark_mode");
        if (darkModePreference != null) {
            darkModePreference.A = new EventsSettingsAction(this, 0);
        }
        this.tonePreference = find("toneSelect");
        // A failing tone-title lookup is reported and setup continues with the remaining
        // preferences.
        try {
            this.tonePreference.x(AlarmUtils.getToneTitle(requireContext(), AlarmUtils.getToneUri(requireContext(), true)));
        } catch (Exception e) {
            Snippets.report(e);
        }
        Preference preference = this.tonePreference;
        if (preference != null) {
            preference.B = new EventsSettingsHandler(this, 1);
        }
        ListPreference intervalPreference = (ListPreference) find("interval_list");
        if (intervalPreference != null) {
            intervalPreference.A = new EventsListChange(this, intervalPreference, 0);
        }
        Preference weekdayPreference = (ListPreference) find("weekday");
        if (weekdayPreference != null) {
            SharedPreferences preferences = PreferenceHelper.getDefault(getContext());
            weekdayPreference.A = new SharedPrefsListener(2, this, preferences);
        }
        ListPreference daysSpanPreference = (ListPreference) find("days_span");
        if (daysSpanPreference != null) {
            daysSpanPreference.A = new EventsListChange(this, daysSpanPreference, 1);
        }
        SwitchPreferenceCompat volSystemPreference = (SwitchPreferenceCompat) find("volSystem");
        if (volSystemPreference != null) {
            // Applies the switch's current state to the volume controls before the change listener
            // is attached.
            updateVolumeSettings(volSystemPreference.j0);
            volSystemPreference.A = new SwitchChangeAction(this, volSystemPreference, 6);
        }
        Preference autoActMainPreference = (SwitchPreferenceCompat) find("auto_act_main");
        if (autoActMainPreference != null) {
            autoActMainPreference.A = new PreferenceChangeAction(6, this, autoActMainPreference);
        }
        SwitchPreferenceCompat autoActRemPreference = (SwitchPreferenceCompat) find("auto_act_rem");
        if (autoActRemPreference != null) {
            autoActRemPreference.A = new EventsSwitchChange(this, autoActRemPreference, 1);
        }
        Preference googlePreference = find("google");
        if (googlePreference != null) {
            googlePreference.B = new EventsSettingsAction(this, 1);
        }
        Preference selectionPreference = find("selection");
        if (selectionPreference != null) {
            selectionPreference.B = new EventsSettingsHandler(this, 2);
        }
        Preference contactPreference = find("contact");
        Preference ratePreference = find("rate");
        Preference coffeePreference = find("coffee");
        if (contactPreference != null) {
            contactPreference.B = new FeedbackClick(6, this);
        }
        if (ratePreference != null) {
            ratePreference.B = new ExternalClick(6);
        }
        if (coffeePreference != null) {
            coffeePreference.B = new ExternalClick(7);
        }
        Preference snoozeAllPreference = find("snooze_all");
        if (snoozeAllPreference != null) {
            snoozeAllPreference.B = new EventsSettingsAction(this, 2);
        }
        SwitchPreferenceCompat defRemPreference = (SwitchPreferenceCompat) find("def_rem");
        if (defRemPreference != null) {
            // -1 marks an unset default reminder. For 0 or more, the first literal "..." in the
            // summary is replaced by the formatted time, with the dots escaped because
            // replaceFirst reads a regex.
            int defaultReminder = this.settingsStore.getInt(-1, "def_rem");
            if (defaultReminder >= 0) {
                defRemPreference.x(getString(R.string.settings_def_rem_sum).replaceFirst("\\.\\.\\.", AlarmUtils.formatReminderTime(getContext(), defaultReminder)));
            } else {
                defRemPreference.x(getString(R.string.def_rem_sum2));
            }
            defRemPreference.A = new EventsSwitchChange(this, defRemPreference, 0);
        }
        Preference allDayTimePreference = find("allday_time");
        SwitchPreferenceCompat allDayAlarmPreference = (SwitchPreferenceCompat) find("allday_alarm");
        if (allDayAlarmPreference != null) {
            allDayAlarmPreference.A = new LinkedSwitchAction(this, allDayAlarmPreference, allDayTimePreference, 14);
        }
        if (allDayTimePreference != null) {
            allDayTimePreference.y(allDayAlarmPreference.j0);
            boolean is24HourFormat = DateFormat.is24HourFormat(requireContext());
            // Hour and minute are joined unpadded, e.g. 9 and 5 give "9:5", which "H:m" parses and
            // the display format turns into "09:05". The default is 10:00.
            SimpleDateFormat parseFormat = new SimpleDateFormat("H:m");
            SimpleDateFormat displayFormat = new SimpleDateFormat(is24HourFormat ? "HH:mm" : "hh:mm a");
            int hour = this.settingsStore.getInt(10, "allday_h");
            int minute = this.settingsStore.getInt(0, "allday_m");
            try {
                allDayTimePreference.x(displayFormat.format(parseFormat.parse(hour + ":" + minute)) + (is24HourFormat ? " " + getString(R.string.alarm_event_oclock) : ""));
            } catch (Exception e) {
                Snippets.reportWith(e, e);
            }
            allDayTimePreference.B = new AllDayTimeClick(this, parseFormat, displayFormat, is24HourFormat, hour, minute, 1);
        }
        Preference startWPreference = (SwitchPreferenceCompat) find("start_w");
        Preference startNPreference = (SwitchPreferenceCompat) find("start_n");
        MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) find("event_filter");
        if (multiSelectListPreference != null) {
            // The filter text is built once here from the selection held at setup.
            updateEventFilterSummary(multiSelectListPreference, multiSelectListPreference.r0);
            multiSelectListPreference.A = new EventsSettingsHandler(this, 0);
        }
        if (startNPreference != null) {
            startNPreference.A = new k3_2(7, this, startNPreference);
        }
        if (startWPreference != null) {
            startWPreference.A = new PreferenceActionListener(this, startWPreference, 7);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        try {
            listView.i(new z_2(2, this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result counts. Code 100 reopens the ringtone picker after a grant,
        // 200 goes to AlarmUtils, and any denial or empty result shows a long toast.
        if (grantResults.length > 0 && grantResults[0] == 0) {
            if (requestCode != 100) {
                if (requestCode == 200) {
                    AlarmUtils.handleGrantedPermission(requireContext());
                }
            } else {
                openRingtonePicker();
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.permission_error), 1).show();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            // Refreshed on each resume so the mirrored ringer state matches the system again.
            updateVolumeSettings(PreferenceHelper.getDefault(requireContext()).getBoolean("volSystem", false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the picker's code 256 is handled, and resultCode is ignored. A missing or empty
        // picked URI leaves the stored tone unchanged.
        if (requestCode == 256) {
            if (intent != null) {
                try {
                    Uri uri = (Uri) intent.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                    if (uri == null || uri.toString().equals("")) {
                        return;
                    }
                    // Saved first, so the choice persists even if the title lookup below throws.
                    this.settingsStore.put("tone", uri.toString());
                    try {
                        this.tonePreference.x(AlarmUtils.getToneTitle(requireActivity(), uri));
                    } catch (Exception e) {
                        CrashReporter.getInstance().record(e);
                    }
                } catch (Exception e) {
                    Snippets.report(e);
                }
            }
        }
    }

    /**
     * True when both controls exist and were unlocked or filled from the system. False when one is
     * missing or the ringer read throws.
     */
    public final boolean updateVolumeSettings(boolean useSystemVolume) {
        SeekBarPreference volumePreference = (SeekBarPreference) find("volume");
        CheckBoxPreference vibratePreference = (CheckBoxPreference) find("vibrate");
        boolean updated = false;
        if (volumePreference != null && vibratePreference != null) {
            int volume = 0;
            if (!useSystemVolume) {
                volumePreference.v(true);
                vibratePreference.v(true);
                return true;
            }
            // Mirror the system ringer state and lock the controls
            try {
                AudioManager audioManager = (AudioManager) requireActivity().getSystemService("audio");
                int ringerMode = audioManager.getRingerMode();
                boolean vibrate = true;
                // Mode 0 (silent) gives volume 0 and vibrate off. Mode 2 (normal) gives the ring
                // stream as a truncated percentage, e.g. 3 of 7 gives 42. Other modes give volume
                // 0 with vibrate on.
                if (ringerMode == 0) {
                    vibrate = false;
                } else if (ringerMode == 2) {
                    volume = (int) ((((double) audioManager.getStreamVolume(2)) * 100.0d) / ((double) audioManager.getStreamMaxVolume(2)));
                }
                volumePreference.D(volume, true);
                vibratePreference.D(vibrate);
                volumePreference.v(false);
                vibratePreference.v(false);
                return true;
            } catch (Exception e) {
                Snippets.report(e);
            }
        }
        return updated;
    }

    public final void updateEventFilterSummary(MultiSelectListPreference multiSelectListPreference, Set<String> set) {
        String string = getString(R.string.settings_event_filter_sum);
        // An empty set, or only "0", shows "None". Other values are 1-based indexes, each entry
        // followed by "; ", in set iteration order.
        if (set.size() == 0 || (set.size() == 1 && set.toArray()[0].equals("0"))) {
            string = Snippets.concat(string, "None");
        } else {
            for (String str : set) {
                if (!str.equals("0")) {
                    string = Strings.builder(string).append(multiSelectListPreference.p0[Integer.parseInt(str) - 1]).append("; ").toString();
                }
            }
        }
        multiSelectListPreference.x(string);
    }

    public final void openRingtonePicker() {
        Uri uri;
        try {
            uz0 store = this.settingsStore;
            // Falls back to the system default alarm tone when no "tone" is stored. Any exception
            // leaves uri null and the picker gets no preselection.
            String tone = RingtoneManager.getActualDefaultRingtoneUri(getContext(), 4).toString();
            try {
                tone = store.h("tone");
            } catch (ItemNotFoundException ignored) {
                // No saved tone, keep the system default
            }
            uri = Uri.parse(tone);
        } catch (Exception e) {
            e.printStackTrace();
            uri = null;
        }
        Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
        intent.putExtra("android.intent.extra.ringtone.TYPE", 7);
        intent.putExtra("android.intent.extra.ringtone.TITLE", getString(R.string.settings_pick_a_sound));
        if (uri != null) {
            intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", uri);
        }
        intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
        intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
        MainActivity.resumeFlag = false;
        // The request code must match the 256 checked in onActivityResult.
        startActivityForResult(intent, 256);
    }

    /**
     * All permissions must be granted, and an empty array yields true. Checks stop after the first
     * denial.
     */
    public static boolean hasPermissions(SettingsEvents settingsEvents, String[] permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            granted = granted && Permissions.check(settingsEvents.requireContext(), permission) == 0;
        }
        return granted;
    }

    public static void runInBackground(SettingsEvents settingsEvents, String str) {
        new Thread(new w0_2(2, settingsEvents, str, true)).start();
    }
}
