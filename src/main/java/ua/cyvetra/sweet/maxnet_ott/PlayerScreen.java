package ua.cyvetra.sweet.maxnet_ott;

import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The player screen that both video views show: the top bar, the media control, the EPG list and
 * the short EPG, the channel bookkeeping and zapping. Exoplayer and StretchVideoView supply the
 * playback itself.
 */
abstract class PlayerScreen implements VideoVievInterface {

    final MainActivity activity;
    final TBillConnection billConnection;
    RelativeLayout contentLayout;
    LinearLayout epgshortmenuholder;
    private TextView channelindex, curEpg, epgprogressstart, epgprogressend;

    private int lastPlayedChannel = 0, lastPlayedChannelOld = 0, lastPlayedChannelId = 0;

    PlayerScreen(MainActivity activity, TBillConnection billConnection, View parent) {
        this.activity = activity;
        this.billConnection = billConnection;
        contentLayout = (RelativeLayout) parent.findViewById(R.id.toolbarheader);
        epgshortmenuholder = (LinearLayout) parent.findViewById(R.id.epgshortmenuholder);
        channelindex = (TextView) parent.findViewById(R.id.channelindex);
        curEpg = (TextView) parent.findViewById(R.id.curepg);
        epgprogressstart = (TextView) parent.findViewById(R.id.epgprogressstart);
        epgprogressend = (TextView) parent.findViewById(R.id.epgprogressend);
    }

    @Override public int getLastPlayedChannelId() { return lastPlayedChannelId; }
    @Override public void setLastPlayedChannelId(int id) { lastPlayedChannelId = id; }
    @Override public int getLastPlayedChannel() { return lastPlayedChannel; }
    @Override public void setLastPlayedChannel(int ch) { lastPlayedChannel = ch; }
    @Override public int getLastPlayedChannelOld() { return lastPlayedChannelOld; }
    @Override public void setLastPlayedChannelOld(int ch) { lastPlayedChannelOld = ch; }
    @Override public void incrementLastPlayedChannelOld() { lastPlayedChannelOld++; }
    @Override public void decrementLastPlayedChannelOld() { lastPlayedChannelOld--; }
    @Override public void incrementLastPlayedChannel() { lastPlayedChannel++; }
    @Override public void decrementLastPlayedChannel() { lastPlayedChannel--; }
    @Override public void setCurChannel(boolean next, boolean rightleft) { }
    @Override public void setFirstStarted(boolean b) { }
    @Override public void handleUpDownMargins() { }
    @Override public boolean[] isTracksPresent() { return new boolean[]{false, false}; }
    @Override public void resetHideMediaControl() { }
    @Override public void playCurrentChannel() { }
    @Override public TextView getCurEpg() { return curEpg; }
    @Override public void drawtopbar(boolean reverse) { }
    @Override public boolean getCurWaitState() { return false; }
    @Override public void pause() { }
    @Override public TextView getEpgprogressend() { return epgprogressend; }
    @Override public TextView getEpgprogressstart() { return epgprogressstart; }
    @Override public void swapHandler() { }
    @Override public void nextHandler(boolean nextHold, boolean b) { }
    @Override public void prevHandler(boolean prevHold, boolean b) { }
    @Override public boolean getIsPlaying() { return false; }
    @Override public void playPauseHandler(boolean b) { }
    @Override public boolean getNeedPrintShortStb() { return false; }
    @Override public void printShortEpg(TBillConnection.TChannelList curChl) { }
    @Override public TextView getChannelindex() { return channelindex; }
    @Override public void orientationChange(Configuration newConfig) { }
    @Override public boolean getEpgshortmenuholderstarted() { return false; }
    @Override public void drawEpgShort(boolean gone, int ch) { }
    @Override public void toggleMediaControl(boolean b, boolean b1, boolean updownVal) { }

    public void onTouchListener(MotionEvent event) { }
}
