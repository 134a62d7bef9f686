/*
 * Small replacement of AppIntro's AppIntroFragment (no AppIntro with model.SliderPage on AndroidX is served): one
 * slide showing the title, image and description of a SliderPage on its background colour.
 */
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.model.SliderPage;
import com.prilaNix.calendar_alarm_clock.R;

public class AppIntroFragment extends Fragment implements ISlideBackgroundColorHolder {
    private static final String ARG_TITLE = "title";
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_DRAWABLE = "drawable";
    private static final String ARG_BG_COLOR = "bg_color";

    /**
     * Only the title, description, image and background colour reach the slide; the SliderPage's
     * title and description colours and typefaces are ignored in this stub, unlike AppIntro, which
     * also passes them to the slide.
     */
    public static AppIntroFragment newInstance(SliderPage sliderPage) {
        AppIntroFragment fragment = new AppIntroFragment();
        Bundle args = new Bundle();
        args.putCharSequence(ARG_TITLE, sliderPage.getTitle());
        args.putCharSequence(ARG_DESCRIPTION, sliderPage.getDescription());
        args.putInt(ARG_DRAWABLE, sliderPage.getImageDrawable());
        args.putInt(ARG_BG_COLOR, sliderPage.getBgColor());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.appintro_fragment, container, false);
        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.appintro_title)).setText(args.getCharSequence(ARG_TITLE));
        ((TextView) view.findViewById(R.id.appintro_description)).setText(args.getCharSequence(ARG_DESCRIPTION));
        // A slide without an image (drawable 0) keeps an empty image view.
        if (args.getInt(ARG_DRAWABLE) != 0) {
            ((ImageView) view.findViewById(R.id.appintro_image)).setImageResource(args.getInt(ARG_DRAWABLE));
        }
        view.setBackgroundColor(args.getInt(ARG_BG_COLOR));
        return view;
    }

    @Override
    public int getDefaultBackgroundColor() {
        return requireArguments().getInt(ARG_BG_COLOR);
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        if (getView() != null) {
            getView().setBackgroundColor(backgroundColor);
        }
    }
}
