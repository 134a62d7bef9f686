/*
 * Holds a start and an end time of day as four ints, turns them into LocalTime on each read and
 * back into ints on each write, and gives the minutes between them.
 */
package com.prilaNix.calendar_alarm_clock.Alarm;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalTime;

/**
 * The time range of a range alarm (the range tab of EditAlarm). Kept as plain hour and minute
 * fields, so Gson stores it inside the AlarmEvent JSON.
 */
public class RepeatInterval implements Serializable {
    /**
     * New intervals run from 07:00 to 08:00, a 60-minute range.
     */
    private int startHour = 7;
    private int startMinute = 0;
    private int endHour = 8;
    private int endMinute = 0;

    public RepeatInterval() {
    }

    public LocalTime getStartTime() {
        return LocalTime.of(startHour, startMinute);
    }

    public LocalTime getEndTime() {
        return LocalTime.of(endHour, endMinute);
    }

    /**
     * Only hour and minute are kept; the seconds and nanoseconds of the given time are dropped.
     */
    public void setStartTime(LocalTime time) {
        startHour = time.getHour();
        startMinute = time.getMinute();
    }

    public void setEndTime(LocalTime time) {
        endHour = time.getHour();
        endMinute = time.getMinute();
    }

    /**
     * Minutes from the start time to the end time, e.g. 07:00 to 08:00 gives 60.
     */
    public int getDuration() {
        // Duration.between works within one day, so an end before the start gives a negative
        // count, e.g. 08:00 to 07:30 gives -30.
        return (int) Duration.between(getStartTime(), getEndTime()).toMinutes();
    }
}
