package com.prilaNix.calendar_alarm_clock.Processing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prilaNix.calendar_alarm_clock.R;

import logging.ErrorLogger;

import preferences.AlarmStorage;

import persistence.AlarmScheduler;
import persistence.EventCache;

/**
 * When the empty flag is set (true if never written), clears cached events and resets the calendar
 * loader. Alarms are rescheduled afterwards in every case, even if clearing failed.
 */
public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmStorage settings = new AlarmStorage(context);
        boolean emptyFlagSet = settings.getBoolean(context.getString(R.string.emptyFlagTag), true);
        if(emptyFlagSet){
            try {
                EventCache storage = new EventCache(context);
                storage.clear("events");
                CalendarLoader.resetEvents(context);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.getInstance().log(e);
            }
        }

        AlarmScheduler.reschedule(context, 0);
    }
}
