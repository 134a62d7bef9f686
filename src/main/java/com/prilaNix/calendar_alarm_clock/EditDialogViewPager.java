/*
 * Provides the two pages of the event edit dialog. Page 0 edits the event's reminders and its
 * begin and end date and time; page 1 edits the alarm settings: volume, vibration, tone, wake
 * duration, calendar-default flag and reset. Alarm edits go into the shared `values` object,
 * loaded from the event when the adapter is built, and the hosting EditDialog reads results back
 * through getValues, getReminder and isGlobal. Date and time edits are not shown in place. Each
 * picker result or cancel writes `values` into the event, serializes the event with Gson and
 * starts EditDialog again, and the current dialog is finished shortly after the picker opens.
 * setCalText and setSong may run before page 1 exists, so they cache the value or check for null.
 */
package com.prilaNix.calendar_alarm_clock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import com.prilaNix.calendar_alarm_clock.AlarmClock.AlarmActivate;
import com.prilaNix.calendar_alarm_clock.CustomViews.DurationPicker;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class EditDialogViewPager extends PagerAdapter {

    /**
     * Hosting dialog, used for the storage permission check, for picking a tone, and for being
     * finished once a date or time picker is shown.
     */
    private EditDialog dialog;
    private Context mContext;
    /**
     * Event being edited; picker callbacks change it directly and then serialize it into the
     * restart intent.
     */
    private CalendarEvent ce;
    /**
     * Chooses which activity's fragment manager hosts the pickers, and is passed on as the "alarm"
     * extra so the restarted dialog opens in the same mode.
     */
    private boolean fromAlarm;
    /**
     * Reminder list taken from the event when page 0 is built; stays null until then, and
     * getReminder returns it as is.
     */
    private ArrayList<Integer> tempRem;
    /**
     * View references from page 1; they stay null until that page is inflated, which is why
     * isGlobal, setCalText and setSong check them.
     */
    private CheckBox global;
    private TextView calText;
    private TextView song;
    /**
     * Calendar name kept by setCalText so it can be applied when page 1 is inflated later.
     */
    private String calName;
    /**
     * Alarm settings under edit; loaded in the constructor, replaced by a new object on reset, and
     * stored back into the event before every restart.
     */
    private AlarmSettingValues values;
    private boolean changesDone = false;

    /**
     * Public and static, strictly ascending from 1 to 30240.
     */
    public static int[] minList = {1, 2, 3, 4, 5, 10, 15, 20, 25, 30, 45, 60, 90, 120, 150, 180, 240, 300, 360, 420, 480, 540, 600, 720, 840, 960, 1200, 1440, 2880, 4320, 5760, 7200,
            8640, 10080, 20160, 30240};

    public EditDialogViewPager(Context context, EditDialog dialog, CalendarEvent ce, boolean fromAlarm) {
        super();
        this.mContext = context;
        this.dialog = dialog;
        this.ce = ce;
        this.fromAlarm = fromAlarm;
        // Loaded only once; later edits on page 1 go to this object and reach the event only
        // through setAlarmSettingsField.
        values = ce.getAlarmSettings(mContext);
    }


    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Reverses instantiateItem, which adds the inflated layout to the container and returns
        // that same layout as the page key.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Exactly two pages: position 0 is the event editor and position 1 is the alarm editor.
        return 2;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // An identity check is enough because the key returned by instantiateItem is the page view
        // itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Any position other than 0 gets the alarm layout and its setup.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(position == 0 ? R.layout.edit_event : R.layout.edit_alarm, container, false);
        if (position == 0) {
            initEventSetup(layout);
        } else {
            initAlarmSetup(layout);
        }
        // The layout must be added here because destroyItem and isViewFromObject treat the
        // returned object as this child view.
        container.addView(layout);
        return layout;
    }

    /**
     * Safe to call before or after page 1 exists: the name is always cached, but the label is
     * updated only once it has been inflated.
     */
    public void setCalText(String calName) {
        this.calName = calName;
        if (calText != null) {
            // Puts the calendar name in place of the first ",,," in the string template.
            calText.setText(mContext.getString(R.string.event_cal_default).replaceFirst(",,,", calName));
        }
    }

    private void initAlarmSetup(ViewGroup layout) {
        SeekBar seekBar = layout.findViewById(R.id.seekBar);
        TextView volumeTxt = layout.findViewById(R.id.alarmVolume);
        calText = layout.findViewById(R.id.defCal_text);
        // Applies a name cached by an earlier setCalText call that ran before this page was built.
        if (calName != null)
            calText.setText(mContext.getString(R.string.event_cal_default).replaceFirst(",,,", calName));
        global = layout.findViewById(R.id.alarmDefault);
        global.setChecked(values.isCalendarGlobal());
        // The listener does nothing; isGlobal reads the checkbox state when asked, and the reset
        // button keeps it.
        global.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }
        });
        // The label follows every progress change, including the initial one from setAlarmValues,
        // but the volume is written to values only when the user lifts off the bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                volumeTxt.setText(String.valueOf(i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                values.setVolume(seekBar.getProgress());
            }
        });

        CheckBox vibrate = layout.findViewById(R.id.alarmVibrate);
        // Registered before setAlarmValues runs, so the initial setChecked there also calls
        // setVibrate with the value already stored.
        vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                values.setVibrate(b);
            }
        });

        song = layout.findViewById(R.id.edit_sound_summary);
        song.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With read access granted, the tone picker gets values so the chosen tone can be
                // stored; without it, this tap only requests permission and does not open the
                // picker.
                if (dialog.checkPermissionForReadExtertalStorage()) {
                    dialog.pickTone(values);
                } else {
                    try {
                        dialog.requestPermissionForReadExtertalStorage();
                    } catch (Exception e) {
                        // A failed permission request is reported to Crashlytics and printed; the
                        // user sees nothing.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }


            }
        });


        final TextView duration = layout.findViewById(R.id.editDurationSummary);
        duration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The list dialog uses the customDialog style through a themed context wrapper.
                final ContextThemeWrapper wrapper = new ContextThemeWrapper(mContext, R.style.customDialog);
                AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);

                builder.setTitle("Wake Duration");

                final String[] durationNames = mContext.getResources().getStringArray(R.array.alarm_duration);
                // Each row from the single-choice layout is restyled to 18dip black text before it
                // is shown.
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_single_choice, durationNames) {
                    @NonNull
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView view = (TextView) super.getView(position, convertView, parent);
                        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        view.setTextColor(mContext.getResources().getColor(android.R.color.black));
                        return view;
                    }
                };


                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });


                // The tapped index w is used in both the names array and the parallel
                // alarm_duration_val array, so the two resources must match in order and length;
                // tapping row 2 shows names[2] and stores Integer.parseInt(val[2]) as the duration
                // in seconds.
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int w) {
                        String strName = arrayAdapter.getItem(w).toString();

                        duration.setText(strName);

                        String[] durationVal = mContext.getResources().getStringArray(R.array.alarm_duration_val);
                        values.setDurationSeconds(Integer.parseInt(durationVal[w]));
                    }
                });
                builder.show();
            }
        });

        // Runs after all listeners are attached, so filling the views here also updates the volume
        // label through onProgressChanged.
        setAlarmValues(layout, values);

        Button defButton = layout.findViewById(R.id.button_reset);
        defButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new settings object replaces values; every listener reads the field rather
                // than a captured copy, so later edits go to the new object.
                values = new AlarmSettingValues(mContext,true);
                // Carries the current checkbox state over, so reset does not change the
                // calendar-default choice.
                values.setCalendarGlobal(isGlobal());
                // Also removes the settings stored on the event, then refreshes page 1 from the
                // new defaults.
                ce.clearAlarmSettings(mContext);
                setAlarmValues(layout,values);
            }
        });
    }

    /**
     * Builds page 0, the reminder list and the begin and end editors, from the current state of
     * ce.
     */
    private void initEventSetup(ViewGroup layout) {

        final ListView reminderList = layout.findViewById(R.id.reminders_list);
        // The adapter works on this list, and getReminder later returns the same reference.
        tempRem = ce.getReminderTempList();
        final EditDialogReminderAdapter adapter = new EditDialogReminderAdapter(mContext, tempRem);
        reminderList.setAdapter(adapter);
        adapter.setListener(new EditDialogReminderAdapter.ListListener() {
            @Override
            public void onListSizeChange(int newSize) {
                // The list view is resized through Tools after the adapter is attached and again
                // on each size change the adapter reports.
                Tools.setListViewHeightBasedOnChildren(reminderList);
            }

            @Override
            public void onRemoveItem(View v, List<Integer> list, int pos) {
                // pos is an int, so List.remove(int) removes by index, not by Integer value.
                list.remove(pos);
                adapter.notifyDataSetChanged();
                try {
                    int o = ce.getReminderList().size();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });//end setListener
        Tools.setListViewHeightBasedOnChildren(reminderList);

        //set begin date + time
        final TextView date = layout.findViewById(R.id.edit_date);
        final TextView time = layout.findViewById(R.id.edit_time);
        // The label is built from DateFormat fields: short weekday, two-digit day followed by a
        // dot, short month name and four-digit year.
        Date begin = ce.getBegin();

        String month = (String) DateFormat.format("MMM", begin);
        String day = (String) DateFormat.format("dd", begin);
        String weekday = (String) DateFormat.format("EE", begin);
        String year = (String) DateFormat.format("yyyy", begin);
        date.setText(weekday + " " + day + ". " + month + " " + year);
        // Uses the text after the first newline of the begin string, so that string must contain
        // at least one newline.
        time.setText(ce.getBeginString(mContext, 0, false).split("\n")[1]);
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the current begin date, and setMinDate below blocks dates
                // before today.
                final Calendar c = Calendar.getInstance();
                c.setTime(ce.getBegin());
                Calendar now = Calendar.getInstance();
                now.setTime(Calendar.getInstance().getTime());
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int month, int day) {
                                Intent intent = new Intent(mContext, EditDialog.class);
                                // The chosen day keeps the begin's hour and minute, with seconds
                                // set to zero.
                                Date newDate = new GregorianCalendar(year, month, day, ce.getBegin().getHours(), ce.getBegin().getMinutes(), 0).getTime();
                                ce.setBegin(newDate);
                                // If the new begin is not at least one minute before the end, the
                                // end moves to begin plus one hour; a begin moved to 17:00 with
                                // the end at 16:30 gives an end of 18:00.
                                if (newDate.getTime() > ce.getEnd().getTime() - 60 * 1000) {
                                    Date endDate = new Date(newDate.getTime() + 60 * 60 * 1000);
                                    ce.setEnd(endDate);
                                }
                                // For all-day events the end is always recomputed from the new
                                // begin by a fixed offset and then cut back to 00:00:00.
                                if (ce.isAllDay()) {
                                    Date endDate = new Date(newDate.getTime() + 84960000L);
                                    endDate.setHours(0);
                                    endDate.setMinutes(0);
                                    endDate.setSeconds(0);
                                    ce.setEnd(endDate);

                                }
                                // Alarm edits are copied into the event before serialization so
                                // the restarted dialog keeps them.
                                ce.setAlarmSettingsField(getValues());
                                intent.putExtra("event", new Gson().toJson(ce));
                                intent.putExtra("alarm", fromAlarm);
                                mContext.startActivity(intent);
                            }
                        }, c);
                datePickerDialog.setMinDate(now);
                // Cancelling also restarts EditDialog with the current event, because this dialog
                // is finished just after the picker appears.
                datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Intent intent = new Intent(mContext, EditDialog.class);
                        ce.setAlarmSettingsField(getValues());
                        intent.putExtra("event", new Gson().toJson(ce));
                        intent.putExtra("alarm", fromAlarm);
                        mContext.startActivity(intent);
                    }
                });
                // The fragment manager comes from AlarmActivate when opened from an alarm and from
                // MainActivity otherwise; a lookup that throws is logged to Crashlytics.
                FragmentManager fm = null;
                try {
                    fm = fromAlarm ? AlarmActivate.getInstance().getSupportFragmentManager() : MainActivity.instance().getSupportFragmentManager();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                // If the lookup failed, no picker is shown and this dialog is not finished, so the
                // user stays on the editor.
                if (fm != null) {
                    datePickerDialog.show(fromAlarm ? AlarmActivate.getInstance().getSupportFragmentManager() : MainActivity.instance().getSupportFragmentManager(), "Datepickerdialog");
                    Handler handler = new Handler();
                    // Finishes this dialog 10 ms after the picker opens from an alarm, or 200 ms
                    // after otherwise; the picker belongs to the other activity's fragment
                    // manager.
                    handler.postDelayed(() -> dialog.finish(), fromAlarm ? 10 : 200);
                }
            }
        });

        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All-day events keep fixed begin and end times; tapping only shows a toast.
                if (ce.isAllDay()) {
                    Toast.makeText(mContext, "Can't change the Allday Begin/End Time. You can select a default alarm time for Allday Events in the Settings", Toast.LENGTH_LONG).show();
                } else {
                    final Calendar c = Calendar.getInstance();
                    // c holds the current time and is used only for the minimum-time check below.
                    c.setTime(Calendar.getInstance().getTime());
                    TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                    Intent intent = new Intent(mContext, EditDialog.class);
                                    // Hour and minute are replaced on the Date returned by
                                    // getBegin, while day and seconds stay; then the same
                                    // one-minute overlap rule as the date picker applies.
                                    Date newTime = ce.getBegin();
                                    newTime.setHours(hourOfDay);
                                    newTime.setMinutes(minute);
                                    ce.setBegin(newTime);
                                    if (newTime.getTime() > ce.getEnd().getTime() - 60 * 1000) {
                                        Date endDate = new Date(newTime.getTime() + 60 * 60 * 1000);
                                        ce.setEnd(endDate);
                                    }
                                    ce.setAlarmSettingsField(getValues());
                                    intent.putExtra("event", new Gson().toJson(ce));
                                    intent.putExtra("alarm", fromAlarm);
                                    mContext.startActivity(intent);
                                }
                            }, ce.getBegin().getHours(), ce.getBegin().getMinutes(), android.text.format.DateFormat.is24HourFormat(mContext));
                    // Applies a minimum of now only when the begin falls on today's day, month and
                    // year; any time can be chosen on other days.
                    if (ce.getBegin().getDate() == c.getTime().getDate() && ce.getBegin().getMonth() == c.getTime().getMonth() && ce.getBegin().getYear() == c.getTime().getYear()) {//min time should only be set if the current day is selected
                        timePickerDialog.setMinTime(c.getTime().getHours(), c.getTime().getMinutes(), c.getTime().getSeconds());
                    }
                    timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Intent intent = new Intent(mContext, EditDialog.class);
                            ce.setAlarmSettingsField(getValues());
                            intent.putExtra("event", new Gson().toJson(ce));
                            intent.putExtra("alarm", fromAlarm);
                            mContext.startActivity(intent);
                        }
                    });
                    FragmentManager fm = null;
                    try {
                        fm = fromAlarm ? AlarmActivate.getInstance().getSupportFragmentManager() : MainActivity.instance().getSupportFragmentManager();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    if (fm != null) {
                        timePickerDialog.show(fromAlarm ? AlarmActivate.getInstance().getSupportFragmentManager() : MainActivity.instance().getSupportFragmentManager(), "Timepickerdialog");
                        Handler handler = new Handler();
                        // The delay before finishing is 0 ms when opened from an alarm, and 200 ms
                        // otherwise.
                        handler.postDelayed(() -> dialog.finish(), fromAlarm ? 0 : 200);
                    }
                }
            }
        });


        //set end date + time
        final TextView date2 = layout.findViewById(R.id.edit_date_end);
        final TextView time2 = layout.findViewById(R.id.edit_time_end);

        // The end label uses the same pattern as the begin label, and its time again comes from
        // the text after the first newline.
        Date end = ce.getEnd();

        String weekday2 = (String) DateFormat.format("EE", end);
        String day2 = (String) DateFormat.format("dd", end);
        String month2 = (String) DateFormat.format("MMM", end);
        String year2 = (String) DateFormat.format("yyyy", end);


        date2.setText(weekday2 + " " + day2 + ". " + month2 + " " + year2);
        time2.setText(ce.getEndString(mContext).split("\n")[1]);
        date2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The end date is locked for all-day events, but the begin date above stays
                // editable.
                if (ce.isAllDay()) {
                    Toast.makeText(mContext, "Can't change the Allday Begin/End Time. You can select a default alarm time for Allday Events in the Settings", Toast.LENGTH_LONG).show();
                } else {
                    final Calendar c = Calendar.getInstance();
                    // The end date picker opens on the begin date, not on the current end date.
                    c.setTime(ce.getBegin());
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog view, int year, int month, int day) {
                                    Intent intent = new Intent(mContext, EditDialog.class);
                                    // The chosen day keeps the end's hour and minute; if the
                                    // result is not strictly after the begin, the end becomes
                                    // begin plus one hour. With begin 14:00 and end 15:00 on one
                                    // day, picking the previous day gives 15:00 that day, which is
                                    // not after the begin, so the end is reset to 15:00 on the
                                    // begin day.
                                    Date newDate = new GregorianCalendar(year, month, day, ce.getEnd().getHours(), ce.getEnd().getMinutes(), 0).getTime();
                                    if (newDate.getTime() > ce.getBegin().getTime()) {
                                        ce.setEnd(newDate);
                                    } else {
                                        Date endDate = new Date(ce.getBegin().getTime() + 60 * 60 * 1000);
                                        ce.setEnd(endDate);
                                    }
                                    ce.setAlarmSettingsField(getValues());
                                    intent.putExtra("event", new Gson().toJson(ce));
                                    intent.putExtra("alarm", fromAlarm);
                                    mContext.startActivity(intent);
                                }
                            }, c);
                    // A minimum date is set only when begin and end share the same day of the
                    // month; only that field is compared.
                    if (ce.getBegin().getDate() == ce.getEnd().getDate()) {
                        datePickerDialog.setMinDate(c);
                    }
                    datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Intent intent = new Intent(mContext, EditDialog.class);
                            ce.setAlarmSettingsField(getValues());
                            intent.putExtra("event", new Gson().toJson(ce));
                            intent.putExtra("alarm", fromAlarm);
                            mContext.startActivity(intent);
                        }
                    });
                    FragmentManager fm = null;
                    try {
                        fm = fromAlarm ? AlarmActivate.getInstance().getSupportFragmentManager() : MainActivity.instance().getSupportFragmentManager();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    if (fm != null) {
                        datePickerDialog.show(fromAlarm ? AlarmActivate.getInstance().getSupportFragmentManager() : MainActivity.instance().getSupportFragmentManager(), "Datepickerdialog2");
                        Handler handler = new Handler();
                        handler.postDelayed(() -> dialog.finish(), fromAlarm ? 0 : 200);
                    }
                }
            }
        });

        time2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (ce.isAllDay()) {
                    Toast.makeText(mContext, "Can't change the Allday Begin/End Time. You can select a default alarm time for Allday Events in the Settings", Toast.LENGTH_LONG).show();
                } else {
                    final Calendar c = Calendar.getInstance();
                    c.setTime(Calendar.getInstance().getTime());
                    TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                    Intent intent = new Intent(mContext, EditDialog.class);
                                    // Hour and minute are replaced on the Date returned by getEnd;
                                    // the result is accepted only if it is strictly after the
                                    // begin, otherwise the end is set to begin plus one hour.
                                    Date newTime = ce.getEnd();
                                    newTime.setHours(hourOfDay);
                                    newTime.setMinutes(minute);
                                    if (newTime.getTime() > ce.getBegin().getTime()) {
                                        ce.setEnd(newTime);
                                    } else {
                                        Date endDate = new Date(ce.getBegin().getTime() + 60 * 60 * 1000);
                                        ce.setEnd(endDate);
                                    }
                                    ce.setAlarmSettingsField(getValues());
                                    intent.putExtra("event", new Gson().toJson(ce));
                                    intent.putExtra("alarm", fromAlarm);
                                    mContext.startActivity(intent);
                                }
                            }, ce.getEnd().getHours(), ce.getEnd().getMinutes(), android.text.format.DateFormat.is24HourFormat(mContext));
                    // When begin and end fall on the same calendar day, the earliest end time
                    // offered is one minute after the begin; a begin of 09:30 gives a minimum of
                    // 09:31.
                    if (ce.getEnd().getDate() == ce.getBegin().getDate() && ce.getEnd().getMonth() == ce.getBegin().getMonth() && ce.getEnd().getYear() == ce.getBegin().getYear()) {
                        Date minTime = new Date(ce.getBegin().getTime() + 60 * 1000);
                        timePickerDialog.setMinTime(minTime.getHours(), minTime.getMinutes(), minTime.getSeconds());
                    }
                    timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Intent intent = new Intent(mContext, EditDialog.class);
                            ce.setAlarmSettingsField(getValues());
                            intent.putExtra("event", new Gson().toJson(ce));
                            intent.putExtra("alarm", fromAlarm);
                            mContext.startActivity(intent);
                        }
                    });
                    FragmentManager fm = null;
                    try {
                        fm = fromAlarm ? AlarmActivate.getInstance().getSupportFragmentManager() : MainActivity.instance().getSupportFragmentManager();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    if (fm != null) {
                        timePickerDialog.show(fromAlarm ? AlarmActivate.getInstance().getSupportFragmentManager() : MainActivity.instance().getSupportFragmentManager(), "Timepickerdialog2");
                        Handler handler = new Handler();
                        handler.postDelayed(() -> dialog.finish(), fromAlarm ? 0 : 200);
                    }
                }
            }
        });

        // All-day display: the begin time text is replaced by the allday label, the end time keeps
        // its text in a lighter colour, and the end date is also shown lighter.
        if (ce.isAllDay()) {
            time.setTextColor(mContext.getResources().getColor(R.color.lighter_white_trans));
            time2.setTextColor(mContext.getResources().getColor(R.color.lighter_white_trans));
            time.setText(R.string.allday);
            date2.setTextColor(mContext.getResources().getColor(R.color.lighter_white_trans));
        }

        DurationPicker picker = layout.findViewById(R.id.durationPicker);

        final ImageButton add = layout.findViewById(R.id.edit_add_reminder);
        // The add button starts half transparent if the picker's starting value is already a
        // reminder.
        if (adapter.getList().contains(picker.getMinutes())) {
            add.setAlpha(0.5f);
        }
        // On each scroll the add button is dimmed to 0.3 when the minutes are already in the list,
        // and set to full opacity otherwise.
        picker.setListener(new DurationPicker.ChangeListener() {
            @Override
            public void onScrollChanged(int minutes) {
                if (adapter.getList().contains(minutes)) {
                    add.setAlpha(0.3f);
                } else {
                    add.setAlpha(1f);
                }
            }
        });
        // Adds only values not already present and then sorts ascending, so the list stays ordered
        // without duplicates; adding 30 to [10, 60] gives [10, 30, 60].
        add.setOnClickListener(view -> {
            int minutes = picker.getMinutes();
            if (!adapter.getList().contains(minutes)) {
                adapter.getList().add(minutes);
                Collections.sort(adapter.getList());
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Fills page 1 from the given settings; used when the page is first built and again after a
     * reset.
     */
    private void setAlarmValues(ViewGroup layout, AlarmSettingValues values) {
        //initiate all values
        CheckBox vibrate = layout.findViewById(R.id.alarmVibrate);
        vibrate.setChecked(values.isVibrate());

        TextView song = layout.findViewById(R.id.edit_sound_summary);
        // The stored tone string is parsed as a Uri, and Tools turns it into the label's file
        // name.
        song.setText(Tools.getFileName(mContext, Uri.parse(values.getSong())));

        SeekBar seekBar = layout.findViewById(R.id.seekBar);
        seekBar.setProgress(values.getVolume());

        final String[] durationNames = mContext.getResources().getStringArray(R.array.alarm_duration);
        final String[] durationVal = mContext.getResources().getStringArray(R.array.alarm_duration_val);
        TextView duration = layout.findViewById(R.id.editDurationSummary);
        // Finds the first entry whose parsed value equals the stored seconds; if none matches, the
        // duration label keeps its previous text.
        for (int i = 0; i < durationVal.length; i++) {
            int dur = Integer.parseInt(durationVal[i]);
            if (dur == values.getDurationSeconds()) {
                duration.setText(durationNames[i]);
                break;
            }
        }
    }

    /**
     * Null until page 0 has been instantiated.
     */
    public ArrayList<Integer> getReminder() {
        return tempRem;
    }

    /**
     * Returns false until page 1 has been inflated, since global is null before then.
     */
    public boolean isGlobal() {
        if (global != null && global.isChecked()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The label is updated only if page 1 exists, but the tone is always stored in values as the
     * string form of the Uri.
     */
    public void setSong(Uri sound) {
        if (song != null) {
            song.setText(Tools.getFileName(mContext, sound));
        }
        values.setSong(sound.toString());
    }

    /**
     * Returns the current object, which after a reset is a different instance from the one loaded
     * in the constructor.
     */
    public AlarmSettingValues getValues() {
        return values;
    }
}
