/*
 * Tests app startup through WelcomeActivity, which fetches a JSON config, stores its keys in Prefs
 * and opens MainActivity. The tests replace the served config to check defaults for missing keys,
 * that unparsable JSON stores nothing yet still opens the station list, and the force-update
 * dialog. The dialog's positive button opens the store page and finishes, and its negative button
 * only finishes; neither opens MainActivity.
 */
package com.zenraro.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenraro.radioapp.Kenya.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartupTest extends AppTestBase {

    @Test
    public void configIsStoredAndMainActivityOpens() throws Exception {
        // Uses the default served config; the stored values below come from it.
        launch();
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(3, Prefs.getInt(app, "num_of_native_ad"));
        assertEquals(2, Prefs.getInt(app, "banner_position"));
        assertEquals("stub-admob-banner", Prefs.getString(app, "admob_banner"));
        assertEquals("", Prefs.getString(app, "native_ad_enable_country"));
        assertEquals(main.getString(R.string.app_name), text(view(R.id.txt_title)));
    }

    @Test
    public void missingKeysTakeTheDefaults() throws Exception {
        // Only ad_type is given; every other key below must fall back to its default.
        serve("config/kenya.json", "{\"ad_type\": 1}");
        launch();
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(1, Prefs.getInt(app, "ad_type"));
        assertEquals(3, Prefs.getInt(app, "interstitial_count"));
        assertEquals(2, Prefs.getInt(app, "banner_position"));
        // The default for fan_native comes from a string resource.
        assertEquals(app.getString(R.string.fan_native_id), Prefs.getString(app, "fan_native"));
    }

    @Test
    public void aFailedFetchStoresNothingAndStillOpensTheList() throws Exception {
        serve("config/kenya.json", "not json");
        launch();
        // Nothing is stored, so the key reads as null, yet the 11-station list still loads.
        assertNull(Prefs.getString(RuntimeEnvironment.getApplication(), "admob_banner"));
        assertEquals(11, rows().size());
    }

    @Test
    public void forceUpdateBlocksWithUpdateAndExit() throws Exception {
        // A force_update value above the app's version makes the welcome screen block with a
        // dialog.
        serve("config/kenya.json", "{\"force_update\": \"1000\"}");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The config fetch finishes asynchronously, so the test waits for the dialog to appear.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(welcome.getString(R.string.welcome_force_update_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
        Intent store = shadowOf(welcome).getNextStartedActivity();
        assertEquals("market://details?id=com.zenraro.radioapp.Kenya", store.getDataString());
        assertTrue(welcome.isFinishing());
        // After the store intent, no other activity is started, so MainActivity never opens.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void exitFinishesWithoutOpeningTheApp() throws Exception {
        serve("config/kenya.json", "{\"force_update\": \"1000\"}");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        frames();
        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }
}
