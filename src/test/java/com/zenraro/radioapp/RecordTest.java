/*
 * Tests the recording feature of MainActivity under Robolectric. A record click asks for
 * storage-write and audio permissions. A name dialog follows, and a named start launches
 * RecordService with that name and a 60-minute limit. The helpers build on one another:
 * askToRecord reaches the dialog, name fills and confirms it, and record joins both and then
 * builds the started service by hand, because Robolectric only records started services. The tests
 * check starting and stopping, the timeout, the Records category, release on a failed start, the
 * denial snackbars and stripExtension.
 */
package com.zenraro.radioapp;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenraro.radioapp.Kenya.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

public class RecordTest extends AppTestBase {

    /**
     * Permissions the record button asks for, in the order the simulated grant results below
     * follow.
     */
    private static final String[] RECORD = {WRITE_EXTERNAL_STORAGE, RECORD_AUDIO};

    /** Plays a station, asks to record and is granted the permissions: the name dialog shows. */
    private void askToRecord() throws Exception {
        launch();
        play(0);
        // Takes the service that playing started, so the next nextService call returns the one the
        // recording starts.
        nextService();
        click(R.id.layout_record);
        // The record flow asks for its permissions with request code 100; the storage read for the
        // Records list uses 102.
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD);
        // Each 0 equals PackageManager.PERMISSION_GRANTED, one for each entry of RECORD. The
        // permissions are granted on the shadow first so that any check the activity makes after
        // the callback agrees.
        main.onRequestPermissionsResult(100, RECORD, new int[]{0, 0});
        frames();
    }

    private void name(String name) throws Exception {
        // Takes the most recent dialog, which must be the name dialog, so askToRecord or a record
        // click has to come first. Its custom view's first child is expected to be the name field.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
    }

    /** Records "Morning show" through RecordService as the host runs it. */
    private RecordService record() throws Exception {
        askToRecord();
        name("Morning show");
        // The intent MainActivity started for RecordService; its extras are what the service
        // receives.
        Intent start = nextService();
        assertEquals("Morning show", start.getStringExtra("record_file_name"));
        assertEquals(60, start.getIntExtra("record_countdown_minutes", 0));
        // Runs the service's onStartCommand with flags 0 and start id 1, as the system would.
        return Robolectric.buildService(RecordService.class, start).create().startCommand(0, 1).get();
    }

    @Test
    public void aNamedRecordingStartsAndASecondClickStopsIt() throws Exception {
        askToRecord();
        // An empty name is refused with a toast, and no service is started.
        name("");
        assertTrue(toasted(R.string.main_activity_enter_record_name));
        assertEquals(null, nextService());
        // A new record click opens the name dialog again without a new permission request, since
        // the permissions were already granted.
        click(R.id.layout_record);
        name("Morning show");
        assertTrue(toasted(R.string.start_recording_toast));
        // While recording, the icon resource is read back from the view's tag.
        assertEquals(R.drawable.ic_record_red, (int) (Integer) view(R.id.img_record).getTag());
        assertTrue(Prefs.getBoolean(main, "record_is_running"));
        // Actually runs the service so that the stop asserted below has a started service to stop.
        Robolectric.buildService(RecordService.class, nextService()).create().startCommand(0, 1);
        click(R.id.layout_record);
        assertEquals(R.drawable.ic_record_white, drawn(view(R.id.img_record)));
        assertTrue(toasted(R.string.stop_recording_toast));
        assertEquals(RecordService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aNewStartReleasesTheRunningRecorderAndAFailedStartIsReleasedAndReported() throws Exception {
        // Leaves a running recorder in service.recorder before the second start.
        RecordService service = record();
        MediaRecorder first = service.recorder;
        // Every call on the provider registered for the "media" authority returns null or 0. The
        // test expects this to make the next start fail.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // Start id 2 marks a second start command on the same service instance.
        service.onStartCommand(new Intent().putExtra("record_file_name", "Evening show"), 0, 2);
        // The first recorder must be released even though the new start fails.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        assertNull(service.recorder);
        // After the failure the service stops itself, and the user sees the generic error toast.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.unknown_error_message)));
    }

    @Test
    public void recordingNeedsAPlayingStation() throws Exception {
        // No station is played, so recording is refused with a toast before any permission
        // request.
        launch();
        click(R.id.layout_record);
        assertTrue(toasted(R.string.main_activity_before_start_recording_toast));
    }

    @Test
    public void deniedPermissionsShowTheSettingsSnackbar() throws Exception {
        launch();
        play(0);
        click(R.id.layout_record);
        // Each -1 equals PackageManager.PERMISSION_DENIED, so both record permissions are refused.
        main.onRequestPermissionsResult(100, RECORD, new int[]{-1, -1});
        frames();
        assertTrue(shows(main.getWindow().getDecorView(), main.getString(R.string.main_activity_snackbar_message_2)));
    }

    @Test
    public void theRecordingEndsAfterSixtyMinutes() throws Exception {
        record();
        // At 59 minutes the recording is still running, just under the 60-minute limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertTrue(Prefs.getBoolean(main, "record_is_running"));
        // Two more minutes, 61 in all, pass the limit. The recording ends by itself and resets the
        // icon and the flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(Prefs.getBoolean(main, "record_is_running"));
        assertEquals(R.drawable.ic_record_white, drawn(view(R.id.img_record)));
        assertTrue(toasted(R.string.main_activity_maximum_time_toast));
    }

    @Test
    public void recordingsAreListedAndPlayWithoutNetworkButNotWhileRecording() throws Exception {
        record();
        click(R.id.img_category);
        choose("- Records");
        // Opening the Records category asks for read-storage permission with request code 102.
        assertEquals(102, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(102, new String[]{READ_EXTERNAL_STORAGE}, new int[]{0});
        frames();
        assertEquals(Collections.singletonList("Morning show"), rows());
        // Recordings are listed as stations of type 2.
        assertEquals(2, ((Station) adapter().getItems().get(0)).type);

        // While a recording runs, tapping a recording is refused, and the title stays on the
        // category.
        clickRow(0);
        assertTrue(toasted(R.string.finish_recording_before_play_radio));
        assertEquals("- Records", text(view(R.id.txt_title)));
        // Stops the recording.
        click(R.id.layout_record);
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, a recording still plays, because it is a local file. The title
        // changes to its name, and no no-network toast appears.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        clickRow(0);
        assertEquals("Morning show", text(view(R.id.txt_title)));
        assertFalse(toasted(R.string.no_network_connection_message));
    }

    @Test
    public void aDeniedStoragePermissionShowsTheSnackbar() throws Exception {
        launch();
        click(R.id.img_category);
        choose("- Records");
        // A denied read-storage result (-1) shows a different snackbar from the one for the record
        // permissions.
        main.onRequestPermissionsResult(102, new String[]{READ_EXTERNAL_STORAGE}, new int[]{-1});
        frames();
        assertTrue(shows(main.getWindow().getDecorView(), main.getString(R.string.main_activity_snackbar_message_5)));
    }

    @Test
    public void stripExtensionCutsFromTheFirstMp3() throws Exception {
        launch();
        // Leading spaces are trimmed and ".mp3" is cut: " show.mp3" gives "show".
        assertEquals("show", main.stripExtension(" show.mp3"));
        // The cut starts at the first ".mp3", so "a.mp3.mp3" gives "a".
        assertEquals("a", main.stripExtension("a.mp3.mp3"));
        // A name without ".mp3" is only trimmed.
        assertEquals("voice note", main.stripExtension("voice note "));
    }
}
