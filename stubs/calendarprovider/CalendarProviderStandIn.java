/*
 * Small working stand-in for the device's calendar provider (authority com.android.calendar), which is a host
 * component and not part of the app. It is registered only by the tests and the start example, never by the app's
 * manifest. An in-memory SQLite database holds the tables Calendars, Events and Reminders; Instances
 * (Instances.CONTENT_URI/{begin}/{end}) are expanded from Events for the asked window on each query: events that
 * overlap the window, FREQ=DAILY/WEEKLY rules (INTERVAL, COUNT, UNTIL; WEEKLY repeats the weekday of dtstart), and
 * exceptions (Events.CONTENT_EXCEPTION_URI/{id}) that replace or, with status canceled, remove one occurrence.
 * Projection, selection, selection args and sort order go to SQLite as given; the columns are those the app reads
 * and writes (see CalendarContract). Events, Reminders and Calendars take inserts, updates and deletes.
 */
package calendarprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

public class CalendarProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.android.calendar";

    private static final int CALENDARS = 1;
    private static final int CALENDAR_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENT_ID = 4;
    private static final int EXCEPTION_ID = 5;
    private static final int REMINDERS = 6;
    private static final int REMINDER_ID = 7;
    private static final int INSTANCES = 8;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only these paths are matched. Attendees, Colors, ExtendedProperties and CalendarAlerts
        // URIs throw IllegalArgumentException in this stub, unlike the Android calendar provider,
        // which serves them.
        MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(AUTHORITY, "events", EVENTS);
        MATCHER.addURI(AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(AUTHORITY, "exception/#", EXCEPTION_ID);
        MATCHER.addURI(AUTHORITY, "reminders", REMINDERS);
        MATCHER.addURI(AUTHORITY, "reminders/#", REMINDER_ID);
        MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    // Julian day of 1970-01-01, the base of Instances.START_DAY / END_DAY
    private static final long JULIAN_DAY_OF_EPOCH = 2440588;

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                return db.query("Calendars", projection, selection, selectionArgs, null, null, sortOrder);
            case CALENDAR_ID:
                return db.query("Calendars", projection, byId(selection), withId(uri, selectionArgs), null, null, sortOrder);
            case EVENTS:
                return db.query("EventsView", projection, selection, selectionArgs, null, null, sortOrder);
            case EVENT_ID:
                return db.query("EventsView", projection, byId(selection), withId(uri, selectionArgs), null, null, sortOrder);
            case REMINDERS:
                return db.query("Reminders", projection, selection, selectionArgs, null, null, sortOrder);
            case REMINDER_ID:
                return db.query("Reminders", projection, byId(selection), withId(uri, selectionArgs), null, null, sortOrder);
            case INSTANCES:
                long begin = Long.parseLong(uri.getPathSegments().get(2));
                long end = Long.parseLong(uri.getPathSegments().get(3));
                expandInstances(db, begin, end);
                return db.query("InstancesView", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Uri result;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                result = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, db.insertOrThrow("Calendars", null, values));
                break;
            case EVENTS:
                // This stub inserts an event without checking its columns, unlike the Android
                // calendar provider, which rejects an event that lacks calendar_id or dtstart, for
                // example.
                result = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, db.insertOrThrow("Events", null, values));
                break;
            case EXCEPTION_ID:
                result = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, insertException(db, ContentUris.parseId(uri), values));
                break;
            case REMINDERS:
                // A new reminder leaves the event's hasAlarm column as it was in this stub, unlike
                // the Android calendar provider, which sets hasAlarm to 1 on the event.
                result = ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, db.insertOrThrow("Reminders", null, values));
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                count = db.update("Calendars", values, selection, selectionArgs);
                break;
            case CALENDAR_ID:
                count = db.update("Calendars", values, byId(selection), withId(uri, selectionArgs));
                break;
            case EVENTS:
                count = db.update("Events", values, selection, selectionArgs);
                break;
            case EVENT_ID:
                count = db.update("Events", values, byId(selection), withId(uri, selectionArgs));
                break;
            case REMINDERS:
                count = db.update("Reminders", values, selection, selectionArgs);
                break;
            case REMINDER_ID:
                count = db.update("Reminders", values, byId(selection), withId(uri, selectionArgs));
                break;
            default:
                throw new IllegalArgumentException("Cannot update " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                // Deleting a calendar leaves its events in place in this stub, because only
                // exceptions and reminders are cascaded below. The Android calendar provider
                // removes a calendar's events along with it.
                count = db.delete("Calendars", selection, selectionArgs);
                break;
            case CALENDAR_ID:
                count = db.delete("Calendars", byId(selection), withId(uri, selectionArgs));
                break;
            case EVENTS:
                count = db.delete("Events", selection, selectionArgs);
                break;
            case EVENT_ID:
                count = db.delete("Events", byId(selection), withId(uri, selectionArgs));
                break;
            case REMINDERS:
                count = db.delete("Reminders", selection, selectionArgs);
                break;
            case REMINDER_ID:
                count = db.delete("Reminders", byId(selection), withId(uri, selectionArgs));
                break;
            default:
                throw new IllegalArgumentException("Cannot delete " + uri);
        }
        // Exceptions and reminders of deleted events go with them
        db.execSQL("DELETE FROM Events WHERE original_id IS NOT NULL AND original_id NOT IN (SELECT _id FROM Events)");
        db.execSQL("DELETE FROM Reminders WHERE event_id NOT IN (SELECT _id FROM Events)");
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * An exception of one occurrence: a copy of the original event without its rule (and a copy of its reminders),
     * with the given values on top. It starts at the original occurrence unless the values move it.
     */
    private long insertException(SQLiteDatabase db, long originalId, ContentValues values) {
        ContentValues row = new ContentValues();
        long length = 0;
        try (Cursor c = db.query("Events", null, "_id=?", new String[]{Long.toString(originalId)}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new IllegalArgumentException("No event " + originalId);
            }
            DatabaseUtils.cursorRowToContentValues(c, row);
            length = eventLength(c);
        }
        row.remove("_id");
        row.remove("rrule");
        row.remove("dtend");
        row.put("duration", "P" + (length / 1000) + "S");
        row.put("original_id", originalId);
        row.putAll(values);
        if (!values.containsKey("dtstart")) {
            row.put("dtstart", row.getAsLong("originalInstanceTime"));
        }
        long id = db.insertOrThrow("Events", null, row);
        db.execSQL("INSERT INTO Reminders (event_id, minutes, method) SELECT ?, minutes, method FROM Reminders WHERE event_id=?",
                new Object[]{id, originalId});
        return id;
    }

    /** Fills the table Instances with the occurrences of all events that overlap [begin, end). */
    private void expandInstances(SQLiteDatabase db, long begin, long end) {
        db.delete("Instances", null, null);
        Set<String> replaced = new HashSet<>();
        try (Cursor c = db.query("Events", new String[]{"original_id", "originalInstanceTime"}, "original_id IS NOT NULL", null, null, null, null)) {
            while (c.moveToNext()) {
                replaced.add(c.getLong(0) + ":" + c.getLong(1));
            }
        }
        try (Cursor c = db.query("Events", null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                if (!c.isNull(c.getColumnIndexOrThrow("eventStatus"))
                        && c.getInt(c.getColumnIndexOrThrow("eventStatus")) == CalendarContract.Events.STATUS_CANCELED) {
                    continue;
                }
                long id = c.getLong(c.getColumnIndexOrThrow("_id"));
                long start = c.getLong(c.getColumnIndexOrThrow("dtstart"));
                long length = eventLength(c);
                boolean allDay = c.getInt(c.getColumnIndexOrThrow("allDay")) != 0;
                String timezone = c.getString(c.getColumnIndexOrThrow("eventTimezone"));
                ZoneId zone = allDay ? ZoneOffset.UTC : (timezone != null ? ZoneId.of(timezone) : ZoneId.systemDefault());
                String rrule = c.getString(c.getColumnIndexOrThrow("rrule"));

                if (rrule == null) {
                    addInstance(db, id, start, start + length, allDay, begin, end);
                    continue;
                }
                String freq = ruleValue(rrule, "FREQ");
                int interval = ruleValue(rrule, "INTERVAL") != null ? Integer.parseInt(ruleValue(rrule, "INTERVAL")) : 1;
                // Only WEEKLY changes the step in this stub: MONTHLY, YEARLY or any other FREQ
                // advances one day per occurrence, and BYDAY, BYMONTHDAY and similar parts are
                // ignored. The Android calendar provider expands those rules in full.
                int stepDays = ("WEEKLY".equals(freq) ? 7 : 1) * interval;
                int count = ruleValue(rrule, "COUNT") != null ? Integer.parseInt(ruleValue(rrule, "COUNT")) : Integer.MAX_VALUE;
                long until = ruleValue(rrule, "UNTIL") != null ? parseUntil(ruleValue(rrule, "UNTIL"), zone) : Long.MAX_VALUE;
                ZonedDateTime first = Instant.ofEpochMilli(start).atZone(zone);
                for (int k = 0; k < count; k++) {
                    long occurrence = first.plusDays((long) k * stepDays).toInstant().toEpochMilli();
                    if (occurrence >= end || occurrence > until) {
                        break;
                    }
                    if (!replaced.contains(id + ":" + occurrence)) {
                        addInstance(db, id, occurrence, occurrence + length, allDay, begin, end);
                    }
                }
            }
        }
    }

    private void addInstance(SQLiteDatabase db, long eventId, long instanceBegin, long instanceEnd, boolean allDay, long begin, long end) {
        boolean overlaps = instanceBegin < end && (instanceEnd > begin || instanceBegin >= begin);
        if (!overlaps) {
            return;
        }
        ZoneId zone = allDay ? ZoneOffset.UTC : ZoneId.systemDefault();
        ZonedDateTime b = Instant.ofEpochMilli(instanceBegin).atZone(zone);
        ZonedDateTime e = Instant.ofEpochMilli(instanceEnd).atZone(zone);
        ContentValues row = new ContentValues();
        row.put("event_id", eventId);
        row.put("begin", instanceBegin);
        row.put("end", instanceEnd);
        row.put("startDay", b.toLocalDate().toEpochDay() + JULIAN_DAY_OF_EPOCH);
        row.put("endDay", e.toLocalDate().toEpochDay() + JULIAN_DAY_OF_EPOCH);
        row.put("startMinute", b.getHour() * 60 + b.getMinute());
        row.put("endMinute", e.getHour() * 60 + e.getMinute());
        db.insertOrThrow("Instances", null, row);
    }

    /** Length of an event in ms: dtend - dtstart, or its RFC 2445 duration (such as P3600S, PT1H, P1D). */
    private static long eventLength(Cursor c) {
        int dtend = c.getColumnIndexOrThrow("dtend");
        if (!c.isNull(dtend)) {
            return c.getLong(dtend) - c.getLong(c.getColumnIndexOrThrow("dtstart"));
        }
        String duration = c.getString(c.getColumnIndexOrThrow("duration"));
        if (duration == null) {
            return 0;
        }
        long seconds = 0;
        long number = 0;
        for (char ch : duration.toCharArray()) {
            if (Character.isDigit(ch)) {
                number = number * 10 + (ch - '0');
                continue;
            }
            switch (ch) {
                case 'W': seconds += number * 7 * 24 * 3600; break;
                case 'D': seconds += number * 24 * 3600; break;
                case 'H': seconds += number * 3600; break;
                case 'M': seconds += number * 60; break;
                case 'S': seconds += number; break;
                default: break;
            }
            number = 0;
        }
        return seconds * 1000;
    }

    private static String ruleValue(String rrule, String key) {
        for (String part : rrule.split(";")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase(key)) {
                return pair[1].trim();
            }
        }
        return null;
    }

    /** UNTIL as 20240131T235959Z (UTC), 20240131T235959 (event time) or 20240131 (the whole day). */
    private static long parseUntil(String until, ZoneId zone) {
        if (until.length() == 8) {
            return LocalDate.parse(until, DateTimeFormatter.BASIC_ISO_DATE).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
        }
        LocalDateTime time = LocalDateTime.parse(until.substring(0, 15), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
        return (until.endsWith("Z") ? time.atZone(ZoneOffset.UTC) : time.atZone(zone)).toInstant().toEpochMilli();
    }

    private static String byId(String selection) {
        return selection == null || selection.isEmpty() ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] withId(Uri uri, String[] selectionArgs) {
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = Long.toString(ContentUris.parseId(uri));
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, null, null, 1); // in memory
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                    + " name TEXT, calendar_displayName TEXT, calendar_color INTEGER DEFAULT 0,"
                    + " calendar_access_level INTEGER DEFAULT 700, visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 1,"
                    + " isPrimary INTEGER DEFAULT 0, ownerAccount TEXT, calendar_timezone TEXT)");
            db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                    + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
                    + " allDay INTEGER DEFAULT 0, eventTimezone TEXT, rrule TEXT, eventStatus INTEGER,"
                    + " selfAttendeeStatus INTEGER DEFAULT 1, isOrganizer INTEGER DEFAULT 1, hasAlarm INTEGER DEFAULT 0,"
                    + " eventColor INTEGER, original_id INTEGER, original_sync_id TEXT, originalInstanceTime INTEGER)");
            db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                    + " minutes INTEGER DEFAULT -1, method INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER,"
                    + " end INTEGER, startDay INTEGER, endDay INTEGER, startMinute INTEGER, endMinute INTEGER)");
            String eventColumns = "Events._id AS _id, calendar_id, title, description, eventLocation, dtstart, dtend, duration,"
                    + " allDay, eventTimezone, rrule, eventStatus, selfAttendeeStatus, isOrganizer, hasAlarm, eventColor,"
                    + " original_id, original_sync_id, originalInstanceTime,"
                    + " COALESCE(eventColor, calendar_color) AS displayColor, account_name, account_type,"
                    + " calendar_displayName, calendar_color, calendar_access_level, visible, ownerAccount";
            db.execSQL("CREATE VIEW EventsView AS SELECT " + eventColumns
                    + " FROM Events LEFT JOIN Calendars ON Events.calendar_id = Calendars._id");
            db.execSQL("CREATE VIEW InstancesView AS SELECT Instances._id AS _id, event_id, begin, end, startDay, endDay,"
                    + " startMinute, endMinute, " + eventColumns.replace("Events._id AS _id, ", "")
                    + " FROM Instances JOIN Events ON Instances.event_id = Events._id"
                    + " LEFT JOIN Calendars ON Events.calendar_id = Calendars._id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
