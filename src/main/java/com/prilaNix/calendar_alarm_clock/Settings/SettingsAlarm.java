package com.prilaNix.calendar_alarm_clock.Settings;

import actions.LinkedSwitchAction;
import actions.PreferenceClickAction;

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
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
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

import handlers.AlarmListChange;
import handlers.AlarmSettingsAction;
import handlers.AlarmSettingsClick;
import handlers.AlarmSwitchChange;
import handlers.AllDayTimeClick;
import handlers.ReminderSwitchChange;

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
 * Alarm settings screen. Each preference is wired by key, and a key missing from the layout is
 * skipped by the null check around it.
 */
public class SettingsAlarm extends PreferenceFragmentBase {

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
        loadFromResource(R.xml.settings_split_alarm, str);
        // Created after the layout loads and before every getBoolean and getInt read below, which
        // all depend on it.
        this.settingsStore = new SettingsStore(requireContext());
        SwitchPreferenceCompat darkModePreference = (SwitchPreferenceCompat) find("dark_mode");
        if (darkModePreference != null) {
            darkModePreference.A = new AlarmSettingsAction(this, 1);
        }
        this.tonePreference = find("toneSelect");
        // A failing tone-title lookup is reported and setup goes on, so one bad tone does not
        // leave the rest of the screen unwired.
        try {
            this.tonePreference.x(AlarmUtils.getToneTitle(requireContext(), AlarmUtils.getToneUri(requireContext(), true)));
        } catch (Exception e) {
            Snippets.report(e);
        }
        Preference preference = this.tonePreference;
        if (preference != null) {
            preference.B = new AlarmSettingsClick(this, 1);
        }
        ListPreference intervalPreference = (ListPreference) find("interval_list");
        if (intervalPreference != null) {
            intervalPreference.A = new AlarmListChange(this, intervalPreference, 0);
        }
        Preference weekdayPreference = (ListPreference) find("weekday");
        if (weekdayPreference != null) {
            SharedPreferences preferences = PreferenceHelper.getDefault(getContext());
            weekdayPreference.A = new SharedPrefsListener(1, this, preferences);
        }
        ListPreference daysSpanPreference = (ListPreference) find("days_span");
        if (daysSpanPreference != null) {
            daysSpanPreference.A = new AlarmListChange(this, daysSpanPreference, 1);
        }
        SwitchPreferenceCompat volSystemPreference = (SwitchPreferenceCompat) find("volSystem");
        if (volSystemPreference != null) {
            // Brings the volume controls in line with the switch's current state before the
            // listener is set, so the screen opens consistent.
            updateVolumeSettings(volSystemPreference.j0);
            volSystemPreference.A = new k3_2(6, this, volSystemPreference);
        }
        // Premium when either the "pro" or the "sub" flag is stored as true. If both are absent,
        // the flag is false.
        boolean isPremium = true;
        if (!this.settingsStore.getBoolean("pro", false)) {
            if (!this.settingsStore.getBoolean("sub", false)) {
                isPremium = false;
            }
        }
        SwitchPreferenceCompat dispNextPreference = (SwitchPreferenceCompat) find("disp_next");
        if (dispNextPreference != null) {
            dispNextPreference.y(isPremium);
        }
        Preference autoActMainPreference = (SwitchPreferenceCompat) find("auto_act_main");
        if (autoActMainPreference != null) {
            autoActMainPreference.A = new PreferenceActionListener(this, autoActMainPreference, 6);
        }
        SwitchPreferenceCompat autoActRemPreference = (SwitchPreferenceCompat) find("auto_act_rem");
        if (autoActRemPreference != null) {
            autoActRemPreference.A = new AlarmSwitchChange(this, autoActRemPreference, 1);
        }
        Preference googlePreference = find("google");
        if (googlePreference != null) {
            googlePreference.B = new AlarmSettingsAction(this, 2);
        }
        Preference selectionPreference = find("selection");
        if (selectionPreference != null) {
            selectionPreference.B = new AlarmSettingsClick(this, 2);
        }
        Preference contactPreference = find("contact");
        Preference ratePreference = find("rate");
        Preference coffeePreference = find("coffee");
        if (contactPreference != null) {
            contactPreference.B = new FeedbackClick(5, this);
        }
        if (ratePreference != null) {
            ratePreference.B = new ExternalClick(4);
        }
        if (coffeePreference != null) {
            coffeePreference.B = new ExternalClick(5);
        }
        Preference snoozeAllPreference = find("snooze_all");
        if (snoozeAllPreference != null) {
            snoozeAllPreference.B = new AlarmSettingsAction(this, 3);
        }
        SwitchPreferenceCompat defRemPreference = (SwitchPreferenceCompat) find("def_rem");
        if (defRemPreference != null) {
            // -1 means no default reminder is stored. For 0 or more, the first literal "..." in
            // the summary text is replaced by the formatted time. The dots are escaped because
            // replaceFirst takes a regex, where "..." would match any three characters.
            int defaultReminder = this.settingsStore.getInt(-1, "def_rem");
            if (defaultReminder >= 0) {
                defRemPreference.x(getString(R.string.settings_def_rem_sum).replaceFirst("\\.\\.\\.", AlarmUtils.formatReminderTime(getContext(), defaultReminder)));
            } else {
                defRemPreference.x(getString(R.string.def_rem_sum2));
            }
            defRemPreference.A = new ReminderSwitchChange(this, defRemPreference, 0);
        }
        Preference allDayTimePreference = find("allday_time");
        SwitchPreferenceCompat allDayAlarmPreference = (SwitchPreferenceCompat) find("allday_alarm");
        if (allDayAlarmPreference != null) {
            allDayAlarmPreference.A = new LinkedSwitchAction(this, allDayAlarmPreference, allDayTimePreference, 13);
        }
        if (allDayTimePreference != null) {
            allDayTimePreference.y(allDayAlarmPreference.j0);
            boolean is24HourFormat = DateFormat.is24HourFormat(requireContext());
            // Hour and minute are joined without padding, e.g. 10 and 0 give "10:0", which "H:m"
            // accepts. The default 10:00 shows as "10:00" plus the o'clock word in 24-hour mode,
            // or as e.g. "10:00 AM" otherwise.
            SimpleDateFormat parseFormat = new SimpleDateFormat("H:m");
            SimpleDateFormat displayFormat = new SimpleDateFormat(is24HourFormat ? "HH:mm" : "hh:mm a");
            int hour = this.settingsStore.getInt(10, "allday_h");
            int minute = this.settingsStore.getInt(0, "allday_m");
            try {
                allDayTimePreference.x(displayFormat.format(parseFormat.parse(hour + ":" + minute)) + (is24HourFormat ? " " + getString(R.string.alarm_event_oclock) : ""));
            } catch (Exception e) {
                Snippets.reportWith(e, e);
            }
            // The click handler gets the same two formats and the hour and minute read at setup.
            allDayTimePreference.B = new AllDayTimeClick(this, parseFormat, displayFormat, is24HourFormat, hour, minute, 0);
        }
        Preference more0Preference = find("more_0");
        if (more0Preference != null) {
            more0Preference.B = new PreferenceClickAction(this, more0Preference, 5);
        }
        Preference more1Preference = find("more_1");
        if (more1Preference != null) {
            more1Preference.B = new k3_2(5, this, more1Preference);
        }
        Preference more2Preference = find("more_2");
        if (more2Preference != null) {
            more2Preference.B = new PreferenceActionListener(this, more2Preference, 5);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        try {
            listView.i(new z_2(1, this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. A denial or an empty result shows a long toast. A
        // grant for code 100 reopens the ringtone picker, 200 goes to AlarmUtils, and any other
        // code does nothing.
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
        // Re-read on every resume, since the system ringer state mirrored by updateVolumeSettings
        // can change while the screen is in the background.
        try {
            updateVolumeSettings(PreferenceHelper.getDefault(requireContext()).getBoolean("volSystem", false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 256 is the code openRingtonePicker uses. resultCode is not checked, so a result with no
        // picked URI, or an empty one, keeps the stored tone.
        if (requestCode == 256) {
            if (intent != null) {
                try {
                    Uri uri = (Uri) intent.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                    if (uri == null || uri.toString().equals("")) {
                        return;
                    }
                    // Stored before the title lookup, which has its own catch, so a failing lookup
                    // does not lose the choice.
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
     * Returns true when both controls exist and were either unlocked or filled from the system.
     * Returns false when either is missing or reading the ringer state throws.
     */
    public final boolean updateVolumeSettings(boolean useSystemVolume) {
        SeekBarPreference volumePreference = (SeekBarPreference) find("volume");
        CheckBoxPreference vibratePreference = (CheckBoxPreference) find("vibrate");
        boolean updated = false;
        if (volumePreference != null && vibratePreference != null) {
            int volume = 0;
            // With system volume off, the controls are only unlocked and keep their own values.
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
                // Ringer mode 0 is silent: volume 0 and vibrate off. Mode 2 is normal: volume is
                // the ring stream as a percentage. Any other mode, such as vibrate, leaves volume
                // 0 with vibrate on.
                if (ringerMode == 0) {
                    vibrate = false;
                } else if (ringerMode == 2) {
                    // The percentage is truncated, e.g. 5 of a maximum of 7 gives 71.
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

    /**
     * An empty selection, or one holding only "0", shows "None". Otherwise each value other than
     * "0" is a 1-based index, so "2" adds entry 1. Every entry is followed by "; ", including the
     * last, in the set's iteration order.
     */
    public final void updateEventFilterSummary(MultiSelectListPreference multiSelectListPreference, Set<String> set) {
        String string = getString(R.string.settings_event_filter_sum);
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
            // Starts from the system default alarm tone (type 4), and a stored "tone" overrides
            // it. Any exception in this block leaves uri null, so the picker opens with nothing
            // preselected.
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
        // Type 7 lists ringtone, notification and alarm sounds together.
        intent.putExtra("android.intent.extra.ringtone.TYPE", 7);
        intent.putExtra("android.intent.extra.ringtone.TITLE", getString(R.string.settings_pick_a_sound));
        if (uri != null) {
            intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", uri);
        }
        // No silent entry is offered, so a pick always returns a sound; the default entry stays
        // available.
        intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
        intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
        MainActivity.resumeFlag = false;
        // Must stay 256 to match the check in onActivityResult.
        startActivityForResult(intent, 256);
    }

    /**
     * True only when every permission is granted, and an empty array gives true. Checking stops
     * after the first denial.
     */
    public static boolean hasPermissions(SettingsAlarm settingsAlarm, String[] permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            granted = granted && Permissions.check(settingsAlarm.requireContext(), permission) == 0;
        }
        return granted;
    }

    public static void runInBackground(SettingsAlarm settingsAlarm, String str) {
        new Thread(new w0_2(1, settingsAlarm, str, true)).start();
    }

    // Inflates the XML resource into the root group, then moves the new entries into the category
    public static void addPreferencesToCategory(SettingsAlarm settingsAlarm, int xmlRes, PreferenceCategory preferenceCategory) {
        PreferenceGroup root = ((PreferenceFragmentBase) settingsAlarm).preferenceHelper.rootGroup;
        // size is the child count before inflating. The loop runs while the count exceeds it, so
        // only newly inflated entries move and earlier ones stay in the root.
        int size = root.l0.size();
        if (((PreferenceFragmentBase) settingsAlarm).preferenceHelper == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        settingsAlarm.setRootScreen(((PreferenceFragmentBase) settingsAlarm).preferenceHelper.inflate(settingsAlarm.getContext(), xmlRes, root));
        while (root.l0.size() > size) {
            Preference preference = root.F(size);
            root.H(preference);
            preferenceCategory.D(preference);
        }
    }
}
