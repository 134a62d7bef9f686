package com.prilaNix.calendar_alarm_clock;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Configuration;

public class InitActivity extends Application implements Configuration.Provider {

    public void onCreate() {
        super.onCreate();

        //switch to night mode if the user selected the dark theme
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);
        boolean darkMode = pref.getBoolean("darkmode", true);
        if (darkMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
    }

    // WorkManager starts on first use with this configuration (the libraries' manifests, whose
    // provider would start it, are not merged).
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
