/*
 * Represents one calendar event with its reminders, each given as minutes before begin, and
 * schedules, cancels and tracks one Android alarm per reminder. Each reminder gets an int code,
 * which is the PendingIntent request code and the base of its AppPreferences keys: code is the
 * "scheduled" flag, code + 1 the "dismissed" flag, code + 10 the per-event settings JSON, and code
 * - 1 the snooze alarm and notification id. setAlarm puts the whole event, as Gson JSON, and the
 * reminder index into the broadcast for AlarmReceiver. cancelAlarm, active and isActive then work
 * on the same codes. The code array must stay parallel to reminderList, and setReminderList does
 * not rebuild it.
 */
package com.prilaNix.calendar_alarm_clock.Processing;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateFormat;

import androidx.preference.PreferenceManager;

import com.prilaNix.calendar_alarm_clock.AlarmSettingValues;
import com.prilaNix.calendar_alarm_clock.AlarmClock.AlarmReceiver;
import com.prilaNix.calendar_alarm_clock.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import net.grandcentrix.tray.AppPreferences;

public class CalendarEvent implements Comparable<CalendarEvent>, Serializable {

    private Date begin;
    private Date end;
    /**
     * Begin as first passed to the constructor; setBegin does not change it, so it keeps that
     * value after the begin moves.
     */
    private Date ogBegin;
    private boolean allDay;
    private String title;
    private String calendarName;
    private long eventID;
    private String recurrence;
    /**
     * Event begin in epoch millis, kept in step with begin by setBegin; every trigger time and
     * compareTo use it.
     */
    private long reminderBeginMillis;
    private long calendarID;
    ArrayList<Long> reminderIDs;
    /**
     * Reminder offsets in minutes before begin. Index 0 is treated apart: its key gets an "s",
     * cancelAlarm can skip it, and getReminderTempList leaves it out.
     */
    ArrayList<Integer> reminderList;
    /**
     * Lazily built cache of getReminderTempList; later changes to reminderList do not refresh it.
     */
    ArrayList<Integer> reminderTempList;
    /**
     * One code per reminderList entry, same order.
     */
    private int[] code;
    private int eventColor;
    private int snoozeNum = 0;

    /**
     * Cached alarm settings; when set, getAlarmSettings returns them without reading preferences.
     */
    private AlarmSettingValues values;

    public Date getOgBegin() {
        return ogBegin;
    }

    public void setOgBegin(Date ogBegin) {
        this.ogBegin = ogBegin;
    }

    public CalendarEvent() {
    }

    public CalendarEvent(String title, Date begin, Date end, boolean allDay, long eventID,
                         ArrayList<Integer> reminders, ArrayList<Long> reminderIDs, long CalendarID,
                         int eventColor, String calendarName, String recurrence) {
        setTitle(title);
        setBegin(begin);
        setEnd(end);
        setAllDay(allDay);
        setReminderList(reminders);
        setEventID(eventID);
        setReminderIDs(reminderIDs);
        setCalendarID(CalendarID);
        setCalendarName(calendarName);
        setEventColor(eventColor);
        setRecurrence(recurrence);
        setOgBegin(begin);
        // Already set by setBegin above; assigning it again here keeps the code loop independent
        // of that call.
        this.reminderBeginMillis = begin.getTime();
        // Rebuilt here because setEventID ran before setRecurrence, so the codes it made lacked
        // the recurrence date part.
        this.code = new int[reminders.size()];
        for (int i = 0; i < reminders.size(); i++) {
            //the number of the reminder needs to be made unique with an additional "r" for each equal reminder after it because two alarms with the same time are not possible
            String equalSuffix = "";
            for (int j = i + 1; j < reminders.size() && reminders.get(j).equals(reminders.get(i)); j++)
                equalSuffix += "r";
            // Request code for reminder i is the hash of a key string. It holds the event ID, "r"
            // and the reminder minutes, then "s" for index 0, then one "r" for each equal
            // reminder after it (the list is sorted). For recurring events it adds begin's weekday (0–6),
            // month (0–11) and years since 1900, with no separators. Example: event 42, reminders
            // [5, 10, 10], not recurring, gives keys "42r5s", "42r10r" and "42r10".
            code[i] = (eventID + "r" + reminders.get(i) + ((i == 0) ? "s" : "") + equalSuffix + ((recurrence != null) ? "" + begin.getDay() + begin.getMonth() + begin.getYear() : "")).hashCode();
        }
    }

    public String getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(String recurrence) {
        this.recurrence = recurrence;
    }

    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public int getEventColor() {
        return eventColor;
    }

    public void setEventColor(int eventColor) {
        this.eventColor = eventColor;
    }

    /**
     * Needs reminderList set first, and begin too when recurrence is non-null, or it throws. The
     * keys match the constructor's, but the date part is added only if recurrence was already set.
     */
    public void setEventID(long eventID) {
        this.eventID = eventID;
        this.code = new int[reminderList.size()];
        for (int i = 0; i < reminderList.size(); i++) {
            //the number of the reminder needs to be made unique with an additional "r" for each equal reminder after it because two alarms with the same time are not possible
            String equalSuffix = "";
            for (int j = i + 1; j < reminderList.size() && reminderList.get(j).equals(reminderList.get(i)); j++)
                equalSuffix += "r";
            code[i] = (eventID + "r" + reminderList.get(i)+ ((i == 0) ? "s" : "") + equalSuffix + ((recurrence != null) ? "" + begin.getDay() + begin.getMonth() + begin.getYear() : "")).hashCode();
        }
    }

    public long getEventID() {
        return eventID;
    }

    public String getCalendarName() {
        return calendarName;
    }

    public void setCalendarName(String calendarName) {
        this.calendarName = calendarName;
    }

    /**
     * Only stores the list; codes and the temp-list cache are not rebuilt, so needsRefresh reports
     * a length mismatch until setEventID runs.
     */
    public void setReminderList(ArrayList<Integer> reminder) {
        this.reminderList = reminder;
    }

    public ArrayList<Integer> getReminderList() {
        return reminderList;
    }

    /**
     * Cancels reminders at index 1 and above whose minutes are not in the new list, and deletes
     * their preference flags. Index 0 is never cancelled here. reminderList and code stay
     * unchanged.
     */
    public void updateReminderList(Context context, ArrayList<Integer> newReminderList) {
        SharedPreferences mySharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        AppPreferences appPreferences = new AppPreferences(context);

        //cancel and remove reminders
        for (int i = 1; i < reminderList.size(); i++) {
            if (!newReminderList.contains(reminderList.get(i))) {
                cancelAlarm(context, i, true);
            }
        }
    }

    public ArrayList<Long> getReminderIDs() {
        return reminderIDs;
    }

    public void setReminderIDs(ArrayList<Long> reminderIDs) {
        this.reminderIDs = reminderIDs;
    }

    public long getCalendarID() {
        return calendarID;
    }

    public void setCalendarID(long calendarID) {
        this.calendarID = calendarID;
    }

    /**
     * A sorted copy of reminderList without its first entry, built on first call. Throws if
     * reminderList is empty.
     */
    public ArrayList<Integer> getReminderTempList() {
        if (reminderTempList == null) {
            reminderTempList = new ArrayList<>(reminderList);
            reminderTempList.remove(0);
            Collections.sort(reminderTempList);
        }
        return reminderTempList;
    }

    /**
     * setAlarm()
     *
     * @param context
     */
    public void setAlarm(Context context) {
        try {
            AppPreferences appPreferences = new AppPreferences(context);
            // Trigger time is begin minus the reminder minutes: for a 10:00 begin and 15 minutes,
            // the alarm fires at 09:45. Past trigger times are skipped silently.
            for (int i = 0; i < code.length; i++) {
                int c = code[i];
                long millis = getReminderBeginMillis() - reminderList.get(i) * 60 * 1000L;
                if (Calendar.getInstance().getTimeInMillis() < millis) {

                    //Notification and alarm preparation
                    Intent intent = new Intent(context, AlarmReceiver.class);
                    // The receiver gets the full event as JSON plus the index, so it can rebuild
                    // the event and find which reminder fired.
                    intent.putExtra("event", new Gson().toJson(this));
                    intent.putExtra("index", i);
                    intent.setAction("alarmclock");
                    // The request code identifies this reminder's alarm. FLAG_UPDATE_CURRENT swaps
                    // the extras of an existing PendingIntent with the same code, so calling this
                    // again reschedules rather than duplicates.
                    PendingIntent sender = PendingIntent.getBroadcast(context, c, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);

                    // setAlarmClock (API 23+) fires at the exact time even in Doze and shows as
                    // the system's next alarm. setExact (API 19+) is exact. Plain set lets older
                    // systems batch the alarm.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        am.setAlarmClock(new AlarmManager.AlarmClockInfo(millis, sender), sender);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        am.setExact(AlarmManager.RTC_WAKEUP, millis, sender);
                    } else {
                        am.set(AlarmManager.RTC_WAKEUP, millis, sender);
                    }
                    // Marked scheduled and not dismissed, which is the state active() reports as
                    // true.
                    appPreferences.put(String.valueOf(code[i]), true);
                    appPreferences.put(String.valueOf(code[i] + 1), false);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * setAlarm()
     *
     * @param context
     * @param index   reminder index
     */
    public void setAlarm(Context context, int index) {
        try {
            // Same trigger rule as setAlarm(Context) but for a single reminder; index must be
            // within both reminderList and code.
            long millis = getReminderBeginMillis() - reminderList.get(index) * 60 * 1000L;
            if (Calendar.getInstance().getTimeInMillis() < millis) {

                AppPreferences appPreferences = new AppPreferences(context);
                appPreferences.put(String.valueOf(code[index]), true);
                appPreferences.put(String.valueOf(code[index] + 1), false);

                //Notification and alarm preparation
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.putExtra("event", new Gson().toJson(this));
                intent.putExtra("index", index);
                intent.setAction("alarmclock");
                PendingIntent sender = PendingIntent.getBroadcast(context, code[index], intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(getReminderBeginMillis() - reminderList.get(index) * 60 * 1000L, sender), sender);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    am.setExact(AlarmManager.RTC_WAKEUP, millis, sender);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, millis, sender);
                }
                appPreferences.put(String.valueOf(code[index]), true);
                appPreferences.put(String.valueOf(code[index] + 1), false);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public int getActiveRemCount() {
        return reminderList.size();
    }

    public boolean isReminderFuture(int remIndex) {
        int minutes = reminderList.get(remIndex);
        if (reminderBeginMillis - minutes * 60000L > Calendar.getInstance().getTimeInMillis()) {
            return true;
        }
        return false;
    }

    /**
     * cancelAlarm()
     *
     * @param context          context
     * @param withDismissed    mark the alarms as dismissed
     * @param preserveActivity skip the first alarm
     * @param removed          value will be removed from AppPreferences
     * @param noDefaultRem     do not skip the alarm matching the default reminder
     */
    public void cancelAlarm(Context context, boolean withDismissed, boolean preserveActivity, boolean removed, boolean noDefaultRem) {
        AppPreferences appPreferences = new AppPreferences(context);
        boolean defaultRem = false;
        int defaultRemInt = appPreferences.getInt("def_rem", -1);
        // With preserveActivity, index 0 is left alone. Only the first reminder whose minutes
        // equal the "def_rem" preference is skipped, and only when noDefaultRem is false. If
        // "def_rem" is unset (-1), no reminder is skipped.
        for (int i = (preserveActivity) ? 1 : 0; i < code.length; i++) {
            if (defaultRemInt >= 0) {
                if (reminderList.get(i) == defaultRemInt) {
                    if (!defaultRem) {
                        defaultRem = true;
                        if (!noDefaultRem) {
                            continue;
                        }
                    }
                }
            }
            int c = code[i];
            // removed deletes both flags. Otherwise the scheduled flag goes false and, with
            // withDismissed, the dismissed flag is set.
            if (removed) {
                appPreferences.remove(String.valueOf(c + 1));
                appPreferences.remove(String.valueOf(c));
            } else {
                if (withDismissed) {
                    appPreferences.put(String.valueOf(c + 1), true);
                }
                appPreferences.put(String.valueOf(c), false);
            }
            // PendingIntent matching ignores extras, so an intent with the same class, action and
            // request code finds the one made in setAlarm.
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction("alarmclock");
            PendingIntent sender = PendingIntent.getBroadcast(context, c, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
            am.cancel(sender);
            sender.cancel();
        }
    }

    /**
     * cancelAlarm()
     *
     * @param context context
     * @param index   alarm index
     * @param removed reminder/alarm removed
     */
    public void cancelAlarm(Context context, int index, boolean removed) {
        // Unlike the five-argument form, this always sets the dismissed flag when not removing.
        AppPreferences appPreferences = new AppPreferences(context);
        if (removed) {
            appPreferences.remove(String.valueOf(code[index] + 1));
            appPreferences.remove(String.valueOf(code[index]));
        } else {
            appPreferences.put(String.valueOf(code[index] + 1), true);
            appPreferences.put(String.valueOf(code[index]), false);
        }
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("alarmclock");
        PendingIntent sender = PendingIntent.getBroadcast(context, code[index], intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        am.cancel(sender);
        sender.cancel();
    }

    /**
     * Reads preferences only: true when the scheduled flag is set and the dismissed flag is not. A
     * missing key counts as false.
     */
    public boolean active(Context context, int i) {
        AppPreferences appPreferences = new AppPreferences(context);
        boolean value = appPreferences.getBoolean(String.valueOf(code[i]), false);
        boolean dismissValue = appPreferences.getBoolean(String.valueOf(code[i] + 1), false);
        boolean active = (value && !dismissValue) ? true : false;
        return active;
    }

    /**
     * Snooze alarms and their notifications use code - 1 for each reminder. A notification failure
     * is logged and the loop goes on to the next reminder.
     */
    public void cancelSnoozes(Context context) {
        for (int c : code) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction("alarmclock");
            PendingIntent sender = PendingIntent.getBroadcast(context, c - 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
            am.cancel(sender);
            sender.cancel();


            try {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(c - 1);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the system rather than preferences: FLAG_NO_CREATE returns null when no PendingIntent
     * with this request code and action exists.
     */
    public boolean isActive(Context context, int reminderIndex) {

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("alarmclock");
        PendingIntent sender = PendingIntent.getBroadcast(context, code[reminderIndex], intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        if (sender != null) {
            return true;
        }
        return false;
    }

    /**
     * A negative index gives a random number from 0 to 99999 that is tied to no reminder.
     * Otherwise index must be within code.
     */
    public int getCode(int index) {
        if (index < 0) {
            return (int) (Math.random() * 100000);
        }
        return code[index];
    }

    public int[] getCodes() {
        return code;
    }

    /**
     * The preference key of reminder i's "scheduled" flag (code).
     */
    public String getStateKey(int i) {
        return String.valueOf(code[i]);
    }

    /**
     * The preference key of reminder i's "dismissed" flag (code + 1).
     */
    public String getNotifiedKey(int i) {
        return String.valueOf(code[i] + 1);
    }

    /**
     * True when an event restored from JSON lacks the data derived in the constructor.
     */
    public boolean needsRefresh() {
        return code == null || reminderList == null || begin == null || code.length != reminderList.size();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        if (title == null) {
            this.title = "";
        } else {
            this.title = title;
        }
    }

    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
        this.reminderBeginMillis = begin.getTime();
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }


    public long getReminderBeginMillis() {
        return reminderBeginMillis;
    }

    /**
     * Compares only the codes, element by element and in order. Two events with the same ID and
     * reminders match even if title or times differ, unless they recur and begin on different
     * dates.
     */
    public boolean equalTo(CalendarEvent otherEvent) {
        int[] otherCode = otherEvent.getCodes();
        if (this.code.length == otherCode.length) {
            for (int i = 0; i < this.code.length; i++) {
                if (this.code[i] != otherCode[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Formats the trigger time of reminder index, not the event begin. Gives a date line, or the
     * "today" string when the trigger falls on the current day, then a newline and the time.
     */
    public String getBeginString(Context context, int index, boolean dayName) {
        String beginString = "";
        Date beginDate = new Date(reminderBeginMillis - reminderList.get(index) * 60 * 1000L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(beginDate);
        // Fallback text in day/month/four-digit-year form, used when no localized form can be
        // made.
        beginString = numberFormat(calendar.get(Calendar.DAY_OF_MONTH)) + "/" + numberFormat(calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);

        //localized date format
        String localized = null;
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yy");
        // On API 26+ the locale's short date format is used. Below that, the fallback is parsed
        // and reformatted with the app's Android date format; a parse error leaves the fallback as
        // it is.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            DateTimeFormatter pattern = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);
            LocalDate localDate = LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
            localized = localDate.format(pattern);
        }
        if (localized == null) {
            try {
                Date dateInput = sdfDate.parse(beginString);
                java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
                String dateString = dateFormat.format(dateInput);
                localized = dateString;
            } catch (Exception e) {

            }
        }

        String d = "hh:mm a";
        // 24-hour setting gives zero-padded "HH:mm", for example "09:05"; otherwise a 12-hour time
        // with an AM/PM marker.
        String time = (DateFormat.is24HourFormat(context)) ? numberFormat(beginDate.getHours()) + ":" + numberFormat(beginDate.getMinutes()) : new SimpleDateFormat(d).format(beginDate.getTime());
        beginString = (localized != null) ? localized : beginString;
        // Any run of four digits becomes the year minus 2000, so a four-digit year such as 2031
        // shrinks to 31. Short formats that already show two digits are unchanged.
        String dateString = beginString.replaceAll("\\d{4}", String.valueOf(calendar.get(Calendar.YEAR) - 2000));
        String day = (dayName) ? android.text.format.DateFormat.format("EEE", beginDate) + " " : "";

        //Check if date is today
        Date today = new Date(Calendar.getInstance().getTimeInMillis());
        boolean isToday = false;
        // The deprecated Date getters read local time, so "today" is judged in the device time
        // zone.
        if (beginDate.getDate() == today.getDate() &&
                beginDate.getMonth() == today.getMonth() &&
                beginDate.getYear() == today.getYear()) {
            isToday = true;
        }
        String dateTitle = isToday ? context.getString(R.string.alarm_activate_today) : day + dateString;
        beginString = dateTitle + "\n" + time;
        numberFormat(0);
        return beginString;
    }

    /**
     * Formats the event end as weekday abbreviation, "dd.MM." and the year minus 2000, then the
     * time on a new line. end must be non-null.
     */
    public String getEndString(Context context) {
        String endString = "";
        Date endDate = getEnd();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        String time = (DateFormat.is24HourFormat(context)) ? numberFormat(endDate.getHours()) + ":" + numberFormat(endDate.getMinutes()) : new SimpleDateFormat("hh:mm a").format(endDate.getTime());
        endString = android.text.format.DateFormat.format("EEE", endDate) + " " + numberFormat(calendar.get(Calendar.DAY_OF_MONTH)) + "." + numberFormat(calendar.get(Calendar.MONTH) + 1) + "." + (calendar.get(Calendar.YEAR) - 2000) + "\n" + time;
        numberFormat(0);
        return endString;
    }

    /**
     * Zero-pads to at least two digits: 7 gives "07", 123 stays "123".
     */
    static public String numberFormat(int number) {
        return String.format("%02d", number);
    }

    @Override
    public String toString() {
        return "EVENT: " + getTitle() + "| Beginn " + getBegin() + "| Ganztag?" + isAllDay();
    }

    @Override
    public int compareTo(CalendarEvent o) {
        int res = 0;
        if (reminderBeginMillis != o.reminderBeginMillis) {
            if (reminderBeginMillis > o.reminderBeginMillis) {
                res = 1;
            } else {
                res = -1;
            }
        }
        return res;
    }

    /**
     * Stores settings either for this event (code[0] + 10) or for its whole calendar (calendarID +
     * 10), and writes "" to the other key. Saving per-event settings therefore also clears the
     * calendar-wide ones.
     */
    public void setAlarmSettings(Context context, AlarmSettingValues values, boolean global) {
        AppPreferences appPreferences = new AppPreferences(context);
        Gson gson = new Gson();
        String valueString = gson.toJson(values);
        appPreferences.put(String.valueOf(code[0] + 10), (global) ? "" : valueString);
        appPreferences.put(String.valueOf(calendarID + 10), (!global) ? "" : valueString);
    }

    public void setAlarmSettingsField(AlarmSettingValues values) {
        this.values = values;
    }

    public void clearAlarmSettings(Context context) {
        AppPreferences appPreferences = new AppPreferences(context);
        // Clears only the per-event key; settings for the whole calendar stay in place.
        appPreferences.put(String.valueOf(code[0] + 10), "");
    }

    /**
     * The cached field wins. After that, calendar-wide settings take precedence over per-event
     * ones, and the result is flagged with which scope it came from. With neither stored, new
     * default values are built.
     */
    public AlarmSettingValues getAlarmSettings(Context context) {
        if (values != null) {
            return values;
        }
        AppPreferences appPreferences = new AppPreferences(context);
        boolean isGlobal = true;
        String valueString = appPreferences.getString(String.valueOf(calendarID + 10), "");
        if (valueString.equals("")) {
            isGlobal = false;
            valueString = appPreferences.getString(String.valueOf(code[0] + 10), "");
        }
        if (valueString.equals("")) {
            return new AlarmSettingValues(context, false);
        } else {
            Gson gson = new Gson();
            AlarmSettingValues response = gson.fromJson(valueString, AlarmSettingValues.class);
            response.setCalendarGlobal(isGlobal);
            return response;
        }
    }

    /**
     * Counts snoozes on this instance. It is serialized with the event, so each alarm's JSON
     * carries the count the event had when the alarm was set.
     */
    public int getSnoozeNum() {
        return snoozeNum;
    }

    public void increaseSnoozeNum() {
        this.snoozeNum++;
    }
}
