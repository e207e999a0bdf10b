/*
 * Runs the app in Robolectric the way a first launch goes and saves pictures of the screen instead
 * of asserting anything. It sets screen qualifiers from the device property and starts the server
 * through App.server(). It builds MainActivity from the package's own launch intent and clicks
 * through the first-run dialogs, building the activity again whenever a choice relaunches it. Once
 * the drawer list holds a ChannsAdapter, picture() renders the window off-screen into a PNG. It
 * does this once with the player and again after the drawer has been opened and animated.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the API server stand-in and the app as a device does, through
 * the launcher's intent, answers the first-run dialogs as a user would, waits for the channel
 * list, and writes pictures of the screen to target/: screen-DEVICE.png with the player and
 * screen-DEVICE-list.png with the channel drawer open. -Ddevice=box starts a TV box (in OTT mode,
 * or IPTV with -Dmode=iptv) instead of a phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceStart {

    @Test
    public void start() throws Exception {
        boolean box = "box".equals(System.getProperty("device"));
        // Anything other than exactly "box", including no property at all, gives a portrait phone.
        // At xhdpi each dp is two pixels, and picture() later reads those pixel sizes back from
        // the display metrics.
        RuntimeEnvironment.setQualifiers(box ? "w960dp-h540dp-land-television-xhdpi" : "w411dp-h731dp-port-xhdpi");
        App.server();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start and resume, so the first dialog is already showing when the
        // next lines look for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        if (!box) {
            // the device-type chooser: a phone, which saves the choice and relaunches
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
            // Robolectric only records a started activity and never launches it, so the relaunch
            // is imitated by building a new activity from the same intent.
            activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        } else {
            // the agreement, then the operating-mode dialog under it, which saves and relaunches
            AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
            agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling lets the agreement's click handler run. getShownDialogs keeps the order in
            // which dialogs were shown, so index 0 is the mode dialog beneath the agreement, not
            // the latest dialog.
            ShadowLooper.idleMainLooper();
            AlertDialog modes = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
            // Item 0 is taken for IPTV when -Dmode=iptv is given, and item 1 for OTT otherwise.
            shadowOf(modes.getListView()).performItemClick("iptv".equals(System.getProperty("mode")) ? 0 : 1);
            activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        }
        // On a phone the agreement appears only in the relaunched activity, after the device type
        // has been chosen.
        if (!box) {
            // the agreement
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The lambda below needs an effectively final variable, and activity is reassigned above.
        MainActivity app = activity;
        App.waitFor(() -> app.leftDrawer.mDrawerList.getAdapter() instanceof ChannsAdapter);
        // Lets main-thread work that is due within two seconds run, so the first picture is not
        // taken in the middle of an update.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        String name = box ? "box" : "phone";
        picture(app, "target/screen-" + name + ".png");

        // On a box OK opens the drawer, and on a phone the menu button does; either way the drawer
        // slides open rather than appearing at once.
        if (box) app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        else app.findViewById(R.id.menubutton).performClick();
        // Each pass advances 16 ms of looper time and calls computeScroll so the drawer's scroller
        // moves one frame. Sixty passes cap the wait at about 960 ms, and the picture is taken
        // even if the drawer is still not fully open.
        for (int i = 0; i < 60 && !app.leftDrawer.mDrawerLayout.isDrawerOpen(GravityCompat.START); i++) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            app.leftDrawer.mDrawerLayout.computeScroll();
        }
        picture(app, "target/screen-" + name + "-list.png");
    }

    private static void picture(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        // Nothing attaches the decor view to a real screen, so it is measured and laid out at
        // exactly the display size; otherwise draw would use stale or zero bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        // ARGB_8888 keeps full colour and alpha, and PNG is lossless, so the quality value of 100
        // has no effect on it.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target/ folder must already exist, because FileOutputStream throws otherwise.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] wrote " + file);
    }
}
