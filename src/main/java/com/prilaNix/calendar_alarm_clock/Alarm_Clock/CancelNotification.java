/*
 * Stops the foreground alarm service and the alarm sound as soon as it is created, then stops
 * itself. ForegroundNotificationService uses it as both the close action and the delete intent of
 * its notification.
 */
package com.prilaNix.calendar_alarm_clock.Alarm_Clock;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public class CancelNotification extends Service{

	private InterstitialAd mInterstitialAd;

	@Override
	public void onCreate() {
		super.onCreate();
        Intent foregroundService = new Intent(this, ForegroundNotificationService.class);
        foregroundService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        foregroundService.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.stopService(foregroundService);
        AudioPlay.stopAudio();
        stopSelf();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
