package com.prilaNix.calendar_alarm_clock;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.prilaNix.calendar_alarm_clock.AlarmClock.AlarmActivate;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.prilaNix.calendar_alarm_clock.TabLayout.AlarmsOverviewFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import net.grandcentrix.tray.AppPreferences;

/**
 * Activity shown as a dialog for one CalendarEvent. An event ID of -1 marks a new event: the
 * delete button is hidden and Done inserts it. An ID of 0 makes Done close without writing
 * anything.
 */
public class EditDialog extends AppCompatActivity {

    // The Viewpager, that displays the main (and only view)
    private EditDialogViewPager adapter;

    //ID of the selected Calendar (where to save the event to), and the thread that looks it up
    private int calID = 1;
    private Thread calLookup;

    // Constants for the intents to get the results
    private static final int READ_STORAGE_PERMISSION_REQUEST_CODE = 101;

    // The next fragment index to show in the view and a boolean to disallow clicking when already animating (to avoid crashing)
    private int nextInd = 0;
    /**
     * While true, layout passes are not read as the keyboard showing or hiding.
     */
    private boolean animating = false;

    // Reference of itself for other classes to easily use it
    private static EditDialog eInst;

    // Reference of the CalendarEvent Object
    CalendarEvent ce;

    // Time stamp of when the keyboard was last forced open, and wheter there were done any changes to the event (inserted, updated or deleted)
    private long reftime = 0L;
    /**
     * Set only by the Done button; finish() sends the refresh broadcast only when this is true.
     */
    private boolean changesDone = false;

    // The EditText that is the Title (takes up the space of the Title of the Activity, to have more space)
    private EditText editTitle;

    // The keyboard listener added in onStart, removed again before the next onStart adds its own
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;


    //Start event initializing stuff
    /*
    This Activity shows a Dialog for creating/editing a Event with different settings.
    The Horizontal ViewPager has 2 views.

    Information for the Event is passed in the "event" Intent extra as a JSON string.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eInst = this;
        setContentView(R.layout.activity_edit_dialog);

        // Cannot click out of the Dialog
        setFinishOnTouchOutside(false);

        // Make the background of the Dialog transparent
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Read from the intent whether the dialog was opened from an alarm
        boolean alarm;
        try {
            alarm = getIntent().getBooleanExtra("alarm", false);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
            alarm = false;
        }

        // If from Alarm, make sure to show over the Lockscreen
        if (alarm) {
            Tools.fullScreencall(this);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Get the intent to get the JSON string
        String json = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            json = extras.getString("event");

        // Create a Gson to deserialize the string, and get the calendar Event from it
        Gson gson = new Gson();
        // The "event" extra must be present. Gson returns null for a null string, and ce is used
        // on the very next line.
        ce = gson.fromJson(json, CalendarEvent.class);

        // Set the Title of the activity
        setTitle(ce.getTitle());


        // Get Viewpager and create the adapter for it (Basically a wrapper for the view of the calendarEvent/settings
        WrapContentHeightViewPager pager = findViewById(R.id.viewPager2);
        adapter = new EditDialogViewPager(this, EditDialog.this, ce, alarm);
        pager.setAdapter(adapter);

        final String calName = ce.getCalendarName();
        if (calName == null) {
            // In case of no Calendar assigned, look up a calendar name and ID in the background
            (calLookup = new Thread(() -> {
                // Looked up off the UI thread; an insert waits for it (changeEvent joins this
                // thread). Only the label update is posted back, because views may only be
                // touched on the UI thread.
                Pair<String, Integer> calValues = Tools.getCalendarNameAndId(this);
                calID = calValues.second;
                runOnUiThread(() -> adapter.setCalText(calValues.first));
            })).start();
        }
        else {
            adapter.setCalText(calName);
        }

        // Add listener for the two dots for indicating which page is shown
        TabLayout tabLayout = findViewById(R.id.tabDots);
        tabLayout.setupWithViewPager(pager, true);


        // Get and set the EditText for the title
        editTitle = findViewById(R.id.editText_title);
        editTitle.setText(ce.getTitle());
        editTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                ce.setTitle(editTitle.getText().toString());
                return false;
            }
        });

        // Get references of the Next and Previous button
        final Button next = findViewById(R.id.next_btn);
        final Button prev = findViewById(R.id.previous_btn);
        // In the beginning, show only next button (because we always start with the first view)
        prev.setVisibility(View.INVISIBLE);
        // Set on click for the next button to just tell the viewpager to change to the next page(2nd view)
        next.setOnClickListener(v -> pager.setCurrentItem(1, true));
        // Set opposite for the previous button
        prev.setOnClickListener(v -> pager.setCurrentItem(0));

        // Add a on page listener to change visibilities when in 2nd view
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    next.setVisibility(View.INVISIBLE);
                    prev.setVisibility(View.VISIBLE);
                } else {
                    next.setVisibility(View.VISIBLE);
                    prev.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Initialize the Cancel button and its on click
        ImageButton cancelButton = findViewById(R.id.edit_cancel_button);
        cancelButton.setOnClickListener(v -> {
            MainActivity.adAction();
            finish();
        });

        // Initialize the Done button and its on click
        ImageButton doneButton = findViewById(R.id.edit_done_button);
        doneButton.setOnClickListener(v -> {

            // ID 0 skips both the calendar write and the alarm settings; the dialog still closes
            // with RESULT_OK.
            if (ce.getEventID() != 0) {
                changeEvent(ce, ce.getReminderTempList());
                // Alarm settings are stored only when they were written and not reset afterwards,
                // and only after changeEvent, so they use the updated event ID.
                if (!adapter.getValues().wasReseted() && adapter.getValues().wasWritten())
                    ce.setAlarmSettings(this, adapter.getValues(), adapter.isGlobal());
            }
            setResult(Activity.RESULT_OK);
            // Must be set before finish() so that finish() sends the refresh broadcast.
            changesDone = true;
            MainActivity.adAction();
            finish();
        });

        // Initialize the Delete button
        ImageButton delButton = findViewById(R.id.edit_delete_button);
        // Don't show the button if its a new Event
        if (ce.getEventID() == -1)
            delButton.setVisibility(View.GONE);
        // alarm is assigned inside try/catch and so is not effectively final; the lambdas need
        // this final copy.
        final boolean fromAlarm = alarm;
        // Set up the on click listener for the button
        delButton.setOnClickListener(v -> {

            // Check if the event is a recurrent event
            boolean isRecurring = (ce.getRecurrence() != null);

            // Close the dialog
            finish();
            AlarmsOverviewFragment.refreshAtNextResume = false;

            // Builder for the alert before cancelling
            AlertDialog.Builder build = new AlertDialog.Builder((fromAlarm) ? AlarmActivate.getInstance() : MainActivity.instance());
            build.setCancelable(true);
            // Set title, message and click listeners
            build.setTitle((isRecurring) ? getString(R.string.del_rec1) : getString(R.string.edit_delete_event));
            build.setMessage((isRecurring) ? getString(R.string.del_rec2) : getString(R.string.edit_delete_txt))
                    .setPositiveButton((isRecurring) ? getString(R.string.del_rec4) : getString(R.string.dialog_yes), new EditDialogDeleteListener(EditDialog.this, fromAlarm))
                    // Negative is cancel for not recurring, but not for recurring, so the renaming
                    .setNegativeButton((isRecurring) ? getString(R.string.del_rec3) : getString(R.string.dialog_no), new EditDialogCancelOccurrenceListener(EditDialog.this, isRecurring));
            // Show the dialog
            build.show();

        });
    }

    /**
     * Empty and without a call to super, so no view state is saved; a recreated activity rebuilds
     * everything from the intent extras.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
    }

    /**
     * Writes ce to the calendar provider. A new event is inserted into calID, and an existing
     * single event is updated. For a recurring event, an exception is inserted for this one
     * occurrence and the series is left alone. Old reminders are then deleted and recreated from
     * reminderList. Any exception is recorded and shown as an "Error" toast, and writes made
     * before it stay.
     */
    private void changeEvent(@NonNull CalendarEvent ce, List<Integer> reminderList) {
        try {
            AppPreferences prefs = new AppPreferences(this);

            long newID = ce.getEventID();
            // Check if the event is a new one, to indicate if its updating or inserting
            boolean isNew = (newID == -1);
            // Get Content resolver
            ContentResolver cr = getContentResolver();
            // Create the event Values to write in
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, ce.getBegin().getTime());
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            if (isNew && calLookup != null)
                calLookup.join();
            if (isNew)
                values.put(CalendarContract.Events.CALENDAR_ID, calID);
            if (editTitle != null)
                values.put(CalendarContract.Events.TITLE, editTitle.getText().toString());

            // if the event is recurring
            if (ce.getRecurrence() != null) {
                // Identifies which occurrence of the series this exception replaces.
                values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, ce.getOgBegin().getTime());
                long duration = ce.getEnd().getTime() - ce.getBegin().getTime();
                // Exceptions carry a duration instead of DTEND, in seconds. For example, a
                // 90-minute event gives 5400000 ms, which becomes "P5400S".
                values.put(CalendarContract.Events.DURATION, "P" + (duration / 1000) + "S");
                // Insert an exception for this occurrence, and use its id to delete its reminders
                Uri.Builder uri = CalendarContract.Events.CONTENT_EXCEPTION_URI.buildUpon();
                ContentUris.appendId(uri, newID);
                // From here on, newID is the exception's own ID, not the series ID.
                newID = Long.parseLong(cr.insert(uri.build(), values).getLastPathSegment());
                // Reminders already on the exception are removed so that only those from
                // reminderList remain.
                List<Long> remList = Tools.getRemIDs(this, newID);
                for (Long remID : remList) {
                    Uri delUri = ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, remID);
                    cr.delete(delUri, null, null);
                }
            } else {
                values.put(CalendarContract.Events.DTEND, ce.getEnd().getTime());
                Uri uri = CalendarContract.Events.CONTENT_URI;
                // Write Event into database
                if (isNew)
                    newID = Long.parseLong(cr.insert(uri, values).getLastPathSegment());
                else {
                    // Update Event with its original ID
                    uri = ContentUris.withAppendedId(uri, newID);
                    cr.update(uri, values, null, null);
                    // Delete reminders for the event
                    List<Long> remIDs = ce.getReminderIDs();
                    for (Long remID : remIDs) {
                        Uri delUri = ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, remID);
                        cr.delete(delUri, null, null);
                    }
                }
            }

            // Add Reminders
            boolean checkedDef = false;
            // The first entry equal to the default reminder is not inserted; later duplicates are.
            // For example, with def_rem 10 and the list [10, 10, 30], rows for 10 and 30 are
            // written.
            for (int rems : reminderList) {
                // Skip the first occurrence of the default reminder
                int def = prefs.getInt("def_rem", -1);
                if (def == rems && !checkedDef) {
                    checkedDef = true;
                    continue;
                }
                ContentValues remvalues = new ContentValues();
                remvalues.put(CalendarContract.Reminders.EVENT_ID, newID);
                remvalues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                remvalues.put(CalendarContract.Reminders.MINUTES, rems);
                // Without the permission the event is still written but
                // gets no reminders.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    cr.insert(CalendarContract.Reminders.CONTENT_URI, remvalues);
                }
            }

            // Add the new reminders to the object
            ce.updateReminderList(this, adapter.getReminder());
            // For a recurring event, ce now refers to the new exception instead of the series.
            if (newID != -1)
                ce.setEventID(newID);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // After a short delay, store the reference position of the layout
        final ConstraintLayout cl = findViewById(R.id.root);
        // Atomic holders let the anonymous classes below write and read these values through final
        // references.
        final AtomicInteger top = new AtomicInteger(0);
        final AtomicInteger bottom = new AtomicInteger(0);
        Handler handler = new Handler();
        // After 300 ms the layout is taken as settled with the keyboard hidden, and its top and
        // bottom become the reference.
        handler.postDelayed(new Runnable() {
            public void run() {
                Rect r = new Rect();
                cl.getGlobalVisibleRect(r);

                int[] location = new int[2];
                cl.getLocationOnScreen(location);

                int y = location[1], b = r.bottom;
                top.set(y);
                bottom.set(b);

                runOnUiThread(() -> {
                    // An empty title gets focus and a forced keyboard; otherwise the keyboard is
                    // kept hidden.
                    if (ce.getTitle().equals("")) {
                        editTitle.setFocusableInTouchMode(true);
                        editTitle.requestFocus();
                        onKeyboardVisibilityChanged(true, true);
                    } else
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                });
            }
        }, 300);

        // Listener for when the layout changes, to get notified when the Keyboard shows up
        cl.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        cl.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Make sure we aren't still changing views
                if (!animating) {
                    Rect r = new Rect();
                    cl.getGlobalVisibleRect(r);

                    int[] location = new int[2];
                    cl.getLocationOnScreen(location);

                    int y = location[1], b = r.bottom;
                    // If the keyboard covers part of the layout
                    if (y <= top.get() && b < bottom.get())
                        onKeyboardVisibilityChanged(true, false);
                     else
                        onKeyboardVisibilityChanged(false, false);
                }
            }
        });
    }

    /**
     * Calls within 1000 ms of the forced keyboard open are ignored, so the layout passes it
     * triggers don't hide the cursor again. Every accepted call copies the typed title into ce.
     * Cursor visibility tracks whether the keyboard is treated as shown.
     */
    void onKeyboardVisibilityChanged(boolean shown, boolean isStart) {
        long diff = System.currentTimeMillis() - reftime;
        if (diff > 1000) {
            if (editTitle != null) {
                if (ce != null)
                    ce.setTitle(editTitle.getText().toString());
                if (shown) {
                    if (!editTitle.isCursorVisible()) {
                        editTitle.setCursorVisible(true);
                        if (isStart) {
                            // Stamped before the toggle so that the layout passes it causes fall
                            // inside the 1000 ms window.
                            reftime = System.currentTimeMillis();
                            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        }
                    }
                }
                else if (editTitle.isCursorVisible()) {
                    editTitle.setCursorVisible(false);
                    editTitle.clearComposingText();
                }
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the sound select intent is returned
        if (requestCode == 111) {
            try {
                // data is null when the picker is cancelled, so that case ends up in the catch.
                Uri songUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (songUri != null){
                    adapter.setSong(songUri);
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }
        }
    }


    // If requested permission was granted, continue with the action
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, an interrupted request (no results) or any other request code shows the
        // permission error toast.
        if (requestCode == READ_STORAGE_PERMISSION_REQUEST_CODE
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickTone(adapter.getValues());
        }
        else {
            Toast.makeText(this, getString(R.string.permission_error), Toast.LENGTH_LONG).show();
        }
    }

    // Refresh the main view if changes were done, then close without animation
    @Override
    public void finish() {
        if (changesDone && MainActivity.instance() != null)
            MainActivity.instance().sendRefreshBroadcast(false, false, 0);
        AlarmsOverviewFragment.refreshAtNextResume = false;
        if (eInst == this) eInst = null;
        super.finish();
        // overridePendingTransition after super.finish() removes the closing animation.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        overridePendingTransition(0, 0);
    }



    /*
    If permissions are OK, open up sound picker
     */
    public void pickTone(AlarmSettingValues values) {
        // If granted
        Uri currentTone = Uri.parse(values.getSong());
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.settings_pick_a_sound));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentTone);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        startActivityForResult(intent, 111);
    }
    // Check if we have the permission for reading external storage, to access songs from external storage location
    public boolean checkPermissionForReadExtertalStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Tools.READ_AUDIO_PERMISSION) == PackageManager.PERMISSION_GRANTED);
    }
    // Send requested permission
    public void requestPermissionForReadExtertalStorage() throws Exception {
        // The exception is logged and then rethrown to the caller.
        try {
            requestPermissions(new String[]{Tools.READ_AUDIO_PERMISSION}, READ_STORAGE_PERMISSION_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    // Getter for instance
    public static EditDialog instance() {
        return eInst;
    }

}
