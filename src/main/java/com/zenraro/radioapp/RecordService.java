/*
 * Records microphone audio into a named file for a set number of minutes, driven by start intents.
 * Each start reads the minutes and the file name and replaces any earlier timer and recorder.
 * Before Android 10 it writes to a PURecord folder on external storage; from Android 10 it writes
 * through MediaStore. It then starts the countdown. When the countdown ends, or the service is
 * destroyed, the shared "record_is_running" flag is cleared and the recorder is stopped and
 * released.
 */
package com.zenraro.radioapp;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Toast;

import com.zenraro.radioapp.Kenya.R;

import java.io.File;

public class RecordService extends Service {
    public RecordService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    MediaRecorder recorder;
    int countdownMinutes;
    String fileName;
    Intent countdownBroadcast = new Intent("com.zenraro.radioapp.record_countdown_br");
    CountDownTimer countdownTimer = null;

    @Override
    public void onDestroy() {
        Prefs.putBoolean(RecordService.this, "record_is_running", false);
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        releaseRecorder();
        super.onDestroy();
    }

    private void releaseRecorder() {
        if (recorder != null) {
            // stop() throws if nothing valid was recorded; the recorder is released either way.
            try {
                recorder.stop();
            } catch (RuntimeException ignored) {
            }
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent, like a missing minutes extra, gives zero minutes, and a
            // CountDownTimer of zero length finishes as soon as it is started.
            if (intent == null) {
                countdownMinutes = 0;
                fileName = "Unknown";
            } else {
                countdownMinutes = intent.getIntExtra("record_countdown_minutes", 0);
                fileName = intent.getStringExtra("record_file_name");
            }

            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            // Minutes become milliseconds: 5 minutes gives 5*60*1000 = 300000 ms. The one-minute
            // tick interval has no effect because onTick is empty.
            countdownTimer = new CountDownTimer(countdownMinutes * 60 * 1000, 60000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    try {
                        Prefs.putBoolean(RecordService.this, "record_is_running", false);
                        // Receivers of this broadcast action learn from the finished extra that
                        // the timed recording has ended.
                        countdownBroadcast.putExtra("record_countdown_finished", true);
                        RecordService.this.sendBroadcast(countdownBroadcast);

                        releaseRecorder();
                    } catch (Exception ignored) {

                    }
                }

            };

            if (Utils.isStorageAvailable()) {
                // Starting again stops and releases the earlier recorder before replacing it.
                releaseRecorder();
                recorder = new MediaRecorder();
                // MediaRecorder's state machine requires source, format and encoder to be set in
                // this order, before the output file and prepare.
                recorder.reset();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PURecord/";
                    File dir = new File(path);
                    dir.mkdir();
                    // The file is fileName plus .mp3 inside the folder; mkdir does nothing if the
                    // folder already exists.
                    recorder.setOutputFile(path + fileName + ".mp3");
                } else {
                    ContentValues values = new ContentValues(4);
                    values.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName + ".mp3");
                    values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (System.currentTimeMillis() / 1000));
                    values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
                    values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/PURecord/");

                    // On Android 10 and later the entry is created under Music/PURecord through
                    // MediaStore, and the recorder writes to the descriptor opened for it.
                    Uri uri = RecordService.this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A null uri from insert makes this call throw, and the catch below reports it.
                    ParcelFileDescriptor parcelFileDescriptor = RecordService.this.getContentResolver().openFileDescriptor(uri, "w");
                    recorder.setOutputFile(parcelFileDescriptor.getFileDescriptor());
                }

                recorder.prepare();
                recorder.start();

                // The countdown starts only after recording has begun, so a failed prepare or
                // start never arms the timer.
                countdownTimer.start();
            } else {
                // When storage is unavailable the user only gets a toast; no new recorder is
                // created and the timer is not started.
                Toast.makeText(RecordService.this, getString(R.string.storage_not_available_toast), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // Any failure releases the recorder, tells the user and stops the service.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            Toast.makeText(RecordService.this, getString(R.string.unknown_error_message), Toast.LENGTH_SHORT).show();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
