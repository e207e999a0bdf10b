package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/** What the tests share: the API server stand-in, the settings file and the main looper. */
final class App {

    private static ApiServer server;

    private App() {
    }

    static synchronized ApiServer server() throws Exception {
        if (server == null) {
            server = new ApiServer(8443, "target/stub/keystore.p12", "stubs/apistub/data.txt").start();
        }
        return server;
    }

    static synchronized void stopServer() {
        if (server != null) server.stop();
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
        server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.leftdriver.mDrawerList.getAdapter() instanceof ChannsAdapter);
        return activity;
    }

    /** Runs the main looper, as the device would, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
