/*
 * Walks through the intro, pro and about screens under Robolectric. MainActivity decides from the
 * "first" preference and from intent extras whether to start the intro or to answer a purchase,
 * and the slide activities hand control back to it through intents. Pages are switched with
 * setCurrentItem without animation or through the intro's buttons, with the main looper idled
 * where a page change has to settle. Started activities are read from the application's shadow and
 * rebuilt by hand to follow the flow.
 */
package com.prilaNix.calendar_alarm_clock.SliderActivities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.prilaNix.calendar_alarm_clock.AboutActivity;
import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.R;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Issue 6: the intro on the first start, the pro slides and the legal notice. */
@RunWith(RobolectricTestRunner.class)
public class SlideScreensTest {
    /**
     * These fields are created per test, since JUnit builds a new instance of the class for every
     * test method.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);

    @Test
    public void firstStartShowsTheIntroAndDoneOpensTheMainScreen() {
        // Only create is run: on a first start MainActivity starts the intro and finishes, so
        // later lifecycle steps are not needed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent introIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), introIntent.getComponent().getClassName());
        assertTrue(main.isFinishing());

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, introIntent).setup().get();
        // Setting up the intro already stores "first" as false, so a later start skips it.
        assertFalse(prefs.getBoolean("first", true));
        ViewPager pager = intro.findViewById(R.id.appintro_pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(app.getString(R.string.intro_opening_title),
                ((TextView) intro.findViewById(R.id.appintro_title)).getText().toString());
        // Four clicks on next move from the first slide to the fifth, index 4; each click is
        // followed by idling so the page change completes.
        for (int i = 0; i < 4; i++) {
            intro.findViewById(R.id.appintro_next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, pager.getCurrentItem());

        intro.findViewById(R.id.appintro_done).performClick();
        Intent mainIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        assertTrue(mainIntent.getBooleanExtra("first_launch", false));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void calendarPermissionsAreAskedAtTheFifthSlide() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.appintro_pager);
        // Moving without smooth scrolling changes the page at once; at index 3 no permission has
        // been requested yet.
        pager.setCurrentItem(3, false);
        assertNull(shadowOf(intro).getLastRequestedPermission());

        pager.setCurrentItem(4, false);
        assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void buyingIsAnsweredAsUnpaid() {
        // With "first" false, MainActivity does not divert to the intro when the buy intent
        // reaches it below.
        prefs.put("first", false);
        ProActivity pro = Robolectric.buildActivity(ProActivity.class).setup().get();
        ViewPager pager = pro.findViewById(R.id.appintro_pager);
        // The pro button is on the slide at index 3.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();

        pro.findViewById(R.id.pro_btn).performClick();
        Intent buy = shadowOf(app).getNextStartedActivity();
        assertTrue(buy.getBooleanExtra("buy_pro", false));
        assertTrue(pro.isFinishing());

        // Started with the buy_pro intent, MainActivity reports with a toast that the purchase
        // failed and sets neither "pro" nor "sub".
        Robolectric.buildActivity(MainActivity.class, buy).setup();
        assertEquals(app.getString(R.string.pro_fail_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("pro", false));
        assertFalse(prefs.getBoolean("sub", false));
    }

    @Test
    public void legalNoticeFollowsTheLanguageAndItsLinksRespond() {
        // The default locale is process-wide, so it is restored in finally to keep other tests
        // unaffected.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            TextView german = Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.about_text);
            assertTrue(german.getText().toString().contains("Impressum"));

            // A locale with no notice of its own gets the English one.
            Locale.setDefault(Locale.FRANCE);
            TextView other = Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.about_text);
            assertTrue(other.getText().toString().contains("Legal Notice"));
            assertTrue(other.getMovementMethod() instanceof LinkMovementMethod);
            URLSpan[] links = ((Spanned) other.getText()).getSpans(0, other.length(), URLSpan.class);
            // Clicking the first link starts a view activity with the link's URL as its data.
            links[0].onClick(other);
            assertEquals(links[0].getURL(), shadowOf(app).getNextStartedActivity().getDataString());
        } finally {
            Locale.setDefault(before);
        }
    }
}
