package ua.cyvetra.sweet.maxnet_ott;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The video view of boxes in IPTV mode (operating mode 1): plays the channels' multicast streams
 * through MediaPlayer, stretched over its area. The player screen around it is PlayerScreen's.
 */
public class StretchVideoView extends SurfaceView implements VideoVievInterface {

    RelativeLayout contentLayout;
    LinearLayout epgshortmenuholder;
    MediaPlayer player;
    private PlayerScreen screen;

    public StretchVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setParentActivity(RelativeLayout videocabvas, MainActivity activity, TBillConnection billConnection) {
        screen = new PlayerScreen(activity, billConnection, videocabvas) { };
        contentLayout = screen.contentLayout;
        epgshortmenuholder = screen.epgshortmenuholder;
    }

    void onPause() { }

    void onResume() { }

    void onTouchListener(MotionEvent event) { screen.onTouchListener(event); }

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
    @Override public boolean[] isTracksPresent() { return screen.isTracksPresent(); }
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
