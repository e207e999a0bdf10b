package ua.cyvetra.sweet.maxnet_ott;

import android.view.SurfaceView;

/**
 * The video view of phones and of boxes in OTT mode (operating mode 2): plays the channels'
 * streams through ExoPlayer on the layout's surface.
 */
public class Exoplayer extends PlayerScreen {

    SurfaceView surfaceView;

    Exoplayer(MainActivity activity, TBillConnection billConnection) {
        super(activity, billConnection, activity.findViewById(R.id.videocabvas));
        surfaceView = (SurfaceView) activity.findViewById(R.id.surfaceview);
        billConnection.videoView = this;
    }

    void onStart() { }

    void onStop() { }

    void onPause() { }

    void onResume() { }
}
