/*
 * Checks how MainActivity fills its channel drawer from the server that App starts, in four cases:
 * a first run that accepts the agreement, hidden blocked channels, a box with a saved mode and a
 * stopped server. Each test seeds settings through App before building the activity, because the
 * activity reads them while it starts. ids() and header() read the drawer's adapter back. ids()
 * gives channel ids in list order, and header() gives a row's group title, or null when that row
 * shows none.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Loading the channel list from the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoadTest {

    private static List<Integer> ids(ListAdapter adapter) {
        List<Integer> ids = new ArrayList<>();
        // Every item is cast to TChannelList, so this must run only after the adapter has become a
        // ChannsAdapter.
        for (int i = 0; i < adapter.getCount(); i++) ids.add(((TBillConnection.TChannelList) adapter.getItem(i)).channelId);
        return ids;
    }

    private static String header(MainActivity activity, int position) {
        // A fresh row is built with no view to reuse, so the result depends only on the position
        // and not on what the list has already drawn.
        View row = activity.leftDrawer.mDrawerList.getAdapter().getView(position, null, activity.leftDrawer.mDrawerList);
        TextView group = row.findViewById(R.id.chgroup);
        return group.getVisibility() == View.VISIBLE ? group.getText().toString() : null;
    }

    @Test
    public void acceptingTheAgreementLoadsTheList() throws Exception {
        App.server();
        // favList is a JSON array of pairs. Its one entry, 301, heads the list and still appears
        // again in its own group, which makes nine rows in all.
        App.settings().edit().putString("isstb", "1").putString("favList", "[[\"301\",\"0\"]]").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor(() -> activity.leftDrawer.mDrawerList.getAdapter() instanceof ChannsAdapter);

        ListAdapter adapter = activity.leftDrawer.mDrawerList.getAdapter();
        // the favourite first, then by group, unblocked before blocked, then by order
        assertEquals(List.of(301, 101, 102, 103, 201, 202, 203, 301, 302), ids(adapter));
        assertEquals(activity.getString(R.string.favstr).toUpperCase(), header(activity, 0));
        // an English device with no saved language gets the English group names
        assertEquals("NEWS", header(activity, 1));
        // Only the first row of a group has a header. Row 2 is 102, inside the group that row 1
        // opened, and row 4 is 201, which opens the next group.
        assertEquals(null, header(activity, 2));
        assertEquals("MOVIES", header(activity, 4));
        // a row's name is drawn once, with no outline pass
        TextView name = adapter.getView(1, null, activity.leftDrawer.mDrawerList).findViewById(R.id.channelname);
        // A detached TextView has no size, so it is laid out by hand first. The anonymous Canvas
        // counts drawText calls instead of drawing anything.
        name.layout(0, 0, 400, 60);
        int[] passes = {0};
        name.draw(new Canvas(Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                passes[0]++;
            }
        });
        assertEquals(1, passes[0]);
        assertEquals("1", App.settings().getString("notFirstStart", null));
        // the icons are downloaded and cached
        App.waitFor(() -> ((TBillConnection.TChannelList) adapter.getItem(8)).iconLoaded);
        assertTrue(App.requested("GET /icon/302.png"));
        assertTrue(activity.getFileStreamPath("302.png").length() > 0);
    }

    @Test
    public void hiddenBlockedChannelsAreLeftOut() throws Exception {
        App.usedBefore("1");
        App.settings().edit().putString("showBlockedChannels", "0").commit();
        MainActivity activity = App.launchLoaded();
        // The first test's nine ids minus 103, which is the blocked channel, and minus the
        // favourite row.
        assertEquals(List.of(101, 102, 201, 202, 203, 301, 302), ids(activity.leftDrawer.mDrawerList.getAdapter()));
    }

    @Test
    @Config(qualifiers = "television")
    public void boxWithSavedModeLoadsWithoutDialogs() throws Exception {
        App.box("2");
        MainActivity activity = App.launchLoaded();
        assertTrue(activity.isStb);
        // Eight rows are all eight channels, including the blocked 103, with no favourite row.
        assertEquals(8, activity.leftDrawer.mDrawerList.getAdapter().getCount());
        // A box with a saved mode skips both the agreement and the mode dialog, so no dialog was
        // ever shown.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverErrorShowsTheAlertWhoseOkCloses() throws Exception {
        App.stopServer();
        App.usedBefore("1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the server stopped, the list request fails and the alert appears later, so the test
        // waits for any dialog rather than checking at once.
        App.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.oshibkazagruzkispiska),
                ((TextView) alert.findViewById(R.id.message)).getText().toString());

        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor(activity::isFinishing);
    }
}
