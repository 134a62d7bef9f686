/*
 * A switch that does not flip itself when toggled. Each toggle goes to a listener together with
 * the position bound by setListener, and the listener decides the checked state.
 */
package com.prilaNix.calendar_alarm_clock.CustomViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

public class CustomSwitch extends SwitchCompat {
    public interface ToggleListener {
        void onToggle(int position, CustomSwitch cSwitch);
    }


    public ToggleListener listener;
    /**
     * Stays -1 until setListener binds a position.
     */
    public int position = -1;

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(ToggleListener listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void toggle() {
        // With no listener a toggle does nothing, because super is never called.
        if (listener == null) {
            return;
        }

        listener.onToggle(position, this);
    }
}
