/*
 * Handles the scheduled alarm broadcast and decides whether to start ForegroundNotificationService
 * for the event. It returns early when the "is_active" preference is off or when do-not-disturb
 * checking is enabled and zen mode is on. Snoozed alarms, and alarms without calendar read
 * permission, start at once; otherwise the calendar is read again and the alarm starts only if the
 * event's reminder is still listed and still active.
 */
package com.prilaNix.calendar_alarm_clock.Alarm_Clock;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarService;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.ArrayList;

import net.grandcentrix.tray.AppPreferences;

public class AlarmReceiver extends BroadcastReceiver {

	// broadcast identification
	public static final String ACTION_ALARM_RECEIVER = "alarmclock";


	@Override
	public void onReceive(Context context, Intent intent) {
		AppPreferences appPreferences = new AppPreferences(context);

		if (!appPreferences.getBoolean("is_active", true)) {
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean dnd = false;
		// The check runs only when "dnd_mode" is on, its default; a nonzero zen_mode means
		// do-not-disturb is active, and a missing setting counts as off.
		if(prefs.getBoolean("dnd_mode", true)) {
			try {
				dnd = Settings.Global.getInt(context.getContentResolver(), "zen_mode") != 0;
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
		if (dnd) {
			return;
		}
		Bundle bundle = intent.getExtras();
		// getting event and index from intent
		String event = null;
		if(bundle != null)
			event = bundle.getString("event");

		int index = 0;
		if(bundle != null)
			index = bundle.getInt("index", 0);
		// The raw index, still negative for a snooze, is what the service receives, while index is
		// decoded for the checks here.
		final int extraIndex = index;
		boolean snoozed = false;
		// a negative index marks a snoozed alarm
		if (index < 0) {
			snoozed = true;
			index = -(index + 1);
		}
		final int remInd = index;
		try {
			// A malformed or missing event JSON lands in the catch below and is reported rather
			// than crashing the receiver.
			final CalendarEvent ce = (new Gson()).fromJson(event, CalendarEvent.class);


			Intent myIntent = new Intent(context, ForegroundNotificationService.class);
			myIntent.putExtra("event", event);
			myIntent.putExtra("index", extraIndex);
			//if permission to read calendar is not granted or the alarm is snoozed --> start directly
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED || snoozed) {
				startAlarm(context, myIntent, ce, index);
			}
			else {
				CalendarService.readCalendar(context, 5, 0, true, 0L, new CalendarService.RefreshCalendarListener() {
					@Override
					public void OnRefreshFinish(ArrayList<CalendarEvent> events, boolean forwardThread) {
						// The alarm starts only if the reminder's code is still among the
						// refreshed events and the event reports this reminder as active.
						if (Tools.eventPartOfList(events, ce.getCode(remInd)) && ce.active(context, remInd)) {
							startAlarm(context, myIntent, ce, remInd);
						}
					}

					@Override
					public void OnNewEventAdded(ArrayList<CalendarEvent> events) {
					}
				});
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}


	}
	/**
	 * Only the intent is used; a foreground-service start is needed because the service is
	 * launched from a broadcast.
	 */
	private void startAlarm(Context context, Intent intent, CalendarEvent event, int index) {
		ContextCompat.startForegroundService(context, intent);
	}
}
