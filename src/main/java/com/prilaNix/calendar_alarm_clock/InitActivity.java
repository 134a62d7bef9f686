package com.prilaNix.calendar_alarm_clock;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import g.f_2;

public class InitActivity extends Application {

    public void onCreate() {
        super.onCreate();

        //switch to night mode if the user selected the dark theme
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);
        boolean darkMode = pref.getBoolean("dark_mode", true);
        if (darkMode) {
            f_2.O(2);
        }
    }
}
