/*
 * Drives MainActivity under Robolectric through the App helpers and checks what happens after
 * first start. Each test prepares settings or the server's fields, launches, acts by clicks, key
 * events or main-looper time, then checks the drawer's TBillConnection, the channel playing, the
 * saved SharedPreferences or the request lines the server recorded. Tests that change server
 * fields stop the server in finally, even when an assertion fails. The switch-log test sleeps in
 * real time and takes about a minute.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/** Favourites, parental PIN, update, shutdown timer, switch log and the saved state. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * Builds a fresh row view from the drawer adapter and passes it to performItemClick, with the
     * position also used as the id, so the list's item click listener gets what a tap would give
     * it. Positions are rows as shown at the call, so they shift when favourites are added above.
     */
    private static void tap(MainActivity activity, int position) {
        ListView list = activity.leftDrawer.mDrawerList;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * The favicon click must open a dialog, because the positive button is pressed on whichever
     * dialog is latest. The idle then runs what the confirmation posted to the main looper before
     * the caller asserts.
     */
    private static void tapStar(MainActivity activity, int position) {
        ListView list = activity.leftDrawer.mDrawerList;
        list.getAdapter().getView(position, null, list).findViewById(R.id.favicon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starred channels go to the head of channelList with the later one first: starring 301 then
     * 201 gives 201, 301 and favcount 2. Starring does not change the channel playing, which stays
     * 101. On destroy the one favourite left is saved in favList as a pair whose second field may
     * be any single digit, and a new launch puts 301 back at index 0.
     */
    @Test
    public void starAddsAndRemovesFavouritesWhichAreSavedAndRestored() throws Exception {
        App.usedBefore("1");
        MainActivity activity = App.launchLoaded();
        TBillConnection billConnection = activity.leftDrawer.billConnection;
        tapStar(activity, 6); // 301
        tapStar(activity, 4); // 201, now below the favourites block
        assertEquals(2, billConnection.favcount);
        assertEquals(201, billConnection.channelList.get(0).channelId);
        assertEquals(301, billConnection.channelList.get(1).channelId);
        assertEquals(101, App.playing(activity));
        tapStar(activity, 0); // 201 again: removed
        assertEquals(1, billConnection.favcount);
        assertEquals(101, App.playing(activity));
        App.controller.pause().stop().destroy();
        assertTrue(App.settings().getString("favList", null).matches("\\[\\[\"301\",\"\\d\"\\]\\]"));

        MainActivity restarted = App.launchLoaded();
        assertEquals(1, restarted.leftDrawer.billConnection.favcount);
        assertEquals(301, restarted.leftDrawer.billConnection.channelList.get(0).channelId);
    }

    /**
     * The preset gives 201 place 0 and 301 place 1. Moving 301 up changes channelList at once, and
     * cancel undoes it. Moving it up then choosing save, followed by the pause, writes the same
     * pairs with their places swapped, so the second field of a favList pair is its order in the
     * block.
     */
    @Test
    @Config(qualifiers = "television")
    public void channelMenuReordersFavourites() throws Exception {
        App.box("2");
        App.settings().edit().putString("favList", "[[\"201\",\"0\"],[\"301\",\"1\"]]").commit();
        MainActivity activity = App.launchLoaded();
        TBillConnection billConnection = activity.leftDrawer.billConnection;
        App.openDrawer(activity);
        App.key(activity, KeyEvent.KEYCODE_DPAD_DOWN); // 301
        App.key(activity, KeyEvent.KEYCODE_MENU);
        for (int i = 0; i < 3; i++) App.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(activity, KeyEvent.KEYCODE_DPAD_CENTER); // move within favourites
        AlertDialog move = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(move.getListView()).performItemClick(0); // up
        assertEquals(301, billConnection.channelList.get(0).channelId);
        shadowOf(move.getListView()).performItemClick(3); // cancel
        assertEquals(201, billConnection.channelList.get(0).channelId);

        App.key(activity, KeyEvent.KEYCODE_DPAD_CENTER); // the channel menu again
        for (int i = 0; i < 3; i++) App.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        move = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(move.getListView()).performItemClick(0);
        shadowOf(move.getListView()).performItemClick(2); // save
        App.controller.pause();
        assertEquals("[[\"301\",\"0\"],[\"201\",\"1\"]]", App.settings().getString("favList", null));
    }

    /**
     * Row 4 is 202, which needs the parental PIN. The field masks its input, and a wrong code
     * shows the kodvvedenneverno toast and leaves 101 playing. The code the test takes as right
     * plays 202 and fetches its playlist.
     */
    @Test
    public void parentChannelAsksThePin() throws Exception {
        App.usedBefore("1");
        MainActivity activity = App.launchLoaded();
        tap(activity, 4); // 202
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        // The field is taken as the first child of the appcompat custom-view container, so it must
        // remain the first view the dialog is given.
        EditText input = (EditText) ((android.view.ViewGroup) pin.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);
        input.setText("0000");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.kodvvedenneverno), ShadowToast.getTextOfLatestToast());
        assertEquals(101, App.playing(activity));
        input.setText("1234");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(202, App.playing(activity));
        App.waitFor(() -> App.requested("GET /stream/202/index.m3u8"));
    }

    /**
     * The offered 1.07 must be shown beside 1.06. Accepting asks getupdateurl, downloads /app.apk,
     * starts the installer on a URI under the app's provider authority and finishes the activity.
     * The file named in delfile is deleted on the next launch.
     */
    @Test
    public void updateDownloadsTheApkForTheInstallerAndDeletesItNextStart() throws Exception {
        App.server().version = "1.07";
        try {
            App.usedBefore("1");
            MainActivity activity = App.launchLoaded();
            AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
            String text = ((TextView) update.findViewById(R.id.message)).getText().toString();
            assertTrue(text.contains("1.06") && text.contains("1.07"));
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            App.waitFor(activity::isFinishing); // the task starts the installer, then closes the app
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            assertEquals("ua.cyvetra.sweet.maxnet_ott.provider", install.getData().getAuthority());
            // The server records a POST's form as key=value entries, so the API call's line
            // contains action=getupdateurl.
            assertTrue(App.requested("action=getupdateurl") && App.requested("GET /app.apk"));
            File apk = new File(App.settings().getString("delfile", ""));
            assertTrue(apk.length() > 0);

            App.launchLoaded();
            assertFalse(apk.exists());
        } finally {
            App.stopServer();
        }
    }

    /**
     * Times are main-looper time from launch. The question shows at 60 s and, left unanswered, has
     * closed and paused playback by 110 s. Playback resumes at 110 s and the next question is up
     * by 125 s. DPAD_CENTER closes it, and playback is still on at 175 s, before another question
     * could come at 180 s.
     */
    @Test
    public void shutdownTimerAsksPausesAndAKeyDismisses() throws Exception {
        App.server().shutdownTimer = "1";
        try {
            App.usedBefore("1");
            MainActivity activity = App.launchLoaded();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            AlertDialog timer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(timer.isShowing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
            assertFalse(timer.isShowing());
            assertFalse(activity.player.getIsPlaying());

            activity.player.playPauseHandler(true); // at 110 s; the timer asks every minute
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            timer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(timer.isShowing());
            timer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
            assertFalse(timer.isShowing());
            assertTrue(activity.player.getIsPlaying());
        } finally {
            App.stopServer();
        }
    }

    /**
     * Uses real sleeps, not looper time. Nothing is logged 25 s after the switch to 102, and a log
     * must come by 40 s, since 150 polls of 100 ms follow. With mac emptied, none has come 32 s
     * after a second switch. mac is private in TBillConnection, so it is set by reflection.
     */
    @Test
    @Config(qualifiers = "television")
    public void channelKeptThirtySecondsIsLoggedOnlyWithAMac() throws Exception {
        App.box("2");
        MainActivity activity = App.launchLoaded();
        Field mac = TBillConnection.class.getDeclaredField("mac");
        mac.setAccessible(true);
        mac.set(activity.leftDrawer.billConnection, "0A:1B:2C:3D:4E:5F");
        App.key(activity, KeyEvent.KEYCODE_DPAD_UP);
        Thread.sleep(25000);
        assertFalse(App.requested("action=logswitchchannel"));
        for (int i = 0; i < 150 && !App.requested("action=logswitchchannel"); i++) Thread.sleep(100);
        String log = App.server().requests.stream().filter(r -> r.contains("logswitchchannel")).findFirst().get();
        assertTrue(log.contains("curchannel=102") && log.contains("lastchannel=0") && log.matches(".*sess=\\d+.*"));

        App.server().requests.clear();
        mac.set(activity.leftDrawer.billConnection, "");
        App.key(activity, KeyEvent.KEYCODE_DPAD_UP);
        Thread.sleep(32000);
        assertFalse(App.requested("action=logswitchchannel"));
    }

    /**
     * curChannel is a row position, not an id: 5 starts 203, tapping row 6 saves "6" and the next
     * launch plays 301. A value of 50, past the list, starts 101. operMode is saved as "2" on
     * pause as well.
     */
    @Test
    public void channelAndModeAreSavedOnPauseAndRestored() throws Exception {
        App.usedBefore("1");
        App.settings().edit().putString("curChannel", "5").commit();
        MainActivity activity = App.launchLoaded();
        assertEquals(203, App.playing(activity));
        tap(activity, 6);
        App.controller.pause().stop().destroy();
        assertEquals("6", App.settings().getString("curChannel", null));
        assertEquals("2", App.settings().getString("operMode", null));
        assertEquals(301, App.playing(App.launchLoaded()));

        App.controller.pause().stop().destroy();
        App.settings().edit().putString("curChannel", "50").commit();
        assertEquals(101, App.playing(App.launchLoaded()));
    }
}
