/*
 * Drives a MainActivity on a television-qualified device with saved settings through remote keys
 * sent by App.key. It checks the TV menu, the drawer's channel menu, Back and the boot broadcast.
 * tvMenu() opens the TV menu with MENU, moves down with DPAD_DOWN, confirms with DPAD_CENTER and
 * returns the latest dialog; choose() then picks a list item and closes with BACK. A setting is
 * checked as a saved string in App.settings(), as a relaunch that Robolectric records, and again
 * after a new activity has read it. step() advances the drawer animation one frame per failed
 * check inside waitFor.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The TV menu, the channel menu, Back and autostart on a box. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class MenuTest {

    private static MainActivity box() throws Exception {
        // The same saved box mode that LoadTest shows launching with no dialogs, so every test
        // starts from a loaded list.
        App.box("2");
        return App.launchLoaded();
    }

    /** Opens the TV menu and presses OK on its row; DOWN passes over row 8 (account info). */
    private static AlertDialog tvMenu(MainActivity activity, int row) {
        App.key(activity, KeyEvent.KEYCODE_MENU);
        // Rows after 8 need one press fewer. For example, row 10 takes nine presses and row 9
        // takes eight, while rows 0 to 7 take exactly row presses.
        for (int i = 0; i < (row > 8 ? row - 1 : row); i++) App.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(MainActivity activity, int row, int item) {
        shadowOf(tvMenu(activity, row).getListView()).performItemClick(item);
        // BACK closes the menu after the choice, so the next tvMenu call opens it again.
        App.key(activity, KeyEvent.KEYCODE_BACK);
    }

    private static boolean relaunched(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // started since the previous call.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
    }

    @Test
    public void tvMenuSettingsAreSavedAndAppliedAfterTheRelaunch() throws Exception {
        MainActivity activity = box();
        choose(activity, 1, 1); // language: Ukrainian
        assertTrue(relaunched(activity));
        choose(activity, 2, 1); // font size: large
        assertTrue(relaunched(activity));
        choose(activity, 4, 2); // transparency: maximum
        assertTrue(relaunched(activity));
        AlertDialog hidden = tvMenu(activity, 5);
        // The negative button hides blocked channels. The setting is saved off the main thread, so
        // the test waits for "0" before looking for the relaunch.
        hidden.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.waitFor(() -> "0".equals(App.settings().getString("showBlockedChannels", null)));
        assertTrue(relaunched(activity));
        assertEquals("1", App.settings().getString("curLocale", null));
        assertEquals("1", App.settings().getString("fontSize", null));
        assertEquals("2", App.settings().getString("transparency", null));
        // The first activity is torn down through App.controller before the second launch, as a
        // real relaunch would replace it.
        App.controller.pause().stop().destroy();

        MainActivity relaunched = App.launchLoaded();
        // Ukrainian text shows that curLocale "1" is applied when the activity starts, not only
        // saved.
        assertEquals("Скасувати", relaunched.getString(R.string.cancelstr));
        assertEquals(1, relaunched.fontSize);
        assertEquals(relaunched.menu_width_tv_big, relaunched.leftDrawer.leftDrawerHolder.getLayoutParams().width);
        assertEquals(0.7f, relaunched.leftDrawer.tvMenuHolder.getAlpha(), 0.001f);
        // Seven rows: the eight box channels minus the blocked one, now hidden.
        assertEquals(7, relaunched.leftDrawer.mDrawerList.getAdapter().getCount());

        AlertDialog shown = tvMenu(relaunched, 5);
        // The positive button turns blocked channels back on, the reverse of the negative button
        // used above.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor(() -> "1".equals(App.settings().getString("showBlockedChannels", null)));
    }

    /**
     * The 400x200 dp landscape screen is small, and the scrollY checks below need a manual taller
     * than the screen.
     */
    @Test
    @Config(qualifiers = "w400dp-h200dp-land-television")
    public void tvMenuOpensManualClosesAndExits() throws Exception {
        MainActivity activity = box();
        tvMenu(activity, 7);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.manualmenu).getVisibility());
        // RIGHT scrolls the manual down and LEFT returns it to the top.
        App.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(activity.findViewById(R.id.manualscroll).getScrollY() > 0);
        App.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, activity.findViewById(R.id.manualscroll).getScrollY());
        App.key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.manualmenu).getVisibility());

        // Row 9, reached with eight presses, closes the TV menu. Row 0 needs no press and opens
        // the operating-mode dialog, and row 10 exits the app.
        tvMenu(activity, 9); // close the menu
        assertEquals(View.GONE, activity.leftDrawer.tvMenuHolder.getVisibility());
        assertTrue(!activity.leftDrawer.tvMenuOpened);
        tvMenu(activity, 0);
        assertEquals(activity.getString(R.string.select_workmode),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        App.key(activity, KeyEvent.KEYCODE_BACK);
        tvMenu(activity, 10);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autostartStartsTheAppAtBootOnlyWhenOn() throws Exception {
        MainActivity activity = box();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The condition is already true, so the wait ends at its first check; the assertion below
        // expects nothing started while autostart is off.
        App.waitFor(() -> true);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Row 3, item 1 turns autostart on, and the next boot broadcast must then start
        // MainActivity.
        choose(activity, 3, 1);
        assertEquals("1", App.settings().getString("autoStart", null));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        App.waitFor(() -> true);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void channelMenuBackGuideAndFavourite() throws Exception {
        MainActivity activity = box();
        App.openDrawer(activity);
        App.key(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, activity.leftDrawer.channelsMenu.getVisibility());
        App.key(activity, KeyEvent.KEYCODE_DPAD_CENTER); // back
        assertEquals(View.GONE, activity.leftDrawer.channelsMenu.getVisibility());
        // step() always returns false, so each failed check advances the drawer one frame until
        // the drawer is hidden.
        App.waitFor(() -> !activity.leftDrawer.mDrawerLayout.isDrawerVisible(GravityCompat.START) || step(activity));

        App.openDrawer(activity);
        App.key(activity, KeyEvent.KEYCODE_MENU);
        // Two DOWN presses from the first entry (back) reach favourite, and the UP press
        // afterwards reaches the programme guide entry between them.
        App.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(activity, KeyEvent.KEYCODE_DPAD_CENTER); // favourite
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // favcount reaches 1 only after the confirmed favourite has been stored, which is why the
        // test waits for it.
        App.waitFor(() -> activity.leftDrawer.billConnection.favcount == 1);

        App.key(activity, KeyEvent.KEYCODE_DPAD_UP);
        App.key(activity, KeyEvent.KEYCODE_DPAD_CENTER); // programme guide
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content).getVisibility());
        ListView guide = activity.findViewById(R.id.epglist);
        App.waitFor(() -> guide.getAdapter() != null && guide.getAdapter().getCount() > 2);
    }

    /** One frame of the drawer's animation. */
    private static boolean step(MainActivity activity) {
        // Moves the main looper's clock on by 16 ms, one frame, and runs whatever falls due in
        // that time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        activity.leftDrawer.mDrawerLayout.computeScroll();
        return false;
    }

    @Test
    public void backClosesTheDrawerAndTwiceWithinASecondExits() throws Exception {
        MainActivity activity = box();
        App.openDrawer(activity);
        App.key(activity, KeyEvent.KEYCODE_BACK);
        App.waitFor(() -> !activity.leftDrawer.mDrawerLayout.isDrawerVisible(GravityCompat.START) || step(activity));
        // The first Back only closes the drawer, and the activity keeps running.
        assertTrue(!activity.isFinishing());

        App.key(activity, KeyEvent.KEYCODE_BACK);
        // 1.1 s is more than the one-second window, so the next Back counts as a first press
        // again. The press right after it, with no time in between, exits.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        App.key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(!activity.isFinishing());
        App.key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }
}
