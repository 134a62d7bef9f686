/*
 * Static helpers with no state of their own beyond the preferences and system services they use.
 * Snoozes from calendar reminders (snoozeNotification) and from alarm clocks (scheduleAlarm) both
 * go through setSnooze, which sets an exact alarm-clock alarm to AlarmReceiver, records the time
 * under "next_snooze" and posts a notification in the silent snooze channel. Missed-alarm notices
 * reuse the same ids, so they replace the snooze notice. schedule sets up to seven weekly alarms
 * per alarm clock, and the calendar helpers query CalendarContract, reporting failures to
 * Crashlytics and returning defaults instead of throwing.
 */
package com.prilaNix.calendar_alarm_clock.Processing;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.OpenableColumns;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.prilaNix.calendar_alarm_clock.Alarm.AlarmEvent;
import com.prilaNix.calendar_alarm_clock.AlarmClock.AlarmActivate;
import com.prilaNix.calendar_alarm_clock.AlarmClock.AlarmReceiver;
import com.prilaNix.calendar_alarm_clock.AlarmClock.SnoozeNotificationCancel;
import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.text.DateFormatSymbols;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the whole app: sounds, calendar look-ups, snooze and missed-alarm
 * notifications, duration texts and view helpers. One class for the whole project.
 */
public class Tools {

    /**
     * One channel for snooze, missed and plain notifications, created before each post.
     */
    private static final String SNOOZE_CHANNEL_ID = "not_snooze";
    /** Reading a tone needs READ_MEDIA_AUDIO from API 33 on; READ_EXTERNAL_STORAGE is not granted there. */
    public static final String READ_AUDIO_PERMISSION = Build.VERSION.SDK_INT >= 33
            ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * The alarm sound: the tone chosen in the settings ("tone"), else the device's default alarm
     * sound.
     */
    public static Uri getAlarmUri(Context context) {
        Uri alert = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        // A device without an alarm sound has no actual default; the default-alarm setting URI
        // still plays the system's fallback.
        if (alert == null) alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        AppPreferences appPreferences = new AppPreferences(context);
        // The default is only the fallback of the preference read, so a stored "tone" always wins.
        return Uri.parse(appPreferences.getString("tone", alert.toString()));
    }

    /**
     * The name of a sound to show the user: the provider's display name, else the ringtone title,
     * else the last segment of the path.
     */
    public static String getFileName(Context context, Uri uri) {
        String result = null;
        // Only content URIs are asked for a name; others, such as file paths, fall through to the
        // last path segment.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int i = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // A negative index means the provider lacks the display-name column.
                    if (i >= 0) result = cursor.getString(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result == null) {
                try {
                    Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                    if (ringtone != null) result = ringtone.getTitle(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (result == null) {
            // A URI without path segments is shown whole.
            result = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.toString();
        }
        return result;
    }

    /**
     * The objects of the array sorted by the numeric field key, ascending unless desc.
     */
    public static List<JSONObject> sort(JSONArray array, final String key, final boolean desc) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not objects are dropped.
            JSONObject o = array.optJSONObject(i);
            if (o != null) list.add(o);
        }
        // optLong gives 0 for a missing or non-numeric key, so such objects sort first when
        // ascending and last when descending; Long.compare avoids the overflow a subtraction could
        // cause.
        Collections.sort(list, (a, b) -> desc ? Long.compare(b.optLong(key), a.optLong(key)) : Long.compare(a.optLong(key), b.optLong(key)));
        return list;
    }

    /**
     * One JSONObject per remaining row of the cursor, keyed by the column names. The caller closes
     * the cursor.
     */
    public static JSONArray rows2JSONArray(Cursor cursor, String[] columns) {
        JSONArray array = new JSONArray();
        // A null cursor yields an empty array.
        if (cursor == null) return array;
        // moveToNext starts from the cursor's current position, so rows already passed are not
        // included.
        while (cursor.moveToNext()) {
            JSONObject row = new JSONObject();
            try {
                for (String column : columns) {
                    int i = cursor.getColumnIndex(column);
                    // Columns the cursor lacks are left out of the row instead of failing.
                    if (i < 0) continue;
                    // Integers become long and floats become double; strings and any other type go
                    // through getString, and SQL NULL becomes JSONObject.NULL, so the key still
                    // exists.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(column, cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(column, cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(column, JSONObject.NULL);
                            break;
                        default:
                            row.put(column, cursor.getString(i));
                    }
                }
            } catch (JSONException e) {
                // A failing put keeps the columns added so far, and the row is still appended.
                e.printStackTrace();
            }
            array.put(row);
        }
        return array;
    }

    /**
     * True when one of the events has a reminder with this code, i.e. the reminder is still in the
     * calendar.
     */
    public static boolean eventPartOfList(ArrayList<CalendarEvent> events, int code) {
        if (events == null) return false;
        for (CalendarEvent event : events) {
            int[] codes = event.getCodes();
            // Events without codes cannot match and are skipped.
            if (codes == null) continue;
            for (int c : codes) {
                if (c == code) return true;
            }
        }
        return false;
    }

    /**
     * The event sent as JSON in the "event" extra.
     */
    public static CalendarEvent CalendarEventFromIntent(Intent intent) {
        // Gson returns null when the extra is absent.
        return new Gson().fromJson(intent.getStringExtra("event"), CalendarEvent.class);
    }

    /**
     * Rings reminder index of the event again at when. The alarm goes to the receiver of every
     * "alarmclock" alarm with the index as -(index+1) (snoozed), under request code
     * getCode(index) - 1, which is also the id of the snooze notification posted here (its cancel
     * action removes both). The time is stored as "next_snooze" for the main screen.
     *
     * @param auto true for snoozes the app makes itself (timeout, call), false for the user's
     */
    public static void snoozeNotification(Context context, CalendarEvent ce, int index, Date when, boolean auto) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("event", new Gson().toJson(ce));
        // Index 0 becomes -1 and index 2 becomes -3, so a snoozed reminder's index is always
        // negative and can be told apart from a first ring.
        intent.putExtra("index", -(index + 1));
        // The request code getCode(index) - 1 is the same on every snooze of this reminder, so a
        // new snooze replaces the pending one.
        setSnooze(context, intent, ce.getCode(index) - 1, ce.getTitle(), when, auto);
    }

    /**
     * Sets the snooze alarm (the "alarmclock" intent under request code id), stores its time as
     * "next_snooze" and posts the snooze notification under the same id, whose cancel action
     * removes both.
     */
    private static void setSnooze(Context context, Intent intent, int id, String title, Date when, boolean auto) {
        intent.setAction("alarmclock");
        // FLAG_UPDATE_CURRENT puts the new extras into an existing intent under this id;
        // FLAG_IMMUTABLE is required from API 31 on.
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An alarm-clock alarm fires at the exact time even in idle mode; the same intent serves
        // as its show intent.
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(when.getTime(), sender), sender);

        String time = DateFormat.getTimeFormat(context).format(when);
        AppPreferences appPreferences = new AppPreferences(context);
        // Only the latest snooze is kept; an earlier one's text is overwritten.
        appPreferences.put("next_snooze", time + " " + title);

        Intent cancel = new Intent(context, SnoozeNotificationCancel.class);
        cancel.putExtra("not_id", id);
        cancel.putExtra("cancel", true);
        // A service intent under the same number does not collide with the broadcast above, since
        // the two kinds are kept apart.
        PendingIntent cancelIntent = PendingIntent.getService(context, id, cancel, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Low priority and not ongoing, so the user can swipe the notice away while the alarm
        // stays set.
        notifySnoozeChannel(context, id, new NotificationCompat.Builder(context, SNOOZE_CHANNEL_ID)
                .setAutoCancel(false)
                .setOngoing(false)
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentTitle(context.getString(auto ? R.string.tools_snoozed_auto : R.string.tools_snoozed) + " " + title)
                .setContentText(context.getString(R.string.tools_rings_again) + " " + time)
                .addAction(0, context.getString(R.string.tools_snooze_cancel), cancelIntent));

        // Updates the main screen only when it exists; otherwise its onResume reads "next_snooze"
        // later.
        if (MainActivity.instance() != null) {
            MainActivity.instance().refreshNextSnooze();
        }
    }

    /**
     * The alarm ended without the user (it timed out, or the snoozes ran out): tells the user that
     * the event was missed. The id is the event's notification id getCode(0) - 1.
     */
    public static void eventMissedNotification(Context context, CalendarEvent ce) {
        // getCode(0) - 1 is also the snooze notification id of reminder 0, so this notice replaces
        // a pending snooze notice of that reminder.
        notifySnoozeChannel(context, ce.getCode(0) - 1, missedNotification(context, ce.getTitle())
                .setCategory(Notification.CATEGORY_EVENT)
                .setContentText(ce.getBeginString(context, 0, true).replaceAll("\n", " | ")));
    }

    private static NotificationCompat.Builder missedNotification(Context context, String title) {
        return new NotificationCompat.Builder(context, SNOOZE_CHANNEL_ID)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(context.getString(R.string.tools_missed) + " " + title);
    }

    /** Posts a notification of the snooze channel, with the app's notification icon, under id. */
    private static void notifySnoozeChannel(Context context, int id, NotificationCompat.Builder builder) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Created before every post; creating an existing channel again only updates its name
            // and description.
            createSnoozeChannel(context, notificationManager);
            builder.setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_app_trans)
                    .setColor(context.getResources().getColor(R.color.colorAlert));
            // Posting under an id already in use replaces that notification.
            notificationManager.notify(id, builder.build());
        } catch (Exception e) {
            // Any failure is reported to Crashlytics and swallowed, so a failed notification never
            // stops the caller.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    private static void createSnoozeChannel(Context context, NotificationManager notificationManager) {
        // Channels exist only from API 26; below that, the builder's priority applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(SNOOZE_CHANNEL_ID, context.getString(R.string.tools_channel_snooze), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(context.getString(R.string.tools_channel_snooze_description));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            // The channel plays no sound.
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Abbreviated duration with weeks, e.g. "1 w 2 d", "1 h 30 min".
     */
    public static String getReminderTxtFromMinutesShort(int minutes, Context context) {
        return durationText(minutes, context, true, true);
    }

    /**
     * Duration in words without weeks, e.g. "2 days 1 hour".
     */
    public static String getReminderTxtFromMinutesNoWeeks(int minutes, Context context) {
        return durationText(minutes, context, false, false);
    }

    /**
     * Abbreviated duration without weeks, e.g. "14 d", "1 h 30 min".
     */
    public static String getMinutesStringShortNoWeeks(int minutes, Context context) {
        return durationText(minutes, context, true, false);
    }

    private static String durationText(int minutes, Context context, boolean shortForm, boolean weeks) {
        // Unit sizes in minutes, largest first; each unit takes what it can and passes the
        // remainder on.
        int[] size = weeks ? new int[]{7 * 24 * 60, 24 * 60, 60, 1} : new int[]{24 * 60, 60, 1};
        int[] shortUnits = weeks ? new int[]{R.string.tools_week_short, R.string.tools_day_short, R.string.tools_hour_short, R.string.tools_minute_short}
                : new int[]{R.string.tools_day_short, R.string.tools_hour_short, R.string.tools_minute_short};
        int[] longUnits = weeks ? new int[]{R.plurals.tools_weeks, R.plurals.tools_days, R.plurals.tools_hours, R.plurals.tools_minutes}
                : new int[]{R.plurals.tools_days, R.plurals.tools_hours, R.plurals.tools_minutes};
        StringBuilder text = new StringBuilder();
        int rest = minutes;
        for (int i = 0; i < size.length; i++) {
            // E.g. 90 minutes with weeks: 0 weeks and 0 days are skipped, 1 hour leaves 30, and 30
            // minutes follow, giving "1 h 30 min"; without weeks, 20160 minutes gives "14 d".
            int n = rest / size[i];
            rest = rest % size[i];
            // A zero part is left out, except for 0 minutes altogether.
            if (n == 0 && !(i == size.length - 1 && text.length() == 0)) continue;
            if (text.length() > 0) text.append(" ");
            text.append(n).append(" ");
            // Long forms choose the plural form for n.
            text.append(shortForm ? context.getString(shortUnits[i]) : context.getResources().getQuantityString(longUnits[i], n));
        }
        return text.toString();
    }

    /**
     * Calendar days from one date to the other in local time; positive when from lies on an
     * earlier day.
     */
    public static long daysBetween(Date from, Date to) {
        ZoneId zone = ZoneId.systemDefault();
        // Compares calendar dates in the device's zone, so 23:59 to 00:01 the next day counts as
        // 1, and two times on the same day count as 0.
        return ChronoUnit.DAYS.between(from.toInstant().atZone(zone).toLocalDate(), to.toInstant().atZone(zone).toLocalDate());
    }

    public static float convertDpToPixel(float dp, Context context) {
        // E.g. 8 dp at a density of 2.0 gives 16 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Hides the status and navigation bars of the activity (immersive sticky), with the flags the
     * alarm screen gives its snooze dialog.
     */
    public static void fullScreencall(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(AlarmActivate.systemUiFlags);
    }

    /**
     * Makes a list inside a scrolling page as tall as all its rows, so it does not scroll itself.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        // Before the first layout the width is 0, so rows are then measured without a width limit.
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are created fresh rather than recycled, only for measuring.
            View item = adapter.getView(i, null, listView);
            if (item.getLayoutParams() == null) {
                // Rows inflated without a parent get full-width, wrap-content params.
                item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers lie only between rows, e.g. 3 rows of 50 px with 1 px dividers give 152 px; an
        // empty adapter gives 0.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * The calendar a new event goes into: the first one the user may write to. Never null: with
     * no calendar found it is ("", 1).
     */
    public static Pair<String, Integer> getCalendarNameAndId(Context context) {
        String name = "";
        int id = 1;
        String[] projection = {CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
        // Contributor access and above allow writing events; the lowest id comes first.
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)},
                CalendarContract.Calendars._ID + " ASC")) {
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is _ID and column 1 the display name, as in the projection.
                id = cursor.getInt(0);
                if (cursor.getString(1) != null) name = cursor.getString(1);
            }
        } catch (Exception e) {
            // On failure the defaults ("", 1) are returned.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return new Pair<>(name, id);
    }

    /**
     * The provider ids of the event's reminders.
     */
    public static List<Long> getRemIDs(Context context, long eventId) {
        List<Long> ids = new ArrayList<>();
        JSONArray reminders = CalendarService.getReminders(context, eventId);
        for (int i = 0; i < reminders.length(); i++) {
            JSONObject reminder = reminders.optJSONObject(i);
            // Reminders without an _ID entry are skipped.
            if (reminder != null && reminder.has(CalendarContract.Reminders._ID)) ids.add(reminder.optLong(CalendarContract.Reminders._ID));
        }
        return ids;
    }

    /**
     * The device's calendars in id order: their ids as strings (ids), else their display names.
     */
    public static List<String> getCalendars(Context context, boolean ids) {
        List<String> list = new ArrayList<>();
        String[] projection = {CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, CalendarContract.Calendars._ID + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                // Both modes use the same query and order, so entry i of the id list and entry i
                // of the name list are the same calendar; a calendar without a name gives null.
                list.add(ids ? String.valueOf(cursor.getLong(0)) : cursor.getString(1));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Repeats the background refresh (RefreshEventsReceiver, action "refresh") every interval
     * minutes, replacing the earlier repetition.
     */
    public static void activateRefreshBroadcast(Context context, int interval) {
        Intent intent = new Intent(context, RefreshEventsReceiver.class);
        intent.setAction(RefreshEventsReceiver.ACTION_ALARM_RECEIVER);
        // Request code 0 with the same intent always yields the same PendingIntent, so a new call
        // replaces the earlier repetition instead of adding one.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cast to long before multiplying, e.g. 60 minutes gives 3,600,000 ms; the first run is
        // one interval from now.
        long millis = (long) interval * 60 * 1000;
        // Inexact, so the system may batch or delay it; RTC_WAKEUP wakes the device.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, millis, sender);
    }

    // Alarm clocks

    /**
     * The weekly alarms of an alarm clock, request code alarmID + dayNum for day dayNum of its
     * week (0 = its first day of the week): an active day rings at its next date at the start time,
     * the other days' alarms are cancelled. An exception on that date rings at the exception's time
     * instead, or not at all when it is a "no alarm" exception (isCustom); the week after is then
     * the next date.
     */
    public static void schedule(Context context, AlarmEvent alarm) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int dayNum = 0; dayNum < 7; dayNum++) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction("alarmclock");
            if (!alarm.getActiveDays()[dayNum]) {
                // Request codes alarmId to alarmId + 6 are this alarm's days, and alarmId - 1 is
                // its snooze; cancelling both the alarm and the PendingIntent removes a day that
                // was turned off since the last call.
                PendingIntent sender = PendingIntent.getBroadcast(context, alarm.getAlarmId() + dayNum, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                am.cancel(sender);
                sender.cancel();
                continue;
            }
            // Calendar.DAY_OF_WEEK of dayNum, e.g. dayNum 6 with Monday (2) first gives Sunday (1)
            int weekday = (alarm.getFirstDayOfWeek() - 1 + dayNum) % 7 + 1;
            Calendar day = alarm.getStartTime();
            // Moves to the next such weekday, today included, e.g. from Wednesday (4) to Monday
            // (2) is (2 - 4 + 7) % 7 = 5 days.
            day.add(Calendar.DAY_OF_MONTH, (weekday - day.get(Calendar.DAY_OF_WEEK) + 7) % 7);
            Calendar ring;
            while (true) {
                // ring is a copy, so changing its time for an exception leaves day at the start
                // time for the following weeks.
                ring = (Calendar) day.clone();
                AlarmEvent.DateException exception = alarm.getStateOn(day).second;
                if (exception != null && !exception.isCustom) {
                    ring.set(Calendar.HOUR_OF_DAY, exception.date.get(Calendar.HOUR_OF_DAY));
                    ring.set(Calendar.MINUTE, exception.date.get(Calendar.MINUTE));
                }
                // The ring time must lie strictly in the future; today's date with a time already
                // passed, or a "no alarm" exception, moves on by one week.
                if ((exception == null || !exception.isCustom) && ring.after(Calendar.getInstance())) break;
                day.add(Calendar.DAY_OF_MONTH, 7);
            }
            // The whole alarm travels as JSON, so a changed alarm has to be scheduled again before
            // the receiver sees the change.
            intent.putExtra("alarmEvent", new Gson().toJson(alarm));
            // FLAG_UPDATE_CURRENT puts the new JSON into an intent already pending for this day.
            PendingIntent sender = PendingIntent.getBroadcast(context, alarm.getAlarmId() + dayNum, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(ring.getTimeInMillis(), sender), sender);
        }
    }

    /**
     * The short names of the seven days of the week in the order of the "weekday" setting (the
     * Calendar.DAY_OF_WEEK of the first day, default "2" = Monday).
     */
    public static String[] getWeekdayNames(Context context) {
        int first = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("weekday", "2"));
        String[] shortWeekdays = new DateFormatSymbols().getShortWeekdays();
        String[] names = new String[7];
        for (int i = 0; i < 7; i++) {
            // getShortWeekdays is indexed by Calendar.DAY_OF_WEEK (1 to 7), and the formula wraps
            // within 1 to 7, e.g. a first day of 7 gives Saturday, then Sunday, Monday and so on.
            names[i] = shortWeekdays[(first - 1 + i) % 7 + 1];
        }
        return names;
    }

    /**
     * Snoozes the alarm clock until when: its snooze count goes up (a snoozed alarm rings whatever
     * its days), and it rings again through the receiver of every "alarmclock" alarm under request
     * code alarmID - 1, which is also the id of the snooze notification posted here (its cancel
     * action removes both). The time is stored as "next_snooze" for the main screen.
     *
     * @param auto true for snoozes the app makes itself (timeout), false for the user's
     */
    public static void scheduleAlarm(Context context, AlarmEvent alarm, Date when, boolean auto) {
        // Incremented before serializing, so the intent carries the new count.
        alarm.incrementSnoozeNum();
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("alarmEvent", new Gson().toJson(alarm));
        // setSnooze adds the "alarmclock" action this intent still lacks.
        setSnooze(context, intent, alarm.getAlarmId() - 1, alarm.getDisplayTitle(context), when, auto);
    }

    /**
     * The alarm clock ended without the user (it timed out, or the snoozes ran out): tells the
     * user that it was missed, under its snooze notification id alarmID - 1.
     */
    public static void dismissAlarm(Context context, AlarmEvent alarm) {
        // Posting under that id replaces a snooze notice still showing; the text shows the alarm's
        // start time, not the snooze time.
        notifySnoozeChannel(context, alarm.getAlarmId() - 1, missedNotification(context, alarm.getDisplayTitle(context))
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentText(DateFormat.getTimeFormat(context).format(alarm.getStartTime().getTime())));
    }

    /**
     * Every alarm clock stored under "***" + id.
     */
    public static ArrayList<AlarmEvent> loadAll(Context context) {
        ArrayList<AlarmEvent> alarms = new ArrayList<>();
        Gson gson = new Gson();
        for (Map.Entry<String, ?> entry : new AppPreferences(context).getAll().entrySet()) {
            // Only keys with the "***" prefix hold alarms, and every other preference is skipped;
            // each such value must be the alarm's JSON string.
            if (entry.getKey().startsWith("***")) {
                alarms.add(gson.fromJson((String) entry.getValue(), AlarmEvent.class));
            }
        }
        return alarms;
    }

    public static void saveAll(Context context, AlarmEvent[] alarms) {
        for (AlarmEvent alarm : alarms) {
            // Each alarm writes itself under its own key.
            alarm.save(context);
        }
    }

    /**
     * Sets the alarms of every active alarm clock again (a weekly alarm that rang is set for its
     * next date).
     */
    public static void rescheduleAll(Context context) {
        for (AlarmEvent alarm : loadAll(context)) {
            // Inactive alarms are left as they are; their alarms are not cancelled here.
            if (alarm.isActive()) {
                alarm.enable(context);
            }
        }
    }

    /**
     * False for a channel that does not exist (or was just deleted) and for one the user has
     * turned down below high importance, so an alarm in it would not pop up.
     */
    public static boolean isChannelUsable(Context context, String id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = notificationManager.getNotificationChannel(id);
        return channel != null && channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH;
    }

    /**
     * True during a phone or VoIP call.
     */
    public static boolean isInCall(Context context) {
        int mode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode();
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    /**
     * The event of the JSON with its reminder codes built again (setEventID rebuilds them), or null
     * when the JSON lacks the data for them.
     */
    public static CalendarEvent reloadEvent(String json, Context context) {
        try {
            CalendarEvent event = new Gson().fromJson(json, CalendarEvent.class);
            // A null JSON makes fromJson return null, and this call then throws; the catch turns
            // that into a null result, like any parse error.
            event.setEventID(event.getEventID());
            return event;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True when the event found in the calendar still has the reminder idx of the event.
     */
    public static boolean matchesEvent(CalendarEvent event, CalendarEvent found, int idx) {
        // found is wrapped in a one-element list, so eventPartOfList can look for the code of
        // reminder idx among found's codes.
        return eventPartOfList(new ArrayList<>(Collections.singletonList(found)), event.getCode(idx));
    }

    /**
     * A plain notification with the title under the id (the lock screen's "alarm silenced, unlock
     * to go on", which it cancels itself).
     */
    public static void showNotification(Context context, String title, int id) {
        // Posted in the snooze channel with high priority, and removed when tapped.
        notifySnoozeChannel(context, id, new NotificationCompat.Builder(context, SNOOZE_CHANNEL_ID)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title));
    }
}
