package com.prilaNix.calendar_alarm_clock;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.prilaNix.calendar_alarm_clock.TabLayout.SettingsFragment;

/*
displays SettingsFragment
 */
public class SettingsActivity extends g.c_2 implements androidx.preference.c_2.d_2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558433);
        getSupportActionBar().r(true);
        setTitle(getString(2131952254));
        SettingsFragment fragment = new SettingsFragment();
        getSupportFragmentManager().p().
                q(R.id.settings, fragment).
                i();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through onBackPressed so that the title reset and the back-stack pop
        // happen in one place.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Restores the title set in onCreate before popping, because opening a sub-screen replaced
        // it with that preference's title.
        setTitle(getString(2131952254));
        super.onBackPressed();
    }

    // opens the fragment belonging to the clicked preference
    @Override
    public boolean f(androidx.preference.c_2 caller, Preference pref) {
        final Bundle args = pref.n();
        final Fragment fragment = getSupportFragmentManager().t0().instantiate(getClassLoader(), pref.p());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        setTitle(pref.F());
        getSupportFragmentManager().p()
                .w(4097) // these change how the fragments animate in
                .q(R.id.settings, fragment)
                .g(null)
                .i();
        return true;
    }

    @Override
    public void finish() {
        MainActivity.a0 = false;
        super.finish();
    }
}
