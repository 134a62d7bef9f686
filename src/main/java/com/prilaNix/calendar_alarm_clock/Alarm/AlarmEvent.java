/*
 * Models one alarm: a start time, a weekday mask activeDays whose slot 0 is the weekday
 * firstDayOfWeek, and a list of per-date DateException overrides. A mask with no day set means a
 * one-shot alarm. Each change is written back as Gson JSON into Tray AppPreferences, under a key
 * made of a fixed prefix plus alarmID, and enable, addException and removeException end by
 * rescheduling. Broadcasts to AlarmReceiver use request codes derived from alarmID: alarmID + 7
 * for the one-shot alarm, alarmID + 0..6 probed as weekday slots, and alarmID - 1 for the
 * notification. hasPendingAlarm, checkActive and getNextTrigger probe those PendingIntents to tell
 * whether the alarm is really armed.
 */
package com.prilaNix.calendar_alarm_clock.Alarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;

import com.prilaNix.calendar_alarm_clock.AlarmClock.AlarmReceiver;
import com.prilaNix.calendar_alarm_clock.AlarmSettingValues;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import net.grandcentrix.tray.AppPreferences;

import java.io.Serializable;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class AlarmEvent implements Serializable {
    /**
     * Settings carried along in the stored and broadcast JSON; this class only sets and returns
     * it.
     */
    private AlarmSettingValues alarmValues;
    /**
     * Display name; getDisplayTitle falls back to a string resource when it is null or empty.
     */
    private String title;

    //time of day when alarm will start
    private int startHour;
    private int startMinute;

    /**
     * Calendar.DAY_OF_WEEK value of activeDays[0]; 0 means unset, and getStateOn overwrites it
     * with Monday.
     */
    private int firstDayOfWeek;


    //days on which the alarm will be active
    private boolean[] activeDays;

    // whether the alarm should be active
    private boolean isActive;

    /**
     * Per-date overrides, matched by calendar date through DateException.equals; stays null until
     * addException or setExceptions creates the list.
     */
    private List<DateException> exceptions;

    // snooze number, starts at 0
    private int snoozeNum = 0;

    /**
     * -1 means unassigned; otherwise the base of every PendingIntent request code and of the
     * storage key.
     */
    private int alarmID;
    private RepeatInterval interval = null;

    /**
     * New events start inactive; activeDays is kept by reference, so later changes to the caller's
     * array show through.
     */
    public AlarmEvent(String title, int startHour, int startMinute,
                      boolean[] activeDays, int alarmID, int firstDayOfWeek) {

        this.title = title;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.activeDays = activeDays;
        this.alarmID = alarmID;
        this.isActive = false;
        this.firstDayOfWeek = firstDayOfWeek;

    }


    /**
     * True while today's start time is no more than a minute old or still ahead, e.g. start 7:00
     * and now 7:00:40 gives true, while now 7:01:10 gives false.
     */
    public boolean isRecentlyDue() {
        Calendar recentTime = Calendar.getInstance();
        recentTime.add(Calendar.MINUTE, -1);
        return getStartTime().after(recentTime);
    }

    /**
     * Removal matches any entry on the same local date; enable then persists again and
     * reschedules.
     */
    public void removeException(Calendar date, Context context) {
        if (exceptions != null) {
            exceptions.remove(new DateException(date,
                    false));
            AppPreferences storage = new AppPreferences(context);
            Gson gson = new Gson();
            storage.put("***" + alarmID, gson.toJson(this));
            enable(context);
        }
    }

    /**
     * Needs a non-null exceptions list; null entries, entries without a date and entries older
     * than now are dropped.
     */
    public void removeStaleExceptions(Context context) {
        int sizeBefore = exceptions.size();
        exceptions.removeIf(Objects::isNull);
        exceptions.removeIf(e -> e.date == null);

        //remove out-of-date exceptions
        exceptions.removeIf(e -> e.date.before(Calendar.getInstance()));

        // Writes back only when something was removed.
        if (sizeBefore != exceptions.size()) {
            AppPreferences storage = new AppPreferences(context);
            Gson gson = new Gson();
            storage.put("***" + alarmID, gson.toJson(this));
        }
    }

    /**
     * Rotates the mask left so the old slot dayInc becomes slot 0; e.g. dayInc 2 turns
     * [a,b,c,d,e,f,g] into [c,d,e,f,g,a,b], and dayInc -1 wraps to 6, a right shift by one.
     */
    public void rotateWeek(int dayInc, int firstDayOfWeek, Context context) {
        this.firstDayOfWeek = firstDayOfWeek;
        dayInc = ( (dayInc % activeDays.length) + activeDays.length) % activeDays.length;
        boolean[] copy = Arrays.copyOfRange(activeDays, 0, dayInc);
        System.arraycopy(activeDays, dayInc, activeDays, 0, activeDays.length - dayInc);
        System.arraycopy(copy, 0, activeDays, activeDays.length - dayInc, dayInc);

        AppPreferences storage = new AppPreferences(context);
        Gson gson = new Gson();
        storage.put("***" + alarmID, gson.toJson(this));
    }

    /**
     * Override for one date; isCustom marks an exception that is kept even at the regular start
     * time.
     */
    public static class DateException implements Serializable {
        public Calendar date;
        public boolean isCustom;

        public DateException(Calendar date, boolean isCustom) {
            this.date = date;
            this.isCustom = isCustom;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof DateException) {
                Calendar otherDate = ((DateException) o).date;
                if (otherDate == null) {
                    return false;
                }
                // Compares only the local date in the system time zone, so two exceptions on the
                // same day at different times are equal and isCustom is ignored.
                return otherDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().equals(
                        this.date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(date);
        }
    }

    /**
     * Persists without scheduling, assigning an id first when none is set.
     */
    public void save(Context context) {
        if (alarmID == -1) {
            generateId();
        }
        AppPreferences storage = new AppPreferences(context);
        Gson gson = new Gson();
        storage.put("***" + alarmID, gson.toJson(this));
    }

    /*
    marks this alarm as enabled and uses Android's AlarmManager to actually set it
    active
     */
    public void enable(Context context) {
        if (alarmID == -1) {
            generateId();
        }
        isActive = true;
        AppPreferences storage = new AppPreferences(context);
        Gson gson = new Gson();
        storage.put("***" + alarmID, gson.toJson(this));
        // Runs after persisting, so the JSON placed in the intent also carries isActive true;
        // Tools.schedule receives the event next.
        scheduleAlarm(context);
        Tools.schedule(context, this);
    }

    public void setAlarmValues(AlarmSettingValues alarmValues) {
        this.alarmValues = alarmValues;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this event.
     */
    public void setExceptions(List exceptions) {
        this.exceptions = new ArrayList<>(exceptions);
    }

    public void setInterval(RepeatInterval interval) {
        this.interval = interval;
    }

    public void scheduleAlarm(Context context) {
        /*
        A non-repeating alarm is scheduled through the AlarmManager service provided
        by the Android API so that it wakes the device up; the intent is received
        by the AlarmReceiver class. Otherwise the pending alarm is cancelled.
         */
        try {
            if (isNonRepeating()) {
                Calendar alarmTime = getStartTime();
                //if alarmTime occurs today but is earlier than now, schedule for tomorrow
                if (alarmTime.before(Calendar.getInstance())) {
                    alarmTime.add(Calendar.DAY_OF_MONTH, 1);
                }
                long alarmTimeMillis = alarmTime.getTimeInMillis();
                Intent intent = new Intent(context, AlarmReceiver.class);
                Gson gson = new Gson();
                // The whole event travels as JSON, and FLAG_UPDATE_CURRENT replaces the extras of
                // an earlier intent with request code alarmID + 7.
                intent.putExtra("alarmEvent", gson.toJson(this));
                intent.setAction("alarmclock");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmID + 7, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // setAlarmClock on API 23 and up, with the same intent as the show intent;
                // setExact with RTC_WAKEUP before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setAlarmClock(
                            new AlarmManager.AlarmClockInfo(
                                    alarmTimeMillis,
                                    pendingIntent),
                            pendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTimeMillis, pendingIntent);
                }
            } else {
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.setAction("alarmclock");
                // Only the one-shot slot alarmID + 7 is cancelled; after cancel()
                // hasPendingAlarm(context, 7) returns false.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmID + 7, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        } catch (Exception e) {
            // Failures are only printed, so callers carry on as if scheduling succeeded.
            e.printStackTrace();
        }
    }

    /*
  First checks if an exception exists on the date given. Then it uses state
  inside AlarmEvent and activeDays[] to determine if it is active on given date.
   */
    public Pair<Boolean, DateException> getStateOn(Calendar date) {
        boolean itsTime = false;
        DateException customException = null;
        if (exceptions != null) {
            // The probe equals any entry on the same local date, and a match returns true with
            // that exception whatever the weekday mask says.
            int exceptionIndex = exceptions.indexOf(new DateException(date, false));
            //if date is an exception where time differs
            if (exceptionIndex >= 0) {
                customException = exceptions.get(exceptionIndex);
                return new Pair<>(true, customException);
            }

        }

        // an unset first day of week defaults to Monday
        firstDayOfWeek = firstDayOfWeek != 0 ? firstDayOfWeek : Calendar.MONDAY;
        int adjustedWeekStart = firstDayOfWeek;

        // E.g. firstDayOfWeek Monday (2) and a Sunday date (1) give -1, wrapped to 6, the last
        // slot.
        int dayNum = (date.get(Calendar.DAY_OF_WEEK) - adjustedWeekStart);
        if (dayNum < 0) {
            dayNum += 7;
        }

        if (isNonRepeating()) {
            int currentDayNum = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - adjustedWeekStart);
            if (currentDayNum < 0) {
                currentDayNum += 7;
            }
            // Window from one day back to three days ahead of the current instant.
            Calendar limitDate = Calendar.getInstance();
            limitDate.add(Calendar.DAY_OF_MONTH, 3);
            Calendar pastLimit = Calendar.getInstance();
            pastLimit.add(Calendar.DAY_OF_MONTH, -1);
            // A one-shot alarm counts only for dates from less than a day back to less than three
            // days ahead. It is active today if still recently due, otherwise on the following
            // weekday.
            if (date.before(limitDate) && date.after(pastLimit)) {
                if (dayNum == currentDayNum && isRecentlyDue()) {
                    return new Pair<>(true, null);
                } else if (dayNum == ((currentDayNum + 1) % 7) && !isRecentlyDue()) {
                    return new Pair<>(true, null);
                }
                return new Pair<>(false, null);
            } else {
                return new Pair<>(false, null);
            }
        }

        // Repeating case: the mask slot decides, and customException is always null here.
        itsTime = getActiveDays()[dayNum];

        return new Pair<>(itsTime, customException);

    }

    public void addException(DateException exception, Context context) {
        if (exceptions != null) {
            // An entry on the same date is replaced, and the new one goes to the end before
            // sorting.
            int ind = exceptions.indexOf(exception);
            if (ind >= 0) {
                exceptions.remove(ind);
                exceptions.add(exception);
            } else {
                exceptions.add(exception);
            }
        } else {
            exceptions = new ArrayList<>();
            exceptions.add(exception);
        }

        // A non-custom exception at the regular start time changes nothing, so it is dropped; the
        // older same-day entry is already gone, so this removes the one just added.
        if (exception.date.get(Calendar.HOUR_OF_DAY) == startHour && exception.date.get(Calendar.MINUTE) == startMinute) {
            if (!exception.isCustom) {
                exceptions.remove(exception);
            }
        }

        // Keeps the list in date order.
        exceptions.sort(Comparator.comparing(AlarmEvent::getExceptionDate));

        AppPreferences storage = new AppPreferences(context);
        Gson gson = new Gson();
        storage.put("***" + alarmID, gson.toJson(this));
        // enable persists a second time and reschedules.
        enable(context);
    }

    public static Calendar getExceptionDate(DateException e) {
        return e.date;
    }

    public static boolean hasNoDate(DateException e) {
        return e.date == null;
    }

    public static boolean isBeforeNow(DateException e) {
        return e.date.before(Calendar.getInstance());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlarmEvent that = (AlarmEvent) o;
        // isActive counts here but not in hashCode, which still gives equal events equal hashes.
        return startHour == that.startHour &&
                startMinute == that.startMinute &&
                isActive == that.isActive &&
                alarmID == that.alarmID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startHour, startMinute, alarmID);
    }

    /**
     * Cancels request codes alarmID + 0 to alarmID + 7, the weekday slots and the one-shot slot,
     * then stores the event as inactive; an event with id -1 is left as is.
     */
    public void disable(Context context) {
        if (alarmID != -1) {
            for (int i = 0; i < 8; i++) {
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.setAction("alarmclock");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmID + i, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
            isActive = false;
            AppPreferences storage = new AppPreferences(context);
            Gson gson = new Gson();
            storage.put("***" + alarmID, gson.toJson(this));
        }
    }

    /**
     * alarmID - 1 serves as both the broadcast request code and the notification id; a
     * NotificationManager failure is reported to Crashlytics and the log.
     */
    public void cancelNotification(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("alarmclock");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmID - 1, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        try {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(alarmID - 1);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Same cancel sweep as disable, but the stored entry is deleted instead of updated.
     */
    public void remove(Context context) {
        if (alarmID != -1) {
            for (int i = 0; i < 8; i++) {
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.setAction("alarmclock");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmID + i, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
            isActive = false;
            AppPreferences storage = new AppPreferences(context);
            storage.remove("***" + alarmID);
        }
    }

    public final void generateId() {
        // Range 0 to 99,999,999; request codes then span alarmID - 1 to alarmID + 7.
        this.alarmID = (int) (Math.random() * 100000000);
    }

    /**
     * Returns the field itself, or a fresh all-false week when it is null, which isNonRepeating
     * reads as one-shot.
     */
    public boolean[] getActiveDays() {
        return activeDays == null ? new boolean[]{false, false, false, false, false, false, false} : activeDays;
    }

    public int getAlarmId() {
        return alarmID;
    }

    public AlarmSettingValues getAlarmValues() {
        return alarmValues;
    }

    public List getExceptions() {
        return exceptions;
    }

    public RepeatInterval getInterval() {
        return interval;
    }

    /**
     * Returns null when inactive or when no armed future time is found within the next seven days.
     */
    public Calendar getNextTrigger(Context context) {
        if (!isActive) {
            return null;
        }
        Calendar nextTime = Calendar.getInstance();
        nextTime.set(Calendar.HOUR_OF_DAY, startHour);
        nextTime.set(Calendar.MINUTE, startMinute);
        nextTime.set(Calendar.SECOND, 0);
        nextTime.set(Calendar.MILLISECOND, 0);

        boolean nonRepeating = isNonRepeating();
        if (!nonRepeating) {
            // Slot of today, wrapped as in getStateOn.
            int dayNum = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - firstDayOfWeek);
            if (dayNum < 0) {
                dayNum += 7;
            }
            List<Integer> orderedDayNums = Arrays.asList(0, 1, 2, 3, 4, 5, 6);
            // Rotation puts today's slot first; e.g. dayNum 3 gives [3,4,5,6,0,1,2], matching
            // nextTime advancing one day per step.
            Collections.rotate(orderedDayNums, 7 - dayNum);
            for (int i = 0; i < 7; i++) {
                dayNum = orderedDayNums.get(i);
                // A day counts only if its time is still ahead, its mask slot is set and a
                // PendingIntent exists at alarmID + slot.
                if(nextTime.after(Calendar.getInstance()) && getActiveDays()[dayNum] && hasPendingAlarm(context, dayNum)) {
                    return nextTime;
                }
                nextTime.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else {

            // One-shot: today if the start time is still ahead, else tomorrow, but only while slot
            // 7 is armed.
            if (!nextTime.after(Calendar.getInstance())) {
                nextTime.add(Calendar.DAY_OF_MONTH, 1);
            }
            if (hasPendingAlarm(context, 7)) {
                return nextTime;
            }
        }
        return null;
    }

    public int getSnoozeNum() {
        return snoozeNum;
    }


    public int getStartHour() {
        return startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    /**
     * The Calendar.DAY_OF_WEEK of activeDays[0]; unset reads as Monday, as in getStateOn.
     */
    public int getFirstDayOfWeek() {
        return firstDayOfWeek != 0 ? firstDayOfWeek : Calendar.MONDAY;
    }

    public String getDisplayTitle(Context context) {
        return title != null && !title.equals("") ? title : context.getString(2131951672);
    }

    /**
     * Today's date at the start time; it may lie in the past, and callers such as scheduleAlarm
     * shift it.
     */
    public Calendar getStartTime() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, startHour);
        now.set(Calendar.MINUTE, startMinute);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return now;
    }

    public void incrementSnoozeNum() {
        // Changed only in memory; the next write stores it.
        snoozeNum += 1;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isInvalid() {
        // True for an empty mask or an unassigned id.
        return getActiveDays() == null || getActiveDays().length == 0 || alarmID == -1;
    }


    /**
     * Returns true if any of the eight request codes still has a PendingIntent; otherwise marks
     * the event inactive and persists it.
     */
    public boolean checkActive(Context context) {
        if (isActive) {
            for (int i = 0; i < 8; i++) {
                if (hasPendingAlarm(context, i)) {
                    return true;
                }
            }
        }
        isActive = false;
        AppPreferences storage = new AppPreferences(context);
        Gson gson = new Gson();
        storage.put("***" + alarmID, gson.toJson(this));
        return false;
    }

    public boolean hasPendingAlarm(Context context, int dayNum) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("alarmclock");
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists; extras are ignored in
        // the match, so only the request code distinguishes slots.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, alarmID + dayNum, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_NO_CREATE);
        return alarmPendingIntent != null;
    }

    /**
     * One-shot exactly when no weekday is set, including a null mask.
     */
    public boolean isNonRepeating() {
        boolean hasRepeatingDay = false;
        for (boolean day : getActiveDays()) {
            if (day) {
                hasRepeatingDay = true;
                break;
            }
        }
        return !hasRepeatingDay;
    }


}
