/*
 * Main screen of a radio streaming app. LoadStationsTask downloads a JSON station list, sorts it
 * into category menu entries and marks favourites from FavouriteDatabase, and showStations renders
 * any list as a RecyclerView grid or list with native ads spliced in. A station is played on one
 * static ExoPlayer that lives beyond a single activity instance. The sleep timer, recording and
 * the playback notification run in services started by Intent, and they share state through Prefs
 * keys and broadcasts that are received while the activity is resumed. Category, layout, theme
 * and, optionally, play taps go through runActionWithAd, which counts clicks and may show an
 * interstitial before performAction runs. Ads come from AdMob or Audience Network depending on the
 * "ad_type" pref.
 */
package com.zenraro.radioapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenraro.radioapp.Kenya.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class MainActivity extends Activity {

    /**
     * Action codes passed to runActionWithAd and then to performAction, which ignores any other
     * value.
     */
    private static final int ACTION_CHANGE_MODE = 1;
    private static final int ACTION_CHANGE_PRIVACY = 2;
    private static final int ACTION_SHOW_CATEGORY = 3;
    private static final int ACTION_PLAY_STATION = 4;

    /**
     * Request codes given to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD = 100;
    private static final int REQUEST_PHONE_STATE = 101;
    private static final int REQUEST_READ_STORAGE = 102;

    /**
     * LoadStationsTask fetches this with Prefs.fetchText and parses it with Gson as a list of
     * Station.
     */
    private static final String STATIONS_FILE_URL = "https://stations.example/server/kenya.json";

    /**
     * Set true in onResume and false in onDestroy, and read through isScreenResumed. onPause does
     * not clear it.
     */
    private static boolean resumed;
    /**
     * Static so the value survives the activity being recreated. The timer dialog sets it,
     * stopCountDown and a finished countdown broadcast clear it, and updateClockIcon picks the
     * clock drawable from it.
     */
    static boolean sleepTimerActive;

    /**
     * Static, so a station keeps playing when the activity is destroyed and a new instance picks
     * up the same player. getPlayer creates it lazily and releasePlayer frees it and sets it back
     * to null.
     */
    private static SimpleExoPlayer player;

    // The one listener on the static player. playStation replaces it, so listeners do not pile up.
    private static Player.EventListener playerListener;

    /**
     * Replaced with a new adapter on every showStations call. It is null until the first list is
     * shown, and the search and mode handlers check for that.
     */
    private RadioListAdapter stationAdapter;
    private FastScrollRecyclerView stationList;
    /**
     * 0 for normal lists and 1 while favourites are shown. ToggleFavouriteTask reads it to decide
     * whether to rebuild the favourites list after a removal.
     */
    private int displayMode;
    /**
     * 0 shows a four-column grid and 1 a linear list. It is flipped by ACTION_CHANGE_MODE and
     * passed to every new adapter.
     */
    private int gridMode = 0;
    /**
     * Flipped between 0 and 1 by ACTION_CHANGE_PRIVACY and passed to the adapter, together with
     * the matching day or night icon.
     */
    private int dayNightMode = 0;

    private TextView titleText;
    private TextView messageText;

    private EditText searchInput;
    EditText timerInput;

    private ImageView favouriteIcon;
    private ImageView categoryIcon;
    private ImageView modeIcon;
    private ImageView privacyIcon;
    private ImageView clockIcon;
    private ImageView recordIcon;

    private Button playPauseButton;

    private SeekBar volumeBar;

    private RelativeLayout titleLayout;
    private RelativeLayout searchLayout;
    private ImageView closeIcon;
    private ImageView backIcon;
    private ImageView searchIcon;
    private ProgressBar progressBar;
    private LinearLayout modeLayout;
    private LinearLayout privacyLayout;
    private LinearLayout rateLayout;
    private LinearLayout recordLayout;

    /**
     * Loaded native ad objects, either UnifiedNativeAd or NativeAd. insertAds places them into
     * station lists, and each native load clears the list first.
     */
    private ArrayList<Object> nativeAds = new ArrayList<>();
    /**
     * Typed as Object so that ad objects can sit next to Station items. LoadStationsTask replaces
     * it with the parsed list, and insertAds may later add ads to this same list, so code that
     * counts stations filters by instanceof.
     */
    private ArrayList<Object> stations = new ArrayList<>();
    /**
     * Popup menu entries. LoadStationsTask fills them with fixed entries first, then "Other", then
     * the categories found in the data.
     */
    private ArrayList<String> categories = new ArrayList<>();

    private AdLoader admobNativeLoader;
    private com.google.android.gms.ads.AdView admobBanner;
    private com.google.android.gms.ads.InterstitialAd admobInterstitial;
    private FrameLayout adContainer;
    private AdView fanBannerView;
    private InterstitialAd fanInterstitial;
    /**
     * Chooses which interstitial runActionWithAd shows. It is set by loadInterstitial and forced
     * true when an Audience Network load fails and "ad_type" is 2.
     */
    private boolean useAdmobInterstitial;

    TextView timerText;
    /**
     * Minutes chosen in the sleep timer dialog, 60 by default. sleepTimerPending is true once a
     * duration is picked but not yet handed to CountDownService, and the OK button only starts the
     * service while it is true.
     */
    int sleepMinutes = 60;
    boolean sleepTimerPending = false;

    /**
     * Dialog views, bound each time showSleepTimerDialog runs. countdownReceiver writes to
     * timerText while the dialog is open.
     */
    RadioButton timer10Radio;
    RadioButton timer20Radio;
    RadioButton timer30Radio;
    RadioButton timer60Radio;
    Button timerOkButton;

    CustomToggleButton timerToggle;

    /**
     * False after onCreate. The first onResume only sets it, and later resumes use it to reload
     * ads that are not showing.
     */
    boolean resumedBefore;

    /**
     * Set true by the onAdLoaded callbacks of either network and cleared when a new interstitial
     * load starts. runActionWithAd shows an ad only while it is true.
     */
    boolean interstitialLoaded = false;

    /**
     * Remembers that the ringing handler paused playback, so that the idle state resumes only
     * playback it paused itself.
     */
    boolean pausedByCall = false;

    /**
     * Registered for call-state changes in onCreate and unregistered in stopListeningPhoneState.
     * Only the ringing and idle states are acted on, and every state is passed on to super.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            try {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    // Pauses only audible playback: play-when-ready set and the player in
                    // STATE_READY. A buffering or already paused stream is left alone and
                    // pausedByCall stays false.
                    if (player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {
                        player.setPlayWhenReady(false);
                        updatePlayButton(false);
                        pausedByCall = true;
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    // When the call ends, playback restarts only if the player is still prepared
                    // and paused and pausedByCall shows that the ring paused it. The flag is
                    // cleared so that a later idle event does nothing.
                    if (player != null && !player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {
                        if (pausedByCall) {
                            player.setPlayWhenReady(true);
                            updatePlayButton(true);
                            pausedByCall = false;
                        }
                    }
                }
            } catch (Exception e) {
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Listens for RecordService's broadcast on "com.zenraro.radioapp.record_countdown_br",
     * registered in onResume and unregistered in onPause. When the recording hits its time limit,
     * the record icon goes back to white and a toast explains why.
     */
    private BroadcastReceiver recordFinishedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {

                Bundle extras = intent.getExtras();

                // An intent with no extras at all is ignored, even though getBooleanExtra would
                // fall back to false.
                if (extras != null) {

                    boolean isFinished = intent.getBooleanExtra("record_countdown_finished", false);

                    if (isFinished) {

                        updateRecordButton(false);

                        showToast(getString(R.string.main_activity_maximum_time_toast), Toast.LENGTH_SHORT);
                    }
                }
            }
        }
    };

    /**
     * Receives CountDownService ticks on "com.zenraro.radioapp.countdown_br". A tick carries the
     * remaining milliseconds and the final one carries countdown_finished.
     */
    private BroadcastReceiver countdownReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {

                Bundle extras = intent.getExtras();

                if (extras != null) {

                    long remainingMillis = intent.getLongExtra("countdown_remaining", 0);

                    boolean isFinished = intent.getBooleanExtra("countdown_finished", false);

                    // At the end of the countdown all timer state is cleared through
                    // stopCountDown, and the play and clock icons are reset. updatePlayButton only
                    // changes the icon here, not the player.
                    if (isFinished) {

                        sleepTimerActive = false;

                        sleepTimerPending = false;

                        sleepMinutes = 0;

                        stopCountDown();

                        updatePlayButton(false);

                        updateClockIcon();

                    } else {

                        if (timerText != null) {

                            // Seconds are dropped, not rounded. For example 754000 ms gives 754 s
                            // and 12 minutes, shown as "00:12'", and 4500000 ms gives 75 minutes,
                            // so h is 1 and m is 15, shown as "01:15'". Anything under 60000 ms
                            // shows "00:00'".
                            int seconds = (int) (remainingMillis / 1000);

                            int minutes = seconds / 60;

                            String min;

                            if (minutes < 10) {

                                min = "00:0" + minutes + "'";

                            } else if (minutes >= 10 && minutes < 60) {

                                min = "00:" + minutes + "'";

                            } else {

                                int h = minutes / 60;

                                int m = minutes % 60;

                                if (m < 10) {

                                    min = "0" + h + ":0" + m + "'";

                                } else {

                                    min = "0" + h + ":" + m + "'";
                                }
                            }

                            timerText.setText(min);
                        }
                    }
                }
            }
        }
    };

    /**
     * Fills a popup with every entry in categories and sets the chosen title as the screen title
     * before loading it.
     */
    private void showCategoryMenu(View anchor) {

        PopupMenu menu = new PopupMenu(this, anchor);

        for (String category : categories) {

            menu.getMenu().add(category);
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                final String selectedCategory = item.getTitle().toString();

                titleText.setText(selectedCategory);

                // This literal must match the entry that LoadStationsTask adds. Records need
                // storage access, so from API 23 they go through checkReadStoragePermission. They
                // skip the interstitial path, unlike every other entry.
                if (selectedCategory.equals("- Records")) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        checkReadStoragePermission();

                    } else {

                        new LoadCategoryTask(selectedCategory).execute();
                    }

                } else {

                // Other entries count toward the interstitial limit and are loaded by
                // LoadCategoryTask through performAction.
                runActionWithAd(ACTION_SHOW_CATEGORY, selectedCategory);
                }

                return true;
            }
        });

        menu.show();
    }

    /**
     * Shown when the user pauses while a recording runs. Confirming pauses the player, resets both
     * icons and stops RecordService. The negative button leaves playback and recording running.
     */
    private void showStopRecordingDialog() {

        new AlertDialog.Builder(this).setTitle("...")

                .setMessage(getString(R.string.main_activity_confirm_pause_recording_body))

                .setPositiveButton(getString(R.string.main_activity_stop_action), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();

                        player.setPlayWhenReady(false);

                        updatePlayButton(false);

                        updateRecordButton(false);

                        stopRecording();
                    }

                }).setNegativeButton(getString(R.string.main_activity_no_action), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.cancel();
                    }

                }).show();
    }

    // This method shows Toast.

    private void showToast(String message, int length) {

        View layout = getLayoutInflater().inflate(R.layout.view_custom_toast,
                findViewById(R.id.layout_root));

        TextView txt = layout.findViewById(R.id.txt_message);

        txt.setText(message);

        Toast toast = new Toast(MyApplication.getContext());

        toast.setDuration(length);

        toast.setView(layout);

        toast.show();
    }

    // This method handles primary actions with ad.

    private void runActionWithAd(final int action, final Object arg) {

        // "number_click" counts actions since the last interstitial, and "interstitial_count" is
        // the limit, 3 by default. With a limit of 3, the first three actions raise the count to
        // 1, 2 and 3 and run at once. The fourth finds 3 ≥ 3: it shows a loaded ad and resets the
        // count to 0, or else it starts a load and still runs the action, leaving the count at 3
        // so that the next action tries again.
        int limit = Prefs.getIntWithDefault(MyApplication.getContext(), "interstitial_count", 3);

        int count = Prefs.getInt(MyApplication.getContext(), "number_click");

        if (count < limit) {

            count++;

            Prefs.putInt(MyApplication.getContext(), "number_click", count);

        } else {

            if (interstitialLoaded) {

                if (useAdmobInterstitial) {

                    // The listener is replaced before each show, so the action runs from its
                    // onAdClosed() callback and not right away. Its onAdLoaded() callback marks a
                    // reloaded ad as ready again.
                    admobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {

                        @Override
                        public void onAdClosed() {

                            performAction(action, arg);

                            loadInterstitial();
                        }

                        @Override
                        public void onAdLoaded() {

                            interstitialLoaded = true;
                        }
                    });

                    admobInterstitial.show();

                } else {

                    // Audience Network's ad runs the action first, so the new content is already
                    // behind the ad when it closes. Its listener, set in loadFanInterstitial,
                    // starts the next load once the ad is displayed.
                    performAction(action, arg);

                    fanInterstitial.show();
                }

                // The counter is reset only when an ad was actually shown. The early return stops
                // performAction from running a second time.
                Prefs.putInt(MyApplication.getContext(), "number_click", 0);

                return;

            } else {

                // No ad is ready, so a load is started and execution falls through so that the
                // user's action is not lost.
                loadInterstitial();
            }
        }

        performAction(action, arg);
    }

    private void showProgress() {

        if (progressBar != null) {

            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void showMessage(String text) {

        if (messageText != null) {

            messageText.setVisibility(View.VISIBLE);

            messageText.setText(text);
        }
    }

    // This method handles primary actions.

    private void performAction(int action, Object arg) {

        if (action == ACTION_SHOW_CATEGORY) {

            String category = (String) arg;

            new LoadCategoryTask(category).execute();

            return;

        } else if (action == ACTION_PLAY_STATION) {

            playStation((Station) arg);

            return;

        } else if (action == ACTION_CHANGE_MODE) {

            if (gridMode == 0) {

                gridMode = 1;
                modeIcon.setBackgroundResource(R.drawable.ic_grid);

            } else {

                gridMode = 0;
                modeIcon.setBackgroundResource(R.drawable.ic_list);
            }

        } else if (action == ACTION_CHANGE_PRIVACY) {

            if (dayNightMode == 0) {

                dayNightMode = 1;
                privacyIcon.setBackgroundResource(R.drawable.ic_night);

            } else {

                dayNightMode = 0;
                privacyIcon.setBackgroundResource(R.drawable.ic_day);
            }

        } else {

            return;
        }

        // stationAdapter is dereferenced here. The mode and theme click handlers call this only
        // once an adapter exists.
        showStations(stationAdapter.getItems());
    }

    // This method shows alert dialog for record.

    private void showRecordAlertDialog() {

        if (Prefs.getBoolean(this, "flag_record_alert_dialog")) {

            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.main_activity_record_alert_title))
                .setMessage(getString(R.string.main_activity_record_alert_body))
                .setPositiveButton(getString(R.string.main_activity_record_alert_ok_action), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Prefs.putBoolean(MainActivity.this, "flag_record_alert_dialog", true);

                        dialog.dismiss();
                    }
                })
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.cancel();
                    }
                })
                .show();
    }

    // This method shows alert dialog for file name.

    private void showRecordNameDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The EditText sits in a FrameLayout so that the dialog_margin dimension can be applied as
        // left and right margins. The dialog's own view would ignore those margins.
        final EditText input = new EditText(this);

        input.requestFocus();

        FrameLayout container = new FrameLayout(this);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,

                FrameLayout.LayoutParams.WRAP_CONTENT);

        int margin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);

        params.leftMargin = margin;

        params.rightMargin = margin;

        input.setLayoutParams(params);

        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        container.addView(input);

        builder.setTitle(getString(R.string.main_activity_enter_record_name));

        builder.setView(container);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String info = input.getText().toString();

                // AlertDialog buttons close the dialog after onClick on their own, so an empty
                // name shows the toast and the dialog still goes away, and the user has to tap
                // record again.
                if (info == null || info.equals("")) {

                    showToast(getString(R.string.main_activity_enter_record_name), Toast.LENGTH_SHORT);

                } else {

                    dialog.dismiss();

                    updateRecordButton(true);

                    // 60 is passed to RecordService as the recording's time limit in minutes. When
                    // it runs out, recordFinishedReceiver resets the icon.
                    startRecording(60, info);

                    showRecordAlertDialog();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.main_activity_cancel_action), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Stops the stream but keeps the static player instance, so a later playStation can prepare it
     * again without building a new one.
     */
    public static void stopPlayback() {

        if (player != null) {

            player.stop();
        }
    }

    // This method updates clock.

    private void updateClockIcon() {

        if (clockIcon == null) {

            return;
        }

        if (sleepTimerActive) {

            clockIcon.setBackgroundResource(R.drawable.ic_clock_yellow);

        } else {

            clockIcon.setBackgroundResource(R.drawable.ic_clock);
        }
    }

    /**
     * Changes only the icon: the pause drawable when play is true and the play drawable otherwise.
     * The player is not touched.
     */
    private void updatePlayButton(boolean play) {

        if (playPauseButton == null) {

            return;
        }

        if (play) {

            playPauseButton.setBackgroundResource(R.drawable.ic_pause);

        } else {

            playPauseButton.setBackgroundResource(R.drawable.ic_play);
        }
    }

    /**
     * The drawable id is stored as the view's tag as well as its background. The record click
     * handler reads the tag to choose between start and stop, so the two must always change
     * together.
     */
    private void updateRecordButton(boolean record) {

        if (recordIcon == null) {

            return;
        }

        int imageId = R.drawable.ic_record_white;

        if (record) {

            imageId = R.drawable.ic_record_red;
        }

        recordIcon.setBackgroundResource(imageId);

        recordIcon.setTag(imageId);
    }

    /**
     * Loads the "- Records" list at once when READ_EXTERNAL_STORAGE is granted. Otherwise it
     * requests the permission, and the REQUEST_READ_STORAGE branch of onRequestPermissionsResult
     * loads the list after a grant.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkReadStoragePermission() {

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);

        } else {

            new LoadCategoryTask("- Records").execute();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkRecordPermissions() {

        // Adds both check results. PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum
        // is 0 only when both are granted, for example 0 + (-1) = -1 sends the request.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                + ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD);

        } else {

            showRecordNameDialog();
        }
    }

    /**
     * station.index 0 means the station is not a favourite and 1 that it is, as LoadStationsTask
     * and ToggleFavouriteTask set it. The title and message are picked from that value. Only a
     * positive button is added, and it starts the toggle in the background.
     */
    private void confirmFavourite(final Station station) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(station.index == 0 ? R.string.add_to_favourite : R.string.remove_from_favourite));

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                new ToggleFavouriteTask(station).execute();
            }
        });

        builder.setMessage(getString(station.index == 0 ? R.string.confirm_add_to_favourite : R.string.confirm_remove_from_favourite));

        builder.show();
    }

    /**
     * Called in LoadStationsTask.onPreExecute so that play, favourites, categories and search
     * cannot be used before the station list exists. enableControls reverses it in onPostExecute.
     */
    private void disableControls() {

        playPauseButton.setEnabled(false);

        favouriteIcon.setEnabled(false);

        categoryIcon.setEnabled(false);

        searchIcon.setEnabled(false);
    }

    private void enableControls() {

        playPauseButton.setEnabled(true);

        favouriteIcon.setEnabled(true);

        categoryIcon.setEnabled(true);

        searchIcon.setEnabled(true);
    }

    /**
     * Converts the screen width to dp for the adaptive banner. For example 1080 px at density 2.75
     * gives 392 dp after the int cast, and the anchored adaptive size for the current orientation
     * is derived from that width.
     */
    private com.google.android.gms.ads.AdSize getBannerAdSize() {

        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();

        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void hideProgress() {

        if (progressBar != null) {

            progressBar.setVisibility(View.GONE);
        }
    }

    private void hideMessage() {

        if (messageText != null) {

            messageText.setVisibility(View.GONE);
        }
    }

    // This method inserts ads.

    private void insertAds(final ArrayList<Object> items, boolean refreshAdapter) {

        try {

            // Turning on "is_ads_disable" skips all placement, so lists show only stations.
            if (Prefs.getBoolean(MyApplication.getContext(), "is_ads_disable")) {

                return;
            }

            // With no loaded ads or an empty list there is nothing to place, and an empty list
            // gets no ad.
            if (nativeAds.size() == 0 || items.size() == 0) {

                return;
            }

            // The list is changed in place. The checks at index 1 and index 5 spot a list that
            // already has ads, so a second call on the same list does not insert them twice. Index 1
            // is checked at any length, as lists of up to nine stations get their first ad there.
            if (items.size() > 1) {

                if (items.get(1) instanceof UnifiedNativeAd
                        || items.get(1) instanceof NativeAd) {

                    return;
                }
            }

            if (items.size() > 5 && (items.get(5) instanceof UnifiedNativeAd
                    || items.get(5) instanceof NativeAd)) {

                return;
            }

            // Lists of 10 or more get their first ad at index 5, shorter ones at index 1. For 30
            // items: insert at 5, so the size is 31; insert at 26, so the size is 32; the next
            // position, 49, is past the end and the loop stops. A position equal to the size
            // appends at the end.
            int position = items.size() >= 10 ? 5 : 1;

            // Ads are spaced alternately 21 and 23 items apart.
            int interval = 21;

            for (Object ad : nativeAds) {

                if (position > items.size()) {

                    break;
                }

                items.add(position, ad);

                position += interval;

                if (interval == 21) {

                    interval = 23;

                } else {

                    interval = 21;
                }
            }

            // The ad-load callbacks pass true and run this on a worker thread, so the rebuild is
            // posted to the UI thread. Callers that pass false show the list themselves.
            if (refreshAdapter) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        showStations(items);
                    }
                });
            }

        } catch (Exception e) {
        }
    }

    /**
     * Gives static access to the flag that onResume sets and onDestroy clears.
     */
    public static boolean isScreenResumed() {

        return resumed;
    }

    // This method loads native ads.

    private void loadAdmobNativeAds() {

        // The native-ad pref is a list of excluded countries. The country is the package name with
        // the "com.zenraro.radioapp." prefix removed, and it is matched as a substring.
        String excludedCountries = Prefs.getString(this, "native_ad_enable_country");

        String countryName = getPackageName().replaceAll("com.zenraro.radioapp.", "").trim();

        if (excludedCountries.contains(countryName)) {

            return;
        }

        // Ads from an earlier load are dropped before the new request, so nativeAds holds only
        // this load's results.
        nativeAds.clear();

        AdLoader.Builder builder = new AdLoader.Builder(this,

                Prefs.getString(this, "admob_native"));

        NativeAdOptions.Builder opt = new NativeAdOptions.Builder();

        opt.e(true);

        opt.d(2);

        NativeAdOptions options = opt.build();

        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {

            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                // Each ad is collected as it arrives. Once the loader reports it is no longer
                // loading, the list returned by stationAdapter.copyItems() gets the ads on a new
                // thread, and the screen is rebuilt through insertAds' UI-thread post.
                nativeAds.add(unifiedNativeAd);

                if (!admobNativeLoader.isLoading()) {

                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {

                            insertAds(stationAdapter.copyItems(), true);
                        }
                    };

                    Thread thread = new Thread(runnable);
                    thread.start();
                }
            }
        });

        builder.withAdListener(new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {

                // A failed ad still ends the batch. When nothing is left loading, the ads
                // collected so far are placed, so one failure does not discard the rest.
                Log.e("MainActivity", "The previous native ad failed to load. Attempting to load another.");

                if (!admobNativeLoader.isLoading()) {

                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {

                            insertAds(stationAdapter.copyItems(), true);
                        }
                    };

                    Thread thread = new Thread(runnable);
                    thread.start();
                }
            }
        });

        builder.withNativeAdOptions(options);

        admobNativeLoader = builder.build();

        // "num_of_native_ad" sets how many ads the single loadAds request asks for.
        int numOfAds = Prefs.getInt(this, "num_of_native_ad");

        AdRequest req = new AdRequest.Builder().build();

        admobNativeLoader.loadAds(req, numOfAds);
    }

    /**
     * Audience Network path. One NativeAd is requested and, once loaded, the same object is added
     * "num_of_native_ad" times, so every ad slot in a list refers to that one ad.
     */
    private void loadFanNativeAds() {

        nativeAds.clear();

        final NativeAd nativeAd = new NativeAd(this, Prefs.getString(this, "fan_native"));

        NativeAdListener nativeAdListener = new NativeAdListener() {

            @Override
            public void onMediaDownloaded(Ad ad) {

                Log.e("FBAudienceNetwork", "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {

                Log.e("FBAudienceNetwork", "Native ad failed to load: " + adError.getErrorMessage());

                // With "ad_type" set to 2, a failed Audience Network native load falls back to
                // AdMob native ads. Any other value leaves the list without ads.
                if (Prefs.getInt(MainActivity.this, "ad_type") == 2) {

                    loadAdmobNativeAds();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {

                // Callbacks for any ad other than the one requested here are ignored.
                if (nativeAd == null || nativeAd != ad) {

                    return;
                }

                int numOfAds = Prefs.getInt(MainActivity.this, "num_of_native_ad");

                for (int i = 0; i < numOfAds; i++) {

                    nativeAds.add(nativeAd);
                }

                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        insertAds(stationAdapter.copyItems(), true);
                    }
                };

                Thread thread = new Thread(runnable);
                thread.start();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };

        NativeAd.NativeLoadAdConfig loadAdConfig = nativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build();

        nativeAd.loadAd(loadAdConfig);
    }

    /**
     * "ad_type" 0 uses AdMob. Every other value starts with Audience Network, whose error handler
     * falls back to AdMob only for 2.
     */
    private void loadNativeAds() {

        if (Prefs.getInt(this, "ad_type") == 0) {

            loadAdmobNativeAds();

        } else {

            loadFanNativeAds();
        }
    }

    /**
     * Runs on the UI thread after LoadStationsTask. It always shows the result, even an empty one.
     * A non-empty list loads the banner at once and native ads 10000 ms later through a
     * main-thread Handler. An empty list explains itself: a server error when the network is up,
     * or no connection otherwise.
     */
    private void onStationsLoaded(ArrayList<Object> displayItems) {

        hideProgress();

        displayMode = 0;

        showStations(displayItems);

        if (displayItems.size() > 0) {

            hideMessage();

            loadBanner();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    loadNativeAds();
                }
            }, 10000);

        } else {

            if (Prefs.isNetworkAvailable(MyApplication.getContext())) {

                showMessage(getString(R.string.server_error));

            } else {

                showMessage(getString(R.string.no_network_connection_message));

                showToast(getString(R.string.no_network_connection_toast), Toast.LENGTH_SHORT);
            }
        }
    }

    private void playStation(final Station item) {

        try {

            // Recordings (type 2) are refused while a recording runs, because "record_is_running"
            // is still set.
            if (Prefs.getBoolean(this, "record_is_running") && item.type == 2) {

                showToast(getString(R.string.finish_recording_before_play_radio), Toast.LENGTH_SHORT);

                return;
            }

            // Recordings are local files or MediaStore entries and play offline. Every other type
            // needs a network connection.
            if (item.type != 2 && !Prefs.isNetworkAvailable(MyApplication.getContext())) {

                showToast(getString(R.string.no_network_connection_message), Toast.LENGTH_SHORT);

                return;
            }

            titleText.setText(item.name);

            // The name, url and logo are stored in Prefs before playback starts. onCreate uses
            // "station_name" to restore the title, and the adapter refresh that follows re-renders
            // the list with the new values.
            Prefs.putString(MyApplication.getContext(), "station_name", item.name);

            Prefs.putString(MyApplication.getContext(), "station_url", item.url);

            Prefs.putString(MyApplication.getContext(), "station_logo", item.logo);

            stationAdapter.refresh();

            // The user agent sent with stream requests is built by ExoPlayer's Util from the app
            // context and the "player.radiogalaxy" name.
            String userAgent = Util.getUserAgent(this, "player.radiogalaxy");

            Uri uri = Uri.parse(item.url);

            DefaultDataSourceFactory dataSourceFactory =

                    new DefaultDataSourceFactory(this, userAgent);

            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)

                    .createMediaSource(uri);

            HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

            if (playerListener != null) {

                getPlayer().removeListener(playerListener);
            }

            playerListener = new Player.EventListener() {

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                    // Buffering shows the spinner and the play icon. Ready with play-when-ready
                    // shows the pause icon and starts the foreground notification, then returns to
                    // skip the play icon. Every other state hides the spinner and shows the play
                    // icon.
                    if (playbackState == Player.STATE_BUFFERING) {

                        showProgress();

                    } else if (playWhenReady == true && playbackState == Player.STATE_READY) {

                        hideProgress();

                        updatePlayButton(true);

                        startForegroundNotification();

                        return;

                    } else {

                        hideProgress();
                    }

                    updatePlayButton(false);
                }

                @Override
                public void onSeekProcessed() {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                    hideProgress();

                    updatePlayButton(false);

                    // The error toast blames the station when the network is up and the connection
                    // when it is not.
                    showToast(Prefs.isNetworkAvailable(MyApplication.getContext())

                            ? getString(R.string.radio_offline_message) : getString(R.string.no_network_connection_toast),

                            Toast.LENGTH_SHORT);
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean b) {
                }

                @Override
                public void onPositionDiscontinuity(int i) {
                }
            };

            getPlayer().addListener(playerListener);

            // Urls containing ".m3u8" are prepared as HLS. All others use the ProgressiveMediaSource built
            // above.
            if (item.url.contains(".m3u8")) {

                player.prepare(hlsMediaSource);

            } else {

                player.prepare(mediaSource);
            }

            // Playback starts as soon as the chosen source is prepared. Progress is reported back
            // through the listener above.
            player.setPlayWhenReady(true);

        } catch (Exception e) {

            // Any failure in setup, such as a null url, ends in a generic toast. The Prefs writes
            // made before the failure remain.
            showToast(getString(R.string.unknown_error_message), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Both static fields are nulled, so the next getPlayer call builds a fresh player and
     * playStation does not try to remove a listener that belonged to the old one.
     */
    public static void releasePlayer() {

        if (player != null) {

            player.stop();

            player.release();

            player = null;

            playerListener = null;
        }
    }

    // This method clears item decorations.

    private void clearItemDecorations() {

        if (stationList == null) {

            return;
        }
        while (stationList.getItemDecorationCount() > 0) {

            stationList.removeItemDecorationAt(0);
        }
    }

    /**
     * The two banner views share adContainer and both start hidden. A successful AdMob load hides
     * the Audience Network view and shows this one, and a failure leaves both as they are.
     */
    private void loadAdmobBanner() {

        admobBanner.setAdListener(new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdLoaded() {

                fanBannerView.setVisibility(View.GONE);

                admobBanner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();

        admobBanner.loadAd(adRequest);
    }

    // This method loads Admob interstitial.

    private void loadAdmobInterstitial() {

        interstitialLoaded = false;

        AdRequest interstitialRequest = new AdRequest.Builder().build();

        admobInterstitial.loadAd(interstitialRequest);
    }

    /**
     * Chooses the banner network by "ad_type" with the same rule as loadNativeAds: 0 means AdMob,
     * any other value means Audience Network.
     */
    private void loadBanner() {

        if (Prefs.getInt(this, "ad_type") == 0) {

            loadAdmobBanner();

        } else {

            loadFanBanner();
        }
    }

    /**
     * On success the AdMob banner is hidden and this one shown. On error, "ad_type" 2 falls back
     * to an AdMob banner in the same container.
     */
    private void loadFanBanner() {

        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

                if (Prefs.getInt(MainActivity.this, "ad_type") == 2) {

                    loadAdmobBanner();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {

                admobBanner.setVisibility(View.GONE);

                fanBannerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };

        AdView.AdViewLoadConfig loadAdConfig = fanBannerView.buildLoadAdConfig().withAdListener(adListener).build();

        fanBannerView.loadAd(loadAdConfig);
    }

    // This method loads FAN interstitial.

    private void loadFanInterstitial() {

        interstitialLoaded = false;

        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {

                loadFanInterstitial();
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

                if (Prefs.getInt(MainActivity.this, "ad_type") == 2) {

                    useAdmobInterstitial = true;

                    loadAdmobInterstitial();
                }
            }

            @Override
            public void onAdLoaded(final Ad ad) {

                interstitialLoaded = true;
            }

            @Override
            public void onAdClicked(final Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };

        InterstitialAd.InterstitialLoadAdConfig loadAdConfig = fanInterstitial.buildLoadAdConfig()

                .withAdListener(interstitialAdListener).build();

        fanInterstitial.loadAd(loadAdConfig);
    }

    // This method loads interstitial.

    private void loadInterstitial() {

        if (Prefs.getInt(this, "ad_type") == 0) {

            useAdmobInterstitial = true;

            loadAdmobInterstitial();

        } else {

            useAdmobInterstitial = false;

            loadFanInterstitial();
        }
    }

    /**
     * ACTION_SENDTO with a bare mailto: uri lets only email apps handle the intent, and the
     * recipient goes in EXTRA_EMAIL. resolveActivity is checked before starting, so a device with
     * no mail app gets a toast instead of an ActivityNotFoundException.
     */
    private void sendFeedbackEmail(String address) {

        Intent intent = new Intent(Intent.ACTION_SENDTO);

        String[] recipients = new String[]{address};

        intent.setData(Uri.parse("mailto:"));

        intent.putExtra(Intent.EXTRA_EMAIL, recipients);

        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_mail_title));

        intent.putExtra(Intent.EXTRA_SUBJECT, (getString(R.string.feedback_mail_body)

                + " - " + getString(R.string.app_name)));

        boolean canSend = intent.resolveActivity(MyApplication.getContext().getPackageManager()) != null;

        if (canSend) {

            startActivity(intent);

        } else {

            showToast(getString(R.string.no_email_toast), Toast.LENGTH_SHORT);
        }
    }

    /**
     * A new layout manager and adapter are built around the given list on each call. The click
     * listeners read from the same list, so a click position always indexes the items that the
     * adapter is showing.
     */
    private void showStations(final ArrayList<Object> items) {

        try {

            clearItemDecorations();

            if (gridMode == 0) {

                GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);

                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                    @Override
                    public int getSpanSize(int position) {

                        // RecyclerView reports NO_POSITION for a view with no adapter position.
                        // Returning 1 keeps items.get from being called with it.
                        if (position == RecyclerView.NO_POSITION) {

                            return 1;

                        } else if (items.get(position) instanceof UnifiedNativeAd
                                || items.get(position) instanceof NativeAd) {

                            // Four spans per row, with ads taking three. With insertAds' positions
                            // 5, 26, 49, 70 and onward, rows fill exactly. Items 0–3 form row 0,
                            // item 4 plus the ad at 5 form row 1, stations 6–25 fill five rows,
                            // and the ad at 26 takes columns 0–2 with station 27 beside it.
                            // Stations 28–48 then end with 48 alone at column 0, which leaves room
                            // for the ad at 49.
                            return 3;
                        }

                        return 1;
                    }
                });

                // Only the grid gets the spacing decoration, and its 4 matches the span count
                // above. clearItemDecorations at the top keeps it from being added twice.
                stationList.addItemDecoration(new GridSpacingDecoration(20, 4));

                stationList.setLayoutManager(gridLayoutManager);

                stationAdapter = new RadioListAdapter(this, items, gridMode, dayNightMode);

            } else {

                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

                stationList.setLayoutManager(linearLayoutManager);

                stationAdapter = new RadioListAdapter(this, items, gridMode, dayNightMode);
            }

            stationList.setAdapter(stationAdapter);

            // Click and long-click handlers are attached anew on each rebuild, and each one
            // captures this call's items list.
            ItemClickSupport.attachTo(stationList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {

                @Override
                public void onItemClick(RecyclerView rv, int position, View view) {

                    if (position == RecyclerView.NO_POSITION) {

                        return;
                    }

                    try {

                        Object selectedItem = items.get(position);

                        if (selectedItem instanceof Station) {

                            Station item = (Station) selectedItem;

                            // Type 1 items are app listings, with the url field holding a package
                            // id. The store app's market scheme is tried first, and the web store
                            // page opens if no app handles it.
                            if (item.type == 1) {

                                try {

                                    String uriString = "market://details?id=" + item.url;

                                    Uri uri = Uri.parse(uriString);

                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                                    startActivity(intent);

                                } catch (ActivityNotFoundException anfe) {

                                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + item.url);

                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                                    startActivity(intent);
                                }

                            } else {

                                // "radio_click_enable" defaults to 0, which plays at once. Any
                                // other value counts station taps toward the interstitial limit.
                                int radioClickEnable = Prefs.getIntWithDefault(MyApplication.getContext(), "radio_click_enable", 0);

                                if (radioClickEnable == 0) {

                                    playStation(item);

                                } else {

                                    runActionWithAd(ACTION_PLAY_STATION, item);
                                }
                            }
                        }

                    } catch (Exception e) {
                    }
                }
            });

            ItemClickSupport.attachTo(stationList).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(RecyclerView rv, int position, View v) {

                    boolean handled = false;

                    if (position == RecyclerView.NO_POSITION) {

                        return false;
                    }

                    try {

                        Object selectedItem = items.get(position);

                        if (selectedItem instanceof Station) {

                            Station item = (Station) selectedItem;

                            // Only type 0 stations offer the favourite dialog, so recordings and
                            // app listings do not. Any item at a valid position, ads included,
                            // still counts as handled.
                            if (item.type == 0) {

                                confirmFavourite(item);
                            }
                        }

                        handled = true;

                    } catch (Exception e) {
                    }

                    return handled;
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Static so that code without an activity instance can clear or set the flag. stopCountDown
     * also uses it.
     */
    public static void setSleepTimerActive(boolean active) {

        MainActivity.sleepTimerActive = active;
    }

    // This method shows sleep timer.

    public void showSleepTimerDialog() {

        Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCancelable(false);

        dialog.setContentView(R.layout.view_timer);

        timer10Radio = dialog.findViewById(R.id.rab10);
        timer20Radio = dialog.findViewById(R.id.rab20);
        timer30Radio = dialog.findViewById(R.id.rab30);
        timer60Radio = dialog.findViewById(R.id.rab60);
        timerOkButton = dialog.findViewById(R.id.btn_ok);

        timerToggle = dialog.findViewById(R.id.tog_timer);

        timerText = dialog.findViewById(R.id.txt_time);

        timerInput = dialog.findViewById(R.id.edt_edit);

        if (sleepTimerActive) {

            timerToggle.setChecked(true, false);

            // This pref holds whole minutes. OK writes sleepMinutes into it and stopCountDown
            // resets it to 0. For example 125 gives h 2 and m 5, shown as "02:05'", and 45 shows
            // "00:45'".
            int remaining = Prefs.getInt(MyApplication.getContext(), "countdown_remaining");

            StringBuilder timeTextBuilder = new StringBuilder();

            String min;

            if (remaining < 10) {

                min = timeTextBuilder.append("00:0").append(remaining).append("'").toString();

            } else if (remaining >= 10 && remaining < 60) {

                min = timeTextBuilder.append("00:").append(remaining).append("'").toString();

            } else {

                int h = remaining / 60;
                int m = remaining % 60;

                if (m < 10) {

                    min = timeTextBuilder.append("0").append(h).append(":0").append(m).append("'").toString();

                } else {

                    min = timeTextBuilder.append("0").append(h).append(":").append(m).append("'").toString();
                }
            }

            timerText.setText(min);

        } else {

            timerToggle.setChecked(false, false);

            timerText.setText("");
        }

        timerOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Typed text overrides the toggle and radio choice. It must parse to a whole
                // number from 10 to 300. A number out of range or not a number shows a toast and
                // returns early, so the dialog stays open. Empty text falls through to the choice
                // made with the toggle or radios.
                if (!(timerInput.getText().toString() == null || timerInput.getText().toString().equals(""))) {

                    try {

                        int val = Integer.valueOf(timerInput.getText().toString());

                        if (val < 10 || val > 300) {

                            showToast(getString(R.string.sleep_timer_duration_toast), Toast.LENGTH_SHORT);

                            return;

                        } else {

                            sleepTimerActive = true;

                            sleepTimerPending = true;

                            sleepMinutes = val;

                        }

                    } catch (Exception e) {

                        showToast(getString(R.string.sleep_timer_duration_toast), Toast.LENGTH_SHORT);

                        return;
                    }
                }

                // Active and pending means a new duration was chosen, so the minutes are saved and
                // CountDownService starts. Active but not pending means the running timer is
                // unchanged and the dialog just closes. Inactive stops any countdown and clears
                // the display.
                if (sleepTimerActive) {

                    if (sleepTimerPending) {

                        showToast(getString(R.string.sleep_timer_on_toast), Toast.LENGTH_SHORT);

                        Prefs.putInt(MyApplication.getContext(), "countdown_remaining", sleepMinutes);

                        startCountDownService(sleepMinutes);

                        sleepTimerPending = false;

                        updateClockIcon();
                    }

                } else {

                    showToast(getString(R.string.sleep_timer_off_toast), Toast.LENGTH_SHORT);

                    sleepTimerPending = false;

                    sleepMinutes = 0;

                    stopCountDown();

                    timerText.setText("");

                    updateClockIcon();
                }

                dialog.dismiss();
            }
        });

        timerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    sleepTimerActive = true;

                    sleepTimerPending = true;

                    // Switching the toggle on picks 60 minutes and the 60 radio. As with each
                    // radio, the text shows one minute less than the choice, "00:59'".
                    sleepMinutes = 60;

                    timer10Radio.setChecked(false);

                    timer20Radio.setChecked(false);

                    timer30Radio.setChecked(false);

                    timer60Radio.setChecked(true);

                    timerText.setText("00:59'");

                } else {

                    // Switching off only clears the flag and the display. The running service is
                    // stopped only when OK is pressed, through stopCountDown.
                    sleepTimerActive = false;

                    timer10Radio.setChecked(false);

                    timer20Radio.setChecked(false);

                    timer30Radio.setChecked(false);

                    timer60Radio.setChecked(false);

                    timerText.setText("");
                }
            }
        });

        // Each radio sets its minutes, clears the other three, marks the timer pending and
        // switches the toggle on.
        timer10Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sleepTimerActive = true;

                sleepTimerPending = true;

                sleepMinutes = 10;

                timer20Radio.setChecked(false);

                timer30Radio.setChecked(false);

                timer60Radio.setChecked(false);

                timerToggle.setChecked(true, false);

                timerText.setText("00:09'");
            }
        });

        timer20Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sleepTimerActive = true;

                sleepTimerPending = true;

                sleepMinutes = 20;

                timer10Radio.setChecked(false);

                timer30Radio.setChecked(false);

                timer60Radio.setChecked(false);

                timerToggle.setChecked(true, false);

                timerText.setText("00:19'");
            }
        });

        timer30Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sleepTimerActive = true;

                sleepTimerPending = true;

                sleepMinutes = 30;

                timer20Radio.setChecked(false);

                timer10Radio.setChecked(false);

                timer60Radio.setChecked(false);

                timerToggle.setChecked(true, false);

                timerText.setText("00:29'");
            }
        });

        timer60Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sleepTimerActive = true;

                sleepTimerPending = true;

                sleepMinutes = 60;

                timer20Radio.setChecked(false);

                timer30Radio.setChecked(false);

                timer10Radio.setChecked(false);

                timerToggle.setChecked(true, false);

                timerText.setText("00:59'");
            }
        });

        dialog.show();
    }

    /**
     * Only forwards to super. No request codes from startActivityForResult are handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The call-state listener is registered first so that an incoming call can pause playback
        // as soon as the activity exists.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null && phoneStateListener != null) {

            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        AudienceNetworkAds.initialize(this);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        resumedBefore = false;

        stationList = findViewById(R.id.recycler_view);

        stationList.setHasFixedSize(true);

        titleText = findViewById(R.id.txt_title);

        titleText.setSelected(true);

        // Restores the title of the last station that playStation saved, or the app name when none
        // is stored.
        String stationName = Prefs.getString(MyApplication.getContext(), "station_name");

        if (stationName != null) {

            titleText.setText(stationName);

        } else {

            titleText.setText(getString(R.string.app_name));
        }

        favouriteIcon = findViewById(R.id.img_favourite);

        favouriteIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                new ShowFavouritesTask().execute();
            }
        });

        progressBar = findViewById(R.id.prg_loading);

        messageText = findViewById(R.id.txt_message);

        searchLayout = findViewById(R.id.layout_search);

        titleLayout = findViewById(R.id.layout_title);

        searchInput = findViewById(R.id.edt_search);

        // Searches stations by a lowercase substring of the name, on every keystroke. An empty
        // query shows the full stations list again. Ads are placed into each result through
        // insertAds before it is shown.
        searchInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,

                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,

                                      int before, int count) {

                if (stationAdapter == null) {

                    return;
                }

                // Typing before the stations have loaded does nothing.
                if (stations.size() > 0) {

                    String searchText = searchInput.getText().toString().trim().toLowerCase();

                    ArrayList<Object> filteredStations;

                    if (searchText.equals("")) {

                        filteredStations = stations;
                        displayMode = 0;
                        // insertAds changes the passed list. The stations list itself therefore
                        // ends up holding the ads, which is why the titles count only its
                        // stations.
                        insertAds(filteredStations, false);
                        showStations(filteredStations);

                    } else {

                        filteredStations = new ArrayList<>();

                        for (Object item : stations) {

                            if (item instanceof Station) {

                                Station station = (Station) item;

                                if (station.name.toLowerCase().contains(searchText)) {

                                    filteredStations.add(item);
                                }
                            }
                        }

                        displayMode = 0;
                        insertAds(filteredStations, false);
                        showStations(filteredStations);
                    }
                }
            }
        });

        modeLayout = findViewById(R.id.layout_mode);

        modeIcon = findViewById(R.id.img_mode);

        // Mode and theme toggles work only once an adapter and station list exist, because
        // performAction rebuilds from stationAdapter.
        modeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (stationAdapter != null && stations.size() != 0) {

                    runActionWithAd(ACTION_CHANGE_MODE, null);
                }
            }
        });

        privacyLayout = findViewById(R.id.layout_privacy);

        privacyIcon = findViewById(R.id.img_privacy);

        privacyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (stationAdapter != null && stations.size() != 0) {

                    runActionWithAd(ACTION_CHANGE_PRIVACY, null);
                }
            }
        });

        closeIcon = findViewById(R.id.img_close);

        // Closes the search bar, restores the title bar and its icons, hides the keyboard and
        // shows the full list with its station count.
        closeIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                searchLayout.setVisibility(View.GONE);

                titleLayout.setVisibility(View.VISIBLE);

                backIcon.setVisibility(View.GONE);

                clockIcon.setVisibility(View.VISIBLE);

                searchIcon.setVisibility(View.VISIBLE);

                favouriteIcon.setVisibility(View.VISIBLE);

                categoryIcon.setVisibility(View.VISIBLE);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

                titleText.setText("All (" + stationCount() + " stations)");

                displayMode = 0;

                insertAds(stations, false);

                showStations(stations);
            }
        });

        clockIcon = findViewById(R.id.img_clock);

        updateClockIcon();

        clockIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showSleepTimerDialog();
            }
        });

        searchIcon = findViewById(R.id.img_search);

        searchIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                searchLayout.setVisibility(View.VISIBLE);

                titleLayout.setVisibility(View.GONE);

                searchInput.requestFocus();

                searchInput.setText("");

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        categoryIcon = findViewById(R.id.img_category);

        categoryIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                showCategoryMenu(view);
            }
        });

        // The back icon leaves the favourites view, which ShowFavouritesTask shows it for, and
        // restores the full list and the title bar icons.
        backIcon = findViewById(R.id.img_back);

        backIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                titleText.setText("All (" + stationCount() + " stations)");

                searchLayout.setVisibility(View.GONE);

                titleLayout.setVisibility(View.VISIBLE);

                backIcon.setVisibility(View.GONE);

                clockIcon.setVisibility(View.VISIBLE);

                searchIcon.setVisibility(View.VISIBLE);

                favouriteIcon.setVisibility(View.VISIBLE);

                categoryIcon.setVisibility(View.VISIBLE);

                displayMode = 0;

                insertAds(stations, false);

                showStations(stations);
            }
        });

        playPauseButton = findViewById(R.id.btn_play_pause);

        // The static player may still be playing from an earlier instance, so the button icon is
        // set from its real state.
        getPlayer();

        if (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {

            updatePlayButton(true);

        } else {

            updatePlayButton(false);
        }

        // Pausing during a recording asks first, through showStopRecordingDialog. Resuming is
        // allowed only when the player is in STATE_READY, so the button does nothing before a
        // station has been prepared or after an error.
        playPauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (player == null) {

                    return;

                } else {

                    if (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {

                        if (Prefs.getBoolean(MainActivity.this, "record_is_running")) {

                            showStopRecordingDialog();

                            return;

                        } else {

                            player.setPlayWhenReady(false);

                            updatePlayButton(false);
                        }

                    } else {

                        if (player.getPlaybackState() != Player.STATE_READY) {

                            return;
                        }

                        player.setPlayWhenReady(true);

                        updatePlayButton(true);
                    }
                }
            }
        });

        volumeBar = findViewById(R.id.sb_volume);

        try {

            // The seek bar's range and position come from the music stream, and moving it sets
            // that stream's volume with no flags, so no system volume UI appears.
            final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            volumeBar.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

            volumeBar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));

            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar args0) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar args0) {
                }

                @Override
                public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {

                    try {

                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);

                    } catch (Exception e) {
                    }
                }
            });

        } catch (Exception e) {
        }

        recordLayout = findViewById(R.id.layout_record);

        recordIcon = findViewById(R.id.img_record);

        // The record icon and its tag are restored from "record_is_running" before the click
        // listener below reads the tag, so getTag is never null there.
        updateRecordButton(Prefs.getBoolean(this, "record_is_running"));

        recordLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // White means idle, so the tap starts a recording. Any other tag means recording,
                // so the tap stops it.
                if ((int) recordIcon.getTag() == R.drawable.ic_record_white) {

                    // Recording only starts when the player is in STATE_READY and getPlayWhenReady() returns
                    // true. On API 23 and later, the runtime permissions are checked first.
                    if (player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            checkRecordPermissions();

                        } else {

                            showRecordNameDialog();
                        }

                    } else {

                        showToast(getString(R.string.main_activity_before_start_recording_toast), Toast.LENGTH_SHORT);
                    }

                } else {

                    updateRecordButton(false);

                    stopRecording();
                }
            }
        });

        rateLayout = findViewById(R.id.layout_rate);

        rateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Titles are matched by exact string, so the text added here and the checks below
                // must stay identical.
                PopupMenu menu = new PopupMenu(MainActivity.this, v);

                menu.getMenu().add("★   Rate & Review");

                menu.getMenu().add("☎   Contact Us");

                menu.getMenu().add("🔗   Share With Friends");

                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        String actionName = item.getTitle().toString();

                        if (actionName.equals("★   Rate & Review")) {

                            try {

                                String uriString = "market://details?id=" + MyApplication.getContext().getPackageName();

                                Uri uri = Uri.parse(uriString);

                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                                startActivity(intent);

                            } catch (ActivityNotFoundException anfe) {

                                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + MyApplication.getContext().getPackageName());

                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                                startActivity(intent);
                            }

                        } else if (actionName.equals("🔗   Share With Friends")) {

                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                            intent.setType("text/plain");

                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "\u261B Download \uD83D\uDCFB\uD83C\uDFB6 " + (getString(R.string.app_name)) + "\u2665\uD83D\uDC95\u2764\uD83D\uDE18");

                            intent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + MyApplication.getContext().getPackageName());

                            startActivity(Intent.createChooser(intent, "Share this App via"));

                        } else if (actionName.equals("☎   Contact Us")) {

                            sendFeedbackEmail("feedback@mail.example");
                        }

                        return true;
                    }
                });

                menu.show();
            }
        });

        // This first listener only marks the interstitial as loaded. runActionWithAd replaces it
        // before each show.
        admobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);

        admobInterstitial.setAdUnitId(Prefs.getString(this, "admob_interstitial"));

        admobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdLoaded() {

                interstitialLoaded = true;
            }
        });

        fanInterstitial = new InterstitialAd(this, Prefs.getString(this, "fan_interstitial"));

        loadInterstitial();

        // Values 0 to 3 pick one of four containers and 4 picks one of them at random. Any other
        // value falls through to the bottom container.
        int bannerPosition = Prefs.getInt(this, "banner_position");

        if (bannerPosition == 4) {

            bannerPosition = new Random().nextInt(4);
        }

        int res = 0;

        if (bannerPosition == 0) {

            res = R.id.ad_view_container_top;

        } else if (bannerPosition == 1) {

            res = R.id.ad_view_container_under_top;

        } else if (bannerPosition == 2) {

            res = R.id.ad_view_container_upper_bottom;

        } else {

            res = R.id.ad_view_container_bottom;
        }

        adContainer = findViewById(res);

        // Both banner views are added hidden to the same container. The banner loaders show
        // whichever one loads.
        admobBanner = new com.google.android.gms.ads.AdView(this);

        admobBanner.setAdUnitId(Prefs.getString(this, "admob_banner"));

        admobBanner.setVisibility(View.GONE);

        com.google.android.gms.ads.AdSize adSize = getBannerAdSize();

        admobBanner.setAdSize(adSize);

        adContainer.addView(admobBanner);

        fanBannerView = new AdView(this, Prefs.getString(this, "fan_banner"), AdSize.BANNER_HEIGHT_50);

        adContainer.addView(fanBannerView);

        fanBannerView.setVisibility(View.GONE);

        // The station list is loaded last, once every view and ad object it touches exists.
        new LoadStationsTask().execute();
    }

    @Override
    public void onDestroy() {

        resumed = false;

        // Clears the list contents and destroys the banner and interstitial ad objects. The static
        // player is handled below.
        if (stations != null) {

            stations.clear();
        }

        if (nativeAds != null) {

            nativeAds.clear();
        }

        if (categories != null) {

            categories.clear();
        }

        if (admobBanner != null) {

            admobBanner.destroy();
        }

        if (fanBannerView != null) {

            fanBannerView.destroy();
        }

        if (fanInterstitial != null) {

            fanInterstitial.destroy();
        }

        if (stationAdapter != null) {

            stationAdapter.clearItems();
        }

        // Player release, notification stop, timer stop and phone-listener removal are skipped
        // when the player is in STATE_READY and getPlayWhenReady() returns true. This leaves that state running
        // past the activity.
        if (player == null || !player.getPlayWhenReady() || player.getPlaybackState() != Player.STATE_READY) {

            try {

                releasePlayer();

                stopForegroundNotification();

                stopCountDown();

                stopListeningPhoneState();

            } catch (Exception e) {
            }
        }

        super.onDestroy();
    }

    /**
     * Matches the registrations in onResume. unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered, so the two must stay paired.
     */
    @Override
    public void onPause() {

        unregisterReceiver(countdownReceiver);

        unregisterReceiver(recordFinishedReceiver);

        admobBanner.pause();

        super.onPause();
    }

    /**
     * For each request code, a grant carries on with the blocked action. A denial shows a
     * snackbar. If the system still allows a rationale, its action asks again; otherwise its
     * action opens this app's details page in system settings in a new task, with no history.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,

                                           int[] grantResults) {

        Snackbar snackbar;

        String snackbarActionText;

        View.OnClickListener snackbarOnClickListener = null;

        switch (requestCode) {

            case REQUEST_READ_STORAGE: {

                // grantResults is empty when the request is interrupted, and then nothing happens.
                if (grantResults.length > 0) {

                    boolean granted =

                            grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    if (granted) {

                        new LoadCategoryTask("- Records").execute();

                    } else {

                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {

                            snackbarActionText = getString(R.string.snackbar_action_enable);

                            snackbarOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
                                }
                            };

                            snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.main_activity_snackbar_message_4), Snackbar.LENGTH_LONG);

                        } else {

                            snackbarActionText = getString(R.string.snackbar_action_setting);

                            snackbarOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Intent settingsIntent = new Intent();

                                    settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                                    settingsIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                                    Uri uri = Uri.parse("package:" + MainActivity.this.getPackageName());

                                    settingsIntent.setData(uri);

                                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                                    startActivity(settingsIntent);
                                }
                            };

                            snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.main_activity_snackbar_message_5), Snackbar.LENGTH_LONG);
                        }

                        snackbar.setAction(snackbarActionText, snackbarOnClickListener);

                        snackbar.show();
                    }
                }

                break;
            }

            case REQUEST_PHONE_STATE: {
                boolean granted =
                        grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // A denied phone-state permission shows the snackbar only while a rationale is
                // allowed. After a permanent denial nothing is shown.
                if (grantResults.length > 0 && !granted) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_PHONE_STATE)) {
                        snackbarActionText = getString(R.string.snackbar_action_enable);
                        snackbarOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
                            }
                        };
                        snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.main_activity_snackbar_message_3), Snackbar.LENGTH_LONG);


                        snackbar.setAction(snackbarActionText, snackbarOnClickListener);

                        snackbar.show();
                    }
                }
                break;
            }

            case REQUEST_RECORD: {
                if (grantResults.length > 0) {
                    // Indexes follow the order of the requested array, so [0] is write storage and
                    // [1] is record audio.
                    boolean haveWritePermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean haveRecordPermission = grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (haveWritePermission && haveRecordPermission) {
                        showRecordNameDialog();
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECORD_AUDIO)) {
                            snackbarActionText = getString(R.string.snackbar_action_enable);
                            snackbarOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD);
                                }
                            };
                            snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.main_activity_snackbar_message_1), Snackbar.LENGTH_LONG);
                        } else {
                            snackbarActionText = getString(R.string.snackbar_action_setting);
                            snackbarOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent settingsIntent = new Intent();
                                    settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    settingsIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                    Uri uri = Uri.parse("package:" + MainActivity.this.getPackageName());
                                    settingsIntent.setData(uri);
                                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(settingsIntent);
                                }
                            };

                            snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.main_activity_snackbar_message_2), Snackbar.LENGTH_LONG);

                        }
                        snackbar.setAction(snackbarActionText, snackbarOnClickListener);
                        snackbar.show();
                    }
                }

                break;
            }
        }
    }

    @Override
    public void onResume() {

        // The countdown and record receivers are registered here and unregistered in onPause, so
        // broadcasts are handled only while the screen is in front.
        resumed = true;

        updateClockIcon();

        registerReceiver(countdownReceiver, new IntentFilter("com.zenraro.radioapp.countdown_br"));

        registerReceiver(recordFinishedReceiver, new IntentFilter("com.zenraro.radioapp.record_countdown_br"));

        admobBanner.resume();

        // On later resumes, once a list is shown, a banner that is not visible and an empty native
        // ad list are loaded again for the configured network. The first resume after onCreate
        // only sets resumedBefore, since onStationsLoaded starts those loads itself.
        if (stationAdapter != null && resumedBefore) {

            if (Prefs.getInt(this, "ad_type") == 0) {

                if (!admobBanner.isLoading() && admobBanner.getVisibility() != View.VISIBLE) {

                    loadAdmobBanner();
                }

                if (nativeAds.size() == 0 && (admobNativeLoader == null || !admobNativeLoader.isLoading())) {

                    loadAdmobNativeAds();
                }

            } else {

                if (fanBannerView.getVisibility() != View.VISIBLE) {

                    loadFanBanner();
                }

                if (nativeAds.size() == 0) {

                    loadFanNativeAds();
                }
            }

        } else {

            resumedBefore = true;
        }

        super.onResume();
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * Runs the download and parse off the UI thread, with the progress bar shown and the controls
     * disabled in between.
     */
    class LoadStationsTask extends AsyncTask<Void, Void, ArrayList<Object>> {

        @Override
        protected ArrayList<Object> doInBackground(Void... params) {

            try {

                String text = Prefs.fetchText(STATIONS_FILE_URL);

                if (text != null) {

                    Gson gson = new GsonBuilder().create();

                    // The whole stations field is replaced with the parsed list.
                    stations = gson.fromJson(text, new TypeToken<ArrayList<Station>>() {
                    }.getType());

                    FavouriteDatabase db = FavouriteDatabase.getInstance(MyApplication.getContext());

                    db.open();

                    ArrayList<String> favourites = db.getFavouriteUrls();

                    db.close();

                    boolean hasOther = false;

                    int othersCount = 0;

                    for (Object item : stations) {

                        if (item instanceof Station) {

                            Station station = (Station) item;

                            String category = station.getShortCategory();

                            if (category.equals("Other")) {

                                hasOther = true;

                                othersCount++;

                            } else {

                                // Categories keep the order in which they first appear, without
                                // duplicates. "Other" is counted instead of added here.
                                if (!categories.contains(category)) {

                                    categories.add(category);
                                }
                            }

                            // A station whose url is stored in FavouriteDatabase gets index 1,
                            // which ShowFavouritesTask and confirmFavourite read.
                            boolean isFav = favourites.contains(station.url);

                            if (isFav) {

                                station.index = 1;
                            }
                        }
                    }

                    // "Other" gets a menu entry only when some stations belong elsewhere. For
                    // example 3 of 50 stations adds it, while 50 of 50 does not.
                    if (hasOther && othersCount != stations.size()) {

                        categories.add(0, "Other");
                    }
                }

            } catch (Exception e) {
            }

            // Final menu order: the "All" entry, then the A-Z sort and "- Has logo" entries when
            // there are stations, then "- Records", then "Other" if present, then the other
            // categories in order of first appearance.
            categories.add(0, "- Records");

            if (stations.size() > 0) {

                categories.add(0, "- Has logo");

                categories.add(0, "- Sort Radio Stations by A-Z");
            }

            // The "All" entry shows the count in its title. For example 120 stations with no ads
            // yet gives "( 120 ) All Radio Stations". LoadCategoryTask recognises the entry by its
            // fixed "( " and " ) All Radio Stations" parts, since the number changes.
            categories.add(0, "( " + (stations.size() - nativeAds.size()) + " ) All Radio Stations");

            return stations;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> result) {

            enableControls();

            onStationsLoaded(result);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            showProgress();

            disableControls();
        }
    }

    /**
     * Flips a station's favourite state in FavouriteDatabase and in its index field, in the
     * background. A removal made while the favourites view is shown rebuilds that view from the
     * remaining favourites, with ads placed.
     */
    class ToggleFavouriteTask extends AsyncTask<Void, Void, Integer> {

        private Station station;

        private ArrayList<Object> matchedFavourites;

        public ToggleFavouriteTask(Station stat) {

            station = stat;
        }

        @Override
        protected Integer doInBackground(Void... param) {

            FavouriteDatabase db = FavouriteDatabase.getInstance(MyApplication.getContext());

            db.open();

            int favourited = station.index;

            String stationUrl = station.url;

            if (favourited == 0) {

                db.insertFavourite(stationUrl);

                favourited = 1;

            } else {

                db.deleteFavourite(stationUrl);

                favourited = 0;
            }

            db.updateFavourite(station.url, favourited);

            db.close();

            station.index = favourited;

            // The favourites view needs rebuilding only after a removal. An addition can only come
            // from a list that is not the favourites view.
            if (favourited == 0 && displayMode == 1) {

                matchedFavourites = new ArrayList<>();

                for (Object item : stations) {

                    if (item instanceof Station) {

                        Station current = (Station) item;

                        if (current.index == 1) {

                            matchedFavourites.add(item);
                        }
                    }
                }

                insertAds(matchedFavourites, false);

            }

            return favourited;
        }

        @Override
        protected void onPostExecute(Integer favourited) {

            hideProgress();

            if (favourited == 0) {

                showToast(getString(R.string.removed_from_favourite_toast), Toast.LENGTH_SHORT);

                if (displayMode == 1) {

                    showStations(matchedFavourites);
                }

            } else {

                showToast(getString(R.string.added_to_favourite_toast), Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            showProgress();
        }
    }

    /**
     * Collects stations with index 1 and places ads into them. An empty result shows a hint
     * dialog. Otherwise the screen switches to the favourites view, with the back icon and no
     * category icon.
     */
    class ShowFavouritesTask extends AsyncTask<Void, Void, ArrayList<Object>> {

        @Override
        protected ArrayList<Object> doInBackground(Void... params) {

            ArrayList<Object> favourites = new ArrayList<>();

            for (Object item : stations) {

                if (item instanceof Station) {

                    Station station = (Station) item;

                    if (station.index == 1) {

                        favourites.add(item);
                    }
                }
            }

            insertAds(favourites, false);

            return favourites;
        }

        @Override
        protected void onPostExecute(final ArrayList<Object> result) {

            hideProgress();

            if (result.size() == 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                builder.setTitle(getString(R.string.favourite_title));

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.setMessage(getString(R.string.favourite_hint));

                builder.show();

            } else {

                titleText.setText(getString(R.string.favourite_title));

                categoryIcon.setVisibility(View.GONE);

                backIcon.setVisibility(View.VISIBLE);

                displayMode = 1;

                showStations(result);
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            showProgress();
        }
    }

    class LoadCategoryTask extends AsyncTask<Void, Void, ArrayList<Object>> {

        String category;

        public LoadCategoryTask(String cat) {

            category = cat;
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params) {

            ArrayList<Object> filteredStations = new ArrayList<>();

            // The "All" entry is matched by its fixed parts because the station count in its title
            // varies, and it shows the stations list itself.
            if (category.contains("( ") && category.contains(" ) All Radio Stations")) {

                filteredStations = stations;

            } else if (category.equals("- Has logo")) {

                for (Object item : stations) {

                    if (item instanceof Station) {

                        Station station = (Station) item;

                        // Stations whose logo is blank after trimming are left out.
                        if (!station.logo.trim().equals("")) {

                            filteredStations.add(item);
                        }
                    }
                }

            } else if (category.equals("- Sort Radio Stations by A-Z")) {

                for (Object item : stations) {

                    if (item instanceof Station) {

                        filteredStations.add(item);
                    }
                }

                // Only Station objects are added, so NameComparator can cast both arguments.
                // compareTo is case-sensitive, so "Zed FM" sorts before "abc radio".
                Collections.sort(filteredStations, new NameComparator());

            } else if (category.equals("- Records")) {

                if (Utils.isStorageAvailable()) {

                    // Before API 29, files are listed straight from the "PURecord" folder on
                    // external storage, and mkdir creates the folder if it is missing. Each file
                    // becomes a type 2 item whose url is its absolute path.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

                        String recordFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PURecord/";

                        File directory = new File(recordFolder);

                        directory.mkdir();

                        File[] files = directory.listFiles();

                        if (files != null) {

                            for (int i = 0; i < files.length; i++) {

                                Station item = new Station();

                                String filename = files[i].getName();

                                item.name = stripExtension(filename);

                                item.type = 2;

                                item.url = files[i].getAbsolutePath();

                                item.category = "Record";

                                filteredStations.add(item);
                            }
                        }

                    } else {

                        // From API 29, MediaStore is queried for audio whose relative path
                        // contains "PURecord". Each row becomes a type 2 item whose url is its
                        // content uri built from the _ID column.
                        final String[] projection = {MediaStore.Audio.Media.DISPLAY_NAME,
                                MediaStore.Audio.Media.RELATIVE_PATH, MediaStore.Audio.Media._ID};

                        String selection =
                                MediaStore.Audio.Media.RELATIVE_PATH + " like ? ";
                        final String[] selectionArgs = new String[]{"%PURecord%"};

                        Cursor cursor = getContentResolver().query(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                selection,
                                selectionArgs,
                                null
                        );
                        if (cursor != null) {
                            int idColumn =
                                    cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);

                            while (cursor.moveToNext()) {
                                Station item = new Station();

                                String filename = cursor.getString(0);

                                item.name = stripExtension(filename);

                                item.type = 2;

                                String id = cursor.getString(idColumn);

                                item.url = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                        id).toString();

                                item.category = "Record";

                                filteredStations.add(item);
                            }

                            cursor.close();
                        }
                    }

                } else {

                    // This runs on the background thread, so the toast is posted to the UI thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            showToast(getString(R.string.storage_not_available_toast), Toast.LENGTH_SHORT);
                        }
                    });
                }

            } else {

                // Any other entry is a category name, compared with each station's short category.
                for (Object item : stations) {

                    if (item instanceof Station) {

                        Station station = (Station) item;

                        if (station.getShortCategory().equals(category)) {

                            filteredStations.add(item);
                        }
                    }
                }
            }

            // Ads are placed into every result, recordings included.
            insertAds(filteredStations, false);

            return filteredStations;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> result) {

            hideProgress();

            displayMode = 0;

            showStations(result);
        }

        @Override
        protected void onPreExecute() {

            showProgress();
        }
    }

    /**
     * Builds the shared player on first use, with the application context, so the static instance
     * does not hold onto this activity.
     */
    public SimpleExoPlayer getPlayer() {

        if (player == null) {

            player = new SimpleExoPlayer.Builder(getApplicationContext()).build();
        }

        return player;
    }

    /**
     * Orders by name after trimming both sides, using String.compareTo.
     */
    public class NameComparator implements Comparator<Object> {

        @Override
        public int compare(Object item_1, Object item_2) {

            return ((Station) item_1).name.trim().compareTo(((Station) item_2).name.trim());
        }
    }

    /**
     * CountDownService receives the duration in minutes and reports progress back through the
     * countdown broadcast.
     */
    public void startCountDownService(int countdownInMinutes) {

        Intent intent = new Intent(this, CountDownService.class);

        intent.putExtra("countdown_minutes", countdownInMinutes);

        startService(intent);
    }

    /**
     * Asks NotificationService to go into the foreground through its start action.
     * stopForegroundNotification sends the matching stop action to the same service.
     */
    public void startForegroundNotification() {

        Intent intent = new Intent(this, NotificationService.class);

        intent.setAction("com.zenraro.radioapp.action.startforeground");

        startService(intent);
    }

    /**
     * "record_is_running" is set before the service starts. playStation, the play button and
     * onCreate read it to block local playback, confirm pauses and restore the icon.
     */
    public void startRecording(int countdownInMinutes, String countdownFileName) {

        Prefs.putBoolean(this, "record_is_running", true);

        Intent intent = new Intent(this, RecordService.class);

        intent.putExtra("record_countdown_minutes", countdownInMinutes);

        intent.putExtra("record_file_name", countdownFileName);

        startService(intent);

        showToast(getString(R.string.start_recording_toast), Toast.LENGTH_SHORT);
    }

    /**
     * Stops the service and resets every timer field, including the stored minutes, so a reopened
     * dialog shows no running timer.
     */
    public void stopCountDown() {

        stopService(new Intent(this, CountDownService.class));

        setSleepTimerActive(false);

        sleepTimerPending = false;

        sleepMinutes = 0;

        Prefs.putInt(MyApplication.getContext(), "countdown_remaining", 0);
    }

    public void stopForegroundNotification() {

        Intent intent = new Intent(this, NotificationService.class);

        intent.setAction("com.zenraro.radioapp.action.stopforeground");

        startService(intent);
    }

    /**
     * Clears "record_is_running" before stopping RecordService, so playback checks see the
     * recording as finished straight away.
     */
    public void stopRecording() {

        Prefs.putBoolean(this, "record_is_running", false);

        stopService(new Intent(this, RecordService.class));

        showToast(getString(R.string.stop_recording_toast), Toast.LENGTH_SHORT);
    }

    /**
     * Switches the same listener object to LISTEN_NONE, which ends its call-state updates.
     */
    public void stopListeningPhoneState() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null && phoneStateListener != null) {

            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    // The stations in the full list, leaving out the ads placed in it.
    private int stationCount() {

        int count = 0;

        for (Object item : stations) {

            if (item instanceof Station) {

                count++;
            }
        }

        return count;
    }

    /**
     * Cuts the name at the first ".mp3" and trims it, so "Morning show.mp3" gives "Morning show".
     * Without ".mp3", indexOf returns -1 and substring throws, so the catch returns the trimmed
     * original, and "clip.wav" stays "clip.wav".
     */
    public String stripExtension(String str) {

        try {

            str = str.substring(0, str.indexOf(".mp3")).trim();

            return str;

        } catch (Exception e) {
        }

        return str.trim();
    }
}
