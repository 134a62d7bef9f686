/*
 * Feeds an ExpandableListView with calendar events as groups and their reminders as child rows.
 * Entry 0 of each event's reminder list belongs to the event row itself, and entries 1 onward
 * become its children. Rows are inflated once and rebound on reuse, so every bind resets the
 * backgrounds, visibility, text style, colour and padding that a recycled row might still carry.
 * Both row kinds use one pattern for their wake checkbox: unchecking goes through a confirmation
 * dialog before an alarm is cancelled, and checking sets the alarm at once. Two preference stores
 * decide which reminder is labelled as the default and whether calendar-week numbers are shown.
 */
package com.prilaNix.calendar_alarm_clock.Expandable;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaNix.calendar_alarm_clock.CustomViews.CustomCheckBox;
import com.prilaNix.calendar_alarm_clock.EditDialog;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.prilaNix.calendar_alarm_clock.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.grandcentrix.tray.AppPreferences;

/**
 * Group positions index straight into arrayList, and group ids are plain positions, so replacing
 * or reordering the list changes which event every id refers to.
 */
public class CustomExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Tray preference store; only the "def_rem" minute value is read from it, to label the default
     * reminder.
     */
    private final AppPreferences appPreferences;
    private ArrayList<CalendarEvent> arrayList;
    private Context context;
    /**
     * Default shared preferences; only the "calweek" flag is read, defaulting to true when unset.
     */
    private SharedPreferences sp;
    /**
     * When false, each bind snaps the checkboxes to their state with jumpDrawablesToCurrentState
     * instead of animating the change.
     */
    private boolean animate = false;
    /**
     * May be null; the collapse and expand calls below are skipped in that case.
     */
    ExpandableListView expandableListView;

    public CustomExpandableListAdapter(Context context, ArrayList<CalendarEvent> arrayList, boolean animate, ExpandableListView expandableListView) {
        this.arrayList = arrayList;
        this.context = context;
        this.expandableListView = expandableListView;
        this.animate = animate;
        // Both preference stores are created once here and reused on every bind.
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        appPreferences = new AppPreferences(context);

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.arrayList.get(groupPosition).getReminderList().get(childPosition - 1);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within the group only, so the same id repeats across groups;
        // hasStableIds returns false accordingly.
        return childPosition;
    }

    /**
     * Swaps the backing list without notifying, so rows keep showing the old data until
     * notifyDataSetChanged is called on this adapter.
     */
    public void setEventList(ArrayList<CalendarEvent> ce) {
        this.arrayList = ce;
    }

    @Override
    public View getChildView(final int listPosition, final int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final CalendarEvent ce = arrayList.get(listPosition);
        // Child position 0 maps to reminder index 1, since index 0 is the event's own alarm shown
        // on the group row. For example, the third child row binds reminder index 3.
        final int remInd = expandedListPosition + 1;
        final Integer reminder = ce.getReminderList().get(remInd);

        // Inflated without a parent, so the row's own root layout parameters are not applied from
        // the list.
        if (convertView == null) {
            LayoutInflater layoutInflater =
                    (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_row_rem, null);
        }

        final LinearLayout event_row = (LinearLayout) convertView
                .findViewById(R.id.rem_row);

        // The last child gets the end background, so the group visually closes there; others get
        // the middle one.
        if (isLastChild) {

            event_row.setBackground(context.getResources()
                    .getDrawable(
                            R.drawable.list_row_rem_end
                    ));
        } else {
            event_row.setBackground(context.getResources()
                    .getDrawable(
                            R.drawable.list_row_rem_mid
                    ));
        }

        TextView remTitle = (TextView) convertView
                .findViewById(R.id.reminderTitle);

        final TextView remTime = (TextView) convertView
                .findViewById(R.id.reminderTime);

        final CustomCheckBox remWake = (CustomCheckBox) convertView
                .findViewById(R.id.ReminderEventWake);


        final View rem_done = convertView.findViewById(R.id.rem_done);
        final ImageView wake_image_row = (ImageView) convertView.findViewById(R.id.wake_image_row);

        // Reminders whose time has passed show the done marker instead of the wake checkbox.
        // INVISIBLE keeps the space of the hidden views, while GONE drops the marker from the
        // layout entirely.
        if (!ce.isReminderFuture(remInd)) {
            wake_image_row.setVisibility(View.INVISIBLE);
            rem_done.setVisibility(View.VISIBLE);
            remWake.setVisibility(View.INVISIBLE);
        } else {
            wake_image_row.setVisibility(View.VISIBLE);
            rem_done.setVisibility(View.GONE);
            remWake.setVisibility(View.VISIBLE);
        }

        // The checkbox state is read from the event for this reminder index on every bind, so a
        // recycled row never keeps an older row's state.
        remWake.setChecked(ce.isActive(context, remInd));

        if (!animate) remWake.jumpDrawablesToCurrentState();

        // -1 when no default is stored; the def_rem >= 0 check below then keeps every row on the
        // plain title.
        int def_rem = appPreferences.getInt("def_rem", -1);
        // Example: reminders [x, 30, 15, 30] with def_rem 30. Index 1 has no earlier match and is
        // labelled as default. Index 3 finds 30 at index 1 and gets the plain title "… 3". The
        // loop stops before index 0, so the event's own entry never counts.
        boolean earlier_is_def = false;

        // only the first reminder matching the default one is labelled as default
        for (int i = remInd - 1; i > 0; i--) {
            int earlier_rem = ce.getReminderList().get(i);
            if (earlier_rem == def_rem) {
                earlier_is_def = true;
                break;
            }
        }

        if (earlier_is_def) {
            remTitle.setText(context.getString(R.string.list_reminder_title) + " " + (remInd));
            remTitle.setTypeface(null, Typeface.NORMAL);
            // A fresh TextView supplies the theme's default text colours, undoing the accent
            // colour a recycled default row may have set.
            remTitle.setTextColor(new TextView(context).getTextColors());
        } else if (def_rem >= 0 && reminder == def_rem) {
            remTitle.setText(R.string.def_rem_list_title);
            remTitle.setTextColor(context.getResources().getColor(R.color.colorAccent));
            remTitle.setTypeface(null, Typeface.BOLD);
        } else {
            remTitle.setText(context.getString(R.string.list_reminder_title) + " " + (remInd));
            remTitle.setTypeface(null, Typeface.NORMAL);
            remTitle.setTextColor(new TextView(context).getTextColors());
        }

        // Reminder values are minutes before the event start. For example, 1440 puts the alarm one
        // day before begin, so daysBetween is positive and the date line is shown too.
        Date alarm_date = new Date(ce.getBegin().getTime() - (long) reminder * 60 * 1000);
        long diff_day_rem = Tools.daysBetween(alarm_date, ce.getBegin());


        // getBeginString returns date and time on separate lines. Index 0 is the date and index 1
        // the time, matching how the group row splits it.
        String[] rem_time_cal = ce.getBeginString(context, remInd, false).split("\n");

        if (diff_day_rem > 0) {
            remTime.setText(rem_time_cal[0] + "\n" + rem_time_cal[1]);
        } else {
            remTime.setText(rem_time_cal[1]);
        }


        // Runs when the user taps the box. It still shows the old state, so checked means the user
        // wants to turn the reminder's alarm off.
        remWake.addListener(new CustomCheckBox.CustomCheckedChangeListener() {
            @Override
            public void onConfirmCheckDisable() {
                // Turning off needs a yes; the no button leaves both the checkbox and the alarm as
                // they are.
                if (remWake.isChecked()) {
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.list_dialog_dont_wake))
                            .setMessage(context.getString(R.string.list_dialog_are_you_sure))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    remWake.setChecked(false);
                                    ce.cancelAlarm(context, remInd, false);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .show();
                } else {
                    // Turning on needs no confirmation; the alarm is set before the box is ticked.
                    ce.setAlarm(context, remInd);
                    remWake.setChecked(true);
                }
            }
        });

        TextView cal_week = (TextView) convertView.findViewById(R.id.cal_week_main2);
        // With week numbers enabled, the child keeps an invisible week column taking up the same
        // space as the group's visible one; otherwise the column is removed.
        cal_week.setVisibility((sp.getBoolean("calweek", true)) ? View.INVISIBLE : View.GONE);


        // Tapping a reminder row collapses its group. Exceptions from the list are reported to
        // Crashlytics and printed rather than rethrown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandableListView != null) {
                    try {
                        expandableListView.collapseGroup(listPosition);
                    } catch (Exception exception) {
                        FirebaseCrashlytics.getInstance().recordException(exception);
                        exception.printStackTrace();
                    }
                }
            }
        });

        return convertView;

    }

    @Override
    public int getChildrenCount(int listPosition) {
        // Entry 0 is not a child, so an event whose list holds only that entry has no children.
        // Example: a list of size 4 yields 3 reminder rows.
        return this.arrayList.get(listPosition).getReminderList().size() - 1;
    }

    @Override
    public CalendarEvent getGroup(int listPosition) {
        return this.arrayList.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        return this.arrayList.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    @Override
    public View getGroupView(final int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        final CalendarEvent ce = arrayList.get(listPosition);

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_row_alternative_color, null);
        }

        final LinearLayout event_row = (LinearLayout) convertView
                .findViewById(R.id.eventRow);

        // The expanded background is set first, but it is overridden just below when the event has
        // no reminders.
        if (isExpanded) {

            event_row.setBackground(context.getResources()
                    .getDrawable(
                            R.drawable.list_row_back_exp
                    ));

        } else {

            event_row.setBackground(context.getResources()
                    .getDrawable(
                            R.drawable.list_row_back
                    ));
        }

        ImageView exp_imageview = (ImageView) convertView.findViewById(R.id.expandCollapse);

        // With no children, the arrow is hidden and the collapsed background is forced. INVISIBLE
        // keeps the row's layout the same as for events that do have an arrow.
        if (getChildrenCount(listPosition) == 0) {
            exp_imageview.setVisibility(View.INVISIBLE);
            event_row.setBackground(context.getResources()
                    .getDrawable(
                            R.drawable.list_row_back
                    ));
        } else {
            exp_imageview.setVisibility(View.VISIBLE);

            if (isExpanded) {
                exp_imageview.setImageResource(R.drawable.ic_collapse);
            } else {
                exp_imageview.setImageResource(R.drawable.ic_expand);
            }

        }
        TextView eventTitle = (TextView) convertView
                .findViewById(R.id.eventTitle);

        TextView eventTime = (TextView) convertView
                .findViewById(R.id.eventTime);


        TextView eventWeek = (TextView) convertView.findViewById(R.id.cal_week_main);

        final CustomCheckBox eventWake = (CustomCheckBox) convertView
                .findViewById(R.id.eventWake);

        LinearLayout eventMonth = (LinearLayout) convertView.findViewById(R.id.eventMonth);

        // The first group gets 16 dp of top padding above its month header, the others the
        // layout's 8 dp (set back, as a recycled first row keeps its 16 dp).
        if (listPosition == 0) {
            eventMonth.setPadding(eventMonth.getPaddingLeft(), (int) Tools.convertDpToPixel(16, context), eventMonth.getPaddingRight(), eventMonth.getPaddingBottom());
        } else {
            eventMonth.setPadding(eventMonth.getPaddingLeft(), (int) Tools.convertDpToPixel(8, context), eventMonth.getPaddingRight(), eventMonth.getPaddingBottom());
        }

        // The month header is shown for the first group and whenever the month or its year differs
        // from the previous group's.
        if (listPosition != 0 && ce.getBegin().getMonth() ==
                arrayList.get(listPosition - 1).getBegin().getMonth()
                && ce.getBegin().getYear() == arrayList.get(listPosition - 1).getBegin().getYear()) {
            eventMonth.setVisibility(View.GONE);
        } else {
            TextView text_month = (TextView) convertView.findViewById(R.id.text_month);
            CharSequence s = DateFormat.format("MMMM", ce.getBegin());
            text_month.setText(s);
            eventMonth.setVisibility(View.VISIBLE);
            // setOnClickListener marks the header as clickable even with a null listener, so taps
            // on the month header stay with the header rather than reaching the group row.
            eventMonth.setOnClickListener(null);
        }

        // Index 0 is the event's own alarm, separate from the reminder children.
        eventWake.setChecked(ce.isActive(context, 0));
        if (!animate) eventWake.jumpDrawablesToCurrentState();
        // An empty title shows the placeholder text at half opacity; the alpha is reset to 1 for
        // titled events because views are recycled.
        eventTitle.setText((ce.getTitle().equals("")) ? context
                .getString(R.string.no_title)
                : ce.getTitle());

        if (ce.getTitle().equals("")) {
            eventTitle.setAlpha(.5f);
        } else {
            eventTitle.setAlpha(1f);
        }


        String[] begin_lines = ce.getBeginString(context, 0, true).split("\n");
        eventTime.setText(begin_lines[1]);
        ((TextView) convertView
                .findViewById(R.id.eventDate)).setText(begin_lines[0]);

        Date date_cal = ce.getBegin();
        // The week number uses the default Calendar, so its week rules follow the device locale.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date_cal);
        eventWeek.setText(String.valueOf(cal.get(Calendar.WEEK_OF_YEAR)));
        eventWeek.setVisibility((sp.getBoolean("calweek", true)) ? View.VISIBLE : View.GONE);

        convertView.findViewById(R.id.cal_color).setBackgroundColor(ce.getEventColor());

        eventWake.addListener(new CustomCheckBox.CustomCheckedChangeListener() {
            @Override
            public void onConfirmCheckDisable() {
                // Evaluated at tap time, so it reflects the reminder list at that moment, not at
                // bind time.
                boolean hasReminders = getChildrenCount(listPosition) > 0;

                // The dialog's wording and button labels depend on whether the event has
                // reminders. Dismissing it by cancelling runs neither button, so the box stays
                // checked.
                if (eventWake.isChecked()) {
                    new AlertDialog.Builder(context)
                            .setTitle(hasReminders
                                    ? context.getString(R.string.dialog_cancel_many)
                                    : context.getString(R.string.list_dialog_dont_wake))
                            .setMessage(hasReminders
                                    ? context.getString(R.string.dialog_cancel_many_message)
                                    : context.getString(R.string.list_dialog_are_you_sure_event))

                            .setPositiveButton(hasReminders
                                            ? context.getString(R.string.dialog_yes)
                                            : context.getString(android.R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // With reminders, both buttons uncheck the event row.
                                            // The positive one calls the five-argument
                                            // cancelAlarm, while the negative one cancels only the
                                            // index 0 alarm.
                                            eventWake.setChecked(false);
                                            ce.cancelAlarm(context, true, false, false, false);

                                            // The group is expanded and then redrawn so the
                                            // reminder rows are bound again and show their
                                            // checkbox states read after the cancel.
                                            if (hasReminders && expandableListView != null) {
                                                try {
                                                    expandableListView.expandGroup(listPosition);
                                                } catch (Exception exception) {
                                                    FirebaseCrashlytics.getInstance().recordException(exception);
                                                    exception.printStackTrace();
                                                }
                                            }
                                            if (hasReminders) {
                                                notifyDataSetChanged();
                                            }
                                        }
                                    }
                            )
                            .setNegativeButton(hasReminders
                                            ? context.getString(R.string.dialog_no)
                                            : context.getString(android.R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Without reminders, no simply keeps the alarm.
                                            if (hasReminders) {
                                                eventWake.setChecked(false);
                                                ce.cancelAlarm(context, 0, false);
                                            }
                                        }
                                    })
                            .setCancelable(true)
                            .show();

                } else {
                    // Checking sets only the event's own alarm at index 0; the reminder alarms are
                    // left as they are.
                    ce.setAlarm(context, 0);
                    eventWake.setChecked(true);
                }
            }
        });

        ImageView ev_edit = (ImageView) convertView.findViewById(R.id.editButton);
        ev_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent editIntent = new Intent(context, EditDialog.class);
                // The event travels to the edit screen as Gson JSON under the "event" extra, so
                // the receiver must parse it with a compatible Gson mapping.
                editIntent.putExtra("event", new Gson().toJson(ce));
                context.startActivity(editIntent);
            }
        });

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False because both group and child ids are just positions.
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        // True so child rows can take part in selection and clicks; the row's own click listener
        // does the collapsing.
        return true;
    }

    public boolean isPackageExisted(String targetPackage) {
        List<ApplicationInfo> packages;
        PackageManager pm;

        pm = context.getPackageManager();
        // Scans every installed application returned by the package manager and stops at the first
        // exact name match. A null target never matches, so it gives false.
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage))
                return true;
        }
        return false;
    }

    /**
     * Builds an ACTION_VIEW intent for the event's calendar-provider URI. The request code is 0, so
     * PendingIntents for different event ids are told apart only by their data URI. FLAG_IMMUTABLE:
     * from Android 12 on a PendingIntent without a mutability flag throws.
     */
    public static PendingIntent getEventPendingIntent(Context ctx, int eventId) {
        Intent eventIntent = new Intent(Intent.ACTION_VIEW);
        Uri.Builder uriBuilder = CalendarContract.Events.CONTENT_URI.buildUpon();
        uriBuilder.appendPath(Long.toString(eventId));
        eventIntent.setData(uriBuilder.build());
        // Because the request code is always 0, a later call with the same event id returns a
        // PendingIntent matching the earlier one.
        return PendingIntent.getActivity(ctx, 0, eventIntent, PendingIntent.FLAG_IMMUTABLE);
    }
}
