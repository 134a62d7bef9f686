/*
 * Shows a single-line summary of which of its items are checked and, on click, a dialog with a
 * check box per item. The checked states live in selected, and the dialog edits a copy, so only OK
 * writes them back, refreshes the summary and hands the listener a further copy. setItems must run
 * before setSelected or a click, since both read items.
 */
package com.prilaNix.calendar_alarm_clock.CustomViews;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.List;

/**
 * Spinner whose click opens a multi-choice list of its items; OK reports the checked states to
 * the listener, cancel keeps the states from before the dialog.
 */
public class MultiSpinner extends AppCompatSpinner {
    public interface MultiSpinnerListener {
        void onDoneSelecting(boolean[] selected);
    }

    private List<String> items;
    private boolean[] selected;
    private String allText;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context) {
        super(context);
    }

    /**
     * allSelected is the starting state of every item.
     */
    public void setItems(List<String> items, String allText, MultiSpinnerListener listener, boolean allSelected) {
        this.items = items;
        this.allText = allText;
        this.listener = listener;
        // One flag per item, all set to allSelected; any earlier selection is discarded.
        selected = new boolean[items.size()];
        java.util.Arrays.fill(selected, allSelected);
        showText();
    }

    public void setSelected(boolean[] selected) {
        // Copied, so later changes to the caller's array do not reach the spinner; it needs at
        // least one entry per item.
        this.selected = selected.clone();
        showText();
    }

    @Override
    public boolean performClick() {
        // The dialog's check boxes write into this copy, so cancelling or dismissing leaves
        // selected as it was.
        final boolean[] checked = selected.clone();
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new CharSequence[0]), checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    selected = checked;
                    showText();
                    // The listener gets its own copy and cannot change the stored states.
                    listener.onDoneSelecting(selected.clone());
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
        // Returning true without calling super keeps the spinner's own dropdown from opening.
        return true;
    }

    /**
     * The spinner shows the checked items, or allText when all are checked.
     */
    private void showText() {
        StringBuilder text = new StringBuilder();
        boolean all = true;
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                // The separator goes before every item but the first, e.g. checked A and C give
                // "A, C".
                text.append(text.length() > 0 ? ", " : "").append(items.get(i));
            } else {
                all = false;
            }
        }
        // The adapter holds just the summary string; with no items, all stays true and allText is
        // shown.
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{all ? allText : text.toString()}));
    }
}
