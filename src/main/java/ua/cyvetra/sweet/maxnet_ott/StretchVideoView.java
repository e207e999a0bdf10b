/*
 * Plays through an android MediaPlayer that every channel switch replaces, drawing onto this
 * view's surface once it exists; the surface callback attaches and detaches the display as the
 * surface comes and goes. setParentActivity must run before any other call. It builds an anonymous
 * PlayerScreen whose playback primitives act on this player and whose channelUrl routes udp
 * addresses through the proxy, and every interface method then delegates to that screen. prepared
 * stays false from each play until the player reports ready, so pause, resume and the track
 * queries wait for that. onPause releases the player and onResume replays the last url.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ua.cyvetra.sweet.maxnet_ott.TBillConnection.TChannelList;

/**
 * The video view of boxes in IPTV mode (operating mode 1): plays the channels' multicast streams
 * through MediaPlayer onto its own surface, which fills its area, directly or through the UDP
 * proxy set in the TV menu. The screen around it is PlayerScreen's.
 */
public class StretchVideoView extends SurfaceView implements VideoVievInterface {

    RelativeLayout contentLayout;
    LinearLayout epgshortmenuholder;
    /**
     * Null when nothing is playing; every play replaces it rather than reusing it.
     */
    MediaPlayer player;
    private PlayerScreen screen;
    private MainActivity activity;
    private String url = null;
    /**
     * prepared is true only between onPrepared and the next release; surfaceReady follows the
     * surface callbacks.
     */
    private boolean prepared = false, surfaceReady = false;

    public StretchVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                // A player created before the surface existed gets its display here.
                if (player != null) player.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
                // The player loses its display with the surface and gets it back in
                // surfaceCreated.
                if (player != null) player.setDisplay(null);
            }
        });
    }

    void setParentActivity(RelativeLayout videocabvas, MainActivity activity, TBillConnection billConnection) {
        this.activity = activity;
        // the OTT surface is not used in this mode, and would lie over this one
        videocabvas.findViewById(R.id.surfaceview).setVisibility(View.GONE);
        // The screen finds its views inside the canvas the caller passes, as it does for
        // Exoplayer.
        screen = new PlayerScreen(activity, billConnection, videocabvas) {
            @Override
            void play(String url) {
                StretchVideoView.this.play(url);
            }

            @Override
            String channelUrl(TChannelList channel) {
                return proxied(channel.channelUrl);
            }

            @Override
            void pausePlayback() {
                if (player != null && prepared) player.pause();
            }

            @Override
            void resumePlayback() {
                if (player != null && prepared) player.start();
            }

            @Override
            boolean isPlaybackRunning() {
                return player != null && prepared && player.isPlaying();
            }

            @Override
            boolean isWaiting() {
                // Waiting means a player exists that has not finished preparing; after a failed
                // setDataSource no player remains, and this reports false.
                return player != null && !prepared;
            }

            @Override
            View videoArea() {
                return StretchVideoView.this;
            }
        };
        contentLayout = screen.contentLayout;
        epgshortmenuholder = screen.epgshortmenuholder;
    }

    /** udp://@address:port, or with the UDP proxy on, the proxy's http address of that group. */
    private String proxied(String channelUrl) {
        // Other urls pass through unchanged, as they do when the proxy is off (any value but 1) or
        // its address is empty.
        if (activity.udpProxyUsed != 1 || activity.udpProxyUrl.isEmpty() || !channelUrl.startsWith("udp://@")) return channelUrl;
        return activity.udpProxyUrl.replaceAll("/+$", "") + "/udp/" + channelUrl.substring("udp://@".length());
    }

    private void play(String url) {
        this.url = url;
        // Releasing the old player first also clears prepared, so the state queries answer for the
        // new stream.
        release();
        player = new MediaPlayer();
        // Without a surface yet, surfaceCreated sets the display later.
        if (surfaceReady) player.setDisplay(getHolder());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // Track selection needs the prepared track list, so it runs in the prepared
                // callback before start.
                selectSavedTrack();
                mp.start();
            }
        });
        try {
            player.setDataSource(getContext(), Uri.parse(url));
            // prepareAsync returns at once; playback starts in onPrepared.
            player.prepareAsync();
        } catch (Exception e) {
            // A bad url or data source leaves no player, so pause, resume and the queries do
            // nothing; url is kept, and onResume tries it again.
            release();
        }
    }

    private void release() {
        prepared = false;
        if (player == null) return;
        player.release();
        player = null;
    }

    /** A track's id as the audio-track dialog (TLeftDrawer.raiseaudiodialog) reads and saves it. */
    private static String trackId(MediaPlayer.TrackInfo track) {
        // Keeps the toString text between the last "language=" and the first "}" after it.
        return track.toString().replaceAll(".*language=", "").replaceAll("\\}.*", "");
    }

    /** Selects again the audio track saved for the playing channel ("65535" keeps the default). */
    private void selectSavedTrack() {
        TBillConnection billConnection = screen.billConnection;
        // Without a played channel inside the list there is no saved track to apply.
        if (billConnection.channelList.size() <= screen.getLastPlayedChannel()) return;
        String saved = billConnection.channelList.get(screen.getLastPlayedChannel()).selectedTrack;
        MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
        for (int i = 0; i < tracks.length; i++) {
            // Only audio tracks are compared, and the first match is selected.
            if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO && trackId(tracks[i]).equals(saved)) {
                player.selectTrack(i);
                return;
            }
        }
    }

    /** {the channel has audio tracks to choose from, each of them names its language}. */
    @Override
    public boolean[] isTracksPresent() {
        if (player == null || !prepared) return new boolean[]{false, false};
        // Starts by assuming every track names a language, and clears that on the first one that
        // does not.
        boolean[] present = {false, true};
        int audio = 0;
        for (MediaPlayer.TrackInfo track : player.getTrackInfo()) {
            if (track.getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) continue;
            audio++;
            String id = trackId(track);
            // An id of "und" or an empty id counts as unnamed.
            if (id.equals("und") || id.isEmpty()) present[1] = false;
        }
        // Two audio tracks with one "und", for example, give {true, false}; a single audio track
        // gives false first.
        present[0] = audio > 1;
        return present;
    }

    void onPause() {
        // The player does not survive pausing; url stays, so onResume restarts the same stream.
        release();
    }

    void onResume() {
        if (url != null) play(url);
    }

    void onTouchListener(MotionEvent event) {
        screen.onTouchListener(event);
    }

    /**
     * Everything below hands over to the screen, so none of it may run before setParentActivity.
     */
    @Override public int getLastPlayedChannelId() { return screen.getLastPlayedChannelId(); }
    @Override public void setLastPlayedChannelId(int id) { screen.setLastPlayedChannelId(id); }
    @Override public int getLastPlayedChannel() { return screen.getLastPlayedChannel(); }
    @Override public void setLastPlayedChannel(int ch) { screen.setLastPlayedChannel(ch); }
    @Override public void setCurChannel(boolean next, boolean rightleft) { screen.setCurChannel(next, rightleft); }
    @Override public int getLastPlayedChannelOld() { return screen.getLastPlayedChannelOld(); }
    @Override public void setLastPlayedChannelOld(int ch) { screen.setLastPlayedChannelOld(ch); }
    @Override public void incrementLastPlayedChannelOld() { screen.incrementLastPlayedChannelOld(); }
    @Override public void decrementLastPlayedChannelOld() { screen.decrementLastPlayedChannelOld(); }
    @Override public void incrementLastPlayedChannel() { screen.incrementLastPlayedChannel(); }
    @Override public void decrementLastPlayedChannel() { screen.decrementLastPlayedChannel(); }
    @Override public void setFirstStarted(boolean b) { screen.setFirstStarted(b); }
    @Override public void handleUpDownMargins() { screen.handleUpDownMargins(); }
    @Override public void resetHideMediaControl() { screen.resetHideMediaControl(); }
    @Override public void playCurrentChannel() { screen.playCurrentChannel(); }
    @Override public TextView getCurEpg() { return screen.getCurEpg(); }
    @Override public void drawtopbar(boolean reverse) { screen.drawtopbar(reverse); }
    @Override public boolean getCurWaitState() { return screen.getCurWaitState(); }
    @Override public void pause() { screen.pause(); }
    @Override public TextView getEpgprogressend() { return screen.getEpgprogressend(); }
    @Override public TextView getEpgprogressstart() { return screen.getEpgprogressstart(); }
    @Override public void swapHandler() { screen.swapHandler(); }
    @Override public void nextHandler(boolean nextHold, boolean b) { screen.nextHandler(nextHold, b); }
    @Override public void prevHandler(boolean prevHold, boolean b) { screen.prevHandler(prevHold, b); }
    @Override public boolean getIsPlaying() { return screen.getIsPlaying(); }
    @Override public void playPauseHandler(boolean b) { screen.playPauseHandler(b); }
    @Override public boolean getNeedPrintShortStb() { return screen.getNeedPrintShortStb(); }
    @Override public void printShortEpg(TBillConnection.TChannelList curChl) { screen.printShortEpg(curChl); }
    @Override public TextView getChannelindex() { return screen.getChannelindex(); }
    @Override public void orientationChange(Configuration newConfig) { screen.orientationChange(newConfig); }
    @Override public boolean getEpgshortmenuholderstarted() { return screen.getEpgshortmenuholderstarted(); }
    @Override public void drawEpgShort(boolean gone, int ch) { screen.drawEpgShort(gone, ch); }
    @Override public void toggleMediaControl(boolean b, boolean b1, boolean updownVal) { screen.toggleMediaControl(b, b1, updownVal); }
}
