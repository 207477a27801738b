/*
 * Base class for the app's Robolectric tests. Before each test it resets the static state that a
 * new process would start without: the FavouriteDatabase and SnackbarManager singletons, the
 * shared player and the sleep-timer flag. It then prepares the host through Launcher. Tests call
 * launch() and drive views with helpers that click, scroll and pick menu entries, each followed by
 * runs of the main looper so that posted work and background results land before the assertions.
 * Response overrides written by serve() go under target/stub-override and are wiped before and
 * after each test.
 */
package com.zenraro.radioapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenraro.radioapp.Kenya.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as Launcher does, one fresh process a test, and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The folder Launcher hands to the server for overrides; serve() writes here and clearServed()
     * empties it.
     */
    static final File OVERRIDE = new File("target/stub-override");

    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void newProcess() throws Exception {
        clearServed();
        // Nulling the instance makes the next getInstance build a new helper against this test's
        // application.
        ReflectionHelpers.setStaticField(FavouriteDatabase.class, "instance", null);
        // SnackbarManager keeps a static singleton that would otherwise carry state from one test
        // into the next.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        // The player is a static field of MainActivity, so it outlives activities and has to be
        // released between tests.
        MainActivity.releasePlayer();
        MainActivity.setSleepTimerActive(false);
        Launcher.startHost();
    }

    @After
    public void endProcess() throws Exception {
        MainActivity.releasePlayer();
        clearServed();
    }

    /** Makes the stand-in server answer the path with this body instead of the file under stubs/files. */
    static void serve(String path, String body) throws Exception {
        File file = new File(OVERRIDE, path);
        // Creates the parent folders so that nested paths such as config/kenya.json can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes("UTF-8"));
    }

    static void clearServed() throws Exception {
        if (OVERRIDE.exists()) {
            // Deletes the longest paths first, so each file and inner folder goes before the
            // folder holding it; File.delete only removes empty folders.
            Files.walk(OVERRIDE.toPath()).map(java.nio.file.Path::toFile).sorted((a, b) -> b.getPath().length() - a.getPath().length()).forEach(File::delete);
        }
    }

    MainActivity launch() throws Exception {
        controller = Launcher.launch();
        main = controller.get();
        frames();
        return main;
    }

    /** Runs the main looper with the app's clock moving until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 50 ms app time, each with 10 ms of real sleep for background
        // threads, which is 20 s of app time at most.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A few frames and background results. */
    static void frames() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) main.findViewById(id);
    }

    void click(int id) throws InterruptedException {
        view(id).performClick();
        frames();
    }

    RecyclerView list() {
        return view(R.id.recycler_view);
    }

    RadioListAdapter adapter() {
        return (RadioListAdapter) list().getAdapter();
    }

    /** The names in the list as shown, "ad" for an ad. */
    List<String> rows() {
        List<String> names = new ArrayList<>();
        for (Object item : adapter().getItems()) {
            names.add(item instanceof Station ? ((Station) item).name : "ad");
        }
        return names;
    }

    View row(int position) throws InterruptedException {
        // Scrolling first makes the list bind a holder for the position; without it,
        // findViewHolderForAdapterPosition can return null for a row off screen.
        list().scrollToPosition(position);
        frames();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    void clickRow(int position) throws InterruptedException {
        row(position).performClick();
        frames();
    }

    /** Picks an entry of the popup menu that is showing. */
    static void choose(String title) throws InterruptedException {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                // Calls the menu's listener directly, as a tap on that entry would.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                frames();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    static List<String> menuTitles() {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            titles.add(popup.getMenu().getItem(i).getTitle().toString());
        }
        return titles;
    }

    boolean toasted(int text) {
        // Matches a custom toast whose txt_message view shows the given string.
        return ShadowToast.showedCustomToast(main.getString(text), R.id.txt_message);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Whether some view under root shows this text, as a snackbar does. */
    static boolean shows(View root, String text) {
        // Searches the view tree depth first and stops at the first TextView with an equal text.
        if (root instanceof TextView && text.equals(text(root))) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static int drawn(View view) {
        // Returns the resource id the background drawable was created from, so tests can compare
        // drawables by id.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static Intent nextService() {
        // Takes the next started-service intent from Robolectric's queue and removes it, so each
        // call moves on to the next one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Plays the station at this position until the player is ready. */
    void play(int position) throws InterruptedException {
        clickRow(position);
        // The wait keeps the limits of until(), so a stream that never becomes ready fails the
        // test.
        until(() -> main.getPlayer().getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY);
    }
}
