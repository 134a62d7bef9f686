/*
 * Finds the first stored event whose reminder begin lies after the current time, reading the whole
 * "events" list from TinyDB on every call.
 */
package alarm;

import android.content.Context;

import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.TinyDB;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The next upcoming event, for the waiting view of the alarm screen.
 */
public class ActiveEventProvider {

    /**
     * The stored "events" list is kept in time order, so the first one that begins after now is
     * the next event. Null when there is none.
     */
    public static CalendarEvent getNextEvent(Context context) {
        ArrayList<Object> events = new TinyDB(context).getListObject("events", CalendarEvent.class);
        long now = Calendar.getInstance().getTimeInMillis();
        for (Object o : events) {
            CalendarEvent event = (CalendarEvent) o;
            // Strictly later than now, so an event beginning at this very millisecond is passed
            // over; with an empty or fully past list the loop ends and null is returned.
            if (event.getReminderBeginMillis() > now) return event;
        }
        return null;
    }
}
