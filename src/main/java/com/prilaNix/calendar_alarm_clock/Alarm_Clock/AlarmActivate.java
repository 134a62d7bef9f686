/*
 * Shows the full-screen alarm screen for one calendar event after it fires. onCreate decodes the
 * event from the "event" extra, builds the header from the reminder index, loads a stored
 * background image, starts audio through AudioPlay and wires the dismiss, snooze, custom-snooze
 * and edit controls. Those controls end in stopWake, which stops the audio and
 * ForegroundNotificationService and, unless told to keep the screen, finishes the activity; the
 * running flag makes the finishing path act once. snooze hands the new time to
 * Tools.snoozeNotification. A static instance lets AlarmCancelReceiver close the screen from
 * outside, and finish clears it again.
 */
package com.prilaNix.calendar_alarm_clock.Alarm_Clock;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prilaNix.calendar_alarm_clock.AlarmSettingValues;
import com.prilaNix.calendar_alarm_clock.CustomViews.DurationPicker;
import com.prilaNix.calendar_alarm_clock.EditDialog;
import com.prilaNix.calendar_alarm_clock.MainActivity;
import com.prilaNix.calendar_alarm_clock.Processing.CalendarEvent;
import com.prilaNix.calendar_alarm_clock.Processing.Tools;
import com.prilaNix.calendar_alarm_clock.R;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ncorti.slidetoact.SlideToActView;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.grandcentrix.tray.AppPreferences;

public class AlarmActivate extends AppCompatActivity {

	//counter to stop alarm after timeout
	private Handler autoShutdown;
	
	//is the Alarm running
	private AtomicBoolean running;
	/**
	 * Set in onCreate and cleared in finish, so it is null whenever no alarm screen is alive; read
	 * by instance() and AlarmCancelReceiver.
	 */
	private static AlarmActivate aInst;

	/**
	 * Null until a load succeeds, and reset to null on load failure or once shown, so one loaded
	 * ad is shown at most once.
	 */
	private InterstitialAd mInterstitialAd;
	/**
	 * True when either the "pro" or the "sub" preference is set; it turns off the banner and the
	 * interstitial.
	 */
	private boolean pro;
	private boolean soundstop = false;
	/**
	 * Applied to the snooze dialog's decor view, because a dialog window does not inherit the
	 * activity's hidden navigation bar; sticky immersive mode lets a swipe reveal the bars only
	 * briefly.
	 */
	static int ui_flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	private static final String[] imgUrls = new String[] {"https://images.example/wp-content/uploads/2020/03/Blitz-Wolkenstuktur.jpg","https://images.example/wp-content/uploads/2020/03/Nebel-auf-Teneriffa.jpg","https://images.example/wp-content/uploads/2020/03/Nebelfotografie-Oberpfalz.jpg","https://images.example/wp-content/uploads/2020/04/Eiswoog-Milchstrasse.jpg","https://images.example/wp-content/uploads/2020/04/Felsen-Meer-Abendrot.jpg","https://images.example/wp-content/uploads/2020/04/Milchstrasse-Rhoen-Fotografie.jpg","https://images.example/wp-content/uploads/2020/04/Eiskristalle-glitzern.jpg","https://images.example/wp-content/uploads/2020/03/Landschaftsfotogrfie-Nebel.jpg","https://images.example/wp-content/uploads/2020/04/Stetind-Aurora.jpg"};
	/**
	 * Static and shared by all instances; onCreate replaces it with the JSON list stored under
	 * "imglist" when one exists, and only the part after the last '/' of an entry is used, as a
	 * local file name.
	 */
	public static List<String> imgList = new ArrayList<>(Arrays.asList(imgUrls));


	@Override
	protected void onResume() {
		super.onResume();
		// The same window flags are applied again in onPause and onStop, so the screen stays on
		// and shows over the lock screen whenever the activity returns to the front.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		Tools.fullScreencall(this);
	}

  	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//remove Title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppPreferences p = new AppPreferences(this);
		String json = p.getString("imglist", "");
		if (!json.equals("")) {
			Gson gson = new Gson();
			Type type = new TypeToken<List<String>>(){}.getType();
			imgList = gson.fromJson(json, type);
		}
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		aInst = this;

		// Element 0 is the default snooze and elements 1 to 6 feed the six preset buttons; without
		// a stored "snooze_def" the default comes from "snooze_duration", so "15" gives
		// [15,5,10,20,30,60,180] and snoozeTime 15.
		String snooze = p.getString("snooze_def", new Gson().toJson(new int[]{Integer.parseInt(prefs.getString("snooze_duration", "10")),5,10,20,30,60,180}));
		int[] snoozes = (new Gson()).fromJson(snooze, int[].class);
		int snoozeTime = snoozes[0];

		boolean large_btn = prefs.getBoolean("large_btn", false);



		// The large layout has a tappable txt_dismiss view and the normal one a slider, which is
		// why the dismiss wiring below branches on the same flag.
		setContentView(large_btn ? R.layout.alarm_large:R.layout.alarm);
		
		// Set before any listener is attached, so stopWake acts on the first call.
		running = new AtomicBoolean(true);
	    
	    //getting XML components
        TextView TVtitle = findViewById(R.id.alarm_title);

        pro = p.getBoolean("pro", false) || p.getBoolean("sub", false);


		//getting the event out of the starting intent
		Bundle extras = getIntent().getExtras();
		String eventjson = null;
		if (extras != null) {
			eventjson = extras.getString("event");
		}
		Gson gson = new Gson();
		CalendarEvent event = gson.fromJson(eventjson, CalendarEvent.class);

		// These settings drive the audio started below and the auto-shutdown duration.
		AlarmSettingValues vals = event.getAlarmSettings(this);


		AdView adView = findViewById(R.id.adView);
		if (!pro) {
			// The interstitial is only requested after the ads SDK reports initialization.
			MobileAds.initialize(this, initializationStatus -> {
				loadInterstitial();
			});

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			// Opening the banner counts as a dismissal: stopWake(false) silences the alarm and
			// closes the screen.
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdOpened() {
					stopWake(false, event);
					super.onAdOpened();
				}
			});
		} else {
			adView.setVisibility(View.GONE);
		}

		//getting components
		TextView TVdate = findViewById(R.id.date_txt);
		TextView TVtime = findViewById(R.id.time_txt);


        String time;
        String date;
		int index = 0;
		if(extras != null)
			index = extras.getInt("index", 0);
		boolean snoozed = false;
		// a negative index marks a snoozed alarm
		if (index < 0) {
			snoozed = true;
			index = -(index + 1);
		}
		boolean allDay = getIntent().getBooleanExtra("content", false);

		// getBeginString yields the date and time separated by a newline; split[0] is the date and
		// split[1] the time.
		String dateString = event.getBeginString(this, 0, true);
		String[] split = dateString.split("\n");
		dateString = split[0] + " ";
		time = split[1];
		// The reminder's own fire time, begin minus the reminder minutes at this index: begin
		// 10:00 with a 30-minute reminder gives 9:30, and only this moment is compared with
		// today's date.
		Date date1 = new Date(event.getBegin().getTime() - 1000*60* event.getReminderList().get(index));
		Date today = new Date(Calendar.getInstance().getTimeInMillis());
		boolean sameDay = date1.getDate() == today.getDate() && date1.getMonth() == today.getMonth() && date1.getYear() == today.getYear();
		// When the reminder equals the "def_rem" preference, the "n from total" counter is left
		// out of the header.
		boolean defRmnd = event.getReminderList().get(index) == p.getInt("def_rem", -1);
		date = "(" + (sameDay ? getString(R.string.alarm_activate_today) + " ":dateString) + getString(R.string.alarm_event_at) + " " + time + ")";
		String t = "";
		// Index 0 is the event start itself, which also hides the time line below; otherwise the
		// counter uses size-1 as the total, so a list of three with index 1 reads "1 … 2".
		if(index == 0)
			t = getString(R.string.alarm_event_begin);
		else
			t = getString(R.string.alarm_event_remind) + " " + (defRmnd ? "" : index + " " + getString(R.string.alarm_event_from) + " " + (event.getReminderList().size()-1) + " ") + getString(R.string.alarm_event_for);
		if (snoozed) {
			t = "(" +getString(R.string.large_snooze)+ ")\n" +t;
			// The snoozed alarm has now fired, so the stored pending snooze is cleared.
			p.put("next_snooze", "");
		}
		TVdate.setText(t);

		TVtime.setText(index == 0 ? "":date);

        int image = p.getInt("imagenew", 0);
        //getting background image
        ImageView background = findViewById(R.id.alarm_back);
        try {
			ContextWrapper cw = new ContextWrapper(this);
			File directory = cw.getDir("backgrounds", Context.MODE_PRIVATE);
			if (!directory.exists()) directory.mkdir();
			// The background is looked up by file name in the private "backgrounds" directory; a
			// missing file, or any exception such as an "imagenew" index outside imgList, falls
			// back to back1.
			String last = imgList.get(image).substring(imgList.get(image).lastIndexOf('/')+1);
			File file = new File(directory, last);
			if (file.exists()) {
				Uri imgUri = Uri.fromFile(file);
				Glide.with(this).load(imgUri).into(background);
			} else {
				background.setImageResource(R.drawable.back1);
			}
		} catch (Exception e) {
			background.setImageResource(R.drawable.back1);
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
		// Guarded so that recreating the activity while audio plays does not start a second
		// playback.
		if (!AudioPlay.isplayingAudio) {
			AudioPlay.playAudio(this, vals);
		}
		//set text of TITLE
		TVtitle.setText(event.getTitle());


		TextView tv = findViewById(R.id.txt_snooze);
		// The large layout puts the duration on its own line; the normal one keeps it on the same
		// line.
		tv.setText(getString(R.string.large_snooze) + (large_btn ? "\n":"   ") + Tools.getMinutesStringShortNoWeeks(snoozeTime, this));


		ImageButton editsnooze = findViewById(R.id.edit_snooze);

		int finalSnoozetime = snoozeTime;
		int finalIndex = index;
		// stopWake(true) silences the alarm but keeps the screen and leaves running true, so the
		// later stopWake(false) from done still finishes it.
		editsnooze.setOnClickListener(view -> {
			stopWake(true, event);
			AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivate.this, R.style.DuarionPickerTheme);
			builder.setCancelable(true);
			@SuppressLint("InflateParams") View layout = AlarmActivate.this.getLayoutInflater().inflate(R.layout.duration_pick_dialog, null);
			builder.setView(layout);
			layout.setOnClickListener(null);
			final Button[] presets = new Button[6];
			presets[0] = layout.findViewById(R.id.preset1);
			presets[1] = layout.findViewById(R.id.preset2);
			presets[2] = layout.findViewById(R.id.preset3);
			presets[3] = layout.findViewById(R.id.preset4);
			presets[4] = layout.findViewById(R.id.preset5);
			presets[5] = layout.findViewById(R.id.preset6);
			ImageButton done = layout.findViewById(R.id.done_button_snooze);
			ImageButton cancel = layout.findViewById(R.id.cancel_button_snooze);
			DurationPicker picker = layout.findViewById(R.id.snooze_duration);

			// Preset i shows and selects snoozes[i+1], since element 0 is the default shown in the
			// picker.
			for (int i = 0; i < 6; i++) {
				presets[i].setText(Tools.getMinutesStringShortNoWeeks(snoozes[i+1], AlarmActivate.this));
				int finalI = i;
				presets[i].setOnClickListener(v -> picker.setMinutes(snoozes[finalI +1]));
			}
			picker.setMinutes(finalSnoozetime);
			AlertDialog dialog = builder.create();
			Window window = dialog.getWindow();
			// A non-focusable dialog window does not bring the system bars back when it appears.
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			//hide navigationbar for this dialog
			window.getDecorView().setSystemUiVisibility(ui_flags);
			window.setBackgroundDrawableResource(android.R.color.transparent);
			dialog.show();
			done.setOnClickListener(view1 -> {
				dialog.dismiss();
				// snooze is scheduled before stopWake(false) because that call finishes the
				// activity.
				snooze(event, picker.getMinutes(), finalIndex);
				stopWake(false, event);
			});
			cancel.setOnClickListener(view12 -> dialog.dismiss());
			builder.setView(picker);
		});
		int finalIndex1 = index;
		// A plain tap snoozes for the default duration, element 0 of the snooze array.
		findViewById(R.id.snoozeLayout).setOnClickListener(view -> {
			snooze(event, finalSnoozetime, finalIndex1);
			stopWake(false, event);
		});
	    if(!large_btn) {
			SlideToActView slider = findViewById(R.id.example);
			slider.setOnSlideCompleteListener(view -> stopWake(false, event));
		}
		else {
			TextView dismiss = findViewById(R.id.txt_dismiss);
			dismiss.setOnClickListener(view -> stopWake(false, event));
		}

	   //get autoshutdown time
	   int time_autoshutdown = vals.getDurationSeconds();
        
	   
	   // stopWake and the edit button both remove every pending callback of this handler.
	   autoShutdown = new Handler();
		ImageButton edit = findViewById(R.id.edit_alarm_screen);
		// Opens EditDialog with the event JSON and the "alarm" flag, then silences the alarm while
		// leaving this screen underneath.
		edit.setOnClickListener(view -> {
			Intent editDialog = new Intent(AlarmActivate.this, EditDialog.class);
			editDialog.putExtra("event", new Gson().toJson(event));
			editDialog.putExtra("alarm", true);
			startActivity(editDialog);
			stopWake(true, event);
			autoShutdown.removeCallbacksAndMessages(null);
		});
	}


	/**
	 * Requests one interstitial and keeps it in mInterstitialAd until it is shown or fails to
	 * load.
	 */
	private void loadInterstitial() {
		InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
				// The mInterstitialAd reference will be null until
				// an ad is loaded.
				mInterstitialAd = interstitialAd;
				mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

					@Override
					public void onAdShowedFullScreenContent() {
						// Called when fullscreen content is shown.
						// Make sure to set your reference to null so you don't
						// show it a second time.
						mInterstitialAd = null;
					}

				});
			}

			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
				// Handle the error
				mInterstitialAd = null;
			}
		});
	}


	//stop the wake-up-Audio
	public void stopWake(boolean keepActivity, CalendarEvent event) {
		// Once a finishing call has cleared running, later calls do nothing; calls with
		// keepActivity true leave it set, so they may repeat.
		if (!running.get())
			return;

		//stop the sound and the notification service
		AudioPlay.stopAudio();
		Intent servIntent = new Intent(AlarmActivate.this, ForegroundNotificationService.class);
		servIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		servIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		stopService(servIntent);
		if(autoShutdown!=null)
			autoShutdown.removeCallbacksAndMessages(null);
		//end activity
		if(!keepActivity){
			// The interstitial is shown only for non-pro users, when one is loaded, outside the
			// first launch and for an event whose ID is -1.
			if (!pro && mInterstitialAd != null && !MainActivity.firstlaunch && event.getEventID() == -1) {
				mInterstitialAd.show(this);
			}
			running.set(false);
			// On API 21 and later the task is also removed from the recents list.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				finishAndRemoveTask();
			} else {
				finish();
			}
		}
	}

	//snooze button
	public void snooze(CalendarEvent event, int snoozetime, int index) {
		// Pending snoozes of the event are cancelled first, so only the new one remains; the new
		// time is now plus the minutes, 10 minutes giving now + 600000 ms.
		event.cancelSnoozes(AlarmActivate.this);
		Date begin = new Date(Calendar.getInstance().getTimeInMillis()+(snoozetime * 60 * 1000));

		Tools.snoozeNotification(getApplicationContext(), event, index, begin, false);
	}

    @Override
    public void onActivityResult(int requestCode, int resultcode, Intent intentReceived)
    {
        super.onActivityResult(requestCode, resultcode, intentReceived);
    }
    

    
    //returns instance of this class
    public static AlarmActivate instance()
    {
        return aInst;
    }
	@Override
	protected void onStop() {
  		super.onStop();
  		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		Tools.fullScreencall(this);
  }
  /**
   * Closes the current alarm screen from outside; with no screen alive the resulting exception is
   * caught and printed, and audio is not stopped here.
   */
  public static class AlarmCancelReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent) {
			try
			{
				AlarmActivate.aInst.finish();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		Tools.fullScreencall(this);
	}
    @Override
    public void finish()
    {
        aInst = null;
        super.finish();
		// Zero animations make the alarm screen vanish without a transition.
		overridePendingTransition(0, 0);
    }
    /**
     * Left empty so the back button cannot dismiss the alarm.
     */
    @Override
    public void onBackPressed() {
    	
    }
}
