/*
 * Runs MainActivity once under Robolectric as a program: main passes an optional events file path
 * to the test through the system property "start.events" and runs the single test with JUnitCore.
 * The test sets up the calendar without permissions and skips the intro; only when a file is given
 * does it grant calendar access, write the file's events and activate the alarms before launching.
 * It then prints every visible text of the window, and measures, lays out and draws the decor view
 * into a bitmap saved as a PNG. Drawing real pixels relies on the native graphics mode set on the
 * class.
 */
package com.prilaNix.calendar_alarm_clock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;

/**
 * Start example (not a test): starts MainActivity under Robolectric the way the launcher does, prints the texts
 * the main screen shows and saves a picture of it to target/main-screen.png. An optional file of calendar events
 * (one a line: title;begin yyyy-MM-dd HH:mm;end;all-day true/false;reminder minutes separated by commas) is put
 * into the calendar stand-in first; the alarms are then switched on, as a user who allowed calendar access would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    public static void main(String[] args) {
        // The path is handed over as a system property because JUnitCore starts the test without
        // arguments.
        if (args.length > 0) System.setProperty("start.events", args[0]);
        Result result = JUnitCore.runClasses(StartExample.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit code is 0 on success and 1 on any failure, whose stack traces were printed
        // above.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = CalendarData.setUp();
        AppPreferences prefs = new AppPreferences(app);
        // With "first" false, MainActivity shows the main screen instead of starting the intro.
        prefs.put("first", false);

        String events = System.getProperty("start.events");
        if (events != null && !events.isEmpty()) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
            putEvents(events);
            prefs.put("is_active", true);
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Idling runs the work posted during startup, so the texts and the picture show the
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // 720 by 1280 pixels is the configured 360 by 640 dp at xhdpi, two pixels per dp.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        root.draw(new Canvas(bitmap));
        Files.createDirectories(Paths.get("target"));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main-screen.png");
    }

    private static void putEvents(String file) throws Exception {
        long calendarId = CalendarData.calendar("Example");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Each non-blank line is one event; times are parsed in the default time zone, and a line
        // with fewer than four fields throws.
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.isBlank()) continue;
            // A limit of -1 keeps trailing empty fields, so a line ending in ";" after the all-day
            // flag gives an empty fifth field rather than four fields.
            String[] f = line.split(";", -1);
            // Blank entries are dropped, so an empty or missing fifth field gives no reminders,
            // while "10, 30" gives 10 and 30.
            int[] reminders = f.length > 4 ? Arrays.stream(f[4].split(",")).filter(m -> !m.isBlank())
                    .mapToInt(m -> Integer.parseInt(m.trim())).toArray() : new int[0];
            CalendarData.event(calendarId, f[0].trim(), format.parse(f[1].trim()).getTime(), format.parse(f[2].trim()).getTime(),
                    Boolean.parseBoolean(f[3].trim()), null, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED, true, reminders);
        }
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Texts are printed depth first in child order; buttons are included, since they are
        // TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
