/*
 * Shared helpers for Robolectric tests of MainActivity. They provide one lazily started local API
 * server on port 8443 that records each request, access to the app's Maxnet_ott preferences for
 * presetting a start, and drivers that press remote keys and run the main looper until a condition
 * holds. Tests preset the settings first and then call launchLoaded, which clears the recorded
 * requests so that requested sees only that launch's traffic.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.view.KeyEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/** What the tests share: the API server stand-in, the settings file and the main looper. */
final class App {

    /**
     * Created on first use and reused by every test until stopServer; both methods are
     * synchronized, so concurrent callers share one server.
     */
    private static ApiServer server;
    /** The controller of the activity launchLoaded started last. */
    static ActivityController<MainActivity> controller;

    private App() {
    }

    static synchronized ApiServer server() throws Exception {
        if (server == null) {
            // The keystore and data paths are relative to the test run's working directory.
            server = new ApiServer(8443, "target/stub/keystore.p12", "stubs/apistub/data.txt").start();
        }
        return server;
    }

    static synchronized void stopServer() {
        if (server != null) server.stop();
        // Cleared so the next server call starts a new one.
        server = null;
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Maxnet_ott", Context.MODE_PRIVATE);
    }

    /** Settings of a start after the first: the device type and the agreement already answered. */
    static void usedBefore(String isstb) {
        settings().edit().putString("isstb", isstb).putString("notFirstStart", "1").commit();
    }

    /** Launches MainActivity as the launcher does and waits until the channel list is in the drawer. */
    static MainActivity launchLoaded() throws Exception {
        server().requests.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.leftDrawer.mDrawerList.getAdapter() instanceof ChannsAdapter);
        return activity;
    }

    /** Whether the stand-in has had a request that contains text. */
    static boolean requested(String text) {
        synchronized (server.requests) {
            for (String request : server.requests) if (request.contains(text)) return true;
        }
        return false;
    }

    /** Presses a key of the remote. */
    static void key(MainActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Runs what the key posted to the main looper before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The id of the channel the player plays. */
    static int playing(MainActivity activity) {
        // Maps the played index to its channel id, so tests need not know list positions.
        return activity.leftDrawer.billConnection.channelList.get(activity.player.getLastPlayedChannel()).channelId;
    }

    /** Settings of a box started before in operating mode mode, the agreement answered. */
    static void box(String mode) {
        settings().edit().putString("notFirstStart", "1").putString("operMode", mode).commit();
    }

    /** Opens the drawer with OK on a box, letting its animation run as frames would. */
    static void openDrawer(MainActivity activity) {
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // Runs up to 100 frames of 16 ms, about 1.6 s; computeScroll advances the drawer's slide
        // on each frame.
        for (int i = 0; i < 100 && !activity.leftDrawer.mDrawerLayout.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.leftDrawer.mDrawerLayout.computeScroll();
        }
        assertTrue(activity.leftDrawer.mDrawerLayout.isDrawerOpen(GravityCompat.START));
    }

    /** Runs the main looper, as the device would, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails the test after 10 s; each round sleeps 20 ms so that work off the main looper,
            // such as the server's replies, can arrive.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
