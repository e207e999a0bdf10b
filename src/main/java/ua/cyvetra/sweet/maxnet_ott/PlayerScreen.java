/*
 * Holds the screen logic that both video views share. It keeps the channel bookkeeping (the last
 * played index, the previous index for swap, and the channel id) and zaps through the bill
 * connection's channelList and currentChannel. It also draws the top bar with the current
 * programme and its progress, the EPG guide list and the box-only short EPG. Subclasses supply
 * only the playback primitives and the video area, so every channel switch ends in
 * playCurrentChannel, which records the channel, plays channelUrl and redraws the bar. The media
 * control hides itself through a handler on the constructing thread's looper.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.content.res.Configuration;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import ua.cyvetra.sweet.maxnet_ott.TBillConnection.TChannelList;
import ua.cyvetra.sweet.maxnet_ott.TBillConnection.TChannelList.TEpgList;

/**
 * The player screen that both video views show: the top bar with the media control, the EPG list
 * and the short EPG, the channel bookkeeping and zapping. Exoplayer and StretchVideoView supply
 * the playback itself.
 */
abstract class PlayerScreen implements VideoVievInterface {

    /**
     * The number of milliseconds the top bar stays visible after the last show or reset.
     */
    private static final int HIDE_MEDIA_CONTROL_AFTER = 5000;
    /**
     * The short EPG shows at most this many programmes under the channel name.
     */
    private static final int SHORT_EPG_ROWS = 4;

    final MainActivity activity;
    final TBillConnection billConnection;
    RelativeLayout contentLayout;
    LinearLayout epgshortmenuholder;
    private final LinearLayout epgshortmenull;
    private final TextView channelindex, channelName, curEpg, epgprogressstart, epgprogressend;
    private final ProgressBar epgprogress;

    /**
     * These are indexes into channelList, not channel ids; lastPlayedChannelOld is where
     * swapHandler returns to.
     */
    private int lastPlayedChannel = 0, lastPlayedChannelOld = 0, lastPlayedChannelId = 0;
    /**
     * Set from outside; it makes the next playCurrentChannel also set the previous channel to the
     * same index, so swap has nowhere else to go yet.
     */
    private boolean firstStarted = false;
    /**
     * needPrintShortStb stays true from drawEpgShort until printShortEpg fills the rows for the
     * awaited channel.
     */
    private boolean shortEpgStarted = false, needPrintShortStb = false;
    /**
     * The channel whose guide the short EPG waits for; printShortEpg ignores every other channel.
     */
    private TChannelList shortEpgChannel = null;
    /**
     * guideChannel is fixed when the guide opens and is kept until it closes, so redraws keep
     * showing the same channel.
     */
    private boolean guideShown = false;
    private int guideChannel = 0;

    /**
     * The handler is created on the constructing thread, so hideRunnable runs on that thread's
     * looper.
     */
    private final Handler hideHandler = new Handler();
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            toggleMediaControl(false, false, false);
        }
    };

    /**
     * parent is the video canvas layout; all top-bar and short-EPG views are looked up inside it.
     */
    PlayerScreen(MainActivity activity, TBillConnection billConnection, View parent) {
        this.activity = activity;
        this.billConnection = billConnection;
        contentLayout = (RelativeLayout) parent.findViewById(R.id.toolbarheader);
        epgshortmenuholder = (LinearLayout) parent.findViewById(R.id.epgshortmenuholder);
        epgshortmenull = (LinearLayout) parent.findViewById(R.id.epgshortmenull);
        channelindex = (TextView) parent.findViewById(R.id.channelindex);
        channelName = (TextView) parent.findViewById(R.id.topchannelname);
        curEpg = (TextView) parent.findViewById(R.id.curepg);
        epgprogressstart = (TextView) parent.findViewById(R.id.epgprogressstart);
        epgprogressend = (TextView) parent.findViewById(R.id.epgprogressend);
        epgprogress = (ProgressBar) parent.findViewById(R.id.epgprogress);
    }

    /** Starts playing the stream at url. */
    abstract void play(String url);

    abstract void pausePlayback();

    abstract void resumePlayback();

    abstract boolean isPlaybackRunning();

    abstract boolean isWaiting();

    /** The view the video is drawn in, which orientationChange fits to the screen. */
    abstract View videoArea();

    /** The address the channel is played from. */
    String channelUrl(TChannelList channel) {
        return channel.channelUrl;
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
    @Override public void setFirstStarted(boolean b) { firstStarted = b; }
    @Override public TextView getCurEpg() { return curEpg; }
    @Override public TextView getEpgprogressend() { return epgprogressend; }
    @Override public TextView getEpgprogressstart() { return epgprogressstart; }
    @Override public TextView getChannelindex() { return channelindex; }
    /**
     * Always reports no tracks here; StretchVideoView answers from its own player instead.
     */
    @Override public boolean[] isTracksPresent() { return new boolean[]{false, false}; }
    @Override public boolean getCurWaitState() { return isWaiting(); }
    @Override public boolean getIsPlaying() { return isPlaybackRunning(); }
    @Override public void pause() { pausePlayback(); }
    @Override public boolean getNeedPrintShortStb() { return needPrintShortStb; }
    @Override public boolean getEpgshortmenuholderstarted() { return shortEpgStarted; }

    @Override
    public void playCurrentChannel() {
        // An index past the list plays nothing, and neither does a blocked channel; playback and
        // the bookkeeping then stay as they were.
        if (billConnection.channelList.size() <= billConnection.currentChannel) return;
        TChannelList channel = billConnection.channelList.get(billConnection.currentChannel);
        if (channel.blocked) return;
        if (firstStarted) {
            // the first play after a list load has no channel to go back to
            firstStarted = false;
            lastPlayedChannelOld = billConnection.currentChannel;
        }
        lastPlayedChannel = billConnection.currentChannel;
        lastPlayedChannelId = channel.channelId;
        // Mirrors the played index into the bill connection.
        billConnection.lastchannel = lastPlayedChannel;
        play(channelUrl(channel));
        drawtopbar(true);
        // Each play shows the bar and restarts its five-second hide timer.
        toggleMediaControl(true, false, false);
    }

    @Override
    public void setCurChannel(boolean next, boolean rightleft) {
        if (billConnection.channelList.size() <= billConnection.currentChannel) return;
        if (billConnection.channelList.get(billConnection.currentChannel).blocked) return;
        // Only a real change moves the playing channel into the swap slot; replaying the same
        // index keeps the older one, so swap still goes somewhere else.
        if (lastPlayedChannel != billConnection.currentChannel) lastPlayedChannelOld = lastPlayedChannel;
        playCurrentChannel();
        // The switch is logged only after a channel actually played, never for a blocked or
        // out-of-range one.
        billConnection.logswitchchannel();
    }

    @Override
    public void swapHandler() {
        // There is nothing to swap to when the old index fell off the list or equals the playing
        // one.
        if (billConnection.channelList.size() <= lastPlayedChannelOld || lastPlayedChannelOld == lastPlayedChannel) return;
        billConnection.currentChannel = lastPlayedChannelOld;
        // This goes through setCurChannel, so the channel just left becomes the new swap target,
        // and two swaps return to the start.
        setCurChannel(true, false);
        refreshDrawer();
    }

    @Override
    public void nextHandler(boolean nextHold, boolean b) {
        move(1, b);
    }

    @Override
    public void prevHandler(boolean prevHold, boolean b) {
        move(-1, b);
    }

    /**
     * With the drawer open, moves its selection by a row (page false) or by a page of rows (page
     * true) without playing, so that OK can open any row, a blocked or parental one too; with it
     * closed, plays the next or previous channel, passing over the channels that
     * checkChannelIsNoParent passes over. Both wrap around the list.
     */
    private void move(int direction, boolean page) {
        int size = billConnection.channelList.size();
        if (size == 0) return;
        TLeftDrawer drawer = activity.leftDrawer;
        boolean inDrawer = drawer.mDrawerLayout.isDrawerOpen(GravityCompat.START);
        // In the drawer, movement starts from the highlighted row; outside it, from the playing
        // channel, so the selection may differ from what plays.
        int from = inDrawer ? billConnection.currentChannel : lastPlayedChannel;
        int step = 1;
        // A page is the span of visible rows, at least 1: with rows 3 to 12 visible, the step is
        // 9.
        if (inDrawer && page) step = Math.max(1, drawer.mDrawerList.getLastVisiblePosition() - drawer.mDrawerList.getFirstVisiblePosition());
        // Adding size before the second modulo keeps negatives in range: with size 10, from 0 and
        // a step of -1, (-1 % 10 + 10) % 10 = 9.
        billConnection.currentChannel = ((from + direction * step) % size + size) % size;
        if (!inDrawer) {
            // This may move currentChannel further in the same direction before anything plays.
            billConnection.checkChannelIsNoParent(direction > 0);
            setCurChannel(direction > 0, page);
        }
        refreshDrawer();
    }

    private void refreshDrawer() {
        TLeftDrawer drawer = activity.leftDrawer;
        // While the drawer shows another adapter, nothing is selected or redrawn.
        if (!(drawer.mDrawerList.getAdapter() instanceof ChannsAdapter)) return;
        drawer.mDrawerList.setSelection(billConnection.currentChannel);
        ((ChannsAdapter) drawer.mDrawerList.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void playPauseHandler(boolean b) {
        if (isPlaybackRunning()) pausePlayback();
        else resumePlayback();
    }

    /** The programme times as the app shows them, on its fixed GMT+02:00 clock. */
    private static String time(String seconds) {
        // Missing times arrive as null, as the text "null" or as empty, and all of them show as
        // blank.
        if (seconds == null || seconds.equals("null") || seconds.isEmpty()) return "";
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.UK);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
        // The value is in epoch seconds; "0", for example, formats as 02:00 on this clock.
        return sdf.format(Long.valueOf(seconds) * 1000);
    }

    @Override
    public void drawtopbar(boolean reverse) {
        ArrayList<TChannelList> list = billConnection.channelList;
        if (list.size() <= lastPlayedChannel) return;
        TChannelList channel = list.get(lastPlayedChannel);
        // reverse also asks the channel to load its full guide, which the loop below then reads.
        if (reverse) channel.loadFullEpg();
        // Favourites come first in the list and show no number; the rest count from 1 after them,
        // so with favcount 3, index 5 shows 3.
        channelindex.setText(lastPlayedChannel < billConnection.favcount ? "" : String.valueOf(lastPlayedChannel - billConnection.favcount + 1));
        channelName.setText(channel.channelName);
        // the current programme: the first of the channel's guide that has not ended on the
        // server's clock, or the one the channel list or the refresh gave
        long now = System.currentTimeMillis() / 1000 - billConnection.ettTimeByPhone + billConnection.ettTimeByServer;
        String start = channel.epgStart, end = channel.epgEnd, title = channel.epgShort;
        // Loops over a copy of epgList, so changes to the list made during the loop do not disturb
        // it.
        for (TEpgList programme : new ArrayList<TEpgList>(channel.epgList)) {
            if (Long.valueOf(programme.epgEnd) <= now) continue;
            start = programme.epgStart;
            end = programme.epgEnd;
            title = programme.epgShort;
            break;
        }
        // A start of "null" means there is no programme information, and the bar then shows
        // blanks.
        boolean hasEpg = !start.equals("null");
        curEpg.setText(hasEpg ? title : "");
        epgprogressstart.setText(hasEpg ? time(start) : "");
        epgprogressend.setText(hasEpg ? time(end) : "");
        epgprogress.setProgress(0);
        // Only a positive length is drawn, which avoids dividing by zero. For example, start 1000,
        // end 4600, now 2800 and max 100 give 1800 of 3600, so 50; a now before start clamps to 0,
        // and one after end to a full bar.
        if (hasEpg && Long.valueOf(end) > Long.valueOf(start)) {
            long length = Long.valueOf(end) - Long.valueOf(start);
            epgprogress.setProgress((int) (Math.max(0, Math.min(length, now - Long.valueOf(start))) * epgprogress.getMax() / length));
        }
        // The guide is redrawn on every top-bar draw while it is open.
        drawGuide(reverse);
    }

    /** While the guide is open, fills it with its channel's programmes, a date row before each day. */
    private void drawGuide(boolean reverse) {
        TLeftDrawer drawer = activity.leftDrawer;
        // Closing the guide resets guideShown, so the next opening picks its channel again.
        if (drawer == null || !drawer.epgMenuOpened) {
            guideShown = false;
            return;
        }
        ArrayList<TChannelList> list = billConnection.channelList;
        if (!guideShown) {
            guideShown = true;
            // Opened from the drawer, the guide shows the highlighted row; otherwise it shows the
            // playing channel.
            guideChannel = drawer.openDrawer ? billConnection.currentChannel : lastPlayedChannel;
            // drawtopbar has already loaded the playing channel's guide when reverse is set, so
            // only another channel needs loading here.
            if (reverse && guideChannel != lastPlayedChannel && guideChannel < list.size()) list.get(guideChannel).loadFullEpg();
        }
        if (list.size() <= guideChannel) return;
        TChannelList channel = list.get(guideChannel);
        ArrayList<TEpgList> rows = new ArrayList<TEpgList>();
        String day = null;
        for (TEpgList programme : new ArrayList<TEpgList>(channel.epgList)) {
            // Each change of epgStartDate inserts a date row that copies that programme's times
            // and is marked by firstRecord.
            if (!programme.epgStartDate.equals(day)) {
                day = programme.epgStartDate;
                TEpgList dateRow = channel.new TEpgList(programme.epgStart, programme.epgEnd, "");
                dateRow.firstRecord = true;
                rows.add(dateRow);
            }
            rows.add(programme);
        }
        // An empty guide still shows one marked row with "null" times.
        if (rows.isEmpty()) {
            TEpgList noEpg = channel.new TEpgList("null", "null", "");
            noEpg.firstRecord = true;
            rows.add(noEpg);
        }
        ((ListView) activity.findViewById(R.id.epglist)).setAdapter(new EpgAdapter(activity, rows));
    }

    @Override
    public void toggleMediaControl(boolean b, boolean b1, boolean updownVal) {
        contentLayout.setVisibility(b ? View.VISIBLE : View.GONE);
        if (b) resetHideMediaControl();
        else hideHandler.removeCallbacks(hideRunnable);
    }

    @Override
    public void resetHideMediaControl() {
        // Removing the pending hide first keeps only one of them queued, so each call gives a full
        // five seconds from now.
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, HIDE_MEDIA_CONTROL_AFTER);
    }

    @Override
    public void handleUpDownMargins() {
        // Redraws the bar without reloading the guide.
        drawtopbar(false);
    }

    @Override
    public void drawEpgShort(boolean gone, int ch) {
        // The short EPG shows only when gone is true, on a box, with ch inside the list; every
        // other case hides the holder and clears both flags.
        if (!gone || !activity.isStb || billConnection.channelList.size() <= ch) {
            shortEpgStarted = false;
            needPrintShortStb = false;
            epgshortmenuholder.setVisibility(View.GONE);
            return;
        }
        shortEpgStarted = true;
        needPrintShortStb = true;
        shortEpgChannel = billConnection.channelList.get(ch);
        // The rows are cleared now, and printShortEpg fills them later, only for this channel.
        epgshortmenull.removeAllViews();
        epgshortmenuholder.setVisibility(View.VISIBLE);
        shortEpgChannel.loadFullEpg();
    }

    @Override
    public void printShortEpg(TChannelList curChl) {
        // Answers only the channel drawEpgShort is waiting for, compared by identity.
        if (!shortEpgStarted || curChl != shortEpgChannel) return;
        needPrintShortStb = false;
        epgshortmenull.removeAllViews();
        addShortRow(curChl.channelName);
        int n = 0;
        for (TEpgList programme : new ArrayList<TEpgList>(curChl.epgList)) {
            // n is counted before the break, so it ends at SHORT_EPG_ROWS + 1 at most and is 0
            // only for an empty guide.
            if (n++ == SHORT_EPG_ROWS) break;
            addShortRow(programme.epgStartStr + " " + programme.epgShort);
        }
        if (n == 0) addShortRow(activity.getString(R.string.epgnoavaible));
    }

    private void addShortRow(String text) {
        TextView row = new TextView(activity);
        row.setTextColor(0xFFFFFFFF);
        // The size is given in raw pixels, taken from the activity's fontsize_17.
        row.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, activity.fontsize_17);
        row.setText(text);
        epgshortmenull.addView(row);
    }

    @Override
    public void orientationChange(Configuration newConfig) {
        // Boxes keep the layout's own size.
        if (activity.isStb) return;
        ViewGroup.LayoutParams params = videoArea().getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait fits a 16:9 picture to the width: 1080 px wide gives 607 px high after
            // integer division.
            params.height = activity.getResources().getDisplayMetrics().widthPixels * 9 / 16;
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        videoArea().setLayoutParams(params);
    }

    /** A tap shows the media control, or hides it when it shows. */
    void onTouchListener(MotionEvent event) {
        // Only the finger lifting counts, so one tap toggles once.
        if (event.getAction() != MotionEvent.ACTION_UP) return;
        toggleMediaControl(contentLayout.getVisibility() != View.VISIBLE, false, false);
    }
}
