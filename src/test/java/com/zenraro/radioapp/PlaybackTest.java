/*
 * Drives MainActivity's player through clicks, dialogs, phone-state changes and
 * NotificationService. It checks the player state, the play/pause icon, row backgrounds and what
 * Prefs records. Streams come from the local server on port 8089, and the notification tests build
 * NotificationService by hand from the intent the activity started.
 */
package com.zenraro.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.zenraro.radioapp.Kenya.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class PlaybackTest extends AppTestBase {

    @Test
    public void playingAStationMarksItAndStartsTheNotification() throws Exception {
        launch();
        play(0);
        // play() has already waited for STATE_READY; playWhenReady being true shows the player is
        // actually playing.
        assertTrue(main.getPlayer().getPlayWhenReady());
        assertEquals("Kenya News FM", text(view(R.id.txt_title)));
        assertEquals(StationListTest.KENYA_NEWS, Prefs.getString(main, "station_url"));
        // The playing row turns green while the other rows keep the dark background.
        assertEquals(R.drawable.btn_green, drawn(row(0).findViewById(R.id.layout_row)));
        assertEquals(R.drawable.btn_black_big, drawn(row(1).findViewById(R.id.layout_row)));
        assertEquals(R.drawable.ic_pause, drawn(view(R.id.btn_play_pause)));
        // Starting playback starts the notification service with the start-foreground action.
        assertEquals("com.zenraro.radioapp.action.startforeground", nextService().getAction());
    }

    @Test
    public void anHlsStationPlays() throws Exception {
        launch();
        // Row 2 is an HLS stream; the name saved in Prefs shows that it was played.
        play(2);
        assertEquals("Coast Beats", Prefs.getString(main, "station_name"));
    }

    @Test
    public void aFailingStreamAfterAnotherStationShowsTheOfflineToastOnce() throws Exception {
        launch();
        play(0);
        clickRow(8);
        until(() -> toasted(R.string.radio_offline_message));
        String offline = main.getString(R.string.radio_offline_message);
        // Counts the shown toasts whose message view holds the offline text and expects exactly
        // one.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .filter(t -> t.getView() != null && offline.equals(text(t.getView().findViewById(R.id.txt_message)))).count());
        assertEquals(R.drawable.ic_play, drawn(view(R.id.btn_play_pause)));
    }

    @Test
    public void aStoreItemOpensItsStorePage() throws Exception {
        launch();
        clickRow(10);
        // A store row opens its market page and saves no station url.
        assertEquals("market://details?id=com.example.radioplus", shadowOf(main).getNextStartedActivity().getDataString());
        assertNull(Prefs.getString(main, "station_url"));
    }

    @Test
    public void withRadioClickEnabledPlayCountsTowardsTheInterstitial() throws Exception {
        // radio_click_enable 1 makes playing a station count as an action toward the interstitial.
        serve("config/kenya.json", "{\"radio_click_enable\": 1}");
        launch();
        play(1);
        assertEquals(1, Prefs.getInt(main, "number_click"));
    }

    @Test
    public void noNetworkRefusesAStation() throws Exception {
        launch();
        Context app = RuntimeEnvironment.getApplication();
        // With no active network info the app sees no connection, and the title stays the app name
        // because nothing plays.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        clickRow(0);
        assertTrue(toasted(R.string.no_network_connection_message));
        assertEquals(main.getString(R.string.app_name), text(view(R.id.txt_title)));
    }

    @Test
    public void playPauseFollowsThePlayer() throws Exception {
        launch();
        play(0);
        click(R.id.btn_play_pause);
        assertFalse(main.getPlayer().getPlayWhenReady());
        assertEquals(R.drawable.ic_play, drawn(view(R.id.btn_play_pause)));
        click(R.id.btn_play_pause);
        assertTrue(main.getPlayer().getPlayWhenReady());
        assertEquals(R.drawable.ic_pause, drawn(view(R.id.btn_play_pause)));
    }

    @Test
    public void pausingWhileRecordingAsksToStopTheRecording() throws Exception {
        launch();
        play(0);
        // Sets the recording flag directly, so that pausing asks for confirmation without a real
        // recording running.
        Prefs.putBoolean(main, "record_is_running", true);
        click(R.id.btn_play_pause);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.main_activity_confirm_pause_recording_body), shadowOf(dialog).getMessage().toString());
        // Playback goes on until the dialog is confirmed.
        assertTrue(main.getPlayer().getPlayWhenReady());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
        assertFalse(main.getPlayer().getPlayWhenReady());
        assertFalse(Prefs.getBoolean(main, "record_is_running"));
    }

    @Test
    public void theSeekBarSetsTheMusicVolume() throws Exception {
        launch();
        ((SeekBar) view(R.id.sb_volume)).setProgress(4);
        assertEquals(4, ((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theNotificationShowsTheStationAndItsCloseStopsPlayback() throws Exception {
        launch();
        play(0);
        // Builds the service from the intent the activity started, as the system would.
        NotificationService service = Robolectric.buildService(NotificationService.class, nextService()).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Kenya News FM", text(notification.contentView.apply(main, null).findViewById(R.id.txt_name_noti)));
        SimpleExoPlayer player = main.getPlayer();
        Prefs.putBoolean(main, "record_is_running", true);
        // The stop action idles the player but keeps the same instance while the activity lives,
        // clears the recording flag and stops RecordService.
        service.onStartCommand(new Intent("com.zenraro.radioapp.action.stopforeground"), 0, 2);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertSame(player, main.getPlayer());
        assertFalse(Prefs.getBoolean(main, "record_is_running"));
        assertEquals(RecordService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void closingTheNotificationAfterTheScreenIsGoneReleasesThePlayer() throws Exception {
        launch();
        play(0);
        // Once the activity is destroyed the player keeps playing; the stop action then releases
        // it and nulls the static field.
        controller.pause().stop().destroy();
        assertEquals(Player.STATE_READY, main.getPlayer().getPlaybackState());
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onStartCommand(new Intent("com.zenraro.radioapp.action.stopforeground"), 0, 1);
        assertNull(ReflectionHelpers.getStaticField(MainActivity.class, "player"));
    }

    @Test
    public void aCallPausesAndIdleResumesOnlyWhatItPaused() throws Exception {
        launch();
        play(0);
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses playback, and idle resumes it because the call was what paused it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(main.getPlayer().getPlayWhenReady());
        assertEquals(R.drawable.ic_play, drawn(view(R.id.btn_play_pause)));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(main.getPlayer().getPlayWhenReady());
        // After the user pauses, a call and its end leave playback paused.
        click(R.id.btn_play_pause);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(main.getPlayer().getPlayWhenReady());
    }
}
