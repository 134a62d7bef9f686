/*
 * Shows a fixed legal notice screen with an Up button. onCreate picks German or English HTML by
 * device language and renders it with clickable links. Every close goes through the overridden
 * finish, which clears the overview fragment's static refresh flag before the activity ends.
 */
package com.prilaNix.calendar_alarm_clock;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.prilaNix.calendar_alarm_clock.TabLayout.AlarmsOverviewFragment;

import java.util.Locale;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView textView = findViewById(R.id.about_text);
        // Only the language code is compared, so any German locale such as de_AT or de_CH gets the
        // German text, and every other language gets English.
        if (Locale.getDefault().getLanguage().equals("de")) {
            textView.setText(Html.fromHtml("<div class='impressum'><h1>Impressum</h1><p>Angaben gemäß § 5 TMG</p><p>Jan Beispiel <br> \n" +
                    "Musterstraße 1<br> \n" +
                    "12345 Musterstadt <br> \n" +
                    "</p><p> <strong>Vertreten durch: </strong><br>\n" +
                    "Jan Beispiel<br>\n" +
                    "</p><p> <strong>Bilder von: </strong><br>\n" +
                    "<a href=\'https://photos.example/\'>Eva Muster</a><br>\n" +
                    "</p><p><strong>Kontakt:</strong> <br>\n" +
                    "Telefon: +49000-00000000<br>\n" +
                    "E-Mail: <a href=\'mailto:contact@mail.example\'>contact@mail.example</a></br></p><br> </div>\n"));
        } else {
            textView.setText(Html.fromHtml("<div class='impressum'><h1>Legal Notice</h1><p>Liability and information according to § 5 TMG</p><p>Jan Beispiel <br> \n" +
                    "Musterstraße 1<br> \n" +
                    "12345 Musterstadt <br> \n" +
                    "</p><p> <strong>Represented by: </strong><br>\n" +
                    "Jan Beispiel<br>\n" +
                    "</p><p> <strong>Images from: </strong><br>\n" +
                    "<a href=\'https://photos.example/\'>Eva Muster</a><br>\n" +
                    "</p><p><strong>Contact:</strong> <br>\n" +
                    "Phone: +49000-00000000<br>\n" +
                    "E-Mail: <a href=\'mailto:contact@mail.example\'>contact@mail.example</a></br></p><br> </div>\n"));
        }

        // Html.fromHtml turns the anchors into link spans, but those spans only react to taps once
        // this movement method is set.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Respond to the action bar's Up/Home button
        MainActivity.adAction();
        // finish is called after adAction, so the flag reset in the overridden finish also runs on
        // this path; returning true marks the Up event as handled.
        finish();

        return true;
    }

    @Override
    public void finish() {
        // Cleared before the superclass call on every call to finish, whether from the Up button
        // or elsewhere, so the static flag is already false when the activity closes.
        AlarmsOverviewFragment.refreshAtNextResume = false;
        super.finish();
    }
}
