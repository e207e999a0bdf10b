/*
 * Runs a box saved in mode "1" against shadowed MediaPlayers, checking which URI the player is
 * given and which audio track it selects. The @Before method gives every data source a one-hour
 * duration, resets the recorded track and saves the box mode before any activity is built.
 * TracksShadow replaces MediaPlayer's track list with three fixed tracks and records each
 * selectTrack call in a static field. Expected URIs go through Robolectric's DataSource
 * conversion, the same one the player's source went through, so the two strings compare like for
 * like.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Constructor;

/** IPTV mode on a box: StretchVideoView plays the multicast streams through MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television", shadows = MulticastTest.TracksShadow.class)
public class MulticastTest {

    /** MediaPlayer with a video track and two audio tracks, Russian and Ukrainian. */
    @Implements(MediaPlayer.class)
    public static class TracksShadow extends ShadowMediaPlayer {
        /**
         * Static, so the tests can read it without finding the shadow instance. -1 means nothing
         * has been selected since the last reset, so it is cleared before each test and before a
         * relaunch.
         */
        static int selected = -1;

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() throws Exception {
            // The (type, format) constructor of TrackInfo is not accessible, so it is reached by
            // reflection and opened with setAccessible.
            Constructor<MediaPlayer.TrackInfo> track = MediaPlayer.TrackInfo.class.getDeclaredConstructor(int.class, MediaFormat.class);
            track.setAccessible(true);
            MediaFormat rus = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
            rus.setString(MediaFormat.KEY_LANGUAGE, "rus");
            MediaFormat ukr = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
            ukr.setString(MediaFormat.KEY_LANGUAGE, "ukr");
            // Index 0 is video, 1 is Russian audio and 2 is Ukrainian audio; the track test picks
            // index 2.
            return new MediaPlayer.TrackInfo[]{
                    track.newInstance(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, MediaFormat.createVideoFormat("video/avc", 720, 576)),
                    track.newInstance(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, rus),
                    track.newInstance(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, ukr)};
        }

        @Implementation
        protected void selectTrack(int index) {
            selected = index;
        }
    }

    @Before
    public void iptvBox() {
        // 3600000 ms is one hour of duration with no preparation delay, so playback can start at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        TracksShadow.selected = -1;
        App.box("1");
    }

    private static MainActivity launchPlaying() throws Exception {
        MainActivity activity = App.launchLoaded();
        // StretchVideoView reports playing only once a data source is running, so source() can be
        // read after this.
        App.waitFor(() -> activity.videoView.getIsPlaying());
        return activity;
    }

    private static String source(MainActivity activity) {
        return ((ShadowMediaPlayer) Shadow.extract(activity.videoView.player)).getDataSource().toString();
    }

    private static String source(MainActivity activity, String uri) {
        return DataSource.toDataSource(activity, Uri.parse(uri)).toString();
    }

    @Test
    public void currentChannelPlaysItsMulticastAddressAndZappingSwitches() throws Exception {
        MainActivity activity = launchPlaying();
        assertEquals(source(activity, "udp://@239.255.0.1:1234"), source(activity));
        // UP moves to the next channel, whose multicast address differs only in its last group
        // octet, and the channel number then shows 2.
        App.key(activity, KeyEvent.KEYCODE_DPAD_UP);
        App.waitFor(() -> activity.videoView.getIsPlaying());
        assertEquals(source(activity, "udp://@239.255.0.2:1234"), source(activity));
        assertEquals("2", activity.videoView.getChannelindex().getText().toString());
    }

    @Test
    public void proxySwitchedOnInTheTvMenuIsUsedAfterTheRestart() throws Exception {
        MainActivity activity = launchPlaying();
        App.key(activity, KeyEvent.KEYCODE_MENU);
        // Six DOWN presses from row 0 reach row 6, the proxy entry, whose dialog holds a text
        // field.
        for (int i = 0; i < 6; i++) App.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text field is the first child of AppCompat's custom panel in the dialog.
        EditText input = (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        input.setText("http://127.0.0.1:4022/");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving the proxy both sets udpProxyUsed to "1" and relaunches MainActivity.
        App.waitFor(() -> "1".equals(App.settings().getString("udpProxyUsed", null)));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        MainActivity restarted = launchPlaying();
        // With the proxy on, the group address is joined to the proxy base as base + "udp/" +
        // group:port.
        assertEquals(source(restarted, "http://127.0.0.1:4022/udp/239.255.0.1:1234"), source(restarted));
    }

    @Test
    public void chosenAudioTrackIsSavedAndSelectedAgain() throws Exception {
        MainActivity activity = launchPlaying();
        App.openDrawer(activity);
        App.key(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(activity.leftDrawer.showSelTrack && activity.leftDrawer.enableSelTrack);
        // Three DOWN presses in the channel menu reach the audio track entry, which both flags
        // above must allow.
        for (int i = 0; i < 3; i++) App.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog tracks = (AlertDialog) ShadowDialog.getLatestDialog();
        // Three items, one for each track the shadow reports, the video track included.
        assertEquals(3, tracks.getListView().getAdapter().getCount());
        shadowOf(tracks.getListView()).performItemClick(2);
        assertEquals(2, TracksShadow.selected);

        App.controller.pause().stop().destroy();
        // Resetting first means that a 2 after the relaunch can only come from the saved choice.
        TracksShadow.selected = -1;
        launchPlaying();
        assertEquals(2, TracksShadow.selected);
    }
}
