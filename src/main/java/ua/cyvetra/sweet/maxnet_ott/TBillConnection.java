/*
 * Talks to the billing server over HTTPS POST and holds the app's channel state: channels and
 * groups, favourites, chosen tracks, parental pins, EPG entries and icons. getchannellist fetches,
 * filters and sorts the channels and starts a chain of icon downloads. It then calls
 * channelsLoadfinished on the UI thread, which merges the saved favourites and tracks, loads pins
 * and starts playback. Every server request goes through dosendop. channelList, currentChannel,
 * favcount and the phone/server clock pair are shared by AsyncTasks, worker threads, a Timer
 * thread and the UI thread.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * mainActivity and leftDrawer are not set by the constructor, yet getchannellist,
 * channelsLoadfinished and the settings methods dereference them, so both must be assigned before
 * those methods run.
 */
public class TBillConnection {
    public CustomApp customApp;
    static double fontscale = 1.25;
    /**
     * Rebuilt by getAccountInfo: cleared, then refilled from the device rows of the reply.
     */
    ArrayList<TStbList> stbList = new ArrayList<TStbList>();
    /**
     * One device row of the account reply, read by position as [type flag, name, ip, mac].
     * Non-static so it can reach customApp for strings. A flag of exactly "1" picks
     * R.string.osnovnoestr and any other value picks R.string.dopolnitelnoestr. An empty name is
     * replaced by R.string.neopredelenostr.
     */
    class TStbList {
        String devType;
        String devName;
        String devIp;
        String devMac;
        TStbList(JSONArray jar) throws JSONException {
            if (jar.getString(0).equals("1")) {
                devType = customApp.getString(R.string.osnovnoestr);
            } else {
                devType = customApp.getString(R.string.dopolnitelnoestr);
            }
            final String s = jar.getString(1);
            if (!s.isEmpty()) {
                devName = s;
            } else {
                devName = customApp.getString(R.string.neopredelenostr);
            }
            devIp = jar.getString(2);
            devMac = jar.getString(3);
        }
    }
    /**
     * Favourite channels ordered by favPos; loadFavs rebuilds it from settings.
     */
    ArrayList<TChannelList> favlist = new ArrayList<TChannelList>();
    /**
     * When true, saveFavs rewrites the stored favList. loadFavs also sets it when a stored
     * favourite id matches no loaded channel, so the stale entry is dropped on the next save.
     */
    boolean favlistChanged = false;
    /**
     * Same role as favlistChanged, for the stored trackList used by loadTracks and saveTracks.
     */
    boolean trackslistCHanged = false;
    private boolean favmode = false;
    /**
     * Number of favourite entries sitting at the head of channelList; saveFavs reads only indices
     * below this count.
     */
    int favcount = 0;
    /**
     * Index into channelList, favourite entries at the head included; checkChannelIsNoParent and
     * channelsLoadfinished move or clamp it.
     */
    int currentChannel = 0;
    int lastchannel = 0;
    /**
     * Channel id last sent by getlogswitchchannel, and 0 before the first report; a repeat of the
     * same id is not sent again.
     */
    private int lastchanneltolog = 0;
    /**
     * Set by getchannellist. Value 1 makes TChannelList rewrite URLs to UDP form and sends
     * isiptv=1; value 2 makes getVideoView return videoView.
     */
    private int opermode;
    /**
     * Channel most recently passed through loadFullEpg; the short-EPG redraws print this channel,
     * not necessarily the one whose download just finished.
     */
    private TChannelList toRefreshShortEpg;
    Exoplayer videoView = null;
    StretchVideoView videoViewMCast = null;
    LoginDialogActivity loginDialogActivity = null;
    /**
     * 0, 1 or 2, chosen in raiseDialogActivity before the login dialog activity starts.
     */
    int dialogActivityMode = 0;

    @SuppressLint("StaticFieldLeak")
    private DownloadImageTask downloadImageTask = null;
    /**
     * Position in channelList of the icon the download chain is on; reset to 0 by getchannellist.
     */
    private int currentImageIndex = 0;

    /**
     * Read from slot 7 of the channel list reply, and only for company 0 or 2.
     */
    int shutdownTimer = 0;
    /**
     * Hardware address read once by the constructor; dosendop sends it as the authmac header, and
     * an empty value stops switch logging.
     */
    private String mac = "";

    TLeftDrawer leftDrawer;

    /**
     * Version from the channel list reply. channelsLoadfinished compares it with the installed
     * versionName to decide on the update dialog.
     */
    private String curVersionDb = "";
    String updateurl = "";
    /**
     * Parent pin from the reply, left-padded with zeros to four characters.
     */
    String parentpin = "";
    /**
     * Epoch seconds taken together: server time from a reply and phone time when it arrived.
     * Server "now" is phone now - ettTimeByPhone + ettTimeByServer; phone 1000, server 1300 and
     * phone now 1010 give 1310.
     */
    long ettTimeByPhone, ettTimeByServer;
    /**
     * Day of month of the current program on the playing channel, copied from its first EPG entry
     * after a download.
     */
    private int epgStartDay;
    MainActivity mainActivity;
    String id_user = "";
    String fio = "";
    String balans = "";
    /**
     * Group id to upper-cased group name in the current locale. LinkedHashMap keeps the server's
     * order. While empty, TChannelList skips the group column and orderChannelList marks no group
     * edges.
     */
    private Map<Integer, String> channelGroups = new LinkedHashMap<Integer, String>();
    /**
     * Random value from 0 up to 2000000000, drawn once per instance and sent with every switch log
     * as the session.
     */
    private int sessiontolog = new Random().nextInt(2000000000);
    /**
     * Single pending switch-log timer; logswitchchannel cancels and replaces it on each call.
     */
    private Timer logSwChTimer = null;
    /**
     * HTTP status of the last dosendop call that got a response; the error path of getchannellist
     * checks it for 401.
     */
    private int lastErrorCode = 0;
    /**
     * Set once a login dialog has been raised, so a later 401 no longer raises it from
     * getchannellist.
     */
    private boolean inputCodeRaised = false;
    /**
     * Consecutive failed channel loads without a 401; reset when a reply parses as JSON.
     */
    int inputCodeTrys = 0;
    public String addUserErrStr = "";

    ArrayList<TChannelList> channelList;
    String m3uLogin = "", m3uPassword = "";

    /**
     * The hardware address is read here once and reused for every request.
     */
    public TBillConnection(CustomApp customApp) {
        this.customApp = customApp;
        channelList = new ArrayList<TChannelList>();
        mac = getMacAddr();
    }

    /**
     * One channel row plus its EPG list and icon state. Static, so it keeps its own billConnection
     * reference for the server calls, settings and views it needs.
     */
    static class TChannelList {
        TBillConnection billConnection = null;
        int order = 0;
        String epgStartStr = "", epgEndStr = "";
        /**
         * Default track value; channels still holding "65535" are skipped by both loadTracks and
         * saveTracks.
         */
        String selectedTrack = "65535";
        boolean epgToRefresh = false;
        /**
         * The constructor always overwrites this from column 10.
         */
        boolean blocked = true;
        /**
         * Position among favourites; loadFavs renumbers it 0, 1, 2, … in sorted order.
         */
        int favPos = 0;
        boolean iconLoaded = false;
        boolean isFav = false;
        boolean isParent = false;
        /**
         * firstGroup and lastGroup mark the first and last channel of each run of one group, set
         * by orderChannelList.
         */
        boolean firstGroup = false;
        boolean lastGroup = false;
        /**
         * Set by loadpins when the server holds a pin for this channel; checkChannelIsNoParent
         * uses it for company 100 and above.
         */
        boolean pinsetted = false;
        String pincode = "";

        int channelId;
        String channelName;
        String channelUrl;
        int channelBand;
        String imgUrl;
        /**
         * Icon download attempts left. It starts at 2 and drops by one on each failed download,
         * and at 0 both downloaders give up on the channel.
         */
        int imgUrlTrys;
        String epgStart;
        String epgEnd;
        String epgShort;
        int chanGroupId;
        String chanGroupName;
        Bitmap chanIcon;

        ArrayList<TEpgList> epgList;

        @SuppressLint("StaticFieldLeak")
        private DownloadImageTaskSingle downloadImageTaskSingle = null;
        @SuppressLint("StaticFieldLeak")
        private EpgDownloadTask epgDownloadTask = null;

        /**
         * Reads the row by position: 0 id, 1 name, 2 URL, 3 band, 4 icon URL, 5/6 EPG start and
         * end, 7 short text, 8 group id, 9 parent flag, 10 blocked flag, 11 optional order.
         * channelGroups must already be filled, since it decides whether column 8 is read.
         */
        TChannelList(TBillConnection baseTBillConnection, JSONArray cannellist) throws JSONException {
            this.billConnection = baseTBillConnection;
            epgList = new ArrayList<TEpgList>();

            channelId = cannellist.getInt(0);
            channelName = cannellist.getString(1);
            channelUrl = cannellist.getString(2);
            channelBand = cannellist.getInt(3);
            imgUrl = cannellist.getString(4);imgUrlTrys = 2;
            epgStart = cannellist.getString(5);
            epgEnd = cannellist.getString(6);
            epgShort = cannellist.getString(7);

            if (billConnection.channelGroups.size() > 0) {
              chanGroupId = cannellist.getInt(8);
            } else {
              chanGroupId = 0;
            }
            String isParentE = cannellist.getString(9);
            if (isParentE != null && isParentE.equals("1")) {
              isParent = true;
            }
            // Any non-zero value in column 10 blocks the channel.
            if (cannellist.getInt(10) == 0) {
                blocked = false;
            } else {
                blocked = true;
            }
            // Without column 11, getInt throws and order stays equal to channelId.
            order = channelId;
            try {
              order = cannellist.getInt(11);
            } catch (Exception e) {
              // the order column is optional
            }
            // Group id 0 gets the upper-cased R.string.raznoe name; an id missing from
            // channelGroups gives a null name through Map.get.
            if (chanGroupId != 0) {
              chanGroupName = billConnection.channelGroups.get(chanGroupId);
            } else {
              chanGroupName = billConnection.customApp.getString(R.string.raznoe).toUpperCase();
            }

            if (billConnection.opermode == 1) {
                channelUrl = "udp://@" + channelUrl + ":1234";
            }

            // The server sends the text "null" when there is no current program. Otherwise epoch
            // seconds are turned into milliseconds and formatted as "HH:mm " in a fixed GMT+02:00
            // zone; start 3600 gives "03:00 ".
            if (!epgStart.equals("null")) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm ", Locale.UK);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
                epgStartStr = sdf.format(Long.valueOf(epgStart) * 1000);
            }
            if (!epgEnd.equals("null")) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm ", Locale.UK);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
                epgEndStr = sdf.format(Long.valueOf(epgEnd) * 1000);
            }
            chanIcon = null;
        }

        /**
         * Starts at most one icon download per channel: it skips channels already loaded, out of
         * tries, or with a "null" or empty URL. It also returns while a task is pending, and
         * onPostExecute clears that task field.
         */
        void loadicon() {
            if (iconLoaded) return;
            if (imgUrlTrys == 0) return;
            if (imgUrl.equals("null")) return;
            if (imgUrl.length() == 0) return;
            if (downloadImageTaskSingle != null) return;
            downloadImageTaskSingle = new DownloadImageTaskSingle(this);
            downloadImageTaskSingle.execute(this);
        }

        /**
         * Keeps at least ten future EPG entries for this channel. With no current program it only
         * redraws. With an empty list it fetches from server now. Otherwise it drops finished
         * entries, then fetches from the latest remaining end time if fewer than ten remain, or
         * else just redraws.
         */
        void loadFullEpg() {
            // Set before any return so that every redraw below and in EpgDownloadTask prints this
            // channel.
            billConnection.toRefreshShortEpg = this;
            if (epgStart.equals("null")) {
                billConnection.mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (billConnection.getVideoView().getNeedPrintShortStb()) billConnection.getVideoView().printShortEpg(billConnection.toRefreshShortEpg);
                        billConnection.getVideoView().drawtopbar(false);
                    }
                });
                return;
            }
            // Only one EPG request per channel at a time; a second call while one is pending
            // returns here without a redraw.
            if (epgDownloadTask != null) return;
            // current time on the server's clock
            Long nowStampDate = System.currentTimeMillis() / 1000;
            nowStampDate -= billConnection.ettTimeByPhone;
            nowStampDate += billConnection.ettTimeByServer;
            if (epgList.size() == 0) {
                epgDownloadTask = new EpgDownloadTask(this);
                epgDownloadTask.execute((long) channelId, nowStampDate);
            } else {
                int beforeCount = 0;
                Long laterDate = nowStampDate;
                // Loops over a copy because entries are removed from epgList inside the loop;
                // removing during direct iteration would throw ConcurrentModificationException.
                for (Iterator<TEpgList> iter = (new ArrayList<TEpgList>(epgList)).iterator(); iter.hasNext(); ) {
                    TEpgList elem = iter.next();
                    Long epgEndDate = Long.valueOf(elem.epgEnd);
                    // An entry ending at or before server now is finished. With now 5000, entries
                    // ending at 4000, 6000 and 9000 leave beforeCount 2 and laterDate 9000, and
                    // the next request starts at 9000.
                    if (epgEndDate <= nowStampDate) {
                        epgList.remove(elem);
                    } else {
                        beforeCount++;
                        if (epgEndDate > laterDate) laterDate = epgEndDate;
                    }
                }
                if (beforeCount < 10) {
                    epgDownloadTask = new EpgDownloadTask(this);
                    epgDownloadTask.execute((long) channelId, laterDate);
                } else {
                    billConnection.mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (billConnection.getVideoView().getNeedPrintShortStb()) billConnection.getVideoView().printShortEpg(billConnection.toRefreshShortEpg);
                            billConnection.getVideoView().drawtopbar(false);
                        }
                    });
                }
            }
        }

        /**
         * Downloads one channel's icon off the UI thread, started by loadicon; it uses the same
         * steps as the chained DownloadImageTask.
         */
        @SuppressLint("StaticFieldLeak")
        private static class DownloadImageTaskSingle extends AsyncTask<TChannelList, Void, Integer> {
            TChannelList chanelList = null;
            DownloadImageTaskSingle(TChannelList pChanelList) {
                chanelList = pChanelList;
            }

            @Override
            protected Integer doInBackground(TChannelList... abstractChanelLists) {
                if (chanelList == null) return 1;
                Bitmap bitmap;
                int cWidth = 64, cHeight = 64;

                String imgUrl = abstractChanelLists[0].imgUrl;
                // Checked again here because the chained DownloadImageTask may have loaded the
                // icon or used up the tries in the meantime.
                if (abstractChanelLists[0].imgUrlTrys == 0) return 1;
                if (abstractChanelLists[0].iconLoaded) return 1;
                try {
                    InputStream src = new URL(imgUrl).openStream();
                    // Near-white pixels, within 20 on each color channel, become transparent; the
                    // icon is then scaled to 64x64 without filtering. Any exception, a bad URL
                    // included, uses up one try.
                    bitmap = chanelList.billConnection.createTransparentBitmapFromBitmap(BitmapFactory.decodeStream(src), Color.WHITE, 20);
                    bitmap = Bitmap.createScaledBitmap(bitmap, cWidth, cHeight, false);
                    abstractChanelLists[0].chanIcon = bitmap;
                    abstractChanelLists[0].iconLoaded = true;
                } catch(Exception e) {
                    if (abstractChanelLists[0].imgUrlTrys > 0) abstractChanelLists[0].imgUrlTrys--;
                    return 1;
                }
                // Stored in app-private storage only after a successful download, so
                // loadCachedImage can reuse it on the next load.
                chanelList.billConnection.chacheImage(abstractChanelLists[0]);
                return 0;
            }

            @Override
            protected void onPostExecute(Integer errorcodeR) {
                if (chanelList == null) return;
                chanelList.downloadImageTaskSingle = null;
                if (errorcodeR == 0) {
                    try {
                        ((ChannsAdapter)chanelList.billConnection.leftDrawer.mDrawerList.getAdapter()).notifyDataSetChanged();
                    } catch (Exception e) {
                        //ignored
                    }
                }
            }
        }

        /**
         * params[0] is the channel id and params[1] the timefrom value in server epoch seconds.
         * getcurepg appends the new entries to this channel's epgList on the background thread.
         */
        public static class EpgDownloadTask extends AsyncTask<Long, Void, Long> {
            TChannelList chanelList = null;
            EpgDownloadTask(TChannelList pChanelList) {
                chanelList = pChanelList;
            }

            @Override
            protected Long doInBackground(Long... params) {
                if (chanelList == null) return 1L;
                int errorcodeR = chanelList.billConnection.getcurepg(String.valueOf(params[0]), params[1]);
                return (long) errorcodeR;
            }

            @Override
            protected void onPostExecute(Long errorcodeR) {
                if (chanelList == null) return;
                chanelList.epgDownloadTask = null;
                if (errorcodeR == 0) {
                    // Entries arrive in reply order and are appended after any kept ones, so they
                    // are sorted by numeric start time to make index 0 the earliest.
                    Collections.sort(chanelList.epgList, new Comparator<TChannelList.TEpgList>() {
                        @Override
                        public int compare(TChannelList.TEpgList telpg_1, TChannelList.TEpgList telpg_2) {
                            long firstStart = Long.valueOf(telpg_1.epgStart);
                            long secondStart = Long.valueOf(telpg_2.epgStart);
                            if (firstStart < secondStart) {
                                return -1;
                            } else if (firstStart == secondStart) {
                                return 0;
                            } else {
                                return 1;
                            }
                        }
                    });
                    if (chanelList.billConnection.channelList.size() <= chanelList.billConnection.currentChannel) return;//нет канала

                    // Only the channel being played copies its first entry into its
                    // current-program fields and redraws the top bar; the short-EPG print below
                    // follows toRefreshShortEpg.
                    if (chanelList.channelId == chanelList.billConnection.channelList.get(chanelList.billConnection.currentChannel).channelId) {
                        if (chanelList.epgList.size() > 0) {
                            TEpgList elem = chanelList.epgList.get(0);
                            chanelList.epgStart = elem.epgStart;
                            chanelList.epgEnd = elem.epgEnd;
                            chanelList.epgShort = elem.epgShort;
                            chanelList.epgStartStr = elem.epgStartStr;
                            chanelList.billConnection.epgStartDay = elem.epgStartDay;
                        }
                        chanelList.billConnection.getVideoView().drawtopbar(false);
                    }
                    if (chanelList.billConnection.getVideoView().getNeedPrintShortStb()) chanelList.billConnection.getVideoView().printShortEpg(chanelList.billConnection.toRefreshShortEpg);
                }
            }

            @Override
            protected void onCancelled() {
                if (chanelList == null) return;
                chanelList.epgDownloadTask = null;
            }
        }

        /**
         * One program entry, created through tchannel.new TEpgList because it is an inner class. A
         * start of "null" or "" leaves the strings empty and the day at 0. Otherwise start 3600
         * gives epgStartStr "03:00 " and epgStartDay 1 in GMT+02:00.
         */
        class TEpgList {
            String epgStart;
            String epgEnd;
            String epgShort;
            int epgStartDay;
            String epgStartStr = "", epgStartDate = "";
            boolean firstRecord = false;

            TEpgList(String start, String nd, String shrt) {
                epgStart = start;
                epgEnd = nd;
                epgShort = shrt;
                if (epgStart.equals("null") || epgStart.equals("")) return;
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm ", Locale.UK);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
                epgStartStr = sdf.format(Long.valueOf(epgStart) * 1000);
                // The same formatter is reused with a new pattern; its time zone carries over.
                sdf.applyPattern("dd.MM.yy");
                epgStartDate = sdf.format(Long.valueOf(epgStart) * 1000);
                sdf.applyPattern("dd");
                epgStartDay = Integer.valueOf(sdf.format(Long.valueOf(epgStart) * 1000));
            }
        }
    }

    /**
     * Reads favMode and favList from settings. favList is a JSON array of [channel id, position]
     * pairs; each pair flags the first channel with that id, and ids matching no channel set
     * favlistChanged. Flagged channels are then collected, ordered by position, renumbered from 0
     * and put at the head of channelList.
     */
    private void loadFavs() {
        favlistChanged = false;
        favcount = 0;
        favmode = false;
        favlist.clear();
        String favModeSet = mainActivity.settings.getString("favMode", null);
        if (favModeSet != null) {
            if (favModeSet.equals("1")) {
                favmode = true;
            }
        }
        favModeSet = mainActivity.settings.getString("favList", null);
        if (favModeSet != null) {
            // An empty string means no favourites: it returns with favlist empty and favcount 0.
            if (favModeSet.equals("")) return;
            try {
                JSONArray favList = new JSONArray(favModeSet);
                for (int i = 0; i < favList.length(); i++) {
                    JSONArray favListI = favList.getJSONArray(i);
                    int favChannelId = favListI.getInt(0);
                    int favChannelPos = favListI.getInt(1);
                    boolean isFound = false;
                    for (TChannelList tchannel : channelList ) {
                        if (tchannel.channelId != favChannelId) continue;
                        tchannel.isFav = true;
                        tchannel.favPos = favChannelPos;
                        isFound = true;
                        break;
                    }
                    if (!isFound) favlistChanged = true;
                }
            } catch (Exception e) {
                // A parse failure returns before favlist is built, so favcount stays 0 even if
                // some channels were already flagged isFav.
                return;
            }
        }
        for (TChannelList tchannel : channelList ) {
            if (tchannel.isFav) favlist.add(tchannel);
        }
        favcount = favlist.size();
        // Collections.sort is stable, so equal stored positions keep channel list order.
        Collections.sort(favlist, new Comparator<TChannelList>() {
            @Override
            public int compare(TChannelList tc1, TChannelList tc2) {
                int favPos1 = tc1.favPos;
                int favPos2 = tc2.favPos;
                if (favPos1 < favPos2) {
                    return -1;
                } else if (favPos1 == favPos2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        // favourites are also inserted at the top of the channel list
        int correctPos = 0;
        // Stored positions 3, 7 and 9 become 0, 1 and 2, and those channels are inserted at
        // indices 0, 1 and 2.
        for (int i = 0; i < favcount; i++) {
            TChannelList tchannel = favlist.get(i);
            tchannel.favPos = correctPos;
            // Favourites are inserted again at the head of channelList, so each one appears twice.
            // Indices 0..favcount-1 hold the favourites in favPos order, and saveFavs depends on
            // that layout.
            channelList.add(i, tchannel);
            correctPos++;
        }
    }

    /**
     * Always writes favMode as "1" or "0". Only when favlistChanged is set does it rebuild favList
     * from the first favcount entries of channelList, skipping any whose isFav is now cleared. Ids
     * and positions go out as JSON strings, e.g. [["12","0"],["40","1"]], which loadFavs reads
     * back with getInt.
     */
    void saveFavs() {
        String favString;
        boolean isFirst = true;
        SharedPreferences.Editor editors = mainActivity.settings.edit();
        favString = "1";
        if (!favmode) favString = "0";
        editors.putString("favMode", favString);
        favString = "[";
        if (favlistChanged) {
            for (int i = 0; i < favcount; i++) {
                TChannelList tchannel = channelList.get(i);
                if (!tchannel.isFav) continue;
                if (!isFirst) {
                    favString += ",";
                } else {
                    isFirst = false;
                }
                favString += "["+"\"" + String.valueOf(tchannel.channelId) + "\""
                        +","+"\"" + String.valueOf(tchannel.favPos) + "\""+"]";
            }
        }
        favString += "]";
        // A change that leaves no favourites stores "", which loadFavs treats as none; without a
        // change favList is left untouched.
        if (!isFirst) {
            editors.putString("favList", favString);
        } else {
            if (favlistChanged) editors.putString("favList", "");
        }
        favlistChanged = false;
        editors.apply();
    }

    /**
     * Reads trackList, a JSON array of [channel id, track] pairs, and sets selectedTrack on the
     * first channel with that id. Favourite entries at the head are the same objects as their
     * places further down, so one assignment covers both. Parse errors keep the entries applied so
     * far.
     */
    private void loadTracks() {
        trackslistCHanged = false;
        String trackList = mainActivity.settings.getString("trackList", null);
        if (trackList != null) {
            if (trackList.equals("")) return;
        } else {
            return;
        }
        try {
            JSONArray trackListJ = new JSONArray(trackList);
            for (int i = 0; i < trackListJ.length(); i++) {
                JSONArray trackListI = trackListJ.getJSONArray(i);
                int chId = trackListI.getInt(0);
                String selectedTrk = trackListI.getString(1);
                if (selectedTrk.equals("65535")) continue;
                boolean isFound = false;
                for (TChannelList tchannel : channelList ) {
                    if (tchannel.channelId != chId) continue;
                    tchannel.selectedTrack = selectedTrk;
                    isFound = true;
                    break;
                }
                if (!isFound) trackslistCHanged = true;
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Writes every channel whose track differs from "65535", but only when trackslistCHanged is
     * set. Favourites sit in channelList twice, so their pair is written twice, and loadTracks
     * simply applies it again.
     */
    void saveTracks() {
        boolean isFirst = true;
        SharedPreferences.Editor editors = mainActivity.settings.edit();
        StringBuilder trackListJsn = new StringBuilder();
        trackListJsn.append("[");
        if (trackslistCHanged) {
            for (int i = 0; i < channelList.size(); i++) {
                TChannelList tchannel = channelList.get(i);
                if (tchannel.selectedTrack.equals("65535")) continue;
                if (!isFirst) {
                    trackListJsn.append(",");
                } else {
                    isFirst = false;
                }
                trackListJsn.append("["+"\"" + String.valueOf(tchannel.channelId) + "\""
                        +","+"\"" + tchannel.selectedTrack + "\""+"]");
            }
        }
        trackListJsn.append("]");
        if (!isFirst) {
            editors.putString("trackList", trackListJsn.toString());
        } else {
            if (trackslistCHanged) editors.putString("trackList", "");
        }
        trackslistCHanged = false;
        editors.apply();
    }

    /**
     * Returns {code, detail}; the code stays "1" when the request or parsing fails. The password
     * is URL-encoded and isstb is 1 or 0. For code "5", the strings in slot 1 are joined with
     * commas, so ["a","b"] gives "a,b".
     */
    String[] doAuth(String pass, String macToRemove) {
        String[] errCodes = {"1", ""};
        String postData = "";
        postData = "password=" + encodeParam(pass) + "&mactoremove=" + macToRemove  + "&isstb=" + (mainActivity.isStb ? 1 : 0);
        try {
            String s = dosendop("checkauth", postData);
            JSONArray jsonArray;
            jsonArray = new JSONArray(s);
            errCodes[0] = jsonArray.getString(0);
            if (errCodes[0].equals("5")) {
                String stb = "";
                JSONArray stbList = jsonArray.getJSONArray(1);
                for (int i = 0; i < stbList.length(); i++) {
                    if (!stb.isEmpty()) stb += ",";
                    stb += stbList.getString(i);
                }
                errCodes[1] = stb;
            }
            return errCodes;
        } catch (Exception e) {
            return errCodes;
        }
    }

    /**
     * String.valueOf turns a null value into "null" before encoding; if encoding throws, the raw
     * text is sent.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Reply layout is [code, user id, name, balance, device rows]. The fields are assigned in that
     * order, so a failure partway leaves earlier fields updated and returns 1. The code itself is
     * parsed last.
     */
    Integer getAccountInfo() {
        String postData = "";
        int errcode = 1;
        try {
            String s = dosendop("getaccountinfo", postData);
            JSONArray jsonArray;
            jsonArray = new JSONArray(s);
            String errcodeStr = jsonArray.getString(0);
            id_user = jsonArray.getString(1);
            fio = jsonArray.getString(2);
            balans = jsonArray.getString(3);
            JSONArray stbList = jsonArray.getJSONArray(4);
            this.stbList.clear();
            for (int j = 0; j < stbList.length(); j++) {
                JSONArray stbArr = stbList.getJSONArray(j);
                TStbList stbTemp = new TStbList(stbArr);
                this.stbList.add(stbTemp);
            }
            errcode = Integer.parseInt(errcodeStr);
        } catch (Exception e) {
            return 1;
        }
        return errcode;
    }

    /**
     * Does blocking network I/O, so it must not run on the main thread. Reply layout is [code,
     * channels, server time, groups, parent pin, …], with m3u login, password, shutdown timer and
     * version in slots 5 to 8 for company 0 or 2. It returns the reply code, 2 on failure, or 666
     * after scheduling a retry or a dialog.
     */
    Integer getchannellist(int pOpermode, boolean showErrors) {
        opermode = pOpermode;
        String postData = "";
        if (opermode == 1) {
            postData += "isiptv=1";
        } else {
            postData += "isiptv=0";
        }
        postData += getVerinfo();
        int errcode;
        try {
            String s = dosendop("getchannellist", postData);
            JSONArray jsonArray;
            jsonArray = new JSONArray(s);
            inputCodeTrys = 0;
            errcode = jsonArray.getInt(0);
            // The list is cleared before new rows arrive.
            channelList.clear();
            // loadFavs inserts the favourites again after orderChannelList.
            favcount = 0;
            ettTimeByServer = jsonArray.getInt(2);
            ettTimeByPhone = System.currentTimeMillis() / 1000;
            boolean needReloadImages = false;
            // Once server time passes dateToRefreshImages, cached icons are ignored for this load
            // and a new refresh date of server time plus 259200 seconds is stored under
            // "refreshdate".
            if (ettTimeByServer > mainActivity.dateToRefreshImages) needReloadImages = true;
            if (needReloadImages) {
                SharedPreferences.Editor editors = mainActivity.settings.edit();
                editors.putString("refreshdate", String.valueOf(ettTimeByServer + 259200));
                editors.apply();
            }
            channelGroups.clear();
            JSONArray cgl = jsonArray.getJSONArray(3);
            for (int i = 0; i < cgl.length(); i++) {
              JSONArray acgl = cgl.getJSONArray(i);
              // The name column is picked by locale, so currentLocale 0 reads column 1 and 1 reads
              // column 2. Groups are filled before any TChannelList is built, because its
              // constructor reads channelGroups.
              channelGroups.put(acgl.getInt(0), acgl.getString(mainActivity.currentLocale + 1).toUpperCase());
            }
            JSONArray cannellist = jsonArray.getJSONArray(1);
            for (int i = 0; i < cannellist.length(); i++) {
                JSONArray acannellist = cannellist.getJSONArray(i);
                TChannelList channelList = new TChannelList(this, acannellist);
                // Blocked channels are dropped when showBlockedChannels is 0. The local variable
                // shares the field's name, hence the explicit this.channelList below.
                if ((channelList.blocked) && (mainActivity.showBlockedChannels == 0)) continue;
                if (!needReloadImages) loadCachedImage(channelList);
                this.channelList.add(channelList);
            }
            parentpin = jsonArray.getString(4);
            // "7" becomes "0007"; pins of four or more characters are kept as they are.
            if (parentpin.length() < 4) {
                int leadZeros = 4 - parentpin.length();
                String leadZerosStr = "";
                for (int i = 0; i < leadZeros; i++) {
                    leadZerosStr += "0";
                }
                parentpin = leadZerosStr + parentpin;
            }
            // The list is sorted before the icon chain starts at index 0, so icons are fetched in
            // display order.
            orderChannelList();
            leftDrawer.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            currentImageIndex = 0;
            downloadImageTask = new DownloadImageTask(this);
            downloadImageTask.execute(currentImageIndex);
            if ((mainActivity.company == 2) || (mainActivity.company == 0)) {
                m3uLogin = jsonArray.getString(5);
                m3uPassword = jsonArray.getString(6);
                shutdownTimer = jsonArray.getInt(7);
                curVersionDb = jsonArray.getString(8);
            } else {
                curVersionDb = getVerName();
            }
            // With showErrors false, channelsLoadfinished is not called here, and the caller must
            // call it before the favourites and tracks are merged and playback starts.
            if (showErrors) mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    channelsLoadfinished();
                }
            });
        } catch (Exception e) {
            // Only company 1 gets retries and dialogs; every other company returns 2.
            // lastErrorCode holds the status of the last request that got a response, so a
            // connection failure is judged by that earlier value.
            if (mainActivity.company == 1) {
                // The first 401 raises the login dialog in mode 0; after that, a 401 falls through
                // to errcode 2.
                if ((inputCodeRaised == false) && (lastErrorCode == 401)) {
                    raiseDialogActivity(0);
                    return 666;
                } else if (lastErrorCode != 401) {
                    inputCodeTrys++;
                    // The first failure retries once after 1000 ms on a fresh thread. The second
                    // consecutive failure resets the counter and raises mode 1 if a public host
                    // answers on port 80, or mode 2 otherwise.
                    if (inputCodeTrys < 2) {
                        final Handler retryHandler = new Handler(Looper.getMainLooper());
                        Runnable retryRunnable=new Runnable() {
                            @Override
                            public void run() {
                                new Thread(new Runnable() {
                                    public void run() {
                                        getchannellist(mainActivity.opermode, true);
                                    }
                                }).start();
                            }
                        };
                        retryHandler.postDelayed(retryRunnable, 1000);
                        return 666;
                    } else {
                        inputCodeTrys = 0;
                        if (hostAvailable("www.google.com", 80)) {
                            raiseDialogActivity(1);
                        } else {
                            raiseDialogActivity(2);
                        }
                        return 666;
                    }
                }
            }
            errcode = 2;
        }
        return errcode;
    }

    /**
     * Blocks up to 2000 ms for the connect; try-with-resources closes the socket either way.
     */
    private boolean hostAvailable(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 2000);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * The flag and mode are set before the activity starts, so the dialog activity finds
     * dialogActivityMode already chosen.
     */
    private void raiseDialogActivity(int pMode) {
        inputCodeRaised = true;
        dialogActivityMode = pMode;
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                Intent loginDialogActivity = new Intent(mainActivity, LoginDialogActivity.class);
                mainActivity.startActivity(loginDialogActivity);
            }
        });
    }

    /**
     * Expects channelList freshly rebuilt by getchannellist, because loadFavs inserts the
     * favourite entries again on every call. An empty list shows error 1. Otherwise favourites and
     * tracks are merged, pins are loaded on a worker thread for company 100 and above, and
     * playback starts back on the UI thread.
     */
    void channelsLoadfinished() {
        if (channelList.size() == 0) {
           raiseError(mainActivity, 1);
        } else {
            // Favourites are loaded here after orderChannelList, so their copies sit ahead of the
            // sorted channels, and before the thread below, which reads the list.
            loadFavs();
            loadTracks();
            new Thread(new Runnable() {
                public void run() {
                    if (mainActivity.company >= 100) {
                        loadpins(mainActivity.id_user);
                    }
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // For companies other than 0 and 2, curVersionDb is set from the same
                            // getVerName call, so the update dialog cannot appear there.
                            String newVersion = getVerName();
                            if (!newVersion.isEmpty()) {
                                if (!newVersion.equals(curVersionDb)) {
                                    leftDrawer.showUpdateDialog(newVersion, curVersionDb);
                                }
                            }
                            // currentChannel is clamped to 0 if it falls past the end, then moved
                            // forward past parent-locked or blocked channels before playback.
                            if (channelList.size() <= currentChannel) currentChannel = 0;
                            checkChannelIsNoParent(true);
                            getVideoView().setFirstStarted(true);
                            getVideoView().playCurrentChannel();
                            leftDrawer.setLeftAdapter();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Returns "&ver=<versionCode>", with the leading "&" joining it to the isiptv parameter, or ""
     * if the package lookup fails.
     */
    private String getVerinfo() {
        PackageManager manager = customApp.getPackageManager();
        String versionCode = "";
        try {
            PackageInfo info = manager.getPackageInfo(customApp.getPackageName(), 0);
            versionCode = "&ver="+info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Installed versionName, or "" when the lookup fails, in which case channelsLoadfinished skips
     * the version check.
     */
    private String getVerName() {
        PackageManager manager = customApp.getPackageManager();
        String versionName = "";
        try {
            PackageInfo info = manager.getPackageInfo(customApp.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * A chain that downloads icons one channel at a time in channelList order. Each onPostExecute
     * starts the task for the next index. Channels already loaded or failing still pass the chain
     * on, but a next channel with no tries left ends it.
     */
    private static class DownloadImageTask extends AsyncTask<Integer, Void, Integer> {
        TBillConnection billConnection = null;

        DownloadImageTask(TBillConnection pBillConnection) {
            billConnection = pBillConnection;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            if (billConnection == null) return 1;
            // An index past the end, e.g. after the list was reloaded, ends the chain with code 1.
            if (billConnection.channelList.size() <= params[0]) return 1;
            TChannelList channelList = billConnection.channelList.get(params[0]);

            Bitmap bitmap;
            int cWidth = 64, cHeight = 64;
            if (channelList.imgUrlTrys == 0) return 1;
            if (channelList.iconLoaded) return 1;
            String imgUrl = channelList.imgUrl;
            try {
                InputStream src = new URL(imgUrl).openStream();
                bitmap = billConnection.createTransparentBitmapFromBitmap(BitmapFactory.decodeStream(src), Color.WHITE, 20);
                bitmap = Bitmap.createScaledBitmap(bitmap, cWidth, cHeight, false);
                channelList.chanIcon = bitmap;
                channelList.iconLoaded = true;
            } catch(Exception e) {
                if (channelList.imgUrlTrys > 0) channelList.imgUrlTrys--;
                return 1;
            }
            billConnection.chacheImage(channelList);
            return 0;
        }

        /**
         * Runs on the UI thread. With 3 channels, finishing index 2 fails the check 2 > 2 and the
         * chain stops.
         */
        protected void onPostExecute(Integer errorcodeR) {
            if (billConnection == null) return;
            billConnection.downloadImageTask = null;
            if (errorcodeR == 0) {
                try {
                    ((ChannsAdapter)billConnection.leftDrawer.mDrawerList.getAdapter()).notifyDataSetChanged();
                } catch (Exception e) {

                }
            }
            // continue with the next channel icon
            if ((billConnection.channelList.size() - 1) > billConnection.currentImageIndex) {
                billConnection.currentImageIndex++;
                // The index is advanced before this check, so a channel with no tries left is
                // skipped and no task is started after it.
                if (billConnection.channelList.get(billConnection.currentImageIndex).imgUrlTrys > 0) {
                    billConnection.downloadImageTask = new DownloadImageTask(billConnection);
                    billConnection.downloadImageTask.execute(billConnection.currentImageIndex);
                }
            }
        }
    }

    /**
     * Sorts by group id, then unblocked before blocked, then order, all ascending. In group 2, an
     * unblocked channel with order 5 comes before a blocked one with order 1. With groups present,
     * it then marks the first and last channel of each run of one group id.
     */
    private void orderChannelList() {
        if (channelList == null) return;
        Collections.sort(channelList, new Comparator<TChannelList>() {
            @Override
            public int compare(TChannelList channel1, TChannelList channel2) {
                int f1 = channel1.chanGroupId;
                int f2 = channel2.chanGroupId;
                int f1a = channel1.order;
                int f2a = channel2.order;
                int f1b = 0;
                if (channel1.blocked) f1b = 1; else f1b = 0;
                int f2b = 0;
                if (channel2.blocked) f2b = 1; else f2b = 0;
                if (f1 < f2) {
                    return -1;
                } else if (f1 == f2) {
                    if (f1b < f2b) {
                        return -1;
                    } else if (f1b == f2b) {
                        if (f1a < f2a) {
                            return -1;
                        } else if (f1a == f2a) {
                            return 0;
                        } else {
                            return 1;
                        }
                    } else {
                        return 1;
                    }
                } else {
                    return 1;
                }
            }
        });
        if (channelGroups.size() > 0) {
            // 65535 is the starting value of the last group id seen, so the first channel is
            // marked as the start of a run.
            int lastGroup = 65535;
            TChannelList tchannelPrevElemGroup = null;
            for (Iterator<TChannelList> iter = channelList.iterator(); iter.hasNext(); ) {
                TChannelList tchannelCurrentElem = iter.next();
                int compGroup = tchannelCurrentElem.chanGroupId;
                int currentPos = channelList.indexOf(tchannelCurrentElem);
                // Positions below favcount count as group 0, so favourite entries at the head form
                // one run of their own.
                if (currentPos < favcount) compGroup = 0;
                if (compGroup != lastGroup) {
                    tchannelCurrentElem.firstGroup = true;
                    lastGroup = compGroup;
                    if (tchannelPrevElemGroup != null) tchannelPrevElemGroup.lastGroup = true;
                } else {
                    tchannelCurrentElem.firstGroup = false;
                }
                tchannelPrevElemGroup = tchannelCurrentElem;
            }
            // The loop marks a run's last channel only when the next run begins, so the final
            // channel is marked here.
            if (tchannelPrevElemGroup != null) tchannelPrevElemGroup.lastGroup = true;
        }
    }

    /**
     * Only on an STB. Each call cancels the pending timer and schedules a new one for 30000 ms, so
     * a switch is reported only after the viewer stays that long; the report runs on the Timer's
     * thread.
     */
    void logswitchchannel() {
        if (!mainActivity.isStb) return;
        if (logSwChTimer != null) logSwChTimer.cancel();
        logSwChTimer = new Timer();
        logSwChTimer.schedule(new TimerTask() {
                                  @Override
                                  public void run() {
                                      getlogswitchchannel();
                                  }
                              }, 30000);
    }

    /**
     * Does blocking network I/O. Returns the server code, or 1 when the request or parsing fails;
     * any positive code shows the save-error toast on the UI thread.
     */
    int saveremparentpin(int currentChannel, int id_user, String pin) {
        String postData;
        postData = "chanid=" + String.valueOf(currentChannel) + "&iduser=" + String.valueOf(id_user) + "&pin=" + pin;
        int errcode = 1;
        try {
            String s = dosendop("setpin", postData);
            JSONArray jsonArray;
            jsonArray = new JSONArray(s);
            errcode = jsonArray.getInt(0);
        } catch  (Exception e) {
            //ignored
        }
        if (errcode > 0) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(customApp, R.string.saveerrorstr, Toast.LENGTH_LONG).show();
                }
            });
        }
        return errcode;
    }

    /**
     * Stores the update URL from slot 1 and returns the code, or 1 when the request or parsing
     * fails.
     */
    int getupdateurl() {
        try {
            String s = dosendop("getupdateurl", "");
            JSONArray jsonArray;
            jsonArray = new JSONArray(s);
            int errcode = jsonArray.getInt(0);
            updateurl = jsonArray.getString(1);
            return errcode;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Applies each [channel id, pin] pair to the first channel with that id and sets pinsetted.
     * Pins applied before a parse failure are kept, and a positive or failed code shows the
     * load-error toast.
     */
    private void loadpins(int id_user) {
        String postData = "iduser=" + String.valueOf(id_user);
        int errcode = 1;
        try {
            String s = dosendop("getpins", postData);
            JSONArray jsonArray, jsonArrayInternal;
            jsonArray = new JSONArray(s);
            int resultCode = jsonArray.getInt(0);
            jsonArrayInternal = jsonArray.getJSONArray(1);
            for (int i = 0; i < jsonArrayInternal.length(); i++) {
                JSONArray pins = jsonArrayInternal.getJSONArray(i);
                int pinschannelid = pins.getInt(0);
                String pincode = pins.getString(1);
                for (TChannelList tchannel : channelList ) {
                    if (tchannel.channelId == pinschannelid) {
                        tchannel.pinsetted = true;
                        tchannel.pincode = pincode;
                        break;
                    }
                }
            }
            errcode = resultCode;
        } catch  (Exception e) {
            //ignored;
        }
        if (errcode > 0) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(customApp, R.string.loaderrorstr, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Uses the first interface that is up, not loopback and not virtual. If that interface has no
     * hardware address it returns "" without trying others. Bytes are written as two-digit hex
     * joined by colons, so {0x0A, 0x1B} gives "0A:1B".
     */
    private static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.isUp()) continue;
                if (nif.isLoopback()) continue;
                if (nif.isVirtual()) continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }
                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:",b));
                }

                if (res1.length() > 0) {
                    // Removes the trailing colon left by the loop.
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
            //ignored
        }
        return "";
    }

    /**
     * lastchanneltolog is updated before the request, so a failed send is not retried for the same
     * channel. The reply is parsed but not used.
     */
    private void getlogswitchchannel() {
        if (lastchanneltolog == channelList.get(currentChannel).channelId) return;
        if (mac.equals("")) return;
        String postData = "curchannel=" + channelList.get(currentChannel).channelId + "&lastchannel=" + lastchanneltolog
                + "&sess=" + sessiontolog;
        lastchanneltolog = channelList.get(currentChannel).channelId;
        try {
            String s = dosendop("logswitchchannel", postData);
            JSONArray jsonArray;
            jsonArray = new JSONArray(s);
        } catch  (Exception e) {
            //ignore
        }
    }

    /**
     * With timestampdate 0, reply rows [id, start, end, short] update the current-program fields
     * of the first matching channel. Otherwise the first row's id picks the channel and rows for
     * it are appended to its epgList unless their start is already there. Both paths refresh the
     * clock pair from slot 2, and any failure returns 2.
     */
    Integer getcurepg(String chanelidparr, long timestampdate) {
        int errcode;
        String postData = "";
        if (!chanelidparr.equals("")) {
            postData = "channelid=" + chanelidparr;
        }
        // Channel "15" with time 3600 gives "channelid=15&timefrom=3600"; an empty id and time 0
        // give an empty body.
        if (timestampdate != 0) {
            if (!postData.equals("")) postData += "&";
            postData += "timefrom=" + timestampdate;
        }
        try {
            String s = dosendop("getcurepg", postData);
            JSONArray jsonArray;
            JSONArray cannellist;
            jsonArray = new JSONArray(s);
            errcode = jsonArray.getInt(0);
            cannellist = jsonArray.getJSONArray(1);
            if (timestampdate == 0) {
                for (int i = 0; i < cannellist.length(); i++) {
                    JSONArray acannellist = cannellist.getJSONArray(i);
                    int channelidToFind = acannellist.getInt(0);
                    // Loops over a copy so that changes to channelList elsewhere do not break this
                    // iteration.
                    for (TChannelList tchannel : new ArrayList<TChannelList>(channelList)) {
                        if (tchannel.channelId != channelidToFind) continue;
                        tchannel.epgStart = acannellist.getString(1);
                        tchannel.epgEnd = acannellist.getString(2);
                        tchannel.epgShort = acannellist.getString(3);
                        if (!tchannel.epgStart.equals("null")) {
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm ", Locale.UK);
                            sdf.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
                            tchannel.epgStartStr = sdf.format(Long.valueOf(tchannel.epgStart) * 1000);
                        }
                        break;
                    }
                }
            } else {
                // In this mode an empty reply list makes getJSONArray(0) throw, which returns 2.
                JSONArray jsonArrayInternal = cannellist.getJSONArray(0);
                int foundid = jsonArrayInternal.getInt(0);
                for (TChannelList tchannel : new ArrayList<TChannelList>(channelList)) {
                    if (tchannel.channelId != foundid) continue;
                    for (int i = 0; i < cannellist.length(); i++) {
                        JSONArray acannellist = cannellist.getJSONArray(i);
                        if (foundid != acannellist.getInt(0)) continue;
                        String epgStartF = acannellist.getString(1);
                        // skip entries that are already in the list
                        boolean timestampFound = false;
                        for (TChannelList.TEpgList elem : new ArrayList<TChannelList.TEpgList>(tchannel.epgList)) {
                            if (epgStartF.equals(elem.epgStart)) {
                                timestampFound = true;
                            }
                        }
                        if (!timestampFound) {
                            TChannelList.TEpgList epgalem = tchannel.new TEpgList(epgStartF, acannellist.getString(2),
                                    acannellist.getString(3));
                            tchannel.epgList.add(epgalem);
                        }
                    }
                }
            }
            ettTimeByServer = jsonArray.getInt(2);
            ettTimeByPhone = System.currentTimeMillis() / 1000;
        } catch  (Exception e) {
            errcode = 2;
        }
        return errcode;
    }

    /**
     * Builds the form body "action=<name>&<data>" and, for company 100 and above, appends
     * company=company-99, so 101 sends company=2. Body bytes use the platform default charset.
     * Failures throw IOException to the caller.
     */
    private String dosendop(String actionName, String toSend) throws NoSuchAlgorithmException, IOException {
        if (mainActivity.company >= 100) {
            if (!TextUtils.isEmpty(toSend)) toSend += "&";
            toSend += "company=" + String.valueOf(mainActivity.company - 99);
        }
        toSend = "action=" + actionName + ((TextUtils.isEmpty(toSend)) ? "" : "&" + toSend);
        byte[] postDataBytes = toSend.getBytes();

        HttpsURLConnection connection = null;
        URL url = new URL(customApp.getString(R.string.serverurl));
        connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(10000);
        connection.setDoOutput(true);
        // Redirects are not followed and caches are bypassed, so every call reaches the configured
        // server URL directly.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches( false );
        connection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
        if (mainActivity.company != 1) connection.setRequestProperty("authmac", mac);
        OutputStream dos = connection.getOutputStream();
        dos.write(postDataBytes);
        // The status is recorded before reading the body: for an error status getInputStream
        // throws, and the caller still finds the code, such as 401, in lastErrorCode.
        lastErrorCode = connection.getResponseCode();
        BufferedReader in = new BufferedReader(new InputStreamReader(
                connection.getInputStream()));
        String inputLine;
        StringBuilder response1 = new StringBuilder();
        // Each line gets a trailing "\n", so the returned text ends with a newline; JSONArray
        // parsing ignores it.
        while ((inputLine = in.readLine()) != null) {
            response1.append(inputLine + "\n");
        }
        in.close();
        return response1.toString();
    }

    /**
     * The file name is the URL's last path segment with its first "?" removed, so
     * ".../logo.png?v=3" is stored as "logo.pngv=3". Two URLs ending the same way share one file.
     * The icon is written as PNG, where the quality value has no effect.
     */
    private void chacheImage(TChannelList tchannel) {
        if (!tchannel.iconLoaded) return;
        try {
            if (tchannel.imgUrl == null || tchannel.imgUrl.equals("")) return;
            String filename = tchannel.imgUrl.replaceAll(".*/","");
            filename = filename.replaceFirst("\\?","");
            if (filename == null || filename.equals("")) return;
            FileOutputStream outputStream = customApp.openFileOutput(filename, Context.MODE_PRIVATE);
            tchannel.chanIcon.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same file name rule as chacheImage. A missing file throws, is caught, and leaves
     * the channel unloaded, so the download chain fetches it.
     */
    private void loadCachedImage(TChannelList tchannel) {
        if (tchannel.iconLoaded) return;
        try {
            if (tchannel.imgUrl == null || tchannel.imgUrl.equals("")) return;
            String filename = tchannel.imgUrl.replaceAll(".*/","");
            filename = filename.replaceFirst("\\?","");
            if (filename == null || filename.equals("")) return;
            FileInputStream fis = customApp.openFileInput(filename);
            tchannel.chanIcon = BitmapFactory.decodeStream(fis);
            tchannel.iconLoaded = true;
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes fully transparent every pixel whose red, green and blue each differ from color by less
     * than tolerence, and returns a new ARGB_4444 bitmap; null input returns null. With white and
     * 20, (240,250,255) becomes transparent but (235,250,255) stays, since 20 is not below 20.
     */
    private Bitmap createTransparentBitmapFromBitmap(Bitmap bitmap, int color, int tolerence) {
        if (bitmap != null) {
            int picw = bitmap.getWidth();
            int pich = bitmap.getHeight();
            int[] pix = new int[picw * pich];
            bitmap.getPixels(pix, 0, picw, 0, 0, picw, pich);

            int sR = (color >> 16) & 0xFF; // Color recognized as transparent(red color part).
            int sG = (color >> 8) & 0xFF; // Color recognized as transparent(green color part).
            int sB = (color) & 0xFF; // Color recognized as transparent(blue color part).
            for (int y = 0; y < pich; y++) {
                for (int x = 0; x < picw; x++) {
                    int index = y * picw + x;
                    int r = (pix[index] >> 16) & 0xFF; // Red color part.
                    int g = (pix[index] >> 8) & 0xFF; // Green color part.
                    int b = pix[index] & 0xFF; // Blue color part.
                    if (Math.abs(sR - r) < tolerence && Math.abs(sG - g) < tolerence && Math.abs(sB - b) < tolerence) {
                        pix[index] = 0x00000000; // pix[index](with alpha value 00(the first 2 digits)-full transparency)
                    }
                }
            }
            bitmap = Bitmap.createBitmap(pix, picw, pich, Bitmap.Config.ARGB_4444);
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * Codes 1, 2 and 3 have fixed messages; any other code shows the generic text followed by the
     * number, e.g. " 7.". Toasts need a Looper thread, so callers run this on the UI thread.
     */
    void raiseError(Activity mact, int err) {
        if (err == 1) {
            Toast.makeText(mact, R.string.incorrctrequest, Toast.LENGTH_LONG).show();
        } else if (err == 2) {
            Toast.makeText(mact, R.string.nointernet, Toast.LENGTH_LONG).show();
        } else if (err == 3) {
            Toast.makeText(mact, R.string.servunavaiblestr, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(mact, mact.getString(R.string.oshibkaobrabotkistr) + " " + err + ".", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A channel is skipped if it is blocked, if it is a parent channel for company below 100, or
     * if it is a parent channel with a pin for company 100 and above. From a skipped channel the
     * index steps in the given direction and wraps around; with 5 channels, a blocked channel at 4
     * going forward moves on to 0.
     */
    void checkChannelIsNoParent(boolean forward) {
        if (channelList.size() <= currentChannel) return;
        if ((channelList.get(currentChannel).isParent && (mainActivity.company < 100))
            || (channelList.get(currentChannel).isParent && channelList.get(currentChannel).pinsetted && (mainActivity.company >= 100))
            || channelList.get(currentChannel).blocked) {
            if (forward) {
                do {
                    currentChannel++;
                    if (currentChannel >= channelList.size()) currentChannel = 0;
                } while (((channelList.get(currentChannel).isParent && (mainActivity.company < 100))
                        || (channelList.get(currentChannel).isParent && channelList.get(currentChannel).pinsetted && (mainActivity.company >= 100))
                        || (channelList.get(currentChannel).blocked)));
            } else {
                do {
                    currentChannel--;
                    if (currentChannel < 0) currentChannel = channelList.size() - 1;
                } while (((channelList.get(currentChannel).isParent && (mainActivity.company < 100))
                        || (channelList.get(currentChannel).isParent && channelList.get(currentChannel).pinsetted && (mainActivity.company >= 100))
                        || (channelList.get(currentChannel).blocked)));
            }
        }
    }

    /**
     * Opermode 2 returns the Exoplayer field and any other mode the multicast view. The unchecked
     * cast takes the caller's expected type, and a field never assigned yields null.
     */
    @SuppressWarnings("unchecked")
    <T extends VideoVievInterface> T getVideoView() {
        if (opermode == 2) {
            return (T) videoView;
        } else {
            return (T) videoViewMCast;
        }
    }
}
