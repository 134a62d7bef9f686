/*
 * Handles the negative button of the delete question that EditDialog shows. For a recurring event
 * it cancels only the chosen occurrence by inserting a canceled exception row into the calendar
 * provider, then asks the main screen to refresh.
 */
package com.prilaNix.calendar_alarm_clock;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.CalendarContract;

class EditDialogCancelOccurrenceListener implements DialogInterface.OnClickListener {

    private EditDialog dialog;
    private boolean recurring;

    EditDialogCancelOccurrenceListener (EditDialog editDialog, boolean isRecurring) {
        super();
        dialog = editDialog;
        recurring = isRecurring;
    }

    /**
     * For a non-recurring event this button means no, so nothing is written and the question just
     * closes.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Change the status of the selected occurrence to canceled
        if (recurring) {
            ContentResolver cr = this.dialog.getContentResolver();
            ContentValues values = new ContentValues();
            // The occurrence is picked out by its begin time, and the event ID on the URI ties it
            // to its series.
            values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, this.dialog.ce.getBegin().getTime());
            values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
            // Insert an exception for the occurrence
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_EXCEPTION_URI, this.dialog.ce.getEventID());
            cr.insert(uri, values);
            // Reload view
            if (MainActivity.instance() != null)
                MainActivity.instance().sendRefreshBroadcast(false, false, 0);
        }
    }
}
