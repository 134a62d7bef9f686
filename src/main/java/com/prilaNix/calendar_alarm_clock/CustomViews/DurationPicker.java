/*
 * A NumberPicker whose positions 0 to minList.length - 1 stand for the entries of minList, each
 * labelled with its short text. Reads and writes go through minutes, which getMinutes and
 * setMinutes map to and from the position, and every scroll reports the new minutes to the one
 * listener.
 */
package com.prilaNix.calendar_alarm_clock.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.prilaNix.calendar_alarm_clock.EditDialogViewPager;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;

/**
 * Picker over fixed durations (1 minute to 3 weeks); the value is the index into minList, the
 * labels are the durations as text.
 */
public class DurationPicker extends NumberPicker {
    private static final int[] minList = EditDialogViewPager.minList;

    public interface ChangeListener {
        void onScrollChanged(int minutes);
    }

    private ChangeListener listener;

    public DurationPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        String[] labels = new String[minList.length];
        for (int i = 0; i < labels.length; i++) {
            // Labels follow minList order, so position i shows minList[i].
            labels[i] = Tools.getMinutesStringShortNoWeeks(minList[i], context);
        }
        setMinValue(0);
        setMaxValue(labels.length - 1);
        setDisplayedValues(labels);
        // Comes after setMaxValue, which recomputes the wrapping, so the wheel stops at the first
        // and last duration.
        setWrapSelectorWheel(false);
        // Blocks focus on the picker's inner text field, so the value can only be scrolled, not
        // typed.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setOnValueChangedListener((picker, oldVal, newVal) -> {
            if (listener != null) {
                listener.onScrollChanged(getMinutes());
            }
        });
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public int getMinutes() {
        return minList[getValue()];
    }

    /**
     * Selects the step nearest to the given minutes; on a tie the shorter one.
     */
    public void setMinutes(int minutes) {
        int best = 0;
        for (int i = 1; i < minList.length; i++) {
            // Strict less-than keeps the earlier index when two steps are equally far, e.g. with
            // steps 60 and 120 in that order, 90 minutes selects 60.
            if (Math.abs(minList[i] - minutes) < Math.abs(minList[best] - minutes)) {
                best = i;
            }
        }
        setValue(best);
    }
}
