/*
 * Runs the sleep timer as a started service: each start reads a minute count from the intent and
 * replaces any running CountDownTimer with a new one that ticks every second. Each tick stores the
 * whole minutes left in Prefs and broadcasts the milliseconds left. At the end it stops playback
 * through MainActivity, clears the timer flag and the stored minutes, broadcasts a finished flag
 * and stops itself.
 */
package com.zenraro.radioapp;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

/**
 * Sleep timer: counts down the minutes it is started with, reports each tick and stops playback at
 * the end.
 */
public class CountDownService extends Service {
    public CountDownService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    int countdownMinutes;
    Intent countdownBroadcast = new Intent("com.zenraro.radioapp.countdown_br");
    CountDownTimer countdownTimer = null;

    @Override
    public void onDestroy() {
        // Cancelling here means no tick or finish runs after the service is destroyed.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        countdownMinutes = intent == null ? 0 : intent.getIntExtra("countdown_minutes", 0);

        // A new start replaces any running timer.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        // Minutes times 60 is computed as an int, then times 1000L as a long, so 5 minutes gives
        // 300000 ms.
        countdownTimer = new CountDownTimer(countdownMinutes * 60 * 1000L, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division rounds down: with 299000 ms left, 4 is stored.
                Prefs.putInt(CountDownService.this, "countdown_remaining", (int) (millisUntilFinished / 60000));
                countdownBroadcast.putExtra("countdown_remaining", millisUntilFinished);
                sendBroadcast(countdownBroadcast);
            }

            public void onFinish() {
                MainActivity.stopPlayback();
                MainActivity.setSleepTimerActive(false);
                Prefs.putInt(CountDownService.this, "countdown_remaining", 0);
                countdownBroadcast.putExtra("countdown_finished", true);
                sendBroadcast(countdownBroadcast);
                stopSelf();
            }
        };
        countdownTimer.start();

        return super.onStartCommand(intent, flags, startId);
    }
}
