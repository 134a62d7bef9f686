/*
 * Plays an alarm's sound and vibration from its settings. The player, vibrator, timer and saved
 * stream volume live in static fields, so another component can end the alarm later through
 * stopAudio. playAudio must be paired with stopAudio: it saves the user's alarm-stream level and
 * raises the stream to its maximum, and stopAudio restores that level, cancels vibration and the
 * ramp timer, and releases the player. The isplayingAudio flag blocks a second start until
 * stopAudio clears it. Depending on the "incr_vol" preference, volume is either set at once from a
 * logarithmic curve or ramped up from silence by a timer task.
 */
package com.prilaNix.calendar_alarm_clock.Alarm_Clock;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.prilaNix.calendar_alarm_clock.AlarmSettingValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Timer;
import java.util.TimerTask;

public class AudioPlay {
    /**
     * Shared with stopAudio, which stops and releases it and then sets it back to null, so later
     * stop calls skip it.
     */
    public static MediaPlayer mediaPlayer;
    private static AudioManager audioManager;
    public static Vibrator v;
    private static float volume;
    private static Timer timer;
    /**
     * Set once playback is committed; stopAudio resets it, and until then playAudio returns at
     * once.
     */
    public static boolean isplayingAudio = false;
    /**
     * Upper end of the percentage scale used to map the alarm's volume setting onto a logarithmic
     * player volume.
     */
    private static double MAX_VOLUME = 100.0;
    /**
     * Stays -1 until a stream level has been saved, and stopAudio only restores a level when it is
     * not -1.
     */
    private static int userVolume = -1;

    public static void playAudio(Context context, AlarmSettingValues values) {
        if(isplayingAudio)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean vibrate = values.isVibrate();
        boolean incrVol = prefs.getBoolean("incr_vol", false);
        // A daemon timer, so its thread never keeps the process alive; stopAudio cancels it.
        timer = new Timer(true);

        if (vibrate) {
            v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {1250, 800, 1000};
            // Android reads the pattern as a delay, then on/off pairs: wait 1250 ms, vibrate 800
            // ms, pause 1000 ms. Repeat index 1 loops from the 800 ms step until cancel.
            v.vibrate(pattern, 1);
        }

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, Uri.parse(values.getSong()));
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Saved before the stream is raised to maximum so that stopAudio can put it back.
                userVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            }
            int vol = values.getVolume();
            // Volume 0 returns before the player is prepared or started, so no sound plays.
            // Vibration, if on, keeps running until stopAudio. The alarm still counts as playing,
            // so a second call does not replace the player and timer that stopAudio releases.
            if(vol == 0){
                isplayingAudio = true;
                return;
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            // With the stream at its maximum, loudness is set only by the player volume computed
            // below.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_PLAY_SOUND);
            // Maps a percentage to a player volume between 0 and 1 on a log curve. For example,
            // vol 90 gives 1 - ln 10 / ln 100 = 0.5, vol 50 gives about 0.15, and vol 99 gives
            // 1.0.
            float volume = (float) (1- (Math.log(MAX_VOLUME - vol) / Math.log(MAX_VOLUME)));

            if (!incrVol) {
                mediaPlayer.setVolume(volume, volume);
            } else {
                // With the ramp on, playback starts silent, and the timer task raises it toward
                // the computed volume.
                mediaPlayer.setVolume(0, 0);
            }
            mediaPlayer.prepare();

            if (!mediaPlayer.isPlaying()) {
                isplayingAudio = true;
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
                if (incrVol) {
                    TimerTask task = new TimerTask() {
                        float vol = 0;

                        public void run() {
                            if (vol >= volume) {
                                timer.cancel();
                                timer.purge();
                            } else {
                                try {
                                    mediaPlayer.setVolume(vol, vol);
                                    vol += 0.00175f;
                                } catch (Exception e) {   //error in volume, stop timer
                                    timer.cancel();
                                    timer.purge();
                                }
                            }
                        }
                    };

                    // After 500 ms, the volume rises by 0.00175 every 150 ms. To reach 0.5 takes
                    // about 286 steps, roughly 43 seconds, and then the task cancels its own
                    // timer.
                    timer.schedule(task, 500, 150);
                }
            }
        } catch (Exception e) {
            // Any failure during setup is reported and shown as a toast.
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(context, "Unable to play Song", Toast.LENGTH_LONG).show();
        }
    }

    public static void stopAudio() {
        try {
            // Restoring the volume, cancelling the timer and releasing the player sit in separate
            // try blocks, so a failure in one step still lets the later steps run.
            if (audioManager != null && userVolume != -1) {
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, userVolume, AudioManager.FLAG_PLAY_SOUND);
            }
            if (v != null && v.hasVibrator()) {
                v.cancel();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        try {
            isplayingAudio = false;
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    private static void startFadeIn(float maxVolume) {  //maxVolume 1f = 100%, 0.5f=50%

        volume = 0.0f;
        final float deltaVolume = maxVolume / 40;  //increments of 2.5%

        final Timer timer = new Timer(true);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (volume >= 1.0f || mediaPlayer == null || !mediaPlayer.isPlaying()) {  //stop if maximum volume is reached or playing has been stopped by user
                    timer.cancel();
                    timer.purge();
                } else {
                    fadeInStep(deltaVolume);
                }
            }
        };
        timer.schedule(timerTask, 250, 250);
    }

    private static void fadeInStep(float deltaVolume) {
        try {
            mediaPlayer.setVolume(volume, volume);
            volume += deltaVolume;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
