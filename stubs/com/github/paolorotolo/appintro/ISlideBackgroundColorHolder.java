/*
 * Small replacement of AppIntro's ISlideBackgroundColorHolder (no AppIntro with model.SliderPage on AndroidX is
 * served): a slide that gives its own colour and takes the blended colour while the slides are swiped.
 */
package com.github.paolorotolo.appintro;

import androidx.annotation.ColorInt;

public interface ISlideBackgroundColorHolder {

    @ColorInt
    int getDefaultBackgroundColor();

    void setBackgroundColor(@ColorInt int backgroundColor);
}
