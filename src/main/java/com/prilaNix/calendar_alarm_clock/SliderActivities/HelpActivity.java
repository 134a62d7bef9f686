/*
 * Shows a seven-slide help tour on the AppIntro slider, with a status bar, color transitions
 * between slides and an up arrow in the action bar. Opening it stores first=false in the tray
 * AppPreferences. Back, up, skip and done all end in the overridden finish, which clears
 * AlarmsOverviewFragment.refreshAtNextResume before closing. Back and up also call
 * MainActivity.adAction first, while skip and done do not.
 */
package com.prilaNix.calendar_alarm_clock.SliderActivities;

import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.R;
import com.prilaNix.calendar_alarm_clock.TabLayout.AlarmsOverviewFragment;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

import net.grandcentrix.tray.AppPreferences;

public class HelpActivity extends AppIntro {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // first start false
        AppPreferences appPreferences = new AppPreferences(this);
        // Written every time the tour opens, so after any visit the first flag reads false.
        appPreferences.put("first", false);

        showStatusBar(true);

        // The variable numbers do not follow display order. The addSlide calls below decide the
        // order.
        SliderPage sliderPage = new SliderPage();
        sliderPage.setTitle(getString(R.string.intro_first_title));
        sliderPage.setDescription(getString(R.string.intro_first_descr));
        sliderPage.setImageDrawable(R.drawable.ic_app);
        sliderPage.setBgColor(getResources().getColor(R.color.colorPrimaryDarkSlide));

        SliderPage sliderPage1 = new SliderPage();
        sliderPage1.setTitle(getString(R.string.intro_add_title));
        sliderPage1.setDescription(getString(R.string.intro_add_descr));
        sliderPage1.setImageDrawable(R.drawable.add_intro);
        sliderPage1.setBgColor(getResources().getColor(R.color.colorPrimaryDarkSlide));

        SliderPage sliderPage7 = new SliderPage();
        sliderPage7.setTitle(getString(R.string.help_reminder_title));
        sliderPage7.setDescription(getString(R.string.help_reminder_descr));
        sliderPage7.setImageDrawable(R.drawable.help_reminder);
        sliderPage7.setBgColor(getResources().getColor(R.color.colorPrimaryDarkSlide));

        SliderPage sliderPage3 = new SliderPage();
        sliderPage3.setTitle(getString(R.string.intro_event_title));
        sliderPage3.setDescription(getString(R.string.intro_events_descr));
        sliderPage3.setImageDrawable(R.drawable.events_intro);
        sliderPage3.setBgColor(getResources().getColor(R.color.colorPrimaryDarkSlide));

        SliderPage sliderPage6 = new SliderPage();
        sliderPage6.setTitle(getString(R.string.help_onOff_title));
        sliderPage6.setDescription(getString(R.string.help_onOff_descr));
        sliderPage6.setImageDrawable(R.drawable.intro_on_off);
        sliderPage6.setBgColor(getResources().getColor(R.color.colorPrimaryDarkSlide));

        SliderPage sliderPage5 = new SliderPage();
        sliderPage5.setTitle(getString(R.string.intro_change_title));
        sliderPage5.setDescription(getString(R.string.intro_change_descr));
        sliderPage5.setImageDrawable(R.drawable.theme_intro);
        sliderPage5.setBgColor(getResources().getColor(R.color.colorPrimaryDarkSlide));

        SliderPage sliderPage8 = new SliderPage();
        sliderPage8.setTitle(getString(R.string.help_alarm_title));
        sliderPage8.setDescription(getString(R.string.help_alarm_descr));
        sliderPage8.setImageDrawable(R.drawable.test_alarm);
        sliderPage8.setBgColor(getResources().getColor(R.color.colorPrimaryDarkSlide));

        // The resulting order is intro_first, intro_add, help_reminder, intro_event, intro_change,
        // help_alarm, help_onOff. sliderPage6 is built fifth but added last.
        addSlide(AppIntroFragment.newInstance(sliderPage));
        addSlide(AppIntroFragment.newInstance(sliderPage1));
        addSlide(AppIntroFragment.newInstance(sliderPage7));
        addSlide(AppIntroFragment.newInstance(sliderPage3));
        addSlide(AppIntroFragment.newInstance(sliderPage5));
        addSlide(AppIntroFragment.newInstance(sliderPage8));
        addSlide(AppIntroFragment.newInstance(sliderPage6));
        setSwipeLock(false);
        setSeparatorColor(Color.TRANSPARENT);

        showSkipButton(false);
        // Transitions blend between the bgColor of neighboring slides. All seven use
        // colorPrimaryDarkSlide, so the blend shows no visible change.
        setColorTransitionsEnabled(true);
        setDoneText(getString(R.string.help_done_txt));
        setVibrate(true);
        setVibrateIntensity(30);
        // The up arrow enabled here is handled by onSupportNavigateUp below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called. Back runs the ad action and closes the tour from any
        // slide, instead of stepping to the previous one.
        MainActivity.adAction();
        finish();
    }
    @Override
    public boolean onSupportNavigateUp() {
        MainActivity.adAction();
        finish();
        // Returning true tells the framework that the up navigation was handled.
        return true;
    }
    @Override
    public void onSkipPressed(Fragment currentFragment) {
        finish();
    }
    @Override
    public void onDonePressed(Fragment currentFragment) {
        // Unlike back and up, done closes without the ad action.
        super.onDonePressed(currentFragment);
        finish();

    }
    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
    @Override
    public void finish() {
        // The static flag is cleared before the base finish runs, whichever of the four handlers
        // led here.
        AlarmsOverviewFragment.refreshAtNextResume = false;
        super.finish();
    }
}
