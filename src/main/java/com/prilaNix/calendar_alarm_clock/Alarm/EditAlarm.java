/*
 * Lets the user create or edit one alarm: its time, active weekdays, optional start/end time
 * range, volume, vibration, ringtone and dismiss method. onCreate rebuilds an AlarmEvent from the
 * JSON extra "alarm", or makes a new one about 35 minutes ahead, then fills the views and wires
 * every listener. The listeners all write into shared state (the local days array, settings,
 * timeRange, isPm and isRangeMode), and the save button reads that state back into a fresh
 * AlarmEvent that it enables before finishing. Picking a ringtone may first go through the audio
 * permission request, then the picker, and ends in onActivityResult.
 */
package com.prilaNix.calendar_alarm_clock.Alarm;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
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
import android.text.format.DateFormat;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.prilaNix.calendar_alarm_clock.AlarmSettingValues;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.prilaNix.calendar_alarm_clock.R;
import com.prilaNix.calendar_alarm_clock.TabLayout.AlarmsOverviewFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public class EditAlarm extends AppCompatActivity {

    /**
     * Read-only labels for the range mode; showTimePicker rewrites them whenever a bound of
     * timeRange changes.
     */
    public TextView startTimeText;
    public TextView endTimeText;
    public TextView durationText;

    /**
     * Built once in onCreate from the device setting, either 24-hour or 12-hour with an AM/PM
     * marker, and used for every start and end time label.
     */
    public DateTimeFormatter timeFormatter;

    public NumberPicker hourPicker, minutePicker;

    /**
     * The alarm's sound settings; the seek bar, checkbox, ringtone and dismiss listeners change
     * this object and the save handler attaches it to the new event.
     */
    public AlarmSettingValues settings;
    public boolean is24Hour;
    public TextView ringtoneText;
    public TextView statusText;
    public AlarmEvent alarm;

    /**
     * In 12-hour mode this and the AM/PM button text are kept in step; the save handler and
     * updateStatusFromTime read it to turn the 1–12 hour into 0–23.
     */
    public boolean isPm = false;
    /**
     * True when the event should be saved with timeRange as its interval; set by the tab listener
     * or by loading an alarm that already has one.
     */
    public boolean isRangeMode = false;

    public RepeatInterval timeRange = new RepeatInterval();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_alarm);
        // The activity has a transparent window and does not close when the user touches outside
        // its content.
        this.setFinishOnTouchOutside(false);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Clears the overview fragment's static refresh flag each time this screen is created.
        AlarmsOverviewFragment.refreshAtNextResume = false;

        is24Hour = DateFormat.is24HourFormat(this);
        timeFormatter = DateTimeFormatter.ofPattern(is24Hour ? "HH:mm": "hh:mm a");
        String jsonAlarm = null;



        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                // Without an "alarm" extra the screen starts on a new alarm.
                jsonAlarm = extras.getString("alarm");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Restores the alarm event passed in the intent
        if(jsonAlarm!=null){
        alarm = new Gson().fromJson(jsonAlarm, AlarmEvent.class);
        }


        Calendar now = Calendar.getInstance();
        // The first-day-of-week preference is stored as a numeric string, and Integer.parseInt
        // throws on anything else; the save handler reads it again.
        String weekday = PreferenceManager.getDefaultSharedPreferences(this).getString("weekday", "2");
        int firstWeekDay = Integer.parseInt(weekday);



        // The -1 id given to a new alarm is what later hides the title, hides the trash button and
        // leaves the mode tabs visible.
        if(alarm == null)
        {      //We add 35 minutes to it
            now.add(Calendar.MINUTE,35);

            int minute = now.get(Calendar.MINUTE);
            // Rounds the minute down to a multiple of ten, e.g. at 8:47 adding 35 gives 9:22 and
            // the alarm starts at 9:20; rounding down never changes the hour taken below.
            int remainder = minute % 10;
            if (remainder > 0) {
                minute = minute - remainder;
            }



            // All seven days start unselected, so the status falls back to today/tomorrow text.
            alarm = new AlarmEvent("", now.get(Calendar.HOUR_OF_DAY), minute, new boolean[7], -1, firstWeekDay);
            alarm.setAlarmValues(new AlarmSettingValues(this, false));
        }

        // An alarm with an interval opens in range mode, and timeRange becomes the object that
        // getInterval returned, so the time dialogs edit it.
        if(alarm.getInterval()!=null)
        {
            isRangeMode = true;
            timeRange = alarm.getInterval();
        }



       endTimeText = findViewById(R.id.edit_end_time_text_view);
       startTimeText = findViewById(R.id.edit_start_time_text_view);
       durationText = findViewById(R.id.edit_time_duration_text_view);
        endTimeText.setText(timeFormatter.format(timeRange.getEndTime()));
        startTimeText.setText(timeFormatter.format(timeRange.getStartTime()));
        // Duration is whatever RepeatInterval.getDuration returns, shown with a fixed " minutes"
        // suffix.
        durationText.setText(timeRange.getDuration()+" minutes");


        endTimeText.setOnClickListener(this::onEndTimeClick);
        startTimeText.setOnClickListener(this::onStartTimeClick);

        final String[] DAYS_OF_THE_WEEK = Tools.getWeekdayNames(this);

        // This one array is changed by the day click listeners, read by refreshDays and passed to
        // the new AlarmEvent on save.
        boolean[] days = alarm.getActiveDays();

        TextView[] daysView = new TextView[7];
        daysView[0] = findViewById(R.id.edit_day1_text_view);
        daysView[1] = findViewById(R.id.edit_day2_text_view);
        daysView[2] = findViewById(R.id.edit_day3_text_view);
        daysView[3] = findViewById(R.id.edit_day4_text_view);
        daysView[4] = findViewById(R.id.edit_day5_text_view);
        daysView[5] = findViewById(R.id.edit_day6_text_view);
        daysView[6] = findViewById(R.id.edit_day7_text_view);



        //The status is how often the alarm will run, it is updated

        statusText = findViewById(R.id.edit_status_text_view);

        // Assumes Tools.getWeekdayNames returns at least seven names; index i of the names, the
        // views and days refers to the same day.
        for (int i = 0; i <7 ;i++) {
            daysView[i].setText(DAYS_OF_THE_WEEK[i]);
            boolean isFirst = false;
            boolean isLast = false;


            // The first and last day cells get end-cap drawables so the selected days draw as a
            // joined strip; all others use the middle piece.
            if (i == 0)
            {
                isFirst = true;

            }
            if (i == 6)
            {

                isLast = true;
            }

            final boolean finalIsFirst = isFirst;
            final boolean finalIsLast = isLast;
            final int j = i;
            daysView[i].setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    TextView textView = (TextView) v;

                    // The view's selected flag, not days, decides whether a tap selects or clears
                    // the day; both are updated together so they stay equal.
                    if (!v.isSelected()) {
                        int dayType = R.drawable.loop_day_middle;
                        if (finalIsLast) {
                            dayType = R.drawable.loop_day_end;
                        } else if (finalIsFirst) {
                            dayType = R.drawable.loop_day_start;
                        }

                        // Draw the drawable
                        v.setBackground(ContextCompat.getDrawable(EditAlarm.this, dayType));
                        textView.setTextColor(Color.parseColor("#2A3B5C"));

                        v.setSelected(true);
                        days[j] = true;
                        refreshDays(DAYS_OF_THE_WEEK, days);

                    } else {
                        v.setBackgroundDrawable(null);
                        textView.setTextColor(Color.WHITE);

                        v.setSelected(false);
                        days[j] = false;
                        refreshDays(DAYS_OF_THE_WEEK, days);

                    }
                }

            });
            // Draws days that are already active when the screen opens, using the same drawable
            // choice as the click listener.
            if(days[i]) {
                int dayType = R.drawable.loop_day_middle;
                if (finalIsLast) {
                    dayType = R.drawable.loop_day_end;
                } else if (finalIsFirst) {
                    dayType = R.drawable.loop_day_start;
                }

                // Draw the drawable
                daysView[i].setBackground(ContextCompat.getDrawable(EditAlarm.this, dayType));
                daysView[i].setTextColor(Color.parseColor("#2A3B5C"));

                daysView[i].setSelected(true);
                days[i] =true;

            }
        }




        // Initializes hour and minute NumberPickers
        hourPicker = findViewById(R.id.edit_hour_picker);
        minutePicker = findViewById(R.id.edit_minute_picker);





        // The start time Calendar is only used to decide the initial AM/PM state in 12-hour mode.
        Calendar c = alarm.getStartTime();
        Button amPmButton = findViewById(R.id.edit_set_am_pm);
        // Depending on AM/PM setting initializes the hour NumberPicker displayed values


        if (is24Hour) {
            hourPicker.setMinValue(0);
            hourPicker.setMaxValue(23);
        }


        else {
            int curHour = c.get(Calendar.HOUR_OF_DAY);



            // Hours 12 to 23 count as PM, e.g. 12:30 shows as 12 PM and 0:30 as 12 AM.
            if(curHour >= 12)
                isPm = true;


            amPmButton.setText(isPm? R.string.alarm_pm: R.string.alarm_am);


            // We aren't using a 24 hour system, so set the min and max values
                hourPicker.setMinValue(1);
                hourPicker.setMaxValue(12);


        }

        // Sets minute NumberPicker range from 00-59
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);

        // In 12-hour mode hour 0 shows as 12 and 13 to 23 as 1 to 11
        hourPicker.setValue(is24Hour ? alarm.getStartHour() : (alarm.getStartHour() + 11) % 12 + 1);
        minutePicker.setValue(alarm.getStartMinute());



        // Both pickers pad to two digits, so 7 shows as 07.
        hourPicker.setFormatter((int i)->formatHour(i));
        minutePicker.setFormatter((int i)-> formatMinute(i));
        TextView title = findViewById(R.id.edit_title_text_view);

         // New alarms start with an empty title; the save handler reads this view back as the
         // event title.
         title.setText(alarm.getAlarmId()==-1 ? "": alarm.getDisplayTitle(this));

        // Show AM/PM only in 12 hour format
        amPmButton.setVisibility(is24Hour ? View.GONE : View.VISIBLE);

        // Toggles between AM and PM
        amPmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button's text is what decides the current half of the day, so its text and
                // isPm must change together.
                if (amPmButton.getText().equals(EditAlarm.this.getString(R.string.alarm_am))) {
                    amPmButton.setText(R.string.alarm_pm);
                    isPm = true;
                }

                else {
                    amPmButton.setText(R.string.alarm_am);
                    isPm = false;
                }
            }

        });



        // Moves the hour picker along when the minute picker wraps around
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                //On increase or decrease a picker apply haptic feedback
                try {
                    picker.setHapticFeedbackEnabled(true);
                    picker.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                } catch (Exception e) {

                    e.printStackTrace();
                }


                int hour = hourPicker.getValue();

                // A minute wrap from 59 to 0 moves the hour forward, and 0 to 59 moves it back,
                // wrapping within the hour picker's own range. In 12-hour mode, 12 plus one gives
                // 1 and a step between 11 and 12 flips AM/PM; in 24-hour mode, 23 plus one gives 0.
                if(newVal == 0 && oldVal == 59){

                    hour++;
                    if(hour>hourPicker.getMaxValue())
                        hour = hourPicker.getMinValue();
                }

                if(newVal == 59 && oldVal == 0){

                    hour--;


                    if(hour<hourPicker.getMinValue())
                        hour = hourPicker.getMaxValue();
                }




                // NumberPicker.setValue does not call the hour listener, so AM/PM and the status
                // are refreshed here directly.
                if (!is24Hour && (hour == 12 && hourPicker.getValue() == 11 || hour == 11 && hourPicker.getValue() == 12))
                    amPmButton.performClick();
                // Set after the AM/PM check, because that check compares the new hour with the
                // picker's old value.
                hourPicker.setValue(hour);
                // Refreshes the status because with no days selected it depends on the time.
                refreshDays(DAYS_OF_THE_WEEK, days);
            }
        });


        // Fires on user changes to the hour picker; the minute listener's setValue does not reach
        // it.
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                //On increase or decrease a picker apply haptic feedback
                try {
                    picker.setHapticFeedbackEnabled(true);

                    picker.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                } catch (Exception e) {

                    e.printStackTrace();
                }

                if (!is24Hour) // In a 12 hour system, AM/PM switches when the hour steps between 11 and 12
                {
                    // Only a step between 11 and 12, in either direction, flips AM/PM. The button
                    // text and isPm change together so the toggle and the save handler agree.
                    if ((newVal == 12 && oldVal == 11) || (newVal == 11 && oldVal == 12)) // PM <-> AM
                    {
                        if (amPmButton.getText().equals(EditAlarm.this.getString(R.string.alarm_am))) {
                            amPmButton.setText(R.string.alarm_pm);
                            isPm = true;
                        }

                        else {
                            amPmButton.setText(R.string.alarm_am);
                            isPm = false;
                        }
                    }



                }


                // Same refresh as for the minute picker, since a time change can move the alarm
                // between today and tomorrow.
                refreshDays(DAYS_OF_THE_WEEK, days);
            }

        });

        SeekBar seekBar = findViewById(R.id.edit_seek_bar_volume);
        TextView seekValue = findViewById(R.id.edit_seek_value);

        AlarmSettingValues values = alarm.getAlarmValues();
        // A saved alarm with no settings falls back to fresh AlarmSettingValues rather than null,
        // so the listeners below can always write to settings.
        settings = (values == null)?new AlarmSettingValues(this,false):values;

        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seek) {

                // The volume is stored once, when the user lifts their finger; dragging only
                // updates the number label.
                settings.setVolume(seek.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {

            }

            @Override
            public void onProgressChanged(SeekBar seek, int val, boolean changed) {

                seekValue.setText(String.valueOf(val));
            }
        });

        CheckBox checkBox = findViewById(R.id.edit_checkbox_volume);
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                settings.setVibrate(isChecked);
            }
        });
        // The listener is attached first, so this call also writes the same vibrate value back
        // into settings.
        checkBox.setChecked(settings.isVibrate());

        this.ringtoneText = findViewById(R.id.edit_select_ringtone);
        try {
            // If the ringtone lookup fails, the text stays as the layout default and the exception
            // is recorded with FirebaseCrashlytics.
            ringtoneText.setText(Tools.getFileName(this, Uri.parse(settings.getSong())));
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }

        ringtoneText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Below API 23 hasAudioPermission returns false, so a tap there always goes to
                // requestAudioPermission, which uses ActivityCompat.
                if (hasAudioPermission()) {
                    pickRingtone(settings);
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

        TabLayout tabLayout = findViewById(R.id.tab_layout);


        Group group = findViewById(R.id.andG);

     View andGroup = findViewById(R.id.and_AG);


        // Tab 0 is the single-time mode with group andG; tab 1 is the range mode with and_AG and
        // never shows the AM/PM button.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                isRangeMode = tab.getPosition()==1;

                group.setVisibility(tab.getPosition()==0?View.VISIBLE:View.INVISIBLE);

                andGroup.setVisibility(tab.getPosition()!=0?View.VISIBLE:View.INVISIBLE);

                amPmButton.setVisibility((tab.getPosition()!=0||is24Hour)?View.GONE:View.VISIBLE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
        // An existing alarm cannot change mode: the tabs are hidden and the visible group follows
        // whether it has an interval.
        if(alarm.getAlarmId()!=-1) {
            tabLayout.setVisibility(View.GONE);
            group.setVisibility(alarm.getInterval()==null? View.VISIBLE:View.INVISIBLE);

            andGroup.setVisibility(alarm.getInterval()==null?View.INVISIBLE:View.VISIBLE);

        }
        // Re-applies the AM/PM visibility for the single-time tab after the block above.
        if(tabLayout.getSelectedTabPosition()==0)
        amPmButton.setVisibility(is24Hour ?  View.GONE: View.VISIBLE);

        final TextView dismissText = findViewById(R.id.edit_dismiss_select);

        // Set the current progress of the SeekBar
        seekBar.setProgress(settings.getVolume());

        final String[] DISMISS_OPTIONS = getResources().getStringArray(R.array.dismiss_array);
        final String[] DISMISS_VALUES = getResources().getStringArray(R.array.dismiss_values);

        // Calculates the index of the current dismiss method
        final AtomicInteger DISMISS_INDEX = new AtomicInteger(0);

        // dismiss_values holds numeric strings matched by position to dismiss_array labels;
        // Integer.parseInt throws on any other entry.
        for (int i = 0; i < DISMISS_VALUES.length; i++) {
            if (Integer.parseInt(DISMISS_VALUES[i]) == settings.getDismissMethod()) {
                DISMISS_INDEX.set(i);
                break;
            }
        }

        // Sets the current dismiss text
        dismissText.setText(DISMISS_OPTIONS[DISMISS_INDEX.get()]);

        // Shows dialog prompt when user clicks the dismiss method option
        dismissText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EditAlarm.this);
                builder.setTitle(R.string.select_dismiss_method);

                final String[] DISMISS_OPTIONS = getResources().getStringArray(R.array.dismiss_array);

                // Opens with the current method checked; choosing an item updates the label,
                // settings and DISMISS_INDEX, then closes the dialog.
                builder.setSingleChoiceItems(R.array.dismiss_array, DISMISS_INDEX.get(),
                        new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        String method = DISMISS_OPTIONS[item];
                        dismissText.setText(method);

                        String[] DISMISS_VALUES = getResources().getStringArray(R.array.dismiss_values);

                        // Index item is valid for both arrays only while they have the same length
                        // and order.
                        settings.setDismissMethod(Integer.parseInt(DISMISS_VALUES[item]));
                        DISMISS_INDEX.set(item);
                        dialog.dismiss();
                    }

                }).show();
            }

        });

        // Makes entire LinearLayout clickable, by forwarding the click to its text view
        LinearLayout dismissOption = findViewById(R.id.edit_dismiss_option);
        // Each option row forwards its click to the control inside it, so the whole row runs the
        // same handler.
        dismissOption.setOnClickListener((View view) -> {
            clickTextView(dismissText, view);
        });

        LinearLayout ringtoneOption = findViewById(R.id.edit_ringtone_option);
        ringtoneOption.setOnClickListener((View view) -> {
            onRingtoneRowClick(view);

        });

        LinearLayout vibrateOption = findViewById(R.id.edit_vibrate_option);
        vibrateOption.setOnClickListener((View view) -> {
            clickCheckBox(checkBox, view);
        });

        // Finalizes alarm based on user's choice for persistence
        ImageButton saveButton = findViewById(R.id.edit_save);


        ImageButton cancelButton = findViewById(R.id.edit_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }

        });



        ImageButton trash = findViewById((R.id.edit_trash));
        // Only saved alarms, whose id is not -1, offer deletion.
        trash.setVisibility( alarm.getAlarmId()==-1?View.INVISIBLE:View.VISIBLE);

        trash.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // Removes the alarm through AlarmEvent.remove and closes the screen without
                // saving.
                alarm.remove(EditAlarm.this);

                EditAlarm.this.finish();
            }

        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {



                Calendar cal = Calendar.getInstance();
                // Reads the pickers as they are now, so edits made after opening the screen are
                // used.
                int hour = hourPicker.getValue();


                int minute = minutePicker.getValue();



                // 12 AM is hour 0 and 12 PM is hour 12
                if (!is24Hour)
                    hour = hour % 12 + (isPm ? 12 : 0);



                String stringWeekDay = PreferenceManager.getDefaultSharedPreferences(EditAlarm.this).getString("weekday", "2");

                int firstWeekDay = Integer.parseInt(stringWeekDay);

                CharSequence inputText = ((TextView) EditAlarm.this.findViewById(R.id.edit_title_text_view)).getText();
                // The new event keeps the loaded alarm's id, so an edit keeps its id and a new
                // alarm keeps -1.
                AlarmEvent event = new AlarmEvent(inputText !=null?inputText.toString():"", hour, minute, days, alarm ==null?-1:alarm.getAlarmId(),firstWeekDay);
                
                // Exceptions of the loaded alarm are copied onto the new event only when there is
                // at least one.
                if(alarm!=null&&alarm.getExceptions()!=null&&alarm.getExceptions().size()>0){
                
                    event.setExceptions(alarm.getExceptions());

                }
                // In single-time mode the interval is not attached, even if timeRange holds times
                // from an earlier tab switch.
                if(timeRange!=null&& isRangeMode){
                event.setInterval(timeRange);
                
                }
                event.setAlarmValues(settings);
                // The settings go on before enable, so the enabled event carries the chosen
                // volume, vibration, song and dismiss method.
                event.enable(EditAlarm.this);



                EditAlarm.this.finish();

            }

        });

        refreshDays(DAYS_OF_THE_WEEK, days);
    }

    public boolean hasAudioPermission()
    {

        // Needs API 23 or later; from API 33 it checks READ_MEDIA_AUDIO, before that
        // READ_EXTERNAL_STORAGE.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&

                checkSelfPermission(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }


    public void onEndTimeClick(View view) {

        showTimePicker(false);

    }

    public void onStartTimeClick(View view) {

        showTimePicker(true);
    }


    /**
     * Forwards the row click so the ringtone text view's permission check runs.
     */
    public void onRingtoneRowClick(View view) {


        ringtoneText.performClick();

    }


/**
 * Starts the system ringtone picker with the current song preselected, no silent entry and a
 * default entry; if no app handles it, an audio content chooser is used. Both use request code
 * 256, which onActivityResult handles.
 */
public void pickRingtone(AlarmSettingValues settings){


    Uri currentRingtone = Uri.parse(settings.getSong());
    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_tone));
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtone);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);

    if (intent.resolveActivity(getPackageManager()) != null) {

        EditAlarm.this.startActivityForResult(intent, 256);
    }
    else

    {

        Intent fallbackIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*");


        EditAlarm.this.startActivityForResult(Intent.createChooser(fallbackIntent, EditAlarm.this.getString(R.string.select_tone)), 256);


    }
        }

    /**
     * Asks for the same permission hasAudioPermission checks, under request code 101, which
     * onRequestPermissionsResult handles.
     */
    public void requestAudioPermission()
    {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(new String[]{ Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE},  101);
        else
            ActivityCompat.requestPermissions(this

                    , new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
    }


    /**
     * Builds the loop_every text followed by the selected day names joined by ", ", e.g. days 0
     * and 2 give prefix + name0 + ", " + name2. All seven selected uses loop_every_day instead,
     * and none selected hands over to updateStatusFromTime.
     */
    public void refreshDays(String[] DAYS_OF_THE_WEEK, boolean[] days) {


        // Update the status based on the days that have been selected



        String statusDaysText = EditAlarm.this.getString(R.string.loop_every);
        boolean first = true;
        boolean everyDay = true;
        for (int i = 0; i < 7; i++) {
            if (days[i]) {
                if (first) {
                    statusDaysText = statusDaysText + DAYS_OF_THE_WEEK[i];
                    first = false;
                } else {
                    statusDaysText = statusDaysText + ", " + DAYS_OF_THE_WEEK[i];
                }
            } else
                everyDay = false;
        }
        if (everyDay) {
            statusDaysText = EditAlarm.this.getString(R.string.loop_every_day);
            statusText.setText(statusDaysText);
        } else if (first) {
            updateStatusFromTime();
        } else

            statusText.setText(statusDaysText);
    }


    /**
     * Shows today or tomorrow by comparing the pickers' time on today's date with the current
     * moment.
     */
    public void updateStatusFromTime() {
        Calendar selectedTime = Calendar.getInstance();

        // Updates status text for 'label' when user isn't looping
        int hour = hourPicker.getValue();
        int minute = minutePicker.getValue();



        // If PM is selected, adds 12 hours to the total (12 AM is hour 0)
        int AMPM = 0;
        if (!is24Hour && isPm)
            AMPM = 12;
        // For example 12 AM gives 12 % 12 + 0 = 0 and 12 PM gives 0 + 12 = 12.
        selectedTime.set(Calendar.HOUR_OF_DAY, (is24Hour ? hour : hour % 12) + AMPM);
        selectedTime.set(Calendar.MINUTE, minute);


        // If the final calculated time occurs before the current time, informs the user
        // that the alarm is active the next day
        if (selectedTime.after(Calendar.getInstance()))
            statusText.setText(R.string.today);
        else
            statusText.setText(R.string.tomorrow);
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickRingtone(settings);

        } else


            Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), R.string.permission_audio, Snackbar.LENGTH_LONG).show();
    }



    /**
     * Opens a time dialog set to the chosen bound of timeRange, using the system 12/24-hour
     * setting as is24Hour does.
     */
    public void showTimePicker(boolean startTime) {
        int hour = startTime ? timeRange.getStartTime().getHour() : timeRange.getEndTime().getHour();
        int minute = startTime ? timeRange.getStartTime().getMinute() : timeRange.getEndTime().getMinute();

        TimePickerDialog mTimePicker = new TimePickerDialog(EditAlarm.this, R.style.TimePickerThemeScrollable, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                LocalTime selected = LocalTime.of(selectedHour, selectedMinute);
                String formatted = timeFormatter.format(selected);
                // Only the chosen bound is stored before the order check below.
                if (startTime) {
                    startTimeText.setText(formatted);

                    timeRange.setStartTime(selected);

                } else {
                    endTimeText.setText(formatted);
                    timeRange.setEndTime(selected);
                }


                // Swaps the two times when the start time lies after the end time
                if (timeRange.getStartTime().isAfter(timeRange.getEndTime())) {

                    LocalTime temp = timeRange.getEndTime();
                    timeRange.setEndTime(timeRange.getStartTime());
                    timeRange.setStartTime(temp);

                    startTimeText.setText(timeRange.getStartTime().format(timeFormatter));
                    endTimeText.setText(timeRange.getEndTime().format(timeFormatter));

                }
                // The duration label is refreshed on every change, swapped or not.
                durationText.setText(timeRange.getDuration()+" minutes");
            }
        }, hour, minute, DateFormat.is24HourFormat(EditAlarm.this));
        mTimePicker.show();

    }

    /**
     * Formats the given hour provided by the NumberPicker (e.g, 01, 02, 03)
     *
     * @param i  the given hour to format
     */
    public static String formatHour(int i) {
        return String.format("%02d", i);
    }

    /**
     * Formats the given minute provided by the NumberPicker (e.g, 01, 02, 03)
     *
     * @param i  the given minute to format
     */
    public static String formatMinute(int i) {
        return String.format("%02d", i);
    }

    /**
     * Forwards a click on an option row to the given text view
     *
     * @param v  the current view
     */
    public static void clickTextView(TextView textView, View v) {
        textView.performClick();
    }
    /**
     * Forwards a row click to the checkbox, so its change listener updates settings.
     */
    public static void clickCheckBox(CheckBox checkBox, View v) {
        checkBox.performClick();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every step below is in a try block, so a failure is recorded with FirebaseCrashlytics
        // and the screen stays open.
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            switch (requestCode) {


                // Code 256 is the request code pickRingtone uses for both the ringtone picker and
                // the audio chooser.
                case (256):

                    if (requestCode == 256) {




                        // A result that arrives with no intent ends in the outer catch and is
                        // recorded with FirebaseCrashlytics. The audio chooser returns its file as
                        // the intent's data. Without either URI the current ringtone stays.
                        Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        if (uri == null)
                            uri = intent.getData();
                        if (uri != null) {

                            if (ringtoneText != null)
                                try {
                                    // If the title lookup fails, including when no Ringtone is
                                    // returned, Tools.getFileName is used instead.
                                    Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                                    // The system ringtone title is shown when one is available.
                                    String title = ringtone.getTitle(this);

                                    ringtoneText.setText(title);
                                } catch (Exception e) {
                                    ringtoneText.setText(Tools.getFileName(this, uri));
                                }

                            // The song URI is stored even when ringtoneText is null; it is saved
                            // only when the user presses save.
                            settings.setSong(uri.toString());
                        }

                        break;


                    }
                default:
                    break;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }

}
