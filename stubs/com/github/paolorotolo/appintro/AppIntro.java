/*
 * Small working replacement of AppIntro's AppIntro activity (no AppIntro with model.SliderPage on AndroidX is
 * served), with only the members the slide screens call: the added slides in a ViewPager, skip, next and done
 * buttons (doneButton is for the subclasses), a colour per slide blended while swiping, a swipe lock, a status bar
 * switch, a separator colour, a done text, a short vibration on button taps, and a permission request when a given
 * slide is reached. Subclasses override onSkipPressed, onDonePressed and onSlideChanged and call super.
 */
package com.github.paolorotolo.appintro;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prilaNix.calendar_alarm_clock.R;

import java.util.ArrayList;
import java.util.List;

/**
 * No page indicator dots are drawn here, unlike the library's AppIntro, which shows a dot
 * indicator under the slides by default.
 */
public class AppIntro extends AppCompatActivity {
    private static final int PERMISSIONS_REQUEST = 1;

    protected Button doneButton;
    private Button skipButton;
    private Button nextButton;
    private View doneContainer;
    private View separator;
    private View root;
    private SlidePager pager;
    private FragmentPagerAdapter adapter;
    private final List<Fragment> slides = new ArrayList<>();
    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    // slide number (1-based) -> permissions asked when that slide is reached
    private final SparseArray<String[]> permissionsBySlide = new SparseArray<>();
    private int currentPosition = 0;
    private boolean showSkip = true;
    private boolean colorTransitionsEnabled = false;
    private boolean vibrate = false;
    // length of the tap vibration in milliseconds
    private int vibrateIntensity = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appintro_layout);
        root = findViewById(R.id.appintro_root);
        pager = findViewById(R.id.appintro_pager);
        separator = findViewById(R.id.appintro_separator);
        skipButton = findViewById(R.id.appintro_skip);
        nextButton = findViewById(R.id.appintro_next);
        doneContainer = findViewById(R.id.appintro_done_container);
        doneButton = findViewById(R.id.appintro_done);

        adapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // After a re-creation the pager shows the restored fragments, not the newly added ones
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                slides.set(position, fragment);
                return fragment;
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                int color = slideColor(position);
                if (colorTransitionsEnabled) {
                    if (position + 1 < slides.size()) {
                        color = (Integer) argbEvaluator.evaluate(positionOffset, color, slideColor(position + 1));
                        setSlideColor(position + 1, color);
                    }
                    setSlideColor(position, color);
                }
                root.setBackgroundColor(color);
            }

            @Override
            public void onPageSelected(int position) {
                Fragment oldFragment = currentPosition < slides.size() ? slides.get(currentPosition) : null;
                currentPosition = position;
                updateButtons();
                String[] permissions = permissionsBySlide.get(position + 1);
                if (permissions != null) {
                    permissionsBySlide.remove(position + 1);
                    ActivityCompat.requestPermissions(AppIntro.this, permissions, PERMISSIONS_REQUEST);
                }
                onSlideChanged(oldFragment, slides.get(position));
            }
        });

        skipButton.setOnClickListener(v -> {
            vibrateOnTap();
            onSkipPressed(slides.get(pager.getCurrentItem()));
        });
        nextButton.setOnClickListener(v -> {
            vibrateOnTap();
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        });
        doneButton.setOnClickListener(v -> {
            vibrateOnTap();
            onDonePressed(slides.get(pager.getCurrentItem()));
        });
        updateButtons();
    }

    public void addSlide(@NonNull Fragment fragment) {
        slides.add(fragment);
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    public void askForPermissions(String[] permissions, int slideNumber) {
        permissionsBySlide.put(slideNumber, permissions);
    }

    public void showStatusBar(boolean show) {
        if (show) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void setSwipeLock(boolean lock) {
        pager.locked = lock;
    }

    public void showSkipButton(boolean show) {
        showSkip = show;
        updateButtons();
    }

    public void setColorTransitionsEnabled(boolean enabled) {
        colorTransitionsEnabled = enabled;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public void setVibrateIntensity(int intensity) {
        vibrateIntensity = intensity;
    }

    public void setSeparatorColor(@ColorInt int color) {
        separator.setBackgroundColor(color);
    }

    public void setDoneText(@Nullable CharSequence text) {
        doneButton.setText(text);
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }

    // Next on every slide but the last, Done on the last; doneButton's own visibility is left to the subclass.
    private void updateButtons() {
        boolean last = pager.getCurrentItem() >= slides.size() - 1;
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneContainer.setVisibility(last ? View.VISIBLE : View.GONE);
        skipButton.setVisibility(showSkip && !last ? View.VISIBLE : View.INVISIBLE);
    }

    private int slideColor(int position) {
        Fragment fragment = slides.get(position);
        return fragment instanceof ISlideBackgroundColorHolder
                ? ((ISlideBackgroundColorHolder) fragment).getDefaultBackgroundColor() : Color.TRANSPARENT;
    }

    private void setSlideColor(int position, @ColorInt int color) {
        Fragment fragment = slides.get(position);
        if (fragment instanceof ISlideBackgroundColorHolder) {
            ((ISlideBackgroundColorHolder) fragment).setBackgroundColor(color);
        }
    }

    private void vibrateOnTap() {
        if (vibrate) {
            Vibrator vibrator = getSystemService(Vibrator.class);
            if (vibrator != null) {
                vibrator.vibrate(VibrationEffect.createOneShot(vibrateIntensity, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }
    }

    /** The slide pager; while locked, swiping does not change the slide (the buttons still do). */
    public static class SlidePager extends ViewPager {
        boolean locked = false;

        public SlidePager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return !locked && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return !locked && super.onTouchEvent(ev);
        }
    }
}
