/*
 * Exercises MainActivity's OTT player against the server App starts, checking playback, zapping,
 * the guide, the short EPG and the touch controls. Each test seeds settings through App, launches
 * with launchLoaded, and drives the activity with drawer clicks, remote keys or touch events.
 * Results are read in three ways: App.playing gives the channel id being played, App.requested
 * searches the server's request log, and the player's views show the rest. Timed behaviour is
 * driven by moving the main looper's clock with idleFor. Work on other threads is awaited with
 * App.waitFor, or by polling real time.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ua.cyvetra.sweet.maxnet_ott.TBillConnection.TChannelList.TEpgList;

/** The player screen in OTT mode (Exoplayer), against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static MainActivity box() throws Exception {
        // The same saved box mode as in MenuTest, so the list is loaded without dialogs.
        App.box("2");
        return App.launchLoaded();
    }

    @Test
    public void currentChannelPlaysWithItsTopBar() throws Exception {
        App.usedBefore("1");
        MainActivity activity = App.launchLoaded();
        // Both the playlist request and the current-programme request for channel 101 must reach
        // the server before the top bar can be checked.
        App.waitFor(() -> App.requested("GET /stream/101/index.m3u8"));
        App.waitFor(() -> App.requested("action=getcurepg, channelid=101"));

        TBillConnection.TChannelList channel = activity.leftDrawer.billConnection.channelList.get(0);
        assertEquals("1", activity.player.getChannelindex().getText().toString());
        assertEquals("Новости 24", ((TextView) activity.findViewById(R.id.topchannelname)).getText().toString());
        assertFalse(channel.epgShort.isEmpty());
        // The top bar shows the same short EPG text that the first channel's entry holds, and the
        // start time is HH:mm.
        assertEquals(channel.epgShort, activity.player.getCurEpg().getText().toString());
        assertTrue(activity.player.getEpgprogressstart().getText().toString().matches("\\d\\d:\\d\\d"));
        assertTrue(activity.player.getIsPlaying());
    }

    @Test
    public void drawerTapPlaysAndBlockedOnlyToasts() throws Exception {
        App.usedBefore("1");
        MainActivity activity = App.launchLoaded();
        ListView list = activity.leftDrawer.mDrawerList;
        ListAdapter adapter = list.getAdapter();

        // Row 2 is 103, the blocked channel. Tapping it only shows kanalnedostupen, and 101 keeps
        // playing.
        list.performItemClick(adapter.getView(2, null, list), 2, 2);
        assertEquals(activity.getString(R.string.kanalnedostupen), ShadowToast.getTextOfLatestToast());
        assertEquals(101, App.playing(activity));

        list.performItemClick(adapter.getView(3, null, list), 3, 3);
        assertEquals(201, App.playing(activity));
        App.waitFor(() -> App.requested("GET /stream/201/index.m3u8"));
        // No request under /stream/103/ shows that the blocked channel was never loaded.
        assertFalse(App.requested("/stream/103/"));

        // 201's empty segment fails on the player's own thread while the app has not heard of it:
        // a tap then still plays the next channel
        long end = System.currentTimeMillis() + 10000;
        while (!App.requested("GET /stream/201/seg0.ts")) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The extra second lets the player thread reach the failure first. Clearing the log means
        // only a new request for 101 can end the wait below.
        Thread.sleep(1000);
        App.server().requests.clear();
        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        App.waitFor(() -> App.requested("GET /stream/101/index.m3u8"));
    }

    @Test
    @Config(qualifiers = "television")
    public void remoteZapsSkippingBlockedAndParentAndWraps() throws Exception {
        MainActivity activity = box();
        // Starting from 101: UP plays 102, and MEDIA_NEXT passes the blocked 103 to reach 201.
        // RIGHT passes over 202 to 203, and PREVIOUS returns to 201. After DOWN and LEFT, REWIND
        // ends on the last channel, 302, and FAST_FORWARD wraps round to the first, 101.
        App.key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(102, App.playing(activity));
        App.key(activity, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(201, App.playing(activity));
        App.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(203, App.playing(activity));
        App.key(activity, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(201, App.playing(activity));
        App.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        App.key(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(302, App.playing(activity));
        App.key(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(101, App.playing(activity));
        // The playing id changes at once, but the request for 302's stream comes later, hence the
        // wait.
        App.waitFor(() -> App.requested("GET /stream/302/index.m3u8"));
    }

    @Test
    @Config(qualifiers = "television")
    public void digitsSwitchAfterTwoSecondsAndDelGoesBack() throws Exception {
        MainActivity activity = box();
        // A digit shows at once but switches only after 2 s of looper time. Number 4 is 201, the
        // fourth channel in the order 101, 102, 103, 201.
        App.key(activity, KeyEvent.KEYCODE_4);
        assertEquals("4", activity.player.getChannelindex().getText().toString());
        assertEquals(101, App.playing(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(201, App.playing(activity));
        assertEquals("4", activity.player.getChannelindex().getText().toString());

        // DEL returns to the channel played before, and a second DEL swaps back again, so the test
        // sees 101 and then 201.
        App.key(activity, KeyEvent.KEYCODE_DEL);
        assertEquals(101, App.playing(activity));
        App.key(activity, KeyEvent.KEYCODE_DEL);
        assertEquals(201, App.playing(activity));
    }

    @Test
    @Config(qualifiers = "television")
    public void guideShowsProgrammesWithDateRowsOrNoEpg() throws Exception {
        MainActivity activity = box();
        ListView guide = activity.findViewById(R.id.epglist);
        App.key(activity, KeyEvent.KEYCODE_GUIDE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content).getVisibility());
        App.waitFor(() -> guide.getAdapter() != null && guide.getAdapter().getCount() > 2);
        TEpgList first = (TEpgList) guide.getAdapter().getItem(0);
        // Each day begins with a firstRecord row holding the date. The loop checks that date rows
        // always change the day, and that each programme row has a title and its date row's day.
        assertTrue(first.firstRecord);
        assertFalse(first.epgStartDate.isEmpty());
        int dateRows = 0;
        String day = null;
        for (int i = 0; i < guide.getAdapter().getCount(); i++) {
            TEpgList row = (TEpgList) guide.getAdapter().getItem(i);
            if (row.firstRecord) {
                dateRows++;
                assertNotEquals(day, row.epgStartDate);
                day = row.epgStartDate;
            } else {
                assertFalse(row.epgShort.isEmpty());
                assertEquals(day, row.epgStartDate);
            }
        }
        assertTrue(dateRows >= 2); // today's and tomorrow's programmes, and any fetched beyond them
        App.key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.content).getVisibility());

        // Number 8 is 302, which has no guide, so the guide shows a single epgnoavaible row.
        App.key(activity, KeyEvent.KEYCODE_8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(302, App.playing(activity));
        App.key(activity, KeyEvent.KEYCODE_GUIDE);
        App.waitFor(() -> guide.getAdapter().getCount() == 1);
        View row = guide.getAdapter().getView(0, null, guide);
        assertEquals(activity.getString(R.string.epgnoavaible), ((TextView) row.findViewById(R.id.epgdateheader)).getText().toString());
    }

    @Test
    @Config(qualifiers = "television")
    public void openDrawerMovesTheSelectionWithoutPlaying() throws Exception {
        MainActivity activity = box();
        TBillConnection billConnection = activity.leftDrawer.billConnection;
        App.openDrawer(activity);
        App.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // With the drawer open, DOWN moves currentChannel from 0 to 1 and RIGHT moves it further,
        // while 101 keeps playing; only CENTER plays the selection.
        assertEquals(1, billConnection.currentChannel);
        App.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(billConnection.currentChannel > 2);
        assertEquals(101, App.playing(activity));

        App.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(billConnection.channelList.get(billConnection.currentChannel).channelId, App.playing(activity));
    }

    @Test
    public void numberIsLeftOutInsideTheFavouritesBlock() throws Exception {
        App.usedBefore("1");
        // 201 saved as the only favourite becomes row 0 and plays first, and inside the favourites
        // block no number is shown.
        App.settings().edit().putString("favList", "[[\"201\",\"0\"]]").commit();
        MainActivity activity = App.launchLoaded();
        assertEquals(201, App.playing(activity));
        assertEquals("", activity.player.getChannelindex().getText().toString());

        ListView list = activity.leftDrawer.mDrawerList;
        // Row 4 is 201 again, in its own group, where it has number 4.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        assertEquals(201, App.playing(activity));
        assertEquals("4", activity.player.getChannelindex().getText().toString());
    }

    @Test
    public void tapTogglesTheMediaControlWhichHidesByItself() throws Exception {
        App.usedBefore("1");
        MainActivity activity = App.launchLoaded();
        View bar = activity.findViewById(R.id.toolbarheader);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Touch-ups at (10, 300) toggle the header bar off and on, and 5 s of looper time then
        // hides it by itself.
        activity.player.onTouchListener(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 300, 0));
        assertEquals(View.GONE, bar.getVisibility());
        activity.player.onTouchListener(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 300, 0));
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    @Config(qualifiers = "television")
    public void shortEpgFollowsTheDrawerOnABox() throws Exception {
        MainActivity activity = box();
        View shortEpg = activity.findViewById(R.id.epgshortmenuholder);
        android.view.ViewGroup rows = activity.findViewById(R.id.epgshortmenull);
        App.openDrawer(activity);
        assertEquals(View.VISIBLE, shortEpg.getVisibility());
        App.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        shortEpgShows(rows, "Мир сегодня");
        App.key(activity, KeyEvent.KEYCODE_DPAD_DOWN); // 103, blocked, has its guide too
        shortEpgShows(rows, "Деловой канал");
        App.key(activity, KeyEvent.KEYCODE_DPAD_UP); // back to 102, whose guide is held
        shortEpgShows(rows, "Мир сегодня");

        App.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(activity, KeyEvent.KEYCODE_DPAD_DOWN); // 302, without a guide
        // 302 has no guide, so the short EPG shows two rows: the channel name and epgnoavaible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        App.waitFor(() -> rows.getChildCount() == 2 && ((TextView) rows.getChildAt(0)).getText().toString().equals("Радуга"));
        assertEquals(activity.getString(R.string.epgnoavaible), ((TextView) rows.getChildAt(1)).getText().toString());

        App.key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, shortEpg.getVisibility());
    }

    /** Lets the drawer's delayed short EPG run, then expects the channel's name and a programme. */
    private static void shortEpgShows(android.view.ViewGroup rows, String name) throws Exception {
        // 300 ms of looper time lets the drawer's delayed update run, and waitFor then covers the
        // guide answer arriving later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        App.waitFor(() -> rows.getChildCount() > 1 && ((TextView) rows.getChildAt(0)).getText().toString().equals(name));
        // A programme row is a start time, two spaces, then a title that begins with a non-space
        // character.
        assertTrue(((TextView) rows.getChildAt(1)).getText().toString().matches("\\d\\d:\\d\\d  \\S.*"));
    }

    @Test
    public void programmesThatEndedAreRefreshedEveryMinute() throws Exception {
        App.usedBefore("1");
        MainActivity activity = App.launchLoaded();
        TBillConnection.TChannelList other = activity.leftDrawer.billConnection.channelList.get(1);
        // These values make channel 102's programme one that has already ended, which the
        // once-a-minute refresh is expected to replace.
        other.epgStart = "1";
        other.epgEnd = "2";
        other.epgShort = "ended";
        // Up to 70 s of real time, just over one refresh period, idling the main looper each turn
        // so that work posted there runs.
        long end = System.currentTimeMillis() + 70000;
        while (other.epgShort.equals("ended") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Another channel's programme may end in the same minute and join the request.
        assertNotEquals("ended", other.epgShort);
        // The request is matched from its opening brace, so the ids of other channels may follow
        // 102 in it.
        assertTrue(App.requested("{action=getcurepg, channelid=102"));
    }
}
