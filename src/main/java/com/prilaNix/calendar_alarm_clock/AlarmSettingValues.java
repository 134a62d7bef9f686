/*
 * Holds one alarm's settings, seeded from the app's default shared preferences, and tracks whether
 * they were changed afterwards. The constructor fills duration, song, volume and vibrate, leaving
 * the other fields false or zero. Every setter except setCalendarGlobal also sets the written
 * flag, which wasWritten and wasReseted read.
 */
package com.prilaNix.calendar_alarm_clock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AlarmSettingValues {
    private boolean calendarGlobal;
    private int durationSeconds;
    private String song = null;
    private int volume;
    private boolean vibrate;
    private int dismissMethod;
    private boolean muted;
    private int alarmDays;

    /**
     * written turns true on the first setter call other than setCalendarGlobal and is never set
     * back to false.
     */
    private boolean written = false;
    private boolean reset = false;

    public AlarmSettingValues(Context context, boolean reset) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int duration;
        try{
            // The duration is stored as a string and parsed here; a non-numeric value such as
            // "abc", or a non-string entry, throws and falls back to 10.
            duration = Integer.parseInt(sharedPreferences.getString("wake_duration", "10"));
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            duration = 10;
        }
        durationSeconds = duration;
        song = Tools.getAlarmUri(context).toString();
        volume = sharedPreferences.getInt("volume", 50);
        vibrate = sharedPreferences.getBoolean("vibrate", true);

        // reset only affects wasReseted; the same stored values are loaded either way.
        this.reset = reset;
    }

    public boolean isCalendarGlobal() {
        return calendarGlobal;
    }

    /**
     * Unlike the other setters, this one leaves written unchanged, so changing only this flag
     * keeps wasWritten false.
     */
    public void setCalendarGlobal(boolean calendarGlobal) {
        this.calendarGlobal = calendarGlobal;
    }

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
        this.written = true;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
        this.written = true;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
        this.written = true;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = durationSeconds;
        this.written = true;
    }

    public int getDismissMethod() {
        return dismissMethod;
    }

    public void setDismissMethod(int dismissMethod) {
        this.dismissMethod = dismissMethod;
        this.written = true;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        this.written = true;
    }

    public int getAlarmDays() {
        return alarmDays;
    }

    public void setAlarmDays(int alarmDays) {
        this.alarmDays = alarmDays;
        this.written = true;
    }

    public boolean wasWritten() {
        return written;
    }

    /**
     * Example: built with reset true and then only setCalendarGlobal(true) called, this returns
     * true; a later setVolume(70) makes it false.
     */
    public boolean wasReseted(){
        return !written && reset;
    }
}
