/*
 * Builds calendar content for the tests through the ContentResolver, with CalendarProviderStandIn
 * registered under the calendar authority by setUp. setUp must run first, since calendar and event
 * insert rows that only that provider can accept. calendar and event return the new row ids parsed
 * from the inserted URIs, so tests can link events to calendars and match what read returns. read
 * runs the app's own CalendarService reader and collects the list it reports on finishing.
 */
package com.prilaNix.calendar_alarm_clock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import calendarprovider.CalendarProviderStandIn;

/** The device's calendar for the tests: the provider stand-in, filled through the ContentResolver as a calendar app does. */
public final class CalendarData {

    /** Registers the stand-in as the device's calendar, grants the app these permissions and returns the app. */
    public static Application setUp(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        // Registering under CalendarContract.AUTHORITY sends every calendar URI query and insert
        // from the app to CalendarProviderStandIn.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(permissions);
        return app;
    }

    /** Tomorrow at hour:00 in the default time zone, in ms. */
    public static long tomorrowAt(int hour) {
        Calendar c = Calendar.getInstance();
        // The day is added before the hour is set, so at 22:40 today tomorrowAt(9) gives
        // 09:00:00.000 tomorrow.
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A green calendar the user owns. */
    public static long calendar(String name) {
        return calendar(name, 0xff2e7d32, CalendarContract.Calendars.CAL_ACCESS_OWNER);
    }

    public static long calendar(String name, int color, int accessLevel) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        v.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        v.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
        // Returns the id parsed from the URI the insert returns; other fields are left as the
        // provider fills them.
        return ContentUris.parseId(resolver().insert(CalendarContract.Calendars.CONTENT_URI, v));
    }

    /** A single event of an hour, not all day, accepted and organized by the user. */
    public static long event(long calendarId, String title, long begin, int... reminders) {
        // Ends one hour after begin, with no repeat rule, so DTEND is stored rather than a
        // duration.
        return event(calendarId, title, begin, begin + 3600000, false, null,
                CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED, true, reminders);
    }

    /**
     * Puts an event with its alert reminders (minutes before) into the calendar and returns its id. All-day events
     * are kept in UTC, others in the default time zone; with a rule the event repeats and lasts end - begin.
     */
    public static long event(long calendarId, String title, long begin, long end, boolean allDay, String rrule,
                             int attendeeStatus, boolean organizer, int... reminders) {
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, calendarId);
        v.put(Events.TITLE, title);
        v.put(Events.DTSTART, begin);
        if (rrule == null) {
            // Single events store an end time; repeating ones need a duration and no end.
            v.put(Events.DTEND, end);
        } else {
            v.put(Events.RRULE, rrule);
            // Duration in seconds in the P…S form, e.g. a one-hour event gives "P3600S".
            v.put(Events.DURATION, "P" + (end - begin) / 1000 + "S");
        }
        v.put(Events.ALL_DAY, allDay ? 1 : 0);
        v.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
        v.put(Events.SELF_ATTENDEE_STATUS, attendeeStatus);
        v.put(Events.IS_ORGANIZER, organizer ? 1 : 0);
        // The new event's id comes from the returned URI and links each reminder row below.
        long id = ContentUris.parseId(resolver().insert(Events.CONTENT_URI, v));
        // Each minutes value becomes its own alert reminder; with no values the event has no
        // reminders.
        for (int minutes : reminders) {
            ContentValues r = new ContentValues();
            r.put(Reminders.EVENT_ID, id);
            r.put(Reminders.MINUTES, minutes);
            r.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            resolver().insert(Reminders.CONTENT_URI, r);
        }
        return id;
    }

    /** The events of the next days, as the app reads them. */
    public static List<CalendarEvent> read(Context context, int days) {
        List<CalendarEvent> read = new ArrayList<>();
        // Only the final list is kept; events reported one by one are ignored.
        CalendarService.readCalendar(context, days, 0, false, 0L, new CalendarService.RefreshCalendarListener() {
            @Override
            public void OnNewEventAdded(ArrayList<CalendarEvent> value) {
            }

            @Override
            public void OnRefreshFinish(ArrayList<CalendarEvent> value, boolean error) {
                read.addAll(value);
            }
        });
        // read holds events only if readCalendar called OnRefreshFinish before returning, which
        // eventInCalendar relies on.
        return read;
    }

    private static ContentResolver resolver() {
        // Taken from the application each time, so it always matches the application setUp
        // returned.
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
