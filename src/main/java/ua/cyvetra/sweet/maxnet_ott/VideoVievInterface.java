/*
 * Declares the calls that other code makes on a video view. They cover the last played channel (as
 * an id, as an index and as an older index), channel switching and play/pause handling, showing
 * media controls and the top bar, and filling EPG text views for a channel.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.content.res.Configuration;
import android.widget.TextView;

public interface VideoVievInterface {
    int getLastPlayedChannelId();

    void setLastPlayedChannelId(int id);

    int getLastPlayedChannel();

    void setLastPlayedChannel(int ch);

    void setCurChannel(boolean next, boolean rightleft);

    int getLastPlayedChannelOld();

    void setLastPlayedChannelOld(int ch);

    void incrementLastPlayedChannelOld();

    void decrementLastPlayedChannelOld();

    void incrementLastPlayedChannel();

    void decrementLastPlayedChannel();

    void setFirstStarted(boolean b);

    void handleUpDownMargins();

    /**
     * Returns one flag per kind of track. Which index means which kind is set by the
     * implementation.
     */
    boolean[] isTracksPresent();

    void resetHideMediaControl();

    void playCurrentChannel();

    TextView getCurEpg();

    void drawtopbar(boolean reverse);

    boolean getCurWaitState();

    void pause();

    TextView getEpgprogressend();

    TextView getEpgprogressstart();

    void swapHandler();

    void nextHandler(boolean nextHold, boolean b);

    void prevHandler(boolean prevHold, boolean b);

    boolean getIsPlaying();

    void playPauseHandler(boolean b);

    boolean getNeedPrintShortStb();

    /**
     * Takes the channel list entry whose short EPG is printed.
     */
    void printShortEpg(TBillConnection.TChannelList curChl);

    TextView getChannelindex();

    void orientationChange(Configuration newConfig);

    boolean getEpgshortmenuholderstarted();

    void drawEpgShort(boolean gone, int ch);

    void toggleMediaControl(boolean b, boolean b1, boolean updownVal);

}
