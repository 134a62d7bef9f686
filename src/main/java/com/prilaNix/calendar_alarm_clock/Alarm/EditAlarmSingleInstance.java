package com.prilaNix.calendar_alarm_clock.Alarm;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;

import com.prilaNix.calendar_alarm_clock.AlarmSettingValues;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.prilaNix.calendar_alarm_clock.R;
import com.prilaNix.calendar_alarm_clock.TabLayout.AlarmsOverviewFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dialog-styled screen for editing one occurrence of an alarm event. Extras: "alarm" (AlarmEvent
 * as JSON), "alarmDate" (the occurrence in epoch millis) and "noAlarm" (initial state of the
 * no-alarm checkbox). Saving adds a date exception and the reset button removes it.
 */
public class EditAlarmSingleInstance extends AppCompatActivity {
    public AlarmEvent alarmEvent;
    public Calendar calendar;
    public AlarmSettingValues alarmSettings;
    public TextView ringtoneTextView;
    public NumberPicker hourPicker;
    public NumberPicker minutePicker;
    public boolean is24HourFormat;
    public Button amPmButton;
    public boolean isPm = false;
    public TextView dateTextView;
    public CheckBox alarmCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_alarm_single_instance);
        // The dialog closes only through its own buttons.
        setFinishOnTouchOutside(false); // Prevent dismissing on outside touch
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        AlarmsOverviewFragment.refreshAtNextResume = false;
        String event = null;
        boolean noAlarm = false;
        // Retrieve data from the Intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                event = extras.getString("alarm");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // getLong returns 0 when the key is absent, which leaves calendar at the epoch.
                long date = extras.getLong("alarmDate");
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
            noAlarm = extras.getBoolean("noAlarm", false);
        }
        // Without an "alarm" extra alarmEvent stays null. Title, settings and the reset and save
        // buttons then fall back as handled below.
        if (event != null) {
            alarmEvent = new Gson().fromJson(event, AlarmEvent.class);
        }

        // Handle AM/PM button
        amPmButton = findViewById(R.id.am_pm_button);
        is24HourFormat = DateFormat.is24HourFormat(this);

        // Use no_alarm checkbox
        alarmCheckBox = findViewById(R.id.checkBox_no_alarm_instance);

        final Group group = findViewById(R.id.group_instance_on);
        alarmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setReferencedViewsEnabled(group, !isChecked);
            }
        });

        // Apply the noAlarm flag to the checkbox and the dependent views
        alarmCheckBox.setChecked(noAlarm);
        // Shows the initial check state without playing the toggle animation.
        alarmCheckBox.jumpDrawablesToCurrentState();
        // Needed alongside the listener: setChecked(false) on a box that is already unchecked
        // fires no change, so the group would otherwise never be set up when noAlarm is false.
        setReferencedViewsEnabled(group, !noAlarm);

        dateTextView = findViewById(R.id.date_text_view);

        hourPicker = findViewById(R.id.hour_picker);
        minutePicker = findViewById(R.id.minute_picker);
        Calendar now = Calendar.getInstance();
        if (alarmEvent != null) {
            now = alarmEvent.getStartTime();
        }

        // Set the hour picker's range
        if (is24HourFormat) {
            hourPicker.setMinValue(0);
            hourPicker.setMaxValue(23);
        } else {
            // AM/PM starts from the time of the selected instance.
            if (calendar.get(Calendar.HOUR_OF_DAY) >= 12) isPm = true;
            amPmButton.setText(isPm ? R.string.pm : R.string.am);
            hourPicker.setMinValue(1);
            hourPicker.setMaxValue(12);
        }

        // Set the minute picker's range
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);

        now.add(Calendar.MINUTE, 35);
        int minuteValue = now.get(Calendar.MINUTE);
        // Show the time of the selected instance in the hour and minute picker (in 12-hour mode
        // 0 shows as 12 and 13 to 23 as 1 to 11)
        hourPicker.setValue(is24HourFormat ? calendar.get(Calendar.HOUR_OF_DAY) : (calendar.get(Calendar.HOUR_OF_DAY) + 11) % 12 + 1);
        minutePicker.setValue(calendar.get(Calendar.MINUTE));

        // Set formatting for two-digit display
        hourPicker.setFormatter(value -> String.format("%02d", value));
        minutePicker.setFormatter(value -> String.format("%02d", value));

        // Set the title of the event to the daily_calendar_events text_view
        TextView eventTextView = findViewById(R.id.text_view_title_daily_calendar_events);
        if (alarmEvent != null) {
            String title = alarmEvent.getDisplayTitle(this);
            eventTextView.setText(title);
        }

        // Set up AM/PM toggle functionality
        amPmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (amPmButton.getText().equals(getString(R.string.am))) {
                    amPmButton.setText(R.string.pm);
                    isPm = true;
                }
                else {
                    amPmButton.setText(R.string.am);
                    isPm = false;
                }
            }
        });

        // Minute Picker logic
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                try {
                    picker.setHapticFeedbackEnabled(true);
                    picker.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When minutePicker reaches the upper limit, hourPicker increases
                int hour = hourPicker.getValue();
                // Rolling the minute wheel past 59 to 0 moves the hour forward, and past 0 to 59
                // moves it back, wrapping at the picker's limits. For example 23:59 becomes 0:00
                // in 24-hour mode, and 12 goes to 1 in 12-hour mode (11:59 AM becomes 12:00 PM).
                if (newVal == 0 && oldVal == 59) {
                    hour++;
                    if (hour > hourPicker.getMaxValue()) {
                        hour = hourPicker.getMinValue();
                    }
                }
                // When minutePicker reaches the lower limit, hourPicker decreases
                else if (newVal == 59 && oldVal == 0) {
                    hour--;
                    if (hour < hourPicker.getMinValue()) {
                        hour = hourPicker.getMaxValue();
                    }
                }
                // NumberPicker.setValue does not notify the hour listener, so AM/PM is flipped here
                // when the hour steps between 11 and 12.
                if (!is24HourFormat && (hour == 12 && hourPicker.getValue() == 11 || hour == 11 && hourPicker.getValue() == 12))
                    amPmButton.performClick();
                hourPicker.setValue(hour);
            }
        });

        // Hour Picker logic
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                try {
                    picker.setHapticFeedbackEnabled(true);
                    picker.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!is24HourFormat) { // Update AM/PM when the hour passes noon or midnight
                    // In 12-hour mode AM/PM flips only when the hour wheel steps between 11 and 12,
                    // in either direction.
                    if ((newVal == 12 && oldVal == 11) || (newVal == 11 && oldVal == 12)) {
                        if (amPmButton.getText().equals(getString(R.string.am))) {
                            amPmButton.setText(R.string.pm);
                            isPm = true;
                        } else {
                            amPmButton.setText(R.string.am);
                            isPm = false;
                        }
                    }
                }
            }
        });
        // Alarm duration
        SeekBar seekBar = findViewById(R.id.seekbar_alarm_duration);
        TextView alarmDurationTextView = findViewById(R.id.duration_text_view);

        if (alarmEvent != null) {
            alarmSettings = alarmEvent.getAlarmValues();
        }
        else alarmSettings = new AlarmSettingValues(this, false);
        // From here on alarmSettings is never null: it holds the event's values or fresh defaults.
        if (alarmSettings == null) alarmSettings = new AlarmSettingValues(this, false);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Show the progress value while dragging
                alarmDurationTextView.setText(String.valueOf(progress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Store the selected duration
                alarmSettings.setDurationSeconds(seekBar.getProgress());
            }
        });
        // Alarm muted checkbox
        CheckBox alarmMutedCheckbox = findViewById(R.id.alarm_muted);

        // Set the OnCheckedChangeListener
        alarmMutedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                alarmSettings.setMuted(isChecked);
            }
        });
        // The listener is registered first, so this writes the already stored muted value back
        // into alarmSettings.
        alarmMutedCheckbox.setChecked(alarmSettings.isMuted());

        ringtoneTextView = findViewById(R.id.ringtone_text_view);
        try {
            // If the ringtone title cannot be resolved, the error is logged and the text view
            // keeps its layout default.
            ringtoneTextView.setText(Tools.getFileName(this, Uri.parse(alarmSettings.getSong())));
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        ringtoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasAudioPermission()) {
                    launchRingtonePicker(alarmSettings);
                } else {
                    try {
                        requestAudioPermission();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }
        });

        TextView repeatTextView = findViewById(R.id.repeat_text_view);
        // The seek bar listener is already registered, so this also fills in the duration text.
        // The value is stored again only through onStopTrackingTouch.
        seekBar.setProgress(alarmSettings.getDurationSeconds());

        String[] durations = getResources().getStringArray(R.array.seekbar_progress_texts);
        String[] valuesArray = getResources().getStringArray(R.array.days_values);
        // AtomicInteger serves as a mutable holder, because locals captured by the listeners must
        // be effectively final.
        AtomicInteger selectedItemIndex = new AtomicInteger(0);
        // days_values and seekbar_progress_texts are parallel arrays: index i holds the numeric
        // value and its label. If no entry matches, the first label is used. A non-numeric entry
        // makes parseInt throw.
        for (int i = 0; i < valuesArray.length; i++) {
            if (Integer.parseInt(valuesArray[i]) == alarmSettings.getAlarmDays()) {
                selectedItemIndex.set(i);
                break;
            }
        }
        repeatTextView.setText(durations[selectedItemIndex.get()]);

        repeatTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EditAlarmSingleInstance.this);
                builder.setTitle(R.string.alarm_days);

                String[] durations = getResources().getStringArray(R.array.seekbar_progress_texts);
                int checkedItem = selectedItemIndex.get(); // Index of the default selected item

                builder.setSingleChoiceItems(R.array.seekbar_progress_texts, checkedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the selected item
                        String selectedDuration = durations[which];
                        repeatTextView.setText(selectedDuration);
                        // Store the value that belongs to the selected item
                        String[] valuesArray = getResources().getStringArray(R.array.days_values);
                        // Keeps the stored value and the remembered index in step, so the dialog
                        // reopens on this choice.
                        alarmSettings.setAlarmDays(Integer.parseInt(valuesArray[which]));

                        selectedItemIndex.set(which);

                        dialog.dismiss(); // Dismiss the dialog
                    }
                });

                builder.show();
            }
        });
        // Layouts pass their clicks on to the contained views
        LinearLayout repeatLayout = findViewById(R.id.repeat_layout);
        repeatLayout.setOnClickListener(v -> {
            repeatTextView.performClick(); // Trigger the click event for repeatTextView
        });

        LinearLayout ringtoneLayout = findViewById(R.id.ringtone_layout);
        ringtoneLayout.setOnClickListener(v -> {
            ringtoneTextView.performClick(); // Trigger the click event for ringtoneTextView
        });

        LinearLayout mutedLayout = findViewById(R.id.muted_layout);
        mutedLayout.setOnClickListener(v -> {
            alarmMutedCheckbox.performClick(); // Trigger override of the check state
        });
        // Buttons to close, save or reset the edit of this instance
        final ImageButton discardButton = findViewById(R.id.discard_single_instance_edit_button);
        final ImageButton saveButton = findViewById(R.id.delete_button_single_instance);
        final ImageButton resetButton = findViewById(R.id.accept_single_instance_edit_button);
        // Make the reset and save buttons invisible when no alarm event was passed
        if (alarmEvent == null) {
            resetButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
        } else {
            resetButton.setVisibility(View.VISIBLE);
        }

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remove the exception of this instance
                alarmEvent.removeException(calendar, EditAlarmSingleInstance.this);
                finish();
            }
        });

        // Save the chosen time as an exception of this instance
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = hourPicker.getValue();
                int minute = minutePicker.getValue();
                // Converts the 12-hour reading to HOUR_OF_DAY, e.g. 7 with PM gives 19 and 12 AM gives 0.
                if (!is24HourFormat) hour = hour % 12 + (isPm ? 12 : 0);
                // Make changes to the date object
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);

                // Add an exception for this instance
                AlarmEvent.DateException dateException = new AlarmEvent.DateException(calendar, alarmCheckBox.isChecked());

                alarmEvent.addException(dateException, EditAlarmSingleInstance.this);

                finish();
            }
        });

        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Hide am/pm button, if 24 hour mode is active
        amPmButton.setVisibility(is24HourFormat ? View.GONE : View.VISIBLE);
    }

    public final void setReferencedViewsEnabled(Group group, boolean enabled) {
        // Disabled views are dimmed to 30% alpha, and clicks, focus and input are turned off.
        for (int i = 0; i < group.getReferencedIds().length; i++) {
            View view = findViewById(group.getReferencedIds()[i]);
            view.setAlpha(enabled ? 1f : 0.3f);
            view.setClickable(enabled);
            view.setFocusable(enabled);
            view.setEnabled(enabled);
        }
        // Hide amPmButton if necessary
        new Handler().post(this::updateAmPmVisibility);
    }

    public final void updateAmPmVisibility() {
        amPmButton.setVisibility(is24HourFormat ? View.GONE : View.VISIBLE);
    }

    public boolean hasAudioPermission() {
        // Below API 23 there are no runtime permissions to check, so this reports false and the
        // request path is taken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 23
            // From API 33 on, audio access is granted through READ_MEDIA_AUDIO instead of
            // READ_EXTERNAL_STORAGE.
            String permission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
            return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    public void requestAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 23
            String permission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
            requestPermissions(new String[]{permission}, 101);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
        }
    }

    public void launchRingtonePicker(AlarmSettingValues values) {
        Uri uri = Uri.parse(values.getSong());
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // The picker lists alarm, ringtone and notification sounds. "Silent" is hidden and
        // "Default" is offered.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM | RingtoneManager.TYPE_RINGTONE |
                RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_ringtone_title));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        // Request code 256 is matched in onActivityResult.
        startActivityForResult(intent, 256);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 256) {
            try {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // A null picked URI leaves both the shown title and the stored ringtone unchanged.
                if (uri != null) {
                    if (ringtoneTextView != null) {
                        try {
                            // If the Ringtone lookup or getTitle throws, the title falls back to
                            // Tools.getFileName.
                            Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                            String ringtoneTitle = ringtone.getTitle(this);
                            ringtoneTextView.setText(ringtoneTitle);
                        } catch (Exception e) {
                            ringtoneTextView.setText(Tools.getFileName(this, uri));
                        }
                    }
                    // Stored as a string, the same form that getSong returns and Uri.parse
                    // reads.
                    alarmSettings.setSong(uri.toString());
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }
}
