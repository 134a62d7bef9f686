/*
 * Reads event instances from the Android calendar provider and turns each qualifying row into a
 * CalendarEvent. readCalendar queries a time window sorted by start, filters rows by attendee
 * status, the all-day setting and an excluded-calendar list, and hands the result to a
 * RefreshCalendarListener; findEvent looks up one instance the same way. Both build events through
 * loadEvent, which reads reminders via getReminders and depends on the static allday_hours,
 * allday_min and defRem, so those must be loaded from preferences before loadEvent runs.
 */
package com.prilaNix.calendar_alarm_clock.Processing;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;

import androidx.preference.PreferenceManager;

import com.prilaNix.calendar_alarm_clock.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarService {

    /**
     * Hour and minute that loadEvent gives all-day events, loaded from allday_h and allday_m by
     * readCalendar and findEvent.
     */
    private static int allday_hours;
    private static int allday_min;
    private static List<Long> eventIDs;
    /**
     * Default reminder in minutes added to every loaded event, or -1 for none; being static,
     * loadEvent uses whatever the latest readCalendar or findEvent loaded.
     */
    private static int defRem = -1;

    /**
     * loadEvent reads the keys _id, minutes and method, the names of these columns, from the
     * getReminders result.
     */
    private final static String[] REMINDER_COLUMNS = new String[]{
            CalendarContract.Reminders._ID,
            CalendarContract.Reminders.MINUTES,
            CalendarContract.Reminders.METHOD
    };

    private final static String[] CALENDAR_COLUMNS = new String[] {
        CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
    };

    /**
     * The order fixes the index constants below, and readCalendar also reads position 7
     * (SELF_ATTENDEE_STATUS) and 12 (IS_ORGANIZER) by literal, so reordering columns means
     * updating those too.
     */
    private static final String[] EVENT_COLUMNS = {
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.DISPLAY_COLOR,
            CalendarContract.Instances.SELF_ATTENDEE_STATUS,
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
            CalendarContract.Instances.DURATION,
            CalendarContract.Instances.ORIGINAL_INSTANCE_TIME,
            CalendarContract.Instances.ORIGINAL_SYNC_ID,
            CalendarContract.Instances.IS_ORGANIZER
    };

    // The indices for the projection array above.
    private static final int PROJECTION_TITLE_INDEX = 0;
    private static final int PROJECTION_BEGIN_INDEX = 1;
    private static final int PROJECTION_END_INDEX = 2;
    private static final int PROJECTION_ALL_DAY_INDEX = 3;
    private static final int PROJECTION_EVENT_ID_INDEX = 4;
    private static final int PROJECTION_CALENDAR_ID_INDEX = 5;
    private static final int PROJECTION_COLOR_INDEX = 6;
    private static final int PROJECTION_CALENDAR_TITLE_INDEX = 8;
    private static final int PROJECTION_DURATION_INDEX = 9;


    /**
     * Loads instances in the window from "from" to from + days + hours, where from is start when
     * non-zero, else now, or now minus five hours in devMode, and passes accepted events to the
     * listener in start order. The listener gets true when reading stops early at 400 events or
     * after 7 seconds, false after all rows, and is not called at all when the query returns null
     * or no rows. An event is kept only when its reminder begin is after start.
     */
    public static void readCalendar(final Context context, final int days, final int hours, boolean devMode, long start, final RefreshCalendarListener refreshCalendarListener)
    {
        final long stime = System.currentTimeMillis();
        eventIDs = new ArrayList<>();

        ContentResolver cr = context.getContentResolver();
        AppPreferences appPreferences = new AppPreferences(context);

        allday_hours = appPreferences.getInt("allday_h", 10);
        allday_min = appPreferences.getInt("allday_m", 0);
        defRem = appPreferences.getInt("def_rem", -1);

        SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(context);
        boolean allDayAlarm = sp.getBoolean("allday_alarm", false);

        // cal_list holds a JSON array of calendar ids whose events are excluded; empty or missing
        // excludes none.
        String cals = appPreferences.getString("cal_list", "");
        List<String> ids = null;
        if (cals!=null && !cals.equals("")) ids = new Gson().fromJson(cals,new TypeToken<List<String>>() {}.getType());

        //Event types
        Set<String> eventTypes = sp.getStringSet("event_filter", new HashSet<>(Arrays.asList(context.getResources().getStringArray(R.array.event_filter_list_def))));

        // "1" sets et1 (accepts INVITED, 3), "2" sets et2 (ACCEPTED, 1), "3" sets et4 (TENTATIVE,
        // 4) and "4" sets et3 (DECLINED, 2); other strings are ignored.
        boolean et1 = false;
        boolean et2 = false;
        boolean et3 = false;
        boolean et4 = false;
        for (String s : eventTypes)
        {
            switch (s) {
                case "1":
                    et1 = true;
                    break;
                case "2":
                    et2 = true;
                    break;
                case "3":
                    et4 = true;
                    break;
                case "4":
                    et3 = true;
                    break;
            }
        }


        ArrayList<CalendarEvent> allEvents = new ArrayList<>();

        Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();

        long from = devMode ? new Date().getTime() - (5 * 60 * 60 * 1000) : new Date().getTime(); //-5 hours
        if (start != 0) from = start;


        ContentUris.appendId(eventsUriBuilder, from);
        // The long casts keep the products out of int range: 31 days is 2,678,400,000 ms, above
        // Integer.MAX_VALUE. With days 14 and hours 0 the window is 1,209,600,000 ms.
        ContentUris.appendId(eventsUriBuilder, from + (long) days * 24 * 60 * 60 * 1000 + (long) hours * 60 * 60 * 1000);


        // Sorting by start day then minute gives the listener events in start order, so the
        // 400-event cut keeps the earliest ones.
        Cursor cur = cr.query(eventsUriBuilder.build(), CalendarService.EVENT_COLUMNS, null, null, CalendarContract.Instances.START_DAY  + " ASC, " + CalendarContract.Instances.START_MINUTE + " ASC");

        // The first row is handled before the loop, so the 400 and 7-second checks only run before
        // later rows.
        if(cur != null && cur.getCount() > 0) {
            int oldST = 0;

            cur.moveToFirst();

            // Events organized by the user count as status 5
            oldST = cur.getInt(12) == 1 ? 5 : cur.getInt(7);

            // Organizer rows (5) always pass; a status of 0 (none) passes only through the
            // organizer rule.
            boolean accept = oldST == 5 ||
                    (oldST == 3 && et1) ||
                    (oldST == 1 && et2) ||
                    (oldST == 2 && et3) ||
                    (oldST == 4 && et4);


             if((accept)) //Filter by attendee status
             {
                 // All-day rows, whose ALL_DAY is not "0", pass only when allday_alarm is on.
                 if(allDayAlarm || cur.getString(PROJECTION_ALL_DAY_INDEX).equals("0"))
                 {
                     if((ids == null || ids.size() <= 0) || (ids != null && !ids.contains(cur.getString(PROJECTION_CALENDAR_ID_INDEX)))) //Send only if calendar id not in except list
                     {
                         CalendarEvent event = loadEvent(context, cur);

                         if(event!= null)
                         {
                             // With start 0 any positive reminder begin passes; with a start time,
                             // events whose reminder begin is at or before it are dropped.
                             if(event.getReminderBeginMillis() > start) allEvents.add(event);
                         }
                     }
                 }
             }

            while (cur.moveToNext() )
            {
                // On 400 kept events, or more than 7,000 ms after the call began, the cursor is
                // closed and the partial list is sent with true.
                if(allEvents.size() >= 400)
                {
                    cur.close();
                    refreshCalendarListener.OnRefreshFinish(allEvents, true);
                    return;
                }

                if((System.currentTimeMillis() > stime + 7000))
                {
                    cur.close();
                    refreshCalendarListener.OnRefreshFinish(allEvents,true);
                    return;
                }

                oldST = cur.getInt(12) == 1 ? 5 : cur.getInt(7);

                accept = oldST == 5 ||
                        (oldST == 3 && et1) ||
                        (oldST == 1 && et2) ||
                        (oldST == 2 && et3) ||
                        (oldST == 4 && et4);


                if((accept)) //Filter by attendee status
                {

                    if(allDayAlarm || cur.getString(PROJECTION_ALL_DAY_INDEX).equals("0"))
                    {
                        if((ids == null || ids.size() <= 0) || (ids != null && !ids.contains(cur.getString(PROJECTION_CALENDAR_ID_INDEX)))) //Send only if calendar id not in except list
                        {
                            CalendarEvent event = loadEvent(context, cur);
                            if(event != null)
                            {
                                if(event.getReminderBeginMillis() > start) allEvents.add(event);
                            }

                        }
                    }
                }
            }

            refreshCalendarListener.OnRefreshFinish(allEvents,false);

        }
        if (cur != null) cur.close();
    }


    /**
     * Builds a CalendarEvent from the cursor's current row, or returns null if anything throws,
     * including reading reminders. rem holds minutes before the start: a leading 0, then defRem
     * and the provider reminders in descending order; example: defRem 15 with reminders of 10 and
     * 30 gives [0, 30, 15, 10]. remIds holds only provider reminder ids, in the order Tools.sort
     * returns, with no entry for the 0 or defRem.
     */
    private static CalendarEvent loadEvent(final Context _context, Cursor cur)
    {
        boolean isActualAllDay = !cur.getString(PROJECTION_ALL_DAY_INDEX).equals("0");

        try {
            List<JSONObject> reminders = Tools.sort(getReminders(_context, cur.getLong(PROJECTION_EVENT_ID_INDEX)), "minutes", false); //Sort by minutes ASC
            ArrayList<Integer> rem = new ArrayList<>();
            if(defRem >= 0) rem.add(defRem);
            ArrayList<Long> remIds = new ArrayList<>();

            Date start = new Date(cur.getLong(PROJECTION_BEGIN_INDEX));
            Date end = new Date(cur.getLong(PROJECTION_END_INDEX));

            for(int i=0; i<reminders.size(); i++)
            {
                try {
                    // Email and SMS reminders are dropped and any other method becomes an alarm; a
                    // reminder whose fields fail to read is skipped alone, not the whole event.
                    if (reminders.get(i).getInt("method")!=CalendarContract.Reminders.METHOD_EMAIL)
                    if (reminders.get(i).getInt("method")!=CalendarContract.Reminders.METHOD_SMS)
                    {
                        int minutes = reminders.get(i).getInt("minutes");
                        Long id = reminders.get(i).getLong("_id");
                        // A provider reminder equal to defRem appears twice in rem;
                        // RefreshEventsReceiver cancels the second active copy.
                        rem.add(minutes);
                        remIds.add(id);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(isActualAllDay) //Time for adjust and real ends of AllDay events
            {
                // All-day instances begin at UTC midnight, and the start moves to local midnight
                // of that date (in the offset of that day, not of today). The time of day then
                // comes from allday_h and allday_m, which default to 10:00.
                start = Date.from(start.toInstant().atZone(ZoneOffset.UTC).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant());

                // The Date setters work in the default time zone; with allday_h 7 and allday_m 30
                // the event begins at 07:30 local on its date.
                start.setHours(allday_hours);
                start.setMinutes(allday_min);

                end = new Date(start.getTime());
                end.setHours(23);
                // Minute 60 rolls over, so end is 00:00 local on the following day.
                end.setMinutes(60);
            }

            Collections.sort(rem, Collections.reverseOrder());
            rem.add(0,0);

            return (new CalendarEvent(
                    cur.getString(PROJECTION_TITLE_INDEX),
                    start,
                    end,
                    !cur.getString(PROJECTION_ALL_DAY_INDEX).equals("0"),
                    cur.getLong(PROJECTION_EVENT_ID_INDEX),
                    rem,
                    remIds,
                    cur.getLong(PROJECTION_CALENDAR_ID_INDEX),
                    cur.getInt(PROJECTION_COLOR_INDEX),
                    cur.getString(PROJECTION_CALENDAR_TITLE_INDEX),
                    cur.getString(PROJECTION_DURATION_INDEX))
            );
        } catch (Exception e) {
            e.printStackTrace();
        }


        return null;
    }

    /**
     * The instance of event eventID whose (reminder) begin is begin, built as readCalendar builds
     * it, or null when the calendar no longer has it. The filters of readCalendar are not applied.
     */
    public static CalendarEvent findEvent(long eventID, long begin, Context context) {
        // Loaded again here because loadEvent reads these statics and would otherwise use the last
        // caller's values.
        AppPreferences appPreferences = new AppPreferences(context);
        allday_hours = appPreferences.getInt("allday_h", 10);
        allday_min = appPreferences.getInt("allday_m", 0);
        defRem = appPreferences.getInt("def_rem", -1);

        // All-day begins are moved to allday_h:allday_m local time, so the window spans a day on
        // each side.
        Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms fits in int; the selection limits rows to eventID.
        ContentUris.appendId(eventsUriBuilder, begin - 24 * 60 * 60 * 1000);
        ContentUris.appendId(eventsUriBuilder, begin + 24 * 60 * 60 * 1000);

        CalendarEvent found = null;
        Cursor cur = context.getContentResolver().query(eventsUriBuilder.build(), EVENT_COLUMNS,
                CalendarContract.Instances.EVENT_ID + " = ?", new String[]{String.valueOf(eventID)}, null);
        if (cur != null) {
            while (found == null && cur.moveToNext()) {
                CalendarEvent event = loadEvent(context, cur);
                // Matches on reminder begin, the value readCalendar compares, so other instances
                // of a recurring event in the window are passed over; the first match wins.
                if (event != null && event.getEventID() == eventID && event.getReminderBeginMillis() == begin) found = event;
            }
            cur.close();
        }
        return found;
    }

    /**
     * Asks the sync adapters of all calendar accounts to sync now.
     */
    public static void syncCalendars(Context context) {
        String[] projection = {CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE};
        Cursor cur = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null);
        if (cur == null) return;
        // The set keeps each name and type pair once, so an account with several calendars gets
        // one sync request; rows missing either value are skipped.
        Set<Account> accounts = new HashSet<>();
        while (cur.moveToNext()) {
            if (cur.getString(0) != null && cur.getString(1) != null) accounts.add(new Account(cur.getString(0), cur.getString(1)));
        }
        cur.close();
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        for (Account account : accounts) {
            ContentResolver.requestSync(account, CalendarContract.AUTHORITY, extras);
        }
    }

    /**
     * Forgets the state of the last read; the next readCalendar loads it anew.
     */
    public static void resetEvents(Context context) {
        // defRem -1 means no default reminder until readCalendar or findEvent reloads def_rem.
        eventIDs = new ArrayList<>();
        defRem = -1;
    }

    /**
     * Converts the event's reminder rows with Tools.rows2JSONArray using REMINDER_COLUMNS, then
     * closes the cursor.
     */
    public static JSONArray getReminders(Context c, long id) {
        ContentResolver cr = c.getContentResolver();
        Cursor cursor = CalendarContract.Reminders.query(cr, id, REMINDER_COLUMNS);
        JSONArray r = Tools.rows2JSONArray(cursor, REMINDER_COLUMNS);
        cursor.close();
        return r;
    }


    public interface RefreshCalendarListener {
        void OnNewEventAdded(ArrayList<CalendarEvent> value);
        /**
         * error is true when readCalendar stopped at 400 events or 7 seconds, so the list holds
         * only the earliest events.
         */
        void OnRefreshFinish(ArrayList<CalendarEvent> value, boolean error);
    }



}
