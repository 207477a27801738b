package com.zenraro.radioapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;
import com.zenraro.radioapp.Kenya.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app's start in its host, Robolectric: starts the stand-in server, mounts external storage, launches
 * WelcomeActivity, follows it to MainActivity, waits for the station list, prints what is shown and writes
 * target/screenshot.png. Run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    static final int STREAM_PORT = 8089;
    /**
     * Static, so later startHost calls find the running server and reuse it.
     */
    static Process server;

    @Test
    public void start() throws Exception {
        startHost();
        MainActivity main = launch().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // 300 rounds give 6 s of app clock and at least 3 s of real time.
        for (int i = 0; i < 300; i++) {
            // Real time for the logos to arrive, and frames for the views that wait for their size.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        System.out.println("Title: " + ((TextView) main.findViewById(R.id.txt_title)).getText());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txt_name);
            System.out.println("Row " + i + ": " + (name == null ? "(ad)" : name.getText()));
        }
        View root = main.getWindow().getDecorView();
        // Uses the decor view's laid-out size; createBitmap refuses a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    /**
     * The host's part: mounted external storage, the content provider that the manifest declares (Robolectric
     * creates none by itself), and the stand-in server in its own JVM (once).
     */
    public static void startHost() throws Exception {
        // Utils.isStorageAvailable answers true from here on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered before any activity starts, so Picasso has its context before the first image
        // loads.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Storage and provider are set again on every call; only the server is started once.
        if (server != null && server.isAlive()) {
            return;
        }
        // Arguments are port, keystore, override directory and files directory; stdout is dropped
        // and stderr shown.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", "target/classes", "stubserver.StubServer", String.valueOf(STREAM_PORT),
                "target/stub-tls/server.p12", "target/stub-override", "stubs/files")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Up to 100 rounds of 100 ms (about 10 s) until both 443 and STREAM_PORT accept; both are
        // tried each round.
        for (int i = 0; i < 100; i++) {
            try (Socket a = new Socket("127.0.0.1", 443); Socket b = new Socket("127.0.0.1", STREAM_PORT)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stub server did not start");
    }

    /** Starts the app from WelcomeActivity and answers the MainActivity it opens, once its list is loaded. */
    public static ActivityController<MainActivity> launch() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // WelcomeActivity queues its next activity after its own work; peek leaves the Intent in
        // the queue for the next line.
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // Robolectric does not start activities by itself, so MainActivity is built from the
        // queued Intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // The list counts as loaded once the progress view is no longer visible.
        waitFor(() -> main.get().findViewById(R.id.prg_loading).getVisibility() != View.VISIBLE);
        return main;
    }

    /** Runs the main looper, with the clock standing still, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // idle() leaves the clock where it is, so delayed tasks never run here; until in
        // AppTestBase moves the clock.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new IllegalStateException("timed out");
        }
    }
}
