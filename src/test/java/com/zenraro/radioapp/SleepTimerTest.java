/*
 * Tests the sleep timer dialog opened from the clock icon. Choosing or typing a duration and
 * confirming starts CountDownService with the minutes in "countdown_minutes". The dialog shows the
 * time left as hours and minutes, taken either from the stored "countdown_remaining" value in
 * minutes or from countdown broadcasts carrying milliseconds. Because Robolectric does not run
 * started services, the first test builds CountDownService itself and advances the main looper so
 * the countdown reaches its end and stops playback.
 */
package com.zenraro.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.zenraro.radioapp.Kenya.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class SleepTimerTest extends AppTestBase {

    /**
     * Returns the dialog the clock click opened; later clicks in the dialog act on this instance.
     */
    private Dialog openTimer() throws Exception {
        click(R.id.img_clock);
        return ShadowDialog.getLatestDialog();
    }

    private static void clickIn(Dialog dialog, int id) throws Exception {
        dialog.findViewById(id).performClick();
        frames();
    }

    @Test
    public void theTimerStopsPlaybackAtItsEnd() throws Exception {
        launch();
        play(0);
        // Playing starts NotificationService first, and this consumes it so the next nextService
        // call is the timer's.
        assertEquals(NotificationService.class.getName(), nextService().getComponent().getClassName());
        Dialog dialog = openTimer();
        clickIn(dialog, R.id.rab10);
        // The 10-minute choice shows as "00:09'", one minute below the chosen value, as the
        // 60-minute toggle below shows "00:59'".
        assertEquals("00:09'", text(dialog.findViewById(R.id.txt_time)));
        clickIn(dialog, R.id.btn_ok);
        assertTrue(toasted(R.string.sleep_timer_on_toast));
        assertEquals(R.drawable.ic_clock_yellow, drawn(view(R.id.img_clock)));
        Intent start = nextService();
        assertEquals(10, start.getIntExtra("countdown_minutes", 0));

        Robolectric.buildService(CountDownService.class, start).create().startCommand(0, 1);
        // After 61 seconds one minute has been counted down, and the stored remaining value drops
        // to 8.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(8, Prefs.getInt(main, "countdown_remaining"));
        assertEquals("00:08'", text(dialog.findViewById(R.id.txt_time)));
        // The other 9 minutes, 10 minutes and 1 second in all, reach the end. Playback is stopped,
        // the icons reset, and the remaining value is cleared to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertEquals(Player.STATE_IDLE, main.getPlayer().getPlaybackState());
        assertEquals(R.drawable.ic_play, drawn(view(R.id.btn_play_pause)));
        assertEquals(R.drawable.ic_clock, drawn(view(R.id.img_clock)));
        assertFalse(MainActivity.sleepTimerActive);
        assertEquals(0, Prefs.getInt(main, "countdown_remaining"));
    }

    @Test
    public void turningTheToggleOffStopsTheTimer() throws Exception {
        launch();
        Dialog dialog = openTimer();
        // Turning the toggle on selects the 60-minute default.
        clickIn(dialog, R.id.tog_timer);
        assertEquals("00:59'", text(dialog.findViewById(R.id.txt_time)));
        clickIn(dialog, R.id.btn_ok);
        assertEquals(60, nextService().getIntExtra("countdown_minutes", 0));
        // The stored remaining value is in minutes: 125 shows as "02:05'" when the dialog reopens.
        Prefs.putInt(main, "countdown_remaining", 125);
        dialog = openTimer();
        assertEquals("02:05'", text(dialog.findViewById(R.id.txt_time)));
        // Toggling off and confirming stops CountDownService instead of starting it.
        clickIn(dialog, R.id.tog_timer);
        clickIn(dialog, R.id.btn_ok);
        assertTrue(toasted(R.string.sleep_timer_off_toast));
        assertEquals(CountDownService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_clock, drawn(view(R.id.img_clock)));
    }

    @Test
    public void typedMinutesOutsideTenToThreeHundredOrNotANumberAreRefused() throws Exception {
        launch();
        Dialog dialog = openTimer();
        ((EditText) dialog.findViewById(R.id.edt_edit)).setText("5");
        clickIn(dialog, R.id.btn_ok);
        assertTrue(toasted(R.string.sleep_timer_duration_toast));
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edt_edit)).setText("1e2");
        clickIn(dialog, R.id.btn_ok);
        assertEquals(2, org.robolectric.shadows.ShadowToast.shownToastCount());
        assertNull(nextService());
        ((EditText) dialog.findViewById(R.id.edt_edit)).setText("300");
        clickIn(dialog, R.id.btn_ok);
        assertEquals(300, nextService().getIntExtra("countdown_minutes", 0));
    }

    @Test
    public void countdownBroadcastsShowHoursAndMinutes() throws Exception {
        launch();
        Dialog dialog = openTimer();
        // Broadcast values are milliseconds: 4,500,000 ms is 75 minutes, shown as "01:15'".
        main.sendBroadcast(new Intent("com.zenraro.radioapp.countdown_br").putExtra("countdown_remaining", 4_500_000L));
        frames();
        assertEquals("01:15'", text(dialog.findViewById(R.id.txt_time)));
        // 1,500,000 ms is 25 minutes, shown as "00:25'".
        main.sendBroadcast(new Intent("com.zenraro.radioapp.countdown_br").putExtra("countdown_remaining", 1_500_000L));
        frames();
        assertEquals("00:25'", ((TextView) dialog.findViewById(R.id.txt_time)).getText().toString());
    }
}
