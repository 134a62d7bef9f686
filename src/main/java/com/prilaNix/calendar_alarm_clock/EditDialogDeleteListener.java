package com.prilaNix.calendar_alarm_clock;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.Toast;

import com.prilaNix.calendar_alarm_clock.AlarmClock.AlarmActivate;

/**
 * Positive button of the delete confirmation. It deletes the event row by ID (for a recurring
 * event, the ID held in ce), then cancels its alarm and refreshes the main screen.
 */
class EditDialogDeleteListener implements DialogInterface.OnClickListener {

    private EditDialog dialog;
    private boolean fromAlarm;

    EditDialogDeleteListener (EditDialog editDialog, boolean alarm) {
        super();
        dialog = editDialog;
        fromAlarm = alarm;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Delete the event
        Uri eventUri = ContentUris
                .withAppendedId(CalendarContract.Events.CONTENT_URI, this.dialog.ce.getEventID());
        this.dialog.getContentResolver().delete(eventUri, null, null);

        // Cancel alarm if there is one
        this.dialog.ce.cancelAlarm(this.dialog, false, false, false, false);

        // Make toast; the screen under the question may be gone by now, then the app context shows it
        Context screen = (fromAlarm) ? AlarmActivate.getInstance() : MainActivity.instance();
        Toast.makeText((screen != null) ? screen : this.dialog.getApplicationContext(), R.string.edit_delete_done, Toast.LENGTH_LONG).show();

        // Reload view
        if (MainActivity.instance() != null)
            MainActivity.instance().sendRefreshBroadcast(false, false, 0);
    }
}
