/*
 * Forwards each broadcast to RefreshEventsReceiver as an explicit intent without an action, only
 * while MainActivity.instance() returns null.
 */
package com.prilaNix.calendar_alarm_clock.Processing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prilaNix.calendar_alarm_clock.MainActivity;

public class CatchChangesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent intent)
    {
        if(MainActivity.instance()==null) {
            Intent refreshIntent = new Intent(c, RefreshEventsReceiver.class);
            c.sendBroadcast(refreshIntent);
        }
    }

}
