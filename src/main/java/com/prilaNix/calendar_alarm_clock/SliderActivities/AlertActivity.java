/*
 * Shows a four-slide battery warning on the AppIntro slider, inside a title-less window that is
 * smaller than the screen and whose done button is restyled as a settings icon. onCreate builds
 * the slides, sizes the window to 60% of the display height and 92% of its width, and clears
 * AlarmsOverviewFragment.refreshAtNextResume. Pressing done opens the system battery optimization
 * settings on Android 6.0 and later, shows a toast, and always closes the activity.
 */
package com.prilaNix.calendar_alarm_clock.SliderActivities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prilaNix.calendar_alarm_clock.R;
import com.prilaNix.calendar_alarm_clock.TabLayout.AlarmsOverviewFragment;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

public class AlertActivity extends AppIntro {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature only works before the content view is set, so both window changes
        // come before super.onCreate, where the AppIntro base builds its layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        showStatusBar(false);

        // All four slides share the alert background color. The first carries the headline, and
        // the next three are numbered steps, each with its own battery image.
        SliderPage sliderPage = new SliderPage();
        sliderPage.setTitle(getString(R.string.alert_0_title));
        sliderPage.setDescription(getString(R.string.alert_0_desrc));
        sliderPage.setImageDrawable(R.drawable.battery_0);
        sliderPage.setBgColor(getResources().getColor(R.color.colorAlert));

        SliderPage sliderPage1 = new SliderPage();
        sliderPage1.setTitle("1.");
        sliderPage1.setDescription(getString(R.string.alert_1_title));
        sliderPage1.setImageDrawable(R.drawable.battery_1);
        sliderPage1.setBgColor(getResources().getColor(R.color.colorAlert));

        SliderPage sliderPage2 = new SliderPage();
        sliderPage2.setTitle("2.");
        sliderPage2.setDescription(getString(R.string.alert_2_title));
        sliderPage2.setImageDrawable(R.drawable.battery_2);
        sliderPage2.setBgColor(getResources().getColor(R.color.colorAlert));

        SliderPage sliderPage3 = new SliderPage();
        sliderPage3.setTitle("3.");
        sliderPage3.setDescription(getString(R.string.alert_3_title));
        sliderPage3.setImageDrawable(R.drawable.battery_3);
        sliderPage3.setBgColor(getResources().getColor(R.color.colorAlert));

        // Slides appear in the order they are added.
        addSlide(AppIntroFragment.newInstance(sliderPage));
        addSlide(AppIntroFragment.newInstance(sliderPage1));
        addSlide(AppIntroFragment.newInstance(sliderPage2));
        addSlide(AppIntroFragment.newInstance(sliderPage3));

        setSwipeLock(false);
        setSeparatorColor(Color.TRANSPARENT);
        showSkipButton(false);
        // The done text is set to empty below, so this icon is all the button shows. It is scaled
        // unevenly, to 39% of its width and 60% of its height.
        doneButton.setBackgroundResource(R.drawable.ic_settings);
        doneButton.setScaleX(0.39f);
        doneButton.setScaleY(0.6f);
        setVibrate(true);
        setVibrateIntensity(30);
        // A touch outside the reduced window finishes the activity without reaching onDonePressed,
        // so the settings screen is not opened.
        setFinishOnTouchOutside(true);
        setDoneText("");

        // The window is a fraction of the display. On a 1080x1920 screen it becomes
        // (int)(1920*.6)=1152 pixels high and (int)(1080*.92)=993 pixels wide.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        double height = displaymetrics.heightPixels;
        double width = displaymetrics.widthPixels;
        WindowManager.LayoutParams params = this.getWindow().getAttributes();

        params.height = (int)(height * .6);
        params.width = (int)(width * .92);
        this.getWindow().setAttributes(params);
        AlarmsOverviewFragment.refreshAtNextResume = false;
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // finish is called on every API level. Below Android 6.0, done therefore only closes the
        // alert.
        super.onDonePressed(currentFragment);
        // Open the battery optimization settings
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS exists only from API 23, which is why
            // the version check guards it.
            Intent btnIntent = new Intent();
            btnIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(btnIntent);
            Toast.makeText(this,getString(R.string.main_battery_alert_toast), Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
