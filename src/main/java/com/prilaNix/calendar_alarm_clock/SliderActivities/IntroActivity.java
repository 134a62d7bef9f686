/*
 * Runs a five-slide onboarding screen built on the AppIntro library, then hands over to
 * MainActivity. onCreate marks the intro as seen in the Tray preference store and builds each
 * slide from string, drawable and colour resources. It then ties the calendar read and write
 * permission request to the last slide and configures the pager. When the user leaves through Done
 * or Skip, MainActivity is started with a first_launch flag and this activity finishes, so Back
 * does not return to the intro.
 */
package com.prilaNix.calendar_alarm_clock.SliderActivities;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.R;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

import net.grandcentrix.tray.AppPreferences;

public class IntroActivity extends AppIntro {

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        AppPreferences prefs = new AppPreferences(this);
        // The flag is written as soon as the intro opens, not when Done is pressed, so the stored
        // value is already false even if the user leaves before the last slide.
        prefs.put("first", false);


        showStatusBar(false);

        SliderPage sliderPage1 = new SliderPage();
        sliderPage1.setTitle(getString(R.string.intro_opening_title));
        sliderPage1.setDescription(getString(R.string.intro_opening_descr));
        sliderPage1.setImageDrawable(R.drawable.ic_2);
        sliderPage1.setBgColor(Color.parseColor("#4E6BA3"));

        SliderPage sliderPage2 = new SliderPage();
        sliderPage2.setTitle(getString(R.string.intro_first_title));
        sliderPage2.setDescription(getString(R.string.intro_first_descr));
        sliderPage2.setImageDrawable(R.drawable.ic_app);
        sliderPage2.setBgColor(Color.parseColor("#a35f5f"));


        SliderPage sliderPageB1 = new SliderPage();
        sliderPageB1.setTitle(getString(R.string.intro_event_title));
        sliderPageB1.setDescription(getString(R.string.intro_events_descr));
        sliderPageB1.setImageDrawable(R.drawable.events_intro);
        sliderPageB1.setBgColor(Color.parseColor("#5fa37b"));

        SliderPage sliderPageC1 = new SliderPage();
        sliderPageC1.setTitle(getString(R.string.intro_add_title));
        sliderPageC1.setDescription(getString(R.string.intro_add_descr));


        sliderPageC1.setImageDrawable(R.drawable.add_intro);

        sliderPageC1.setBgColor(Color.parseColor("#a3905f"));

        SliderPage sliderPageD1 = new SliderPage();
        sliderPageD1.setTitle(getString(R.string.intro_change_title));
        sliderPageD1.setDescription(getString(R.string.intro_change_descr));

        sliderPageD1.setImageDrawable(R.drawable.theme_intro);
        sliderPageD1.setBgColor(Color.parseColor("#5fa2a3"));

        SliderPage sliderPageE1 = new SliderPage();
        sliderPageE1.setTitle(getString(R.string.intro_last_title));
        sliderPageE1.setDescription(getString(R.string.intro_last_descr));
        sliderPageE1.setBgColor(Color.parseColor("#A35F7F"));

        // The order of the addSlide calls is the order on screen, and askForPermissions below
        // counts slides in this same order.
        addSlide(AppIntroFragment.newInstance(sliderPage1));
        addSlide(AppIntroFragment.newInstance(sliderPageB1));
        addSlide(AppIntroFragment.newInstance(sliderPageC1));
        addSlide(AppIntroFragment.newInstance(sliderPageD1));
        addSlide(AppIntroFragment.newInstance(sliderPageE1));


        String permissions[] = new String[]{
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR
        };

        // The second argument is the slide number, counted from 1, at which AppIntro asks for the
        // permissions. Here 5 is the last of the five slides added above, so adding or removing
        // slides means updating this number.
        askForPermissions(permissions, 5);

        setSwipeLock(false);

        // With Skip hidden, Done on the last slide is the way the user reaches MainActivity.
        showSkipButton(false);
        setColorTransitionsEnabled(true);
        setVibrate(true);
        setVibrateIntensity(30);

    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Do something when users tap on Skip button.

        Intent intent = new Intent(this, MainActivity.class);
        // Both exit paths pass first_launch as true, and finish removes the intro from the back
        // stack.
        intent.putExtra("first_launch", true);
        startActivity(intent);
        finish();

    }


    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Do something when users tap on Done button.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("first_launch", true);
        startActivity(intent);

        finish();

    }


    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
