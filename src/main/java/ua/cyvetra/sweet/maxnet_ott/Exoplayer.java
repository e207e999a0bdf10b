/*
 * Plays channel streams through the SimpleExoPlayer held in the activity's exoplayer field, which
 * onStart creates and binds to the surface and onStop releases and clears. play stores the url
 * even when no player exists, so the next onStart resumes that channel. Each play call picks an
 * HLS or progressive source from the url's inferred content type. The pause, resume and state
 * methods all tolerate a missing player and answer false when there is none. The constructor
 * registers this object as the bill connection's video view.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;

/**
 * The video view of phones and of boxes in OTT mode (operating mode 2): plays the channels'
 * streams through ExoPlayer on the layout's surface. The screen around it is PlayerScreen's.
 */
public class Exoplayer extends PlayerScreen {

    SurfaceView surfaceView;
    /**
     * The last url given to play; it survives onStop so onStart can replay it, and it is null
     * until a channel has played.
     */
    private String url = null;

    Exoplayer(MainActivity activity, TBillConnection billConnection) {
        super(activity, billConnection, activity.findViewById(R.id.videocabvas));
        surfaceView = (SurfaceView) activity.findViewById(R.id.surfaceview);
        billConnection.videoView = this;
    }

    @Override
    void play(String url) {
        this.url = url;
        SimpleExoPlayer player = activity.exoplayer;
        if (player == null) return;
        // Each switch builds a new data source factory from the app's builder with a new bandwidth
        // meter.
        DataSource.Factory dataSourceFactory = activity.customApp.buildDataSourceFactory(new DefaultBandwidthMeter());
        MediaItem item = MediaItem.fromUri(url);
        // A url ending in .m3u8, for example, is inferred as HLS; anything not recognised as HLS
        // goes through the progressive source.
        MediaSource source = Util.inferContentType(Uri.parse(url)) == C.TYPE_HLS
                ? new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(item)
                : new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(item);
        // prepare() acts only on a stopped player: without stop() a switch while the previous
        // source fails on the player's thread, before this thread hears of it, is never prepared
        player.stop();
        player.setMediaSource(source);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    @Override
    void pausePlayback() {
        if (activity.exoplayer != null) activity.exoplayer.setPlayWhenReady(false);
    }

    @Override
    void resumePlayback() {
        if (activity.exoplayer != null) activity.exoplayer.setPlayWhenReady(true);
    }

    @Override
    boolean isPlaybackRunning() {
        return activity.exoplayer != null && activity.exoplayer.getPlayWhenReady();
    }

    @Override
    boolean isWaiting() {
        // Only buffering counts as waiting; idle, ready and ended all report false.
        return activity.exoplayer != null && activity.exoplayer.getPlaybackState() == Player.STATE_BUFFERING;
    }

    @Override
    View videoArea() {
        return surfaceView;
    }

    /** Creates the player, and plays again the channel that played before onStop. */
    void onStart() {
        // This overwrites the field, so it relies on onStop having released the previous player.
        activity.exoplayer = new SimpleExoPlayer.Builder(activity).build();
        activity.exoplayer.setVideoSurfaceView(surfaceView);
        if (url != null) play(url);
    }

    void onStop() {
        if (activity.exoplayer == null) return;
        activity.exoplayer.release();
        // Clearing the field is what makes every other method treat the player as absent.
        activity.exoplayer = null;
    }

    void onPause() {
    }

    /** Starts the minute timer that refreshes the programmes that ended. */
    void onResume() {
        activity.leftDrawer.onResumeListener();
    }
}
