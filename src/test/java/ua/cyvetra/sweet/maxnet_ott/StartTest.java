/*
 * Launches MainActivity under Robolectric with nothing stored, or with one setting put first, and
 * checks the first-start dialogs: the phone or box chooser, the box confirmation, the agreement
 * and, on television, the mode list. A choice is checked by the value saved in the Maxnet_ott
 * preferences and by the MainActivity intent started to relaunch. A refusal is checked by the
 * activity finishing.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** First start on a phone: the device-type chooser, then the agreement. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Robolectric gives each test a new application, so a test sees only what it writes here
     * before launching.
     */
    private SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Maxnet_ott", Context.MODE_PRIVATE);
    }

    /**
     * Row 1, the phone, stores isstb "1", while row 0, the box, stores "2", so the stored value is
     * not the row position plus one.
     */
    @Test
    public void phoneChoiceSavesAndRelaunches() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = chooser.getListView();
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(activity.getString(R.string.phoneplstr), rows.getAdapter().getItem(1));

        shadowOf(rows).performItemClick(1);

        assertEquals("1", settings().getString("isstb", null));
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    /**
     * Choosing the box saves nothing by itself. A second dialog opens and isstb stays unset until
     * DPAD_CENTER on that dialog stores "2" and relaunches.
     */
    @Test
    public void boxChoiceNeedsCenterKey() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(chooser.getListView()).performItemClick(0);

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm != chooser && confirm.isShowing());
        assertEquals(null, settings().getString("isstb", null));
        confirm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));

        assertEquals("2", settings().getString("isstb", null));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * With isstb already set, the latest dialog is the agreement, whose message is the servispred
     * string.
     */
    @Test
    public void agreementCancelClosesTheApp() {
        settings().edit().putString("isstb", "1").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.servispred),
                ((TextView) agreement.findViewById(android.R.id.message)).getText().toString());

        ((AlertDialog) agreement).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs whatever the cancel click posted to the main looper before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnTheChooserExits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    /**
     * With notFirstStart set but no isstb, the latest dialog on a television is the three-entry
     * mode list. Picking IPTV at row 0 stores operMode "1".
     */
    @Test
    @Config(qualifiers = "television")
    public void boxWithoutModeAsksItAndSavesTheChoice() {
        settings().edit().putString("notFirstStart", "1").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, modes.getListView().getAdapter().getCount());
        assertEquals("IPTV", modes.getListView().getAdapter().getItem(0));

        shadowOf(modes.getListView()).performItemClick(0);

        assertEquals("1", settings().getString("operMode", null));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
