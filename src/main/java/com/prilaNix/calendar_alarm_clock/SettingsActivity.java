/*
 * Hosts the settings screens: onCreate places a SettingsFragment in the settings container. Each
 * preference that names a fragment is opened by onPreferenceStartFragment in the same container
 * and pushed on the back stack, with the title taken from the preference. Up and back restore the
 * main settings title before popping, and finish clears
 * AlarmsOverviewFragment.refreshAtNextResume.
 */
package com.prilaNix.calendar_alarm_clock;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.prilaNix.calendar_alarm_clock.TabLayout.AlarmsOverviewFragment;
import com.prilaNix.calendar_alarm_clock.TabLayout.SettingsFragment;

/*
displays SettingsFragment
 */
public class SettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558433);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(2131952254));
        SettingsFragment fragment = new SettingsFragment();
        getSupportFragmentManager().beginTransaction().
                replace(R.id.settings, fragment).
                commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like back, so the title is reset the same way.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Resets to the main title because a sub-screen may have replaced it.
        setTitle(getString(2131952254));
        super.onBackPressed();
    }

    // opens the fragment belonging to the clicked preference
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        final Bundle args = pref.getExtras();
        // Builds the fragment class the preference names and hands it the preference's extras as
        // arguments.
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), pref.getFragment());
        fragment.setArguments(args);
        // Links the new screen to the calling fragment as its target.
        fragment.setTargetFragment(caller, 0);
        setTitle(pref.getTitle());
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN) // these change how the fragments animate in
                .replace(R.id.settings, fragment)
                .addToBackStack(null)
                .commit();
        return true;
    }

    @Override
    public void finish() {
        // Clears the flag so the overview does not refresh merely because settings were closed.
        AlarmsOverviewFragment.refreshAtNextResume = false;
        super.finish();
    }
}
