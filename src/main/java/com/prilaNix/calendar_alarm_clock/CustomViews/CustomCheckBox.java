/*
 * A check box whose taps never change its own state: the toggle that a click runs is replaced by a
 * call to the single registered listener, which decides and sets the state with setChecked.
 */
package com.prilaNix.calendar_alarm_clock.CustomViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class CustomCheckBox extends AppCompatCheckBox {
    public interface CustomCheckedChangeListener {
        void onConfirmCheckDisable();
    }

    private CustomCheckedChangeListener listener;

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rows are recycled, so a new listener replaces the one of the row's previous item.
     */
    public void addListener(CustomCheckedChangeListener listener) {
        this.listener = listener;
    }

    /**
     * As with CustomSwitch, a tap never flips the state here; the listener asks and calls
     * setChecked itself.
     */
    @Override
    public void toggle() {
        // Without a listener a tap does nothing at all.
        if (listener == null) {
            return;
        }

        listener.onConfirmCheckDisable();
    }
}
