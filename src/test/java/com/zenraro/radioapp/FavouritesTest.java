/*
 * Tests favourites end to end. A long click on a row opens a confirm dialog whose positive button
 * adds or removes the station, and the favourite button switches the list to favourites.
 * FavouriteDatabase is read back directly to check what was stored. One test restarts the activity
 * with a new database instance to show that favourites survive in the database file.
 */
package com.zenraro.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.zenraro.radioapp.Kenya.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

public class FavouritesTest extends AppTestBase {

    /**
     * Checks the dialog's title against the expected action before confirming, so a test cannot
     * confirm the wrong dialog.
     */
    private void confirmLongClick(int position, int title) throws Exception {
        assertTrue(row(position).performLongClick());
        frames();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
    }

    private static java.util.List<String> stored() {
        // Reads through the same singleton instance the app uses.
        FavouriteDatabase db = FavouriteDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        java.util.List<String> urls = db.getFavouriteUrls();
        db.close();
        return urls;
    }

    @Test
    public void aFavouriteIsStoredShownAndKeptAcrossARestart() throws Exception {
        launch();
        confirmLongClick(0, R.string.add_to_favourite);
        assertTrue(toasted(R.string.added_to_favourite_toast));
        assertEquals(Collections.singletonList(StationListTest.KENYA_NEWS), stored());
        click(R.id.img_favourite);
        assertEquals(main.getString(R.string.favourite_title), text(view(R.id.txt_title)));
        assertEquals(Collections.singletonList("Kenya News FM"), rows());
        assertEquals(View.VISIBLE, view(R.id.img_back).getVisibility());
        click(R.id.img_back);
        assertEquals("All (11 stations)", text(view(R.id.txt_title)));

        // Destroying the activity and dropping the singleton mimics a process restart, so the
        // favourite has to come back from the database file.
        controller.pause().stop().destroy();
        ReflectionHelpers.setStaticField(FavouriteDatabase.class, "instance", null);
        launch();
        click(R.id.img_favourite);
        assertEquals(Collections.singletonList("Kenya News FM"), rows());
    }

    @Test
    public void removingInTheFavouritesViewRedrawsIt() throws Exception {
        launch();
        confirmLongClick(0, R.string.add_to_favourite);
        confirmLongClick(1, R.string.add_to_favourite);
        click(R.id.img_favourite);
        assertEquals(Arrays.asList("Kenya News FM", "Nairobi Talk"), rows());
        // Removing a station inside the favourites view redraws it at once, leaving one row.
        confirmLongClick(0, R.string.remove_from_favourite);
        assertTrue(toasted(R.string.removed_from_favourite_toast));
        assertEquals(Collections.singletonList("Nairobi Talk"), rows());
        assertEquals(Collections.singletonList("http://127.0.0.1:8089/stream/nairobi-talk.wav"), stored());
    }

    @Test
    public void noFavouritesShowsTheHint() throws Exception {
        launch();
        click(R.id.img_favourite);
        // With no favourites a hint dialog appears and the list keeps all 11 stations.
        assertEquals(main.getString(R.string.favourite_hint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(11, rows().size());
    }

    @Test
    public void aStoreItemCannotBeAFavourite() throws Exception {
        launch();
        // Row 10 is the store item; a long click on it opens no dialog.
        assertTrue(row(10).performLongClick());
        frames();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
