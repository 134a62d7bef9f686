/*
 * Shows a pager of three image slides followed by a FragmentPro page, using AppIntro. The Done
 * button is hidden, unbound and given empty text, and Skip is hidden too. This leaves the action
 * bar Up arrow and the Back key as the ways out. Both of those call MainActivity.adAction before
 * finishing, so that call runs on either path.
 */
package com.prilaNix.calendar_alarm_clock.SliderActivities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.R;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

public class ProActivity extends AppIntro{
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);


            showStatusBar(true);


            SliderPage sliderPage1 = new SliderPage();
            sliderPage1.setTitle(getString(R.string.pro_opening_title));
            sliderPage1.setDescription(getString(R.string.pro_opening_descr));
            sliderPage1.setImageDrawable(R.drawable.no_ads);
            // The three image slides share one background colour resource.
            sliderPage1.setBgColor(getResources().getColor(R.color.colorPrimaryDarkSlide));

            SliderPage  sliderPage2 = new SliderPage();
            sliderPage2.setTitle(getString(R.string.pro_first_title));
            sliderPage2.setDescription(getString(R.string.pro_first_descr));
            sliderPage2.setImageDrawable(R.drawable.pro_back);
            sliderPage2.setBgColor(getResources().getColor(R.color.colorPrimaryDarkSlide));

            SliderPage  sliderPage3 = new SliderPage();
            sliderPage3.setTitle(getString(R.string.pro_events_title));
            sliderPage3.setDescription(getString(R.string.pro_events_descr));
            sliderPage3.setImageDrawable(R.drawable.support);
            sliderPage3.setBgColor(getResources().getColor(R.color.colorPrimaryDarkSlide));


            addSlide(AppIntroFragment.newInstance(sliderPage1));
            addSlide(AppIntroFragment.newInstance(sliderPage2));
            addSlide(AppIntroFragment.newInstance(sliderPage3));

            // FragmentPro is created with two null arguments and becomes the fourth and last page.
            Fragment frag = FragmentPro.newInstance(null, null);

            addSlide(frag);



            setSwipeLock(false);

            // Removing the listener, hiding the button and clearing its text together keep the
            // last page from being finished through Done.
            super.doneButton.setOnClickListener(null);
            setSeparatorColor(Color.TRANSPARENT);
            showSkipButton(false);
            setColorTransitionsEnabled(true);
            super.doneButton.setVisibility(View.GONE);
            setDoneText("");
            setVibrate(true);
            setVibrateIntensity(30);

            // The Up arrow enabled here is handled by onSupportNavigateUp below.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        }

       @Override
       public boolean onSupportNavigateUp(){
            // adAction runs before finish, as in onBackPressed, so Up and Back behave the same.
            MainActivity.adAction();
            finish();
            return true;
       }

       @Override
        public void onBackPressed(){
            // super.onBackPressed is not called; finish closes the activity directly after
            // adAction.
            MainActivity.adAction();
           finish();
       }

        @Override
        public void onSkipPressed(Fragment currentFragment) {
            // Do something when users tap on Skip button.
            finish();
        }

        @Override
        public void onDonePressed(Fragment currentFragment) {
            super.onDonePressed(currentFragment);
            // Do something when users tap on Done button.
            finish();

        }

        @Override
        public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
            super.onSlideChanged(oldFragment, newFragment);
        }
}
