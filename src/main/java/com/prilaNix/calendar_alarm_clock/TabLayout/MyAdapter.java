/*
 * Supplies the pages of the main tab pager: position 0 builds a new AlarmsOverviewFragment and
 * position 1 a new SettingsFragment, while the page count is the totalTabs value given to the
 * constructor.
 */
package com.prilaNix.calendar_alarm_clock.TabLayout;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/** Pager adapter providing the alarm overview and settings tabs. */

public class MyAdapter extends FragmentPagerAdapter {
    int totalTabs;
    private Context myContext;

    public MyAdapter(Context context, FragmentManager fm, int totalTabs) {
        super(fm);
        myContext = context;
        this.totalTabs = totalTabs;
    }


    @Override
    public Fragment getItem(int position) {
        // Only positions 0 and 1 have a page, so totalTabs must be at most 2 for every position to
        // get a fragment.
        switch (position) {
            case 0:
                return new AlarmsOverviewFragment();

            case 1:
                return new SettingsFragment();

            default:
                return null;
        }

    }


    @Override
    public int getCount() {
        return totalTabs;
    }

}
