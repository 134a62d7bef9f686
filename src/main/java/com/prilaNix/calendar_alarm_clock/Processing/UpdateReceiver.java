/*
 * Rebuilds alarm state when the broadcast arrives. If the empty flag is set (it defaults to true),
 * cached calendar events are cleared. Then every alarm is rescheduled through Tools, and work
 * named "events" is enqueued through WorkerHelper.
 */
package com.prilaNix.calendar_alarm_clock.Processing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prilaNix.calendar_alarm_clock.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.grandcentrix.tray.AppPreferences;

import scheduling.WorkerHelper;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences settings = new AppPreferences(context);
        boolean emptyFlagSet = settings.getBoolean(context.getString(R.string.emptyFlagTag), true);
        if(emptyFlagSet){
            try {
                TinyDB storage = new TinyDB(context);
                storage.remove("events");
                CalendarService.resetEvents(context);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        Tools.rescheduleAll(context);
        new WorkerHelper(context).enqueue("events");
    }
}
