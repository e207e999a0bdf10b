/*
 * Drives the TV player's side panels and dialogs: the channel drawer, the settings menu, the
 * per-channel menu, the programme guide, the manual and account panels, and the settings, PIN,
 * login, sleep-timer and update dialogs. It is constructed with the MainActivity, registers itself
 * on the shared TBillConnection, and then receives remote-control keys through onButtonDown, whose
 * open-panel flags decide which panel consumes each key. Channel state lives in billConnection
 * (currentChannel, favcount, and channelList with the favourites copied to its front) and is
 * shared with whichever player getVideoView picks from opermode. Handlers and Timers run the
 * double-Back exit, digit channel entry, sleep timer, EPG refresh and periodic favourite saving,
 * while three AsyncTasks fetch the update, guide data and account info.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import ua.cyvetra.sweet.maxnet_ott.TBillConnection.TChannelList;
import ua.cyvetra.sweet.maxnet_ott.TBillConnection.TStbList;

@SuppressWarnings("deprecation")
public class TLeftDrawer {

    /**
     * Milliseconds (50 s) between the sleep-timer dialog appearing and pauseRunnable pausing
     * playback when nobody answers the dialog.
     */
    private static final int SHUTDOWN_AFTER = 50000;

    /**
     * Owning activity; the static AsyncTasks below reach layouts, settings, font sizes and
     * closeApp through it via their drawer reference.
     */
    public MainActivity activity;
    CustomDrawerLayout mDrawerLayout;
    NoBtnListView mDrawerList;
    LinearLayout leftDrawerHolder;
    LinearLayout leftDrawerHeader;
    LinearLayout tvMenuHolder;
    ListView tvMenuList;
    LinearLayout channelsMenu;
    ListView channelsMenuList;
    ChannelsMenuAdapter channelmenuadapter;
    LinearLayout epgMenuLayout;
    LinearLayout manualMenuLayout;
    LinearLayout infoMenuLayout;

    /**
     * Filled by checkistrackpresent from element 0 of isTracksPresent; when false, onButtonDown
     * treats the audio-track row (index 3) of the channel menu as hidden and skips it during D-pad
     * navigation.
     */
    boolean showSelTrack = false;
    /**
     * Filled by checkistrackpresent from element 1 of isTracksPresent.
     */
    boolean enableSelTrack = false;
    TBillConnection billConnection;
    private Timer refreshEpgTimer = null;
    private EpgRefreshTask epgRefreshTask = null;
    private UpdateApkTask updateApkTask = null;
    private Timer saveFavTimer = null;
    private SaveFavTask saveFavTask = null;
    private LoadInfoTask loadInfoTask = null;
    /**
     * Digits typed on the remote, never more than three; chSwitcherRunnable turns them into a
     * channel index and resets this to empty.
     */
    String numpressedstr = "";
    /**
     * Set by openEpg to its nodrawer argument. When true, closeEpg reopens the drawer, and the
     * drawer's settling callback then restores currentChannel from epgCurrentChannel and clears
     * this flag.
     */
    boolean openDrawer = false;
    private AlertDialog shutdownDialog = null;
    private AlertDialog updateDialog = null;
    private TvMenuAdapter tvadapter;
    /**
     * Open-panel flags. onButtonDown tests them in a fixed order (drawer, guide, settings menu,
     * channel menu, manual, info), so they decide which panel receives each key; the open and
     * close methods below keep them in step with the views' visibility.
     */
    boolean tvMenuOpened = false;
    boolean epgMenuOpened = false;
    boolean channelsMenuOpened = false;
    boolean manualMenuOpened = false;
    boolean infoMenuOpened = false;
    /**
     * Not read or written anywhere in the shown code.
     */
    boolean chListIsScrolling = false;
    /**
     * Highlighted row of the settings menu and of the channel menu; D-pad keys move them and
     * DPAD_CENTER acts on them through tvMenuClick and channelMenuClick.
     */
    int tvMenuListSelPos = 0;
    int channelsMenuListSelPos = 0;
    private Exoplayer videoView;
    private StretchVideoView videoViewMCast;
    private CustomApp customApp;
    /**
     * True during the one-second window after a first Back press with nothing open; a second Back
     * inside that window exits the app.
     */
    private boolean mRecentlyBackPressed = false;
    /**
     * Snapshot of currentChannel taken when the guide opens; the drawer's settling callback copies
     * it back when the drawer reopens after a guide opened from it.
     */
    private int epgCurrentChannel = 0;
    private Handler mExitHandler = new Handler();
    /**
     * Posted one second after a first Back press; unless a second Back removes it first, it shows
     * the double-press hint and closes the exit window.
     */
    private Runnable mExitRunnable = new Runnable() {

        @Override
        public void run() {
            Toast.makeText(activity, R.string.dblclkforexit, Toast.LENGTH_SHORT).show();
            mRecentlyBackPressed = false;
        }
    };
    private Handler shutdownHandler = new Handler();
    /**
     * Fires after billConnection.shutdownTimer minutes without a key press, raises the sleep
     * dialog and re-arms itself for the next period. For example shutdownTimer 90 gives a delay of
     * 90 × 60000 = 5,400,000 ms; a value of 0 or less stops the repetition.
     */
    private Runnable shutdownRunnable = new Runnable() {

        @Override
        public void run() {
            raiseShutdownDialog(false);
            if (billConnection.shutdownTimer > 0)
                shutdownHandler.postDelayed(shutdownRunnable, billConnection.shutdownTimer * 60000);
        }
    };
    private Handler pauseHandler = new Handler();
    /**
     * Posted SHUTDOWN_AFTER ms after the sleep dialog opens. It hides the dialog before calling
     * pause() because raiseShutdownDialog does nothing once the player no longer reports that it
     * is playing.
     */
    private Runnable pauseRunnable = new Runnable() {

        @Override
        public void run() {
            raiseShutdownDialog(true);
            getVideoView().pause();
        }
    };
    private Handler chSwitcherHandler = new Handler();
    /**
     * Runs 2 s after the last digit key. The typed number counts from the first channel after the
     * favourites block at the front of channelList, and 0 counts as 1: with favcount 3, typing
     * "12" gives index 15 and currentChannel 14. A number past the end of the list, or the channel
     * already current, changes nothing, but the digits are still cleared and the top bar redrawn.
     */
    private Runnable chSwitcherRunnable = new Runnable() {

        @Override
        public void run() {
            int index;
            index = Integer.valueOf(numpressedstr);
            if (index == 0)
                index = 1;
            index += billConnection.favcount;
            if (index <= billConnection.channelList.size()) {
                if (billConnection.currentChannel != (index - 1)) {
                    billConnection.currentChannel = index - 1;
                    billConnection.checkChannelIsNoParent(true);
                    // Refreshing the drawer list may fail if its adapter is not a ChannsAdapter;
                    // the exception is swallowed so the switch still goes on to selection and
                    // playback.
                    try {
                        ((ChannsAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                    mDrawerList.setSelection(billConnection.currentChannel);
                    getVideoView().setCurChannel(true, false);
                }
            }
            numpressedstr = "";
            getVideoView().drawtopbar(false);
            getVideoView().resetHideMediaControl();
        }
    };
    private Handler epgHandler = new Handler();
    /**
     * Redraws the short guide for currentChannel. onButtonDown removes and reposts it 300 ms after
     * each drawer move, so rapid scrolling draws the guide only once, after the last step.
     */
    private Runnable epgRunnable = new Runnable() {

        @Override
        public void run() {
            getVideoView().drawEpgShort(true, billConnection.currentChannel);
        }
    };
    private ScrollView manualScroll;
    private ListView epgMenuList;
    private TextView programName;

    /**
     * Looks up every panel view, sizes them for STB versus phone and for the big font setting,
     * attaches the menu adapters and click listeners, and installs the drawer callbacks. It then
     * starts the five-minute favourite saver and deletes any installer file recorded by a previous
     * update.
     */
    TLeftDrawer(MainActivity mainActivity) {
        activity = mainActivity;
        videoView = activity.player;
        videoViewMCast = (StretchVideoView) activity.findViewById(R.id.videoView);
        customApp = (CustomApp) activity.getApplicationContext();
        billConnection = customApp.getBillConnection();
        // Registering here lets billConnection reach this drawer, and through it the activity's
        // font settings, which the dialogs below read as billConnection.leftDrawer.activity.
        billConnection.leftDrawer = this;
        // Set-top boxes are forced to landscape; phones instead get an end margin on the
        // channel-number label.
        if (activity.isStb) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            ((LayoutParams) getVideoView().getChannelindex().getLayoutParams()).setMarginEnd(
                    (int) customApp.getResources().getDimension(R.dimen.margin_end_ching)
            );
        }
        mDrawerLayout = (CustomDrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer starts locked closed, and toggleLeftDrawer and closeLeftDrawer return
        // immediately while this lock mode is in effect. The transparent scrim leaves the video
        // behind an open drawer undimmed.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        mDrawerList = (NoBtnListView) mainActivity.findViewById(R.id.left_drawerlist);
        leftDrawerHolder = (LinearLayout) mainActivity.findViewById(R.id.left_drawer);
        leftDrawerHolder.getLayoutParams().width = activity.left_drawer_width;
        ((TextViewPlus) mainActivity.findViewById(R.id.leftdrawerlisttext)).setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_22);
        leftDrawerHeader = (LinearLayout) mainActivity.findViewById(R.id.left_drawer_header);
        LinearLayout headerlay1 = (LinearLayout) leftDrawerHolder.getChildAt(0);
        // These width assignments run in order and the last one that applies wins:
        // left_drawer_width by default, menu_width_tv on STB, then menu_width_tv_big when fontSize
        // is 1.
        leftDrawerHolder.getLayoutParams().width = activity.left_drawer_width;
        if (activity.isStb) {
            leftDrawerHolder.getLayoutParams().width = activity.menu_width_tv;
            headerlay1.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            ((LayoutParams) getVideoView().getCurEpg().getLayoutParams()).setMargins(0, 0, 0, 0);
            int onedpsmall = (int) mainActivity.getResources().getDimension(R.dimen.onedp);
            ((LayoutParams) getVideoView().getEpgprogressend().getLayoutParams()).setMargins(0, 0, 0, onedpsmall);
            ((LayoutParams) getVideoView().getEpgprogressstart().getLayoutParams()).setMargins(0, 0, 0, onedpsmall);
        }
        TextViewPlus manualtext = (TextViewPlus) mainActivity.findViewById(R.id.manualtext);
        manualtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_15);
        manualtext.setText(Html.fromHtml(mainActivity.getString(R.string.manualbuttonscontent)));
        // Big font mode (fontSize 1) multiplies the size the view already has by
        // TBillConnection.fontscale; the same pattern recurs below for the guide title and the
        // manual text.
        if (activity.fontSize == 1) {
            leftDrawerHolder.getLayoutParams().width = activity.menu_width_tv_big;
            TextViewPlus tv = (TextViewPlus) headerlay1.getChildAt(1);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (tv.getTextSize() * TBillConnection.fontscale));
        }
        mDrawerList.leftDrawer = this;
        tvMenuHolder = (LinearLayout) mainActivity.findViewById(R.id.tvmenuholder);
        tvMenuList = (ListView) mainActivity.findViewById(R.id.tvmenu);
        String[] tvmenuvalues = mainActivity.getResources().getStringArray(R.array.tvmenuvalues);
        tvadapter = new TvMenuAdapter(this, tvmenuvalues);
        tvMenuList.setAdapter(tvadapter);
        tvMenuList.setSelection(0);
        // The list is as wide as the adapter's maxWidth rather than what the layout declares.
        tvMenuList.getLayoutParams().width = tvadapter.maxWidth;
        // A touch on a settings row goes through tvMenuClick, the same path DPAD_CENTER takes, so
        // both inputs behave alike.
        tvMenuList.setOnItemClickListener(new DrawerItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position,
                                    long id) {
                tvMenuClick(position);
            }
        });
        channelsMenu = (LinearLayout) mainActivity.findViewById(R.id.channelmenu);
        channelsMenuList = (ListView) mainActivity.findViewById(R.id.channelmenulist);
        String[] channelsmenuvalues = mainActivity.getResources().getStringArray(R.array.channelmenuvalues);
        channelmenuadapter = new ChannelsMenuAdapter(this, channelsmenuvalues);
        channelsMenuList.setAdapter(channelmenuadapter);
        channelsMenuList.setSelection(0);
        channelsMenuList.getLayoutParams().width = channelmenuadapter.maxWidth;
        // A touch on a channel-menu row goes through channelMenuClick, the same path DPAD_CENTER
        // takes in onButtonDown.
        channelsMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                channelMenuClick(position);
            }
        });
        TextView chparent = (TextView) mainActivity.findViewById(R.id.channelparent);
        if (!mainActivity.isStb)
            ((RelativeLayout.LayoutParams) chparent.getLayoutParams()).leftMargin = (int) mainActivity.getResources().getDimension(R.dimen.channelparent_margin);
        epgMenuLayout = (LinearLayout) mainActivity.findViewById(R.id.content);
        manualMenuLayout = (LinearLayout) mainActivity.findViewById(R.id.manualmenu);
        infoMenuLayout = (LinearLayout) mainActivity.findViewById(R.id.infomenu);
        ((TextViewPlus) mainActivity.findViewById(R.id.infomenuheader)).setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_28);
        ((TextViewPlus) mainActivity.findViewById(R.id.iduserheader)).setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_20);
        ((TextViewPlus) mainActivity.findViewById(R.id.fiouserheader)).setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_20);
        ((TextViewPlus) mainActivity.findViewById(R.id.balansuserheader)).setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_20);
        manualScroll = (ScrollView) mainActivity.findViewById(R.id.manualscroll);
        TextViewPlus manualTitle = (TextViewPlus) mainActivity.findViewById(R.id.manualmenuheader);
        manualTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_28);
        manualScroll.setSmoothScrollingEnabled(true);
        epgMenuList = (ListView) mainActivity.findViewById(R.id.epglist);
        programName = (TextView) mainActivity.findViewById(R.id.programname);
        if (activity.fontSize == 1) {
            programName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (programName.getTextSize() * TBillConnection.fontscale));
            manualTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (manualTitle.getTextSize() * TBillConnection.fontscale));
            manualtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (manualtext.getTextSize() * TBillConnection.fontscale));
        }
        // Taps on channel rows reach onDrawerPress through DrawerItemClickListener; setLeftAdapter
        // installs the listener again whenever it replaces the channel adapter.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        if (!mainActivity.isStb)
            ((LayoutParams) getVideoView().getChannelindex().getLayoutParams())
                    .setMarginEnd((int) mainActivity.getResources().getDimension(R.dimen.chanindexphone_right_margin));
        // The toggle is used only for its DrawerListener callbacks: it has no toolbar and passes 0
        // for both description strings.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(mainActivity,
                mDrawerLayout, null, 0, 0) {
            @Override
            public void onDrawerStateChanged(int newState) {
                // While settling, the list is scrolled so the target channel lands one row below
                // the top on a phone and two rows below on STB, where firstVisChild is 1. Channel
                // 10 gives setSelection(9) on a phone and setSelection(8) on STB; a channel too
                // near the top is selected directly.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    int firstVisChild = activity.isStb ? 1 : 0;
                    // A normal open targets the channel that is playing. After the guide was
                    // opened from the drawer, the channel browsed before it, saved in
                    // epgCurrentChannel, is restored instead and the flag is consumed.
                    if (!openDrawer) {
                        int channel = getVideoView().getLastPlayedChannel();
                        if (channel - firstVisChild > 0)
                            mDrawerList.setSelection(channel - firstVisChild - 1);
                        else
                            mDrawerList.setSelection(channel);
                    } else {
                        openDrawer = false;
                        billConnection.currentChannel = epgCurrentChannel;
                        if (billConnection.currentChannel - firstVisChild > 0)
                            mDrawerList.setSelection(billConnection.currentChannel - firstVisChild - 1);
                        else
                            mDrawerList.setSelection(billConnection.currentChannel);
                        try {
                            ((ChannsAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
                        } catch (Exception e) {
                        }
                    }
                }
                // Once the drawer is fully at rest the channel menu overlay is closed, so it never
                // outlives a finished open or close.
                if (newState == DrawerLayout.STATE_IDLE) {
                    if (channelsMenuOpened)
                        closeChannelsMenu();
                }
            }

            @Override
            public void onDrawerClosed(View view) {
                // Closing discards browsing: the short guide is hidden, currentChannel snaps back
                // to the channel that is playing, and the list is redrawn to match.
                if (getVideoView().getEpgshortmenuholderstarted())
                    getVideoView().drawEpgShort(false, 0);
                billConnection.currentChannel = getVideoView().getLastPlayedChannel();
                try {
                    ((ChannsAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        };
        mDrawerLayout.setDrawerListener(toggle);
        // The on-screen menu button opens or closes the drawer through the same toggleLeftDrawer
        // path the D-pad uses.
        AppCompatImageView menuButton = (AppCompatImageView) mainActivity.findViewById(R.id.menubutton);
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleLeftDrawer();
            }
        });
        // startSaveFav cancels any earlier timer, so calling it here and again from
        // onResumeListener leaves exactly one saver running.
        startSaveFav();
        removeFileSheduler();
    }

    /**
     * Opens the per-channel overlay for currentChannel unless that index is past the end of
     * channelList or the channel is blocked. The highlight starts on row 0 and the media controls
     * are hidden; checkistrackpresent runs first because the key navigation reads showSelTrack to
     * skip the audio row.
     */
    private void openChannelsMenu() {
        if (billConnection.channelList.size() <= billConnection.currentChannel)
            return;
        if (billConnection.channelList.get(billConnection.currentChannel).blocked)
            return;
        channelsMenuOpened = true;
        channelsMenuListSelPos = 0;
        getVideoView().toggleMediaControl(false, false, false);
        checkistrackpresent();
        channelsMenuList.setSelection(channelsMenuListSelPos);
        channelmenuadapter.notifyDataSetChanged();
        Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        channelsMenu.setAnimation(fadeInAnimation);
        channelsMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Returns at once when the overlay is already closed, so callers invoke it unconditionally
     * before closing the drawer or switching channel.
     */
    void closeChannelsMenu() {
        if (!channelsMenuOpened)
            return;
        channelsMenuOpened = false;
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
        channelsMenu.setAnimation(fadeOutAnimation);
        channelsMenu.setVisibility(View.GONE);
    }

    /**
     * Acts on a channel-menu row: 0 closes the menu and drawer, 1 does the same and opens the
     * guide with nodrawer true so closing it brings the drawer back, 2 toggles the favourite, 3
     * opens audio track selection, 4 reorders favourites and 5 toggles the parental PIN.
     */
    private void channelMenuClick(int position) {
        channelsMenuListSelPos = position;
        channelsMenuList.setSelection(channelsMenuListSelPos);
        channelmenuadapter.notifyDataSetChanged();
        switch (position) {
            case 0:
                closeChannelsMenu();
                closeLeftDrawer();
                break;
            case 1:
                closeChannelsMenu();
                closeLeftDrawer();
                openEpg(true);
                break;
            case 2:
                // onFavTap needs the row's favicon view, so nothing happens when the current
                // channel's row is scrolled out of the visible part of the list.
                View curfavview = getChildViewAtPosition(mDrawerList, billConnection.currentChannel);
                if (curfavview != null)
                    ((ChannsAdapter) mDrawerList.getAdapter()).onFavTap(curfavview.findViewById(R.id.favicon), billConnection.channelList.get(billConnection.currentChannel));
                break;
            case 3:
                raiseaudiodialog();
                break;
            case 4:
                // Reordering needs at least two favourites; with fewer the row does nothing.
                if (billConnection.favcount < 2)
                    return;
                raiseFavPosMenu();
                break;
            case 5:
                TChannelList curitem = billConnection.channelList.get(billConnection.currentChannel);
                // Row 5 acts only when company is 100 or more and the channel is
                // parent-controlled; it asks the adapter to flip pinsetted.
                if (activity.company >= 100) {
                    if (curitem.isParent)
                        ((ChannsAdapter) mDrawerList.getAdapter()).serRemParentPin(curitem, !curitem.pinsetted);
                }
                break;
        }
    }

    /**
     * Asks for a password to register this device. mactorem is empty for a plain login, or holds
     * the colon-formatted address chosen in raiseMacRemDialog, and is passed through to
     * submitPassword. The dialog is not cancellable and its cancel button exits the app, so the
     * user must either submit or leave.
     */
    void raiseAuthDialog(final String mactorem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        View view = inflater.inflate(R.layout.alert_general_title, null);
        final TextView title = (TextView) view.findViewById(R.id.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_17);
        builder.setCustomTitle(view);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.splash_dialog_auth, null);
        final EditText input = (EditText) layout.findViewById(R.id.input);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_15);
        title.setText(R.string.authnewdevice);
        if (activity.fontSize == 1) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_24);
        }
        builder.setView(layout);
        builder.setCancelable(false);
        // The positive button is created without a listener and given one after show() below;
        // replacing the button's own click handler keeps the dialog open on empty input, and it is
        // dismissed only by explicit calls.
        builder.setPositiveButton(R.string.profolgit, null);
        builder.setNegativeButton(R.string.cancelstr, new OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                closeApp();
            }
        });
        final AlertDialog ad = builder.create();
        ad.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Window window = ad.getWindow();
                if (window == null)
                    return;
                WindowManager.LayoutParams params = window.getAttributes();
                // A zero dim amount leaves the video behind the dialog undimmed; every dialog
                // below repeats this in its show listener.
                params.dimAmount = 0.0f;
                window.setAttributes(params);
            }
        });
        ad.show();
        Button button = ad.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {

            // Empty input is ignored and the dialog stays up; otherwise the password is submitted
            // and the dialog dismissed.
            @Override
            public void onClick(View v) {
                String pass = input.getText().toString();
                if (pass.isEmpty())
                    return;
                submitPassword(pass, mactorem);
                ad.dismiss();
            }
        });
        final Button negbutton = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    button.requestFocus();
            }
        });
        // The keyboard's action key does the same as the confirm button; with empty text it
        // returns false so the default editor handling continues.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (input.getText().toString().isEmpty())
                    return false;
                submitPassword(input.getText().toString(), mactorem);
                ad.dismiss();
                return true;
            }
        });
        int buttonsMargin = (int) activity.getResources().getDimension(R.dimen.alertdialog_margin);
        android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) negbutton.getLayoutParams();
        layoutParams.setMarginEnd(buttonsMargin);
        negbutton.setPadding(buttonsMargin, 0, buttonsMargin, 0);
        button.setPadding(buttonsMargin, 0, buttonsMargin, 0);
        // D-pad focus styling: while the field has focus both buttons are plain white, leaving the
        // field moves focus to the confirm button, and whichever button loses focus paints the
        // other one with the highlight colour.
        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    button.requestFocus();
                } else {
                    negbutton.setBackgroundResource(android.R.color.white);
                    button.setBackgroundResource(android.R.color.white);
                }
            }
        });
        negbutton.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    negbutton.setBackgroundResource(android.R.color.white);
                    button.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        button.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    button.setBackgroundResource(android.R.color.white);
                    negbutton.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        // Releasing DPAD_CENTER on the field opens the soft keyboard; returning false lets the key
        // event continue through normal handling.
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) && (event.getAction() != KeyEvent.ACTION_DOWN)) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
                return false;
            }
        });
    }

    /**
     * With an address, starts MainActivity.AuthTask with "3", the password and the address,
     * replacing activity.authTask unconditionally. Without one, it starts the task with "2" and
     * the password, but only when no auth task is currently stored.
     */
    private void submitPassword(String pass, final String mactorem) {
        if (!mactorem.isEmpty()) {
            activity.authTask = new MainActivity.AuthTask(activity);
            String[] str = new String[3];
            str[0] = "3";
            str[1] = pass;
            str[2] = mactorem;
            activity.authTask.execute(str);
            return;
        }
        if (activity.authTask != null)
            return;
        activity.authTask = new MainActivity.AuthTask(activity);
        String[] str = new String[2];
        str[0] = "2";
        str[1] = pass;
        activity.authTask.execute(str);
    }

    /**
     * devices is a comma-separated list of addresses; an empty list shows nothing. The cancel
     * label is appended as the last entry so it appears as the final row of the choice list.
     */
    void raiseMacRemDialog(final String devices) {
        if (devices.isEmpty())
            return;
        final String itemsList = devices + "," + activity.getString(R.string.cancelstr);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        View view = inflater.inflate(R.layout.alert_remmac_title, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView message = (TextView) view.findViewById(R.id.message);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_17);
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_15);
        title.setText(R.string.changedevice);
        if (billConnection.leftDrawer.activity.fontSize == 1) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);
            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_24);
        }
        builder.setCustomTitle(view);
        final String[] items = itemsList.split(",");
        // Every entry except the trailing cancel label loses its first "0x" and gets colons after
        // each two characters of its first twelve: "0x001a2b3c4d5e" becomes "00:1a:2b:3c:4d:5e".
        // An entry shorter than twelve characters after stripping makes substring throw.
        for (int i = 0; i < items.length - 1; i++) {
            items[i] = items[i].replaceFirst("0x", "");
            items[i] = items[i].substring(0, 2) + ":" +
                    items[i].substring(2, 4) + ":" +
                    items[i].substring(4, 6) + ":" +
                    items[i].substring(6, 8) + ":" +
                    items[i].substring(8, 10) + ":" +
                    items[i].substring(10, 12);
        }
        builder.setSingleChoiceItems(items, 0, new OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                // The last row is the cancel label and exits the app. Any other row opens the
                // password dialog with its formatted address, unless an auth task is already
                // stored, in which case the tap is ignored and the list stays open.
                if (position == items.length - 1) {
                    dialog.cancel();
                    closeApp();
                    return;
                }
                if (activity.authTask != null)
                    return;
                dialog.dismiss();
                raiseAuthDialog(items[position]);
            }
        });
        final AlertDialog ad = builder.create();
        ad.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Window window = ad.getWindow();
                if (window == null)
                    return;
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.0f;
                window.setAttributes(params);
            }
        });
        ad.show();
        ListView mylist = ad.getListView();
        mylist.setSelector(R.color.itemselectedleftlight);
    }

    /**
     * Dismisses the update and device-selection dialogs, releases the application object with any
     * exception ignored, and finishes the activity.
     */
    private void closeApp() {
        if (updateDialog != null)
            updateDialog.dismiss();
        if (activity.selDevDialog != null)
            activity.selDevDialog.dismiss();
        try {
            customApp.Release();
        } catch (Exception e) {
        }
        activity.finish();
    }

    /**
     * Lets the user move the current favourite up or down within the favourites block. Before
     * anything changes it records the favourite channel ids in their current order and the current
     * and last-played positions, so Cancel, Back or touching outside can restore them; Save just
     * closes and keeps the new order.
     */
    private void raiseFavPosMenu() {
        final int[] savefav = new int[billConnection.favcount + 1];
        final int currentchannel = billConnection.currentChannel;
        final int lastplayedold = getVideoView().getLastPlayedChannelOld();
        final int lastplayed = getVideoView().getLastPlayedChannel();
        final int lastplayedid = getVideoView().getLastPlayedChannelId();
        for (int i = 0; i < billConnection.favcount; i++)
            savefav[i] = billConnection.channelList.get(i).channelId;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        View view = inflater.inflate(R.layout.alert_general_title, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_17);
        title.setText(R.string.moveinfav);
        if (billConnection.leftDrawer.activity.fontSize == 1)
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);
        builder.setCustomTitle(view);
        final String[] itemsList = {
                activity.getString(R.string.upstr),
                activity.getString(R.string.downstr),
                activity.getString(R.string.savestr),
                activity.getString(R.string.cancelstr),
        };
        // Row clicks are handled on the dialog's list below rather than through the builder, so
        // choosing Up or Down leaves the dialog open and the channel can be moved several steps.
        final MenuAdapter adapter = new MenuAdapter(billConnection, itemsList);
        builder.setCancelable(true);
        builder.setAdapter(adapter, null);
        final AlertDialog ad = builder.create();
        ad.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Window window = ad.getWindow();
                if (window == null)
                    return;
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.0f;
                params.width = (int) (activity.getResources().getDimension(R.dimen.updown_menu_width));
                if (activity.fontSize == 1)
                    params.width = (int) (params.width * TBillConnection.fontscale);
                window.setAttributes(params);
            }
        });
        ad.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                switch (position) {
                    case 0:
                        // Up does nothing at index 0. Otherwise the favPos of this channel and the
                        // one above are swapped and currentChannel follows the moved channel. The
                        // player's last-played indices shift the same way: if the playing channel
                        // sat at 2 and 2 moves up, it becomes 1; if it sat at 1 it becomes 2; the
                        // stored id is then refreshed from the new index.
                        if (billConnection.currentChannel == 0)
                            return;
                        int oldfavpos = billConnection.channelList.get(billConnection.currentChannel).favPos;
                        billConnection.channelList.get(billConnection.currentChannel).favPos = billConnection.channelList.get(billConnection.currentChannel - 1).favPos;
                        billConnection.channelList.get(billConnection.currentChannel - 1).favPos = oldfavpos;
                        if (getVideoView().getLastPlayedChannelOld() == billConnection.currentChannel) {
                            getVideoView().decrementLastPlayedChannelOld();
                        } else if (getVideoView().getLastPlayedChannelOld() == billConnection.currentChannel - 1) {
                            getVideoView().incrementLastPlayedChannelOld();
                        }
                        if (getVideoView().getLastPlayedChannel() == billConnection.currentChannel) {
                            getVideoView().decrementLastPlayedChannel();
                            getVideoView().setLastPlayedChannelId(billConnection.channelList.get(getVideoView().getLastPlayedChannel()).channelId);
                        } else if (getVideoView().getLastPlayedChannel() == billConnection.currentChannel - 1) {
                            getVideoView().incrementLastPlayedChannel();
                            getVideoView().setLastPlayedChannelId(billConnection.channelList.get(getVideoView().getLastPlayedChannel()).channelId);
                        }
                        billConnection.currentChannel -= 1;
                        refreshFavList(adapter);
                        break;
                    case 1:
                        // Down mirrors Up, stopping at favcount - 1, the last slot of the
                        // favourites block.
                        if (billConnection.currentChannel == billConnection.favcount - 1)
                            return;
                        oldfavpos = billConnection.channelList.get(billConnection.currentChannel).favPos;
                        billConnection.channelList.get(billConnection.currentChannel).favPos = billConnection.channelList.get(billConnection.currentChannel + 1).favPos;
                        billConnection.channelList.get(billConnection.currentChannel + 1).favPos = oldfavpos;
                        if (getVideoView().getLastPlayedChannelOld() == billConnection.currentChannel) {
                            getVideoView().incrementLastPlayedChannelOld();
                        } else if (getVideoView().getLastPlayedChannelOld() == billConnection.currentChannel + 1) {
                            getVideoView().decrementLastPlayedChannelOld();
                        }
                        if (getVideoView().getLastPlayedChannel() == billConnection.currentChannel) {
                            getVideoView().incrementLastPlayedChannel();
                            getVideoView().setLastPlayedChannelId(billConnection.channelList.get(getVideoView().getLastPlayedChannel()).channelId);
                        } else if (getVideoView().getLastPlayedChannel() == billConnection.currentChannel + 1) {
                            getVideoView().decrementLastPlayedChannel();
                            getVideoView().setLastPlayedChannelId(billConnection.channelList.get(getVideoView().getLastPlayedChannel()).channelId);
                        }
                        billConnection.currentChannel += 1;
                        refreshFavList(adapter);
                        break;
                    case 2:
                        // Save keeps the favPos values already applied by Up and Down and only
                        // closes the dialog.
                        ad.dismiss();
                        break;
                    case 3:
                        // Cancel restores the snapshot: the indices go back, favPos is renumbered
                        // 0, 1, 2... in the saved id order by finding each id's first match in
                        // channelList, and the block is rebuilt from those values.
                        billConnection.currentChannel = currentchannel;
                        getVideoView().setLastPlayedChannelOld(lastplayedold);
                        getVideoView().setLastPlayedChannel(lastplayed);
                        getVideoView().setLastPlayedChannelId(lastplayedid);
                        int favoldnum = 0;
                        for (int i = 0; i < billConnection.favcount; i++) {
                            for (TChannelList curchannel : billConnection.channelList) {
                                if (curchannel.channelId == savefav[i]) {
                                    curchannel.favPos = favoldnum;
                                    favoldnum += 1;
                                    break;
                                }
                            }
                        }
                        refreshFavList(adapter);
                        ad.dismiss();
                        break;
                }
            }
        });
        // Back or touching outside restores the snapshot exactly as the Cancel row does.
        DialogInterface.OnCancelListener lst = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                billConnection.currentChannel = currentchannel;
                getVideoView().setLastPlayedChannelOld(lastplayedold);
                getVideoView().setLastPlayedChannel(lastplayed);
                getVideoView().setLastPlayedChannelId(lastplayedid);
                int favoldnum = 0;
                for (int i = 0; i < billConnection.favcount; i++) {
                    for (TChannelList curchannel : billConnection.channelList) {
                        if (curchannel.channelId == savefav[i]) {
                            curchannel.favPos = favoldnum;
                            favoldnum += 1;
                            break;
                        }
                    }
                }
                refreshFavList(adapter);
                ad.dismiss();
            }
        };
        ad.setOnCancelListener(lst);
        ad.show();
        ListView mylist = ad.getListView();
        mylist.setSelector(R.color.itemselectedleftlight);
    }

    /**
     * Rebuilds the favourites block at the front of channelList. The first favcount entries are
     * removed, favlist is collected from the remaining isFav channels, sorted by favPos,
     * renumbered from 0, and those same objects are inserted at indices 0, 1, 2... So each
     * favourite object appears twice in channelList, in the block and in its normal place, and
     * favcount is recounted from the collected list.
     */
    private void refreshFavList(MenuAdapter adapter) {
        for (int i = 0; i < billConnection.favcount; i++)
            billConnection.channelList.remove(0);
        billConnection.favlist.clear();
        for (TChannelList curitem : billConnection.channelList) {
            if (curitem.isFav)
                billConnection.favlist.add(curitem);
        }
        billConnection.favcount = billConnection.favlist.size();
        // Ascending favPos order; with A at favPos 1 and B at favPos 0 the block becomes B, A, and
        // renumbering then gives B 0 and A 1.
        Collections.sort(billConnection.favlist, new Comparator<TChannelList>() {
            @Override
            public int compare(final TChannelList object1, final TChannelList object2) {
                int f1 = object1.favPos;
                int f2 = object2.favPos;
                if (f1 < f2) {
                    return -1;
                } else if (f1 == f2) {
                    return 0;
                }
                return 1;
            }

        });
        int favnum = 0;
        for (int i = 0; i < billConnection.favcount; i++) {
            TChannelList curitem = billConnection.favlist.get(i);
            curitem.favPos = favnum;
            favnum += 1;
            billConnection.channelList.add(i, curitem);
        }
        // Marks the favourites as changed, refreshes the track flags, redraws the menu, updates
        // the player's list margins and redraws the channel list.
        billConnection.favlistChanged = true;
        checkistrackpresent();
        adapter.notifyDataSetChanged();
        getVideoView().handleUpDownMargins();
        ((ChannsAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Copies the player's two track flags; element 0 drives the audio row's visibility in key
     * navigation.
     */
    void checkistrackpresent() {
        boolean[] tracksPresent = getVideoView().isTracksPresent();
        showSelTrack = tracksPresent[0];
        enableSelTrack = tracksPresent[1];
    }

    /**
     * Returns the on-screen row view for an adapter position, or null when it is not currently
     * visible; header rows are subtracted first. With the first visible position 20 and no
     * headers, position 23 maps to child 3.
     */
    private View getChildViewAtPosition(ListView listView, int position) {
        final int firstListItemPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
        final int childIndex = position - firstListItemPosition;
        if (childIndex < 0 || childIndex >= listView.getChildCount()) {
            return null;
        }
        return listView.getChildAt(childIndex);
    }

    /**
     * Dispatches a settings-menu row. Row 0 saves favourites and tracks before showing the
     * work-mode dialog, since choosing a different mode restarts the activity; row 9 closes the
     * menu and row 10 exits the app.
     */
    private void tvMenuClick(int position) {
        tvMenuListSelPos = position;
        tvMenuList.setSelection(tvMenuListSelPos);
        tvadapter.notifyDataSetChanged();
        switch (position) {
            case 0:
                billConnection.saveFavs();
                billConnection.saveTracks();
                raisedialog();
                break;
            case 1:
                raiselangdialog();
                break;
            case 2:
                raisefontdialog();
                break;
            case 3:
                raiseautostartdialog();
                break;
            case 4:
                raisetransparencydialog();
                break;
            case 5:
                raisehiddendialog();
                break;
            case 6:
                raiseudpdialog();
                break;
            case 7:
                openManual();
                break;
            case 8:
                openInfo();
                break;
            case 9:
                tvMenuOpened = false;
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
                tvMenuHolder.setAnimation(fadeOutAnimation);
                tvMenuHolder.setVisibility(View.GONE);
                break;
            case 10:
                closeApp();
                break;
        }
    }

    /**
     * Shows the programme guide panel. nodrawer is stored in openDrawer so closing the guide
     * returns to the drawer, and currentChannel is saved in epgCurrentChannel for that return. The
     * top bar is drawn before the panel appears.
     */
    void openEpg(boolean nodrawer) {
        openDrawer = nodrawer;
        epgMenuOpened = true;
        tvMenuOpened = false;
        getVideoView().drawtopbar(true);
        epgCurrentChannel = billConnection.currentChannel;
        if (activity.isStb) {
            // On STB the title names the browsed currentChannel when opened from the drawer, else
            // the channel that is playing. A missing or blocked channel clears openDrawer and
            // leaves the panel closed.
            int cc = billConnection.currentChannel;
            if (!nodrawer)
                cc = getVideoView().getLastPlayedChannel();
            if (billConnection.channelList.size() <= cc) {
                openDrawer = false;
                return;
            }
            if (billConnection.channelList.get(cc).blocked) {
                openDrawer = false;
                return;
            }
            String text = activity.getString(R.string.progchan) + " " + billConnection.channelList.get(cc).channelName;
            programName.setText(text);
            activity.settransparency(activity.transparency);
        }
        LayoutParams paramsl = (LayoutParams) epgMenuLayout.getLayoutParams();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The panel takes half the screen width, scaled by fontscale in big-font mode, and the
        // full height; on a 1920 × 1080 display that is 960 × 1080 before scaling.
        paramsl.width = size.x / 2;
        if (activity.fontSize == 1)
            paramsl.width = (int) (paramsl.width * TBillConnection.fontscale);
        paramsl.height = size.y;
        // Removing the BELOW rule means the panel is no longer placed under an anchor view in its
        // RelativeLayout parent.
        paramsl.removeRule(RelativeLayout.BELOW);
        epgMenuLayout.setLayoutParams(paramsl);
        tvMenuHolder.setVisibility(View.GONE);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        epgMenuLayout.setAnimation(fadeInAnimation);
        epgMenuLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns at once when the manual is not open; otherwise hides it along with the settings menu
     * holder.
     */
    void closeManual() {
        if (!manualMenuOpened)
            return;
        manualMenuOpened = false;
        tvMenuOpened = false;
        tvMenuHolder.setVisibility(View.GONE);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
        manualMenuLayout.setAnimation(fadeOutAnimation);
        manualMenuLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the manual at half screen width (scaled in big-font mode) and full height, hiding the
     * settings menu it was opened from.
     */
    private void openManual() {
        manualMenuOpened = true;
        tvMenuOpened = false;
        getVideoView().drawtopbar(true);
        LayoutParams paramsl = (LayoutParams) manualMenuLayout.getLayoutParams();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        paramsl.width = size.x / 2;
        if (activity.fontSize == 1)
            paramsl.width = (int) (paramsl.width * TBillConnection.fontscale);
        paramsl.height = size.y;
        manualMenuLayout.setLayoutParams(paramsl);
        tvMenuHolder.setVisibility(View.GONE);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        manualMenuLayout.setAnimation(fadeInAnimation);
        manualMenuLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns at once when the info panel is not open; otherwise hides it along with the settings
     * menu holder.
     */
    void closeInfo() {
        if (!infoMenuOpened)
            return;
        infoMenuOpened = false;
        tvMenuOpened = false;
        tvMenuHolder.setVisibility(View.GONE);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
        infoMenuLayout.setAnimation(fadeOutAnimation);
        infoMenuLayout.setVisibility(View.GONE);
    }

    /**
     * Starts LoadInfoTask unless one is already running. The flags are set immediately so keys go
     * to the info panel, but the panel only becomes visible in the task's onPostExecute when
     * loading succeeds.
     */
    private void openInfo() {
        if (loadInfoTask != null)
            return;
        loadInfoTask = new LoadInfoTask(activity.leftDrawer);
        loadInfoTask.execute();
        infoMenuOpened = true;
        tvMenuOpened = false;
        getVideoView().drawtopbar(true);
    }

    /**
     * Closes the guide and, when it was opened from the drawer, reopens the drawer through
     * toggleLeftDrawer.
     */
    void closeEpg() {
        if (!epgMenuOpened)
            return;
        epgMenuOpened = false;
        tvMenuOpened = false;
        tvMenuHolder.setVisibility(View.GONE);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
        epgMenuLayout.setAnimation(fadeOutAnimation);
        epgMenuLayout.setVisibility(View.GONE);
        if (openDrawer)
            toggleLeftDrawer();
    }

    /**
     * Work-mode picker: row 0 saves mode 1, row 1 saves mode 2, and row 2, labelled with the
     * cancel string, reloads the channel list. The preselected row is 1 when opermode is 2, else
     * 0.
     */
    void raisedialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        View view = inflater.inflate(R.layout.alert_general_title, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.select_workmode);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_17);
        if (billConnection.leftDrawer.activity.fontSize == 1)
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);
        builder.setCustomTitle(view);
        int mode = 0;
        if (activity.opermode == 2)
            mode = 1;
        CharSequence[] modelist = {"IPTV", activity.getString(R.string.ottstr), activity.getString(R.string.cancelstr)};
        builder.setSingleChoiceItems(modelist, mode, new OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                switch (position) {
                    case 0:
                        saveopermode(1, false);
                        dialog.dismiss();
                        break;
                    case 1:
                        saveopermode(2, false);
                        dialog.dismiss();
                        break;
                    case 2:
                        activity.loadChannels();
                        dialog.dismiss();
                        break;
                }
            }
        });
        final AlertDialog ad = builder.create();
        ad.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Window window = ad.getWindow();
                if (window == null)
                    return;
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.0f;
                window.setAttributes(params);
            }
        });
        ad.show();
        ListView mylist = ad.getListView();
        mylist.setSelector(R.color.itemselectedleftlight);
    }

    /**
     * Choosing a language other than currentLocale applies it, stores its index under curLocale
     * and restarts the activity; picking the current one only closes the list. Rows map to indices
     * 0, 1 and 2.
     */
    private void raiselangdialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        View view = inflater.inflate(R.layout.alert_general_title, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.select_lang);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_17);
        if (billConnection.leftDrawer.activity.fontSize == 1)
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);
        builder.setCustomTitle(view);
        CharSequence[] verlist = {"Русский", "Українська", "English"};
        builder.setItems(verlist, new OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                if (position != activity.currentLocale) {
                    activity.currentLocale = position;
                    activity.setlocale(position);
                    SharedPreferences.Editor editor = activity.settings.edit();
                    editor.putString("curLocale", String.valueOf(position));
                    editor.apply();
                    activity.restartMainActivity();
                }
            }
        });
        final AlertDialog ad = builder.create();
        ad.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Window window = ad.getWindow();
                if (window == null)
                    return;
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.0f;
                window.setAttributes(params);
            }
        });
        ad.show();
        ListView mylist = ad.getListView();
        mylist.setSelection(activity.currentLocale);
        mylist.setSelector(R.color.itemselectedleftlight);
    }

    /**
     * fontSize 0 is normal and 1 is big, matching the fontSize == 1 checks throughout; a change is
     * stored under fontSize and the activity restarted so every view is laid out again.
     */
    private void raisefontdialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        View view = inflater.inflate(R.layout.alert_general_title, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_17);
        title.setText(R.string.selfontstr);
        if (billConnection.leftDrawer.activity.fontSize == 1)
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);
        builder.setCustomTitle(view);
        CharSequence[] fontsizelist = {activity.getString(R.string.usual), activity.getString(R.string.big)};
        builder.setItems(fontsizelist, new OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                if (position != activity.fontSize) {
                    activity.fontSize = position;
                    SharedPreferences.Editor editor = activity.settings.edit();
                    editor.putString("fontSize", String.valueOf(position));
                    editor.apply();
                    activity.restartMainActivity();
                }
            }
        });
        final AlertDialog ad = builder.create();
        ad.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Window window = ad.getWindow();
                if (window == null)
                    return;
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.0f;
                window.setAttributes(params);
            }
        });
        ad.show();
        ListView mylist = ad.getListView();
        mylist.setSelection(activity.fontSize);
        mylist.setSelector(R.color.itemselectedleftlight);
    }

    /**
     * A changed choice is stored under autoStart; unlike the other settings it does not restart
     * the activity.
     */
    private void raiseautostartdialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        View view = inflater.inflate(R.layout.alert_general_title, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.autostart);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_17);
        if (billConnection.leftDrawer.activity.fontSize == 1)
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);
        builder.setCustomTitle(view);
        CharSequence[] autostartlist = {activity.getString(R.string.otvkl), activity.getString(R.string.vkl)};
        builder.setItems(autostartlist, new OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                if (position != activity.autoStart) {
                    activity.autoStart = position;
                    SharedPreferences.Editor editor = activity.settings.edit();
                    editor.putString("autoStart", String.valueOf(position));
                    editor.apply();
                }
            }
        });
        final AlertDialog ad = builder.create();
        ad.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Window window = ad.getWindow();
                if (window == null)
                    return;
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.0f;
                window.setAttributes(params);
            }
        });
        ad.show();
        ListView mylist = ad.getListView();
        mylist.setSelection(activity.autoStart);
        mylist.setSelector(R.color.itemselectedleftlight);
    }

    /**
     * A changed level is stored under transparency, the settings menu is hidden, the level applied
     * and the activity restarted.
     */
    private void raisetransparencydialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        View view = inflater.inflate(R.layout.alert_general_title, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.transparencystr);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_17);
        if (billConnection.leftDrawer.activity.fontSize == 1)
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);
        builder.setCustomTitle(view);
        CharSequence[] translist = {activity.getString(R.string.minstr), activity.getString(R.string.midstr), activity.getString(R.string.maxstr)};
        builder.setItems(translist, new OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                if (position != activity.transparency) {
                    activity.transparency = position;
                    SharedPreferences.Editor editor = activity.settings.edit();
                    editor.putString("transparency", String.valueOf(position));
                    editor.apply();
                    tvMenuOpened = false;
                    Animation fadeOutAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
                    tvMenuHolder.setAnimation(fadeOutAnimation);
                    tvMenuHolder.setVisibility(View.GONE);
                    activity.settransparency(position);
                    activity.restartMainActivity();
                }
            }
        });
        final AlertDialog ad = builder.create();
        ad.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Window window = ad.getWindow();
                if (window == null)
                    return;
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.0f;
                window.setAttributes(params);
            }
        });
        ad.show();
        ListView mylist = ad.getListView();
        mylist.setSelection(activity.transparency);
        mylist.setSelector(R.color.itemselectedleftlight);
    }

    /**
     * Offers audio track selection for the StretchVideoView player only, so mode 2 returns at
     * once, as do a missing player or either track flag being false.
     */
    private void raiseaudiodialog() {
        if (activity.opermode == 2)
            return;
        if (videoViewMCast.player == null)
            return;
        boolean[] tracks = videoViewMCast.isTracksPresent();
        if (!tracks[0] || !tracks[1])
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        View view = inflater.inflate(R.layout.alert_general_title, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.selectaudio1);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_17);
        if (billConnection.leftDrawer.activity.fontSize == 1)
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);
        builder.setCustomTitle(view);
        MediaPlayer.TrackInfo[] trackinfo = videoViewMCast.player.getTrackInfo();
        final ArrayList<String> trackids = new ArrayList<String>();
        final ArrayList<Integer> trackidsint = new ArrayList<Integer>();
        // Index 0 is the entry labelled with the default string and carries the id "65535";
        // choosing it only records that id without calling selectTrack.
        trackids.add("65535");
        trackidsint.add(65535);
        for (int i = 0; i < trackinfo.length; i++) {
            if (trackinfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                // The language is cut out of the track's string form: everything up to "language="
                // and from the first "}" on is removed, so text ending in "language=eng}" yields
                // "eng".
                String track = trackinfo[i].toString().replaceAll(".*language=", "").replaceAll("\\}.*", "");
                // Any audio track with an "und" or empty language aborts the whole dialog.
                if (track.equals("und") || track.equals(""))
                    return;
                trackids.add(track);
                trackidsint.add(i);
            }
        }
        CharSequence[] audiolist = new CharSequence[trackids.size()];
        audiolist[0] = activity.getString(R.string.defaultstr);
        for (int i = 1; i < trackids.size(); i++) {
            audiolist[i] = activity.getString(R.string.track) + " " + trackids.get(i);
        }
        int previndex = 0;
        // Preselects the row whose id matches the channel's stored selectedTrack, taking the last
        // match, or row 0 when none match.
        for (int i = 0; i < trackids.size(); i++) {
            if (trackids.get(i).equals(billConnection.channelList.get(billConnection.currentChannel).selectedTrack))
                previndex = i;
        }
        // A choice different from the stored one is saved on the channel and trackslistCHanged is
        // set; trackidsint maps the row back to the player's track index.
        builder.setItems(audiolist, new OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                String newtrackId = trackids.get(position);
                if (!newtrackId.equals(billConnection.channelList.get(billConnection.currentChannel).selectedTrack)) {
                    billConnection.channelList.get(billConnection.currentChannel).selectedTrack = newtrackId;
                    billConnection.trackslistCHanged = true;
                    if (!newtrackId.equals("65535"))
                        videoViewMCast.player.selectTrack(trackidsint.get(position));
                }
            }
        });
        final AlertDialog ad = builder.create();
        ad.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Window window = ad.getWindow();
                if (window == null)
                    return;
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.0f;
                window.setAttributes(params);
            }
        });
        ad.show();
        ListView mylist = ad.getListView();
        mylist.setSelection(previndex);
        mylist.setSelector(R.color.itemselectedleftlight);
    }

    /**
     * Asks whether blocked channels are shown. OK sets showBlockedChannels to 1 and No to 0; each
     * stores the value and restarts only when it actually changes.
     */
    private void raisehiddendialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        View viewtitle = inflater.inflate(R.layout.alert_general_title, null);
        View viewmsg = inflater.inflate(R.layout.alert_general, null);
        TextView title = (TextView) viewtitle.findViewById(R.id.title);
        TextView message = (TextView) viewmsg.findViewById(R.id.message);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_17);
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_15);
        title.setText(R.string.closedchannels);
        message.setText(R.string.closedchannelsfull);
        if (billConnection.leftDrawer.activity.fontSize == 1) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);
            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_24);
        }
        builder.setCustomTitle(viewtitle);
        builder.setView(viewmsg);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.окstr, new OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (activity.showBlockedChannels == 0) {
                    SharedPreferences.Editor editor = activity.settings.edit();
                    activity.showBlockedChannels = 1;
                    editor.putString("showBlockedChannels", "1");
                    editor.apply();
                    activity.restartMainActivity();
                }
            }
        });
        builder.setNegativeButton(R.string.nostr, new OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (activity.showBlockedChannels == 1) {
                    SharedPreferences.Editor editor = activity.settings.edit();
                    activity.showBlockedChannels = 0;
                    editor.putString("showBlockedChannels", "0");
                    editor.apply();
                    activity.restartMainActivity();
                }
            }
        });
        final AlertDialog ad = builder.create();
        ad.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Window window = ad.getWindow();
                if (window == null)
                    return;
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.0f;
                window.setAttributes(params);
            }
        });
        ad.show();
        Button button = ad.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button negbutton = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
        int buttonsMargin = (int) activity.getResources().getDimension(R.dimen.alertdialog_margin);
        android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) negbutton.getLayoutParams();
        layoutParams.setMarginEnd(buttonsMargin);
        negbutton.setPadding(buttonsMargin, 0, buttonsMargin, 0);
        button.setPadding(buttonsMargin, 0, buttonsMargin, 0);
        negbutton.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    negbutton.setBackgroundResource(android.R.color.white);
                    button.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        button.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    button.setBackgroundResource(android.R.color.white);
                    negbutton.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        // Initial focus and highlight go to the button matching the current setting.
        if (activity.showBlockedChannels == 1) {
            button.requestFocus();
            button.setBackgroundResource(R.color.itemselectedleftlight);
        } else {
            negbutton.requestFocus();
            negbutton.setBackgroundResource(R.color.itemselectedleftlight);
        }
    }

    /**
     * Edits the UDP proxy address and turns the proxy on or off, prefilled with the stored
     * address.
     */
    private void raiseudpdialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        View view = inflater.inflate(R.layout.alert_general_title, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.udpproxyselect);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_17);
        builder.setCustomTitle(view);
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_15);
        input.setText(activity.udpProxyUrl);
        if (billConnection.leftDrawer.activity.fontSize == 1) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_24);
        }
        builder.setView(input);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.use, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Use stores a changed address and enables the proxy; the activity restarts when
                // either changed.
                boolean needUpdate = false;
                SharedPreferences.Editor editor = activity.settings.edit();
                if (!input.getText().toString().equals(activity.udpProxyUrl)) {
                    activity.udpProxyUrl = input.getText().toString();
                    editor.putString("udpProxyUrl", activity.udpProxyUrl);
                    needUpdate = true;
                }
                if (activity.udpProxyUsed == 0) {
                    activity.udpProxyUsed = 1;
                    editor.putString("udpProxyUsed", "1");
                    needUpdate = true;
                }
                if (needUpdate)
                    activity.restartMainActivity();
                editor.apply();
            }
        });
        builder.setNegativeButton(R.string.nouse, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Don't use still stores a changed address but restarts only when it turns an
                // enabled proxy off, so an address edit alone takes effect later.
                SharedPreferences.Editor editor = activity.settings.edit();
                if (!input.getText().toString().equals(activity.udpProxyUrl)) {
                    activity.udpProxyUrl = input.getText().toString();
                    editor.putString("udpProxyUrl", activity.udpProxyUrl);
                }
                if (activity.udpProxyUsed == 1) {
                    activity.udpProxyUsed = 0;
                    editor.putString("udpProxyUsed", "0");
                    activity.restartMainActivity();
                }
                editor.apply();
            }
        });
        final AlertDialog ad = builder.create();
        ad.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Window window = ad.getWindow();
                if (window == null)
                    return;
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.0f;
                window.setAttributes(params);
            }
        });
        ad.show();
        Button button = ad.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button negbutton = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
        int buttonsMargin = (int) activity.getResources().getDimension(R.dimen.alertdialog_margin);
        android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) negbutton.getLayoutParams();
        layoutParams.setMarginEnd(buttonsMargin);
        negbutton.setPadding(buttonsMargin, 0, buttonsMargin, 0);
        button.setPadding(buttonsMargin, 0, buttonsMargin, 0);
        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    button.requestFocus();
                } else {
                    negbutton.setBackgroundResource(android.R.color.white);
                    button.setBackgroundResource(android.R.color.white);
                }
            }
        });
        negbutton.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    negbutton.setBackgroundResource(android.R.color.white);
                    button.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        button.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    button.setBackgroundResource(android.R.color.white);
                    negbutton.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        // Initial focus and highlight go to the button matching whether the proxy is in use.
        if (activity.udpProxyUsed == 1) {
            button.requestFocus();
            button.setBackgroundResource(R.color.itemselectedleftlight);
        } else {
            negbutton.requestFocus();
            negbutton.setBackgroundResource(R.color.itemselectedleftlight);
        }
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) && (event.getAction() != KeyEvent.ACTION_DOWN)) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
                return false;
            }
        });
    }

    /**
     * Hides the settings menu, then on a real mode change resets currentChannel to 0, stores
     * operMode and restarts the activity. With the same mode it reloads channels only when
     * isonReloadList is true.
     */
    private void saveopermode(int mode, boolean isonReloadList) {
        tvMenuOpened = false;
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
        tvMenuHolder.setAnimation(fadeOutAnimation);
        tvMenuHolder.setVisibility(View.GONE);
        if (activity.opermode != mode) {
            billConnection.currentChannel = 0;
            SharedPreferences.Editor editor = activity.settings.edit();
            activity.opermode = mode;
            editor.putString("operMode", String.valueOf(mode));
            editor.apply();
            activity.restartMainActivity();
        } else {
            if (isonReloadList)
                activity.loadChannels();
        }
    }

    /**
     * Does nothing while the drawer is locked closed. Opening draws the short guide for
     * currentChannel first; closing also shuts the channel menu and the short guide.
     */
    void toggleLeftDrawer() {
        if (mDrawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            return;
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            if (channelsMenuOpened)
                closeChannelsMenu();
            if (getVideoView().getEpgshortmenuholderstarted())
                getVideoView().drawEpgShort(false, 0);
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            getVideoView().drawEpgShort(true, billConnection.currentChannel);
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Like the closing half of toggleLeftDrawer but never opens, so it can be called whatever the
     * drawer state.
     */
    private void closeLeftDrawer() {
        if (mDrawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            return;
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            if (channelsMenuOpened)
                closeChannelsMenu();
            if (getVideoView().getEpgshortmenuholderstarted())
                getVideoView().drawEpgShort(false, 0);
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Installs a fresh channel adapter over billConnection.channelList, re-attaches the row click
     * listener, and lets the player adapt to the current configuration.
     */
    void setLeftAdapter() {
        mDrawerList.setAdapter(new ChannsAdapter(activity, billConnection.channelList, billConnection));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        getVideoView().orientationChange(activity.getResources().getConfiguration());
    }

    /**
     * Central key dispatcher; returns true when the key was consumed. Every key first restarts the
     * sleep timer. Back is handled on all devices; beyond that only STB continues, trying in order
     * the open drawer, guide, settings menu, channel menu, manual and info panel, then digits,
     * global media keys and the keys that act with nothing open.
     */
    boolean onButtonDown(int keyCode) {
        // Any key counts as activity: it hides an open sleep dialog and starts the countdown
        // again.
        clearShutdownTimer();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes an open drawer unless the channel menu is over it, in which case the
            // channel-menu branch below handles it.
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START) && !channelsMenuOpened) {
                closeLeftDrawer();
                return true;
            }
            // With nothing open, a first Back arms the one-second exit window and a second Back
            // inside it exits.
            if (!epgMenuOpened && !tvMenuOpened && !channelsMenuOpened && !manualMenuOpened && !infoMenuOpened) {
                if (mRecentlyBackPressed) {
                    mExitHandler.removeCallbacks(mExitRunnable);
                    mExitHandler = null;
                    closeApp();
                } else {
                    mRecentlyBackPressed = true;
                    mExitHandler.postDelayed(mExitRunnable, 1000);
                }
                return true;
            } else {
                if (epgMenuOpened) {
                    closeEpg();
                    return true;
                }
            }
        }
        // Phones leave all other keys to default handling.
        if (!activity.isStb)
            return false;
        // Drawer keys on STB: Menu opens the channel menu, Up and Down step through channels, Left
        // and Right call the same handlers with true as the second argument, each rescheduling the
        // short guide. Unlisted keys return false.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START) && !channelsMenuOpened) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    openChannelsMenu();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    getVideoView().prevHandler(true, false);
                    epgHandler.removeCallbacks(epgRunnable);
                    epgHandler.postDelayed(epgRunnable, 300);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    getVideoView().nextHandler(true, false);
                    epgHandler.removeCallbacks(epgRunnable);
                    epgHandler.postDelayed(epgRunnable, 300);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    getVideoView().prevHandler(true, true);
                    epgHandler.removeCallbacks(epgRunnable);
                    epgHandler.postDelayed(epgRunnable, 300);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    getVideoView().nextHandler(true, true);
                    epgHandler.removeCallbacks(epgRunnable);
                    epgHandler.postDelayed(epgRunnable, 300);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    onDrawerPress(billConnection.currentChannel, false, false);
                    return true;
                case KeyEvent.KEYCODE_GUIDE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    // Guide and Stop close the drawer unless the channel is blocked, then open the
                    // guide in drawer mode.
                    try {
                        if (!billConnection.channelList.get(billConnection.currentChannel).blocked)
                            closeLeftDrawer();
                    } catch (Exception e) {
                    }
                    openEpg(true);
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    closeLeftDrawer();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Play/Pause toggles the favourite of the selected row; any failure, such as
                    // no selected view, is ignored.
                    try {
                        ((ChannsAdapter) mDrawerList.getAdapter()).onFavTap(mDrawerList.getSelectedView().findViewById(R.id.favicon), billConnection.channelList.get(billConnection.currentChannel));
                    } catch (Exception e) {
                    }
                    return true;
                default:
                    break;
            }
            return false;
        }
        // In the guide, navigation keys scroll the list and the track keys are swallowed so they
        // cannot switch channels underneath it.
        if (epgMenuOpened) {
            final int firstItem = epgMenuList.getFirstVisiblePosition();
            final int lastItem = firstItem + epgMenuList.getChildCount() - 1;
            switch (keyCode) {
                case KeyEvent.KEYCODE_GUIDE:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    closeEpg();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up scrolls to one item above the first visible one; Down to one below the
                    // last visible one.
                    if (firstItem >= 0)
                        epgMenuList.smoothScrollToPosition(firstItem - 1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (lastItem < epgMenuList.getAdapter().getCount())
                        epgMenuList.smoothScrollToPosition(lastItem + 1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left jumps to the first entry; Right below scrolls to the adapter count.
                    if (firstItem >= 0)
                        epgMenuList.smoothScrollToPosition(0);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (lastItem < epgMenuList.getAdapter().getCount())
                        epgMenuList.smoothScrollToPosition(epgMenuList.getAdapter().getCount());
                    return true;
            }
        }
        if (tvMenuOpened) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_BACK:
                    closeTvMenu();
                    return true;
                // DPAD_CENTER runs the highlighted row through tvMenuClick, as a touch would.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    tvMenuClick(tvMenuListSelPos);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (tvMenuListSelPos > 0) {
                        tvMenuListSelPos -= 1;
                        // item 8 (account info) is skipped unless company is 2
                        if (activity.company != 2 && tvMenuListSelPos == 8)
                            tvMenuListSelPos -= 1;
                        tvMenuList.setSelection(tvMenuListSelPos);
                        tvadapter.notifyDataSetChanged();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Down mirrors Up, skipping row 8 in the same case; Left and Right below jump
                    // to the first and last rows.
                    if (tvMenuListSelPos < (tvadapter.getCount() - 1)) {
                        tvMenuListSelPos += 1;
                        if (activity.company != 2 && tvMenuListSelPos == 8)
                            tvMenuListSelPos += 1;
                        tvMenuList.setSelection(tvMenuListSelPos);
                        tvadapter.notifyDataSetChanged();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (tvMenuListSelPos > 0) {
                        tvMenuListSelPos = 0;
                        tvMenuList.setSelection(tvMenuListSelPos);
                        tvadapter.notifyDataSetChanged();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (tvMenuListSelPos < (tvadapter.getCount() - 1)) {
                        tvMenuListSelPos = tvadapter.getCount() - 1;
                        tvMenuList.setSelection(tvMenuListSelPos);
                        tvadapter.notifyDataSetChanged();
                    }
                    return true;
            }
            return false;
        }
        if (channelsMenuOpened) {
            // Counts rows hidden for this channel: the audio row when showSelTrack is false, one
            // for the favourite move row or a parent-controlled channel at company 100 and above,
            // and the PIN row unless company is 100 or more and the channel is parent-controlled.
            int hiddenRows = 0;
            if (!showSelTrack)
                hiddenRows += 1;
            if ((billConnection.favcount <= billConnection.currentChannel) ||
                    ((activity.company >= 100) && billConnection.channelList.get(billConnection.currentChannel).isParent))
                hiddenRows += 1;
            if ((activity.company < 100) || ((activity.company >= 100) && !billConnection.channelList.get(billConnection.currentChannel).isParent))
                hiddenRows += 1;
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_BACK:
                    closeChannelsMenu();
                    return true;
                case KeyEvent.KEYCODE_GUIDE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    closeChannelsMenu();
                    closeLeftDrawer();
                    openEpg(true);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    channelMenuClick(channelsMenuListSelPos);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    try {
                        ((ChannsAdapter) mDrawerList.getAdapter()).onFavTap(mDrawerList.getSelectedView().findViewById(R.id.favicon), billConnection.channelList.get(billConnection.currentChannel));
                    } catch (Exception e) {
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up steps back, skipping row 4 when the channel is outside the favourites
                    // block, row 3 when there is no track choice and row 2 for a parent-controlled
                    // channel at company 100 and above, checked in that order.
                    if (channelsMenuListSelPos > 0) {
                        channelsMenuListSelPos -= 1;
                        if (channelsMenuListSelPos == 4 && billConnection.favcount <= billConnection.currentChannel)
                            channelsMenuListSelPos -= 1;
                        if (channelsMenuListSelPos == 3 && !showSelTrack)
                            channelsMenuListSelPos -= 1;
                        if (channelsMenuListSelPos == 2 && ((activity.company >= 100) && billConnection.channelList.get(billConnection.currentChannel).isParent))
                            channelsMenuListSelPos -= 1;
                        channelsMenuList.setSelection(channelsMenuListSelPos);
                        channelmenuadapter.notifyDataSetChanged();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Down stops at visible rows minus one: with 6 rows and 3 hidden the last
                    // reachable index is 2. It skips rows 2, 3 and 4 under the same conditions as
                    // Up.
                    if (channelsMenuListSelPos < (channelmenuadapter.getCount() - hiddenRows - 1)) {
                        channelsMenuListSelPos += 1;
                        if (channelsMenuListSelPos == 2 && ((activity.company >= 100) && billConnection.channelList.get(billConnection.currentChannel).isParent))
                            channelsMenuListSelPos += 1;
                        if (channelsMenuListSelPos == 3 && !showSelTrack)
                            channelsMenuListSelPos += 1;
                        if (channelsMenuListSelPos == 4 && billConnection.favcount <= billConnection.currentChannel)
                            channelsMenuListSelPos += 1;
                        channelsMenuList.setSelection(channelsMenuListSelPos);
                        channelmenuadapter.notifyDataSetChanged();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (channelsMenuListSelPos > 0) {
                        channelsMenuListSelPos = 0;
                        channelsMenuList.setSelection(channelsMenuListSelPos);
                        channelmenuadapter.notifyDataSetChanged();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Right jumps to the last row, then steps back over the PIN row, the move row
                    // and the audio row when each is hidden.
                    if (channelsMenuListSelPos < (channelmenuadapter.getCount() - hiddenRows - 1)) {
                        channelsMenuListSelPos = channelmenuadapter.getCount() - 1;
                        if (channelsMenuListSelPos == 5 && ((activity.company < 100) || !billConnection.channelList.get(billConnection.currentChannel).isParent))
                            channelsMenuListSelPos -= 1;
                        if (channelsMenuListSelPos == 4 && billConnection.favcount <= billConnection.currentChannel)
                            channelsMenuListSelPos -= 1;
                        if (channelsMenuListSelPos == 3 && !showSelTrack)
                            channelsMenuListSelPos -= 1;
                        channelsMenuList.setSelection(channelsMenuListSelPos);
                        channelmenuadapter.notifyDataSetChanged();
                    }
                    return true;
            }
            return false;
        }
        if (manualMenuOpened) {
            // Up and Down scroll by 100 pixels, Left jumps to the top and Right adds 10000 pixels
            // to the scroll position.
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_MENU:
                    closeManual();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    manualScroll.smoothScrollBy(0, -100);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    manualScroll.smoothScrollBy(0, 100);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    manualScroll.setScrollY(0);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    manualScroll.setScrollY(manualScroll.getScrollY() + 10000);
                    return true;
            }
            return false;
        }
        if (infoMenuOpened) {
            // Same keys as the manual panel: Back and Menu close it, the D-pad scrolls.
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_MENU:
                    closeInfo();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    manualScroll.smoothScrollBy(0, -100);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    manualScroll.smoothScrollBy(0, 100);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    manualScroll.setScrollY(0);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    manualScroll.setScrollY(manualScroll.getScrollY() + 10000);
                    return true;
            }
            return false;
        }
        // digits are collected (up to three) and the channel is switched after a pause
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // Each digit key is appended while fewer than three are stored and restarts the 2 s
            // switch timer, showing the digits in the channel-number label. Digit keys then fall
            // through to the switches below, which have no case for them.
            String number = String.valueOf(keyCode - KeyEvent.KEYCODE_0);
            if (numpressedstr.length() < 3) {
                numpressedstr = numpressedstr + number;
                chSwitcherHandler.removeCallbacks(chSwitcherRunnable);
                chSwitcherHandler.postDelayed(chSwitcherRunnable, 2000);
                getVideoView().toggleMediaControl(true, getVideoView().getCurWaitState(), false);
                getVideoView().resetHideMediaControl();
                getVideoView().getChannelindex().setText(numpressedstr);
            }
        }
        // These keys act whether or not the drawer is open.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                toggleLeftDrawer();
                return true;
            case KeyEvent.KEYCODE_DEL:
                getVideoView().swapHandler();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                getVideoView().playPauseHandler(true);
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                getVideoView().nextHandler(true, true);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                getVideoView().prevHandler(true, true);
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                getVideoView().prevHandler(true, false);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                getVideoView().nextHandler(true, false);
                return true;
        }
        // With the drawer open, every remaining key is swallowed.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
            return true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // Menu opens the settings overlay with its highlight on row 0 and the media
                // controls hidden.
                tvMenuOpened = true;
                tvMenuListSelPos = 0;
                getVideoView().toggleMediaControl(false, false, false);
                tvMenuList.setSelection(tvMenuListSelPos);
                tvadapter.notifyDataSetChanged();
                Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
                tvMenuHolder.setAnimation(fadeInAnimation);
                tvMenuHolder.setVisibility(View.VISIBLE);
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_GUIDE:
                openEpg(false);
                return true;
            // With nothing open, Up calls nextHandler and Down prevHandler, the reverse of the
            // mapping used inside the drawer.
            case KeyEvent.KEYCODE_DPAD_UP:
                getVideoView().nextHandler(true, false);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                getVideoView().prevHandler(true, false);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                getVideoView().prevHandler(true, true);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                getVideoView().nextHandler(true, true);
                return true;
        }
        return false;
    }

    /**
     * Hides the settings menu without checking whether it was open.
     */
    void closeTvMenu() {
        tvMenuOpened = false;
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
        tvMenuHolder.setAnimation(fadeOutAnimation);
        tvMenuHolder.setVisibility(View.GONE);
    }

    /**
     * Arms the first sleep countdown when shutdownTimer is positive; shutdownRunnable re-arms it
     * after each firing.
     */
    void setShutdownTimer() {
        if (billConnection.shutdownTimer > 0) {
            if (shutdownHandler == null)
                return;
            shutdownHandler.postDelayed(shutdownRunnable, billConnection.shutdownTimer * 60000);
        }
    }

    /**
     * Hides the sleep dialog and restarts the countdown from the full period; with shutdownTimer 0
     * or less the countdown is stopped.
     */
    private void clearShutdownTimer() {
        raiseShutdownDialog(true);
        shutdownHandler.removeCallbacks(shutdownRunnable);
        if (billConnection.shutdownTimer > 0)
            shutdownHandler.postDelayed(shutdownRunnable, billConnection.shutdownTimer * 60000);
    }

    /**
     * With ishide true, dismisses an existing sleep dialog and cancels its pending pause;
     * otherwise shows the dialog once and arms pauseRunnable. Both cases do nothing while the
     * player is not playing.
     */
    private void raiseShutdownDialog(boolean ishide) {
        if (!getVideoView().getIsPlaying())
            return;
        if (ishide) {
            if (shutdownDialog != null) {
                shutdownDialog.dismiss();
                pauseHandler.removeCallbacks(pauseRunnable);
                shutdownDialog = null;
            }
            return;
        }
        if (shutdownDialog != null)
            return;
        pauseHandler.postDelayed(pauseRunnable, SHUTDOWN_AFTER);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        View viewtitle = inflater.inflate(R.layout.alert_general_title, null);
        View viewmsg = inflater.inflate(R.layout.alert_general, null);
        TextView titletext = (TextView) viewtitle.findViewById(R.id.title);
        TextView msgtext = (TextView) viewmsg.findViewById(R.id.message);
        titletext.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_17);
        msgtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_15);
        titletext.setText(R.string.timerstr);
        msgtext.setText(R.string.tocontinuestr);
        if (billConnection.leftDrawer.activity.fontSize == 1) {
            titletext.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);
            msgtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_24);
        }
        builder.setCustomTitle(viewtitle);
        builder.setView(viewmsg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.окstr1, new OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                shutdowndialog(dialog);
            }
        });
        shutdownDialog = builder.create();
        shutdownDialog.show();
        shutdownDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.color.itemselectedleftlight);
        // Any key pressed on the dialog confirms it, so the user does not need to focus the OK
        // button.
        shutdownDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 android.view.KeyEvent event) {
                shutdowndialog(dialog);
                return false;
            }
        });
    }

    /**
     * Confirms the sleep dialog: restarts the countdown, cancels the pending pause and forgets the
     * dialog so a new one can be shown.
     */
    private void shutdowndialog(DialogInterface dialog) {
        clearShutdownTimer();
        pauseHandler.removeCallbacks(pauseRunnable);
        dialog.dismiss();
        shutdownDialog = null;
    }

    /**
     * Handles a press on a drawer row. Blocked channels show a toast; parent-controlled ones may
     * ask for a PIN; everything else goes to setChannelByDrawer. closeDrawer and doDblClick come
     * from DrawerItemClickListener, or from DPAD_CENTER with both false.
     */
    private void onDrawerPress(int position, boolean closeDrawer, boolean doDblClick) {
        // The range check uses the previous currentChannel before position overwrites it.
        if (billConnection.channelList.size() <= billConnection.currentChannel)
            return;
        billConnection.currentChannel = position;
        if (billConnection.channelList.get(billConnection.currentChannel).blocked) {
            if (channelsMenuOpened)
                closeChannelsMenu();
            Toast.makeText(activity, R.string.kanalnedostupen, Toast.LENGTH_LONG).show();
            try {
                ((ChannsAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
            } catch (Exception e) {
            }
            return;
        }
        if (channelsMenuOpened) {
            closeChannelsMenu();
            // When the channel menu was open, pressing the playing channel again with doDblClick
            // set just closes the drawer.
            if (doDblClick) {
                if (getVideoView().getLastPlayedChannel() == billConnection.currentChannel) {
                    closeLeftDrawer();
                    return;
                }
            }
        }
        // A PIN is needed when the channel is parent-controlled and company is below 2, or when
        // company is 100 or more and the channel has pinsetted. A channel that is already playing
        // is reselected without asking.
        if ((billConnection.channelList.get(billConnection.currentChannel).isParent && (billConnection.mainActivity.company < 2)) ||
                ((billConnection.channelList.get(billConnection.currentChannel).isParent && (billConnection.channelList.get(billConnection.currentChannel).pinsetted))
                        && (billConnection.mainActivity.company >= 100))) {
            if (getVideoView().getLastPlayedChannel() == billConnection.currentChannel) {
                setChannelByDrawer(closeDrawer, doDblClick);
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null)
                return;
            View view = inflater.inflate(R.layout.alert_general_title, null);
            final TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(R.string.koddostupa);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_17);
            builder.setCustomTitle(view);
            final EditText input = new EditText(activity);
            input.setWidth(100);
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_15);
            // Numeric password input, so digits are hidden as they are typed.
            input.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
            if (billConnection.leftDrawer.activity.fontSize == 1) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);
                input.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_24);
            }
            builder.setView(input);
            builder.setCancelable(true);
            // As in raiseAuthDialog, the confirm button gets its handler after show() so a wrong
            // PIN leaves the dialog open for another try.
            builder.setPositiveButton(R.string.profolgit, null);
            builder.setNegativeButton(R.string.cancelstr, new OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            final AlertDialog ad = builder.create();
            ad.setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    Window window = ad.getWindow();
                    if (window == null)
                        return;
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.dimAmount = 0.0f;
                    window.setAttributes(params);
                }
            });
            ad.show();
            Button button = ad.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    checkPin(ad, input, closeDrawer, doDblClick);
                }
            });
            final Button negbutton = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
            input.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus)
                        button.requestFocus();
                }
            });
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    checkPin(ad, input, closeDrawer, doDblClick);
                    return true;
                }
            });
            int buttonsMargin = (int) activity.getResources().getDimension(R.dimen.alertdialog_margin);
            android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) negbutton.getLayoutParams();
            layoutParams.setMarginEnd(buttonsMargin);
            negbutton.setPadding(buttonsMargin, 0, buttonsMargin, 0);
            button.setPadding(buttonsMargin, 0, buttonsMargin, 0);
            input.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        button.requestFocus();
                    } else {
                        negbutton.setBackgroundResource(android.R.color.white);
                        button.setBackgroundResource(android.R.color.white);
                    }
                }
            });
            negbutton.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        negbutton.setBackgroundResource(android.R.color.white);
                        button.setBackgroundResource(R.color.itemselectedleftlight);
                    }
                }
            });
            button.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        button.setBackgroundResource(android.R.color.white);
                        negbutton.setBackgroundResource(R.color.itemselectedleftlight);
                    }
                }
            });
        } else {
            setChannelByDrawer(closeDrawer, doDblClick);
        }
    }

    /**
     * The expected PIN is billConnection.parentpin, or the channel's own pincode when company is
     * 100 or more. Entry is accepted only when it equals that PIN and parentpin is exactly four
     * characters long; otherwise a toast reports the wrong code and the dialog stays open.
     */
    private void checkPin(DialogInterface dialog, EditText input, boolean closeDrawer, boolean doDblClick) {
        String realPin = billConnection.parentpin;
        if (billConnection.mainActivity.company >= 100)
            realPin = billConnection.channelList.get(billConnection.currentChannel).pincode;
        if (realPin.equals(input.getText().toString()) && (billConnection.parentpin.length() == 4)) {
            dialog.cancel();
            setChannelByDrawer(closeDrawer, doDblClick);
        } else {
            Toast.makeText(activity, R.string.kodvvedenneverno, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts playback when the pressed channel differs from the one playing. Pressing the playing
     * channel again opens the channel menu when doDblClick is set, or closes the drawer after 250
     * ms when closeDrawer is false. On a switch with either flag set, the new row fades into its
     * highlight over 250 ms while the old row loses its background, and the drawer closes 250 ms
     * later unless doDblClick.
     */
    private void setChannelByDrawer(boolean closeDrawer, boolean doDblClick) {
        if (getVideoView().getLastPlayedChannel() != billConnection.currentChannel) {
            getVideoView().drawEpgShort(true, billConnection.currentChannel);
            getVideoView().setCurChannel(false, true);
            try {
                ((ChannsAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
            } catch (Exception e) {
            }
        } else {
            if (doDblClick) {
                try {
                    ((ChannsAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
                } catch (Exception e) {
                }
                openChannelsMenu();
                return;
            } else {
                if (!closeDrawer)
                    closeDrawerDelayed(250);
            }
        }
        if (closeDrawer || doDblClick) {
            // getViewByPosition may return a freshly built row that is not on screen, in which
            // case the colour change has no visible effect.
            View oldinnerPanel = ((LinearLayout) getViewByPosition(billConnection.lastchannel, mDrawerList)).getChildAt(1);
            View newinnerPanel = ((LinearLayout) getViewByPosition(billConnection.currentChannel, mDrawerList)).getChildAt(1);
            // The last row of a group uses a different transition drawable; both are treated as
            // TransitionDrawables by the cast below.
            if (billConnection.channelList.get(billConnection.currentChannel).lastGroup)
                newinnerPanel.setBackgroundResource(R.drawable.blacktoblueend);
            else
                newinnerPanel.setBackgroundResource(R.drawable.blacktoblue);
            TransitionDrawable transition = (TransitionDrawable) newinnerPanel.getBackground();
            transition.startTransition(250);
            oldinnerPanel.setBackgroundResource(android.R.color.transparent);
            if (!doDblClick)
                closeDrawerDelayed(250);
        }
        // lastchannel is always updated so the next switch knows which row's highlight to clear.
        billConnection.lastchannel = billConnection.currentChannel;
    }

    /**
     * Closes the drawer and redraws the list after ms milliseconds, letting the highlight
     * transition finish first.
     */
    private void closeDrawerDelayed(final int ms) {
        new android.os.Handler().postDelayed(new Runnable() {
            public void run() {
                closeLeftDrawer();
                try {
                    ((ChannsAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        }, ms);
    }

    /**
     * Returns the visible child for a position, or asks the adapter to build a new detached view
     * when the position is off screen. With first visible 5 and 8 children, positions 5 to 12 are
     * on screen.
     */
    private View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (pos < firstListItemPosition || pos > lastListItemPosition)
            return listView.getAdapter().getView(pos, null, listView);
        else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Shows message with no follow-up action, so OK exits the app.
     */
    void showAlertDialog(String message) {
        showAlertDialog(message, "", "");
    }

    /**
     * Non-cancellable error dialog. When action is "2" or "3", OK reopens the password dialog with
     * mactorem; any other action dismisses and exits the app.
     */
    void showAlertDialog(String message, final String action, final String mactorem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        View viewtitle = inflater.inflate(R.layout.alert_general_title, null);
        View viewmsg = inflater.inflate(R.layout.alert_general, null);
        TextView titletext = (TextView) viewtitle.findViewById(R.id.title);
        TextView msgtext = (TextView) viewmsg.findViewById(R.id.message);
        titletext.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_17);
        msgtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_15);
        titletext.setText(R.string.alertstring);
        msgtext.setText(message);
        if (billConnection.leftDrawer.activity.fontSize == 1) {
            titletext.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);
            msgtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_24);
        }
        builder.setCustomTitle(viewtitle);
        builder.setView(viewmsg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.окstr1, new OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                if (!action.isEmpty()) {
                    if (action.equals("2") || action.equals("3")) {
                        raiseAuthDialog(mactorem);
                        return;
                    }
                }
                dialog.dismiss();
                closeApp();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.color.itemselectedleftlight);
    }

    /**
     * Offers an update from currentvers to newvers. OK starts UpdateApkTask in phase 1 unless one
     * is running; phase 1 fetches the download address and, on success, chains phase 2, which
     * downloads and installs.
     */
    void showUpdateDialog(String currentvers, String newvers) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        View viewtitle = inflater.inflate(R.layout.alert_general_title, null);
        View viewmsg = inflater.inflate(R.layout.alert_general, null);
        TextView titletext = (TextView) viewtitle.findViewById(R.id.title);
        TextView msgtext = (TextView) viewmsg.findViewById(R.id.message);
        titletext.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_17);
        msgtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_15);
        titletext.setText(R.string.alertstring);
        msgtext.setText(activity.getString(R.string.newversionstr) + "\n" + activity.getString(R.string.currentverstr) + " " + currentvers + "\n" +
                activity.getString(R.string.actualver) + " " + newvers + "\n" +
                activity.getString(R.string.updatestr));
        if (activity.fontSize == 1) {
            titletext.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);
            msgtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_24);
        }
        builder.setCustomTitle(viewtitle);
        builder.setView(viewmsg);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.окstr1, new OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (updateApkTask != null)
                    return;
                updateApkTask = new UpdateApkTask(activity.leftDrawer);
                Integer[] params = {1};
                updateApkTask.execute(params);
            }
        });
        builder.setNegativeButton(R.string.cancelstr, new OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.requestFocus();
    }

    /**
     * Stops the guide refresh and favourite save timers, then saves favourites and tracks at once
     * so nothing is lost while paused.
     */
    void onPauseListener() {
        if (refreshEpgTimer != null)
            refreshEpgTimer.cancel();
        if (saveFavTimer != null)
            saveFavTimer.cancel();
        billConnection.saveFavs();
        billConnection.saveTracks();
    }

    /**
     * Restarts the guide refresh every 60 s, first run after 60 s, and the five-minute favourite
     * saver.
     */
    void onResumeListener() {
        if (refreshEpgTimer != null)
            refreshEpgTimer.cancel();
        refreshEpgTimer = new Timer();
        RefreshEpgTimerTask refreshEpgTimerTask = new RefreshEpgTimerTask();
        refreshEpgTimer.schedule(refreshEpgTimerTask, 60000, 60000);
        startSaveFav();
    }

    void startSaveFav() {
        if (saveFavTimer != null)
            saveFavTimer.cancel();
        saveFavTimer = new Timer();
        saveFavTimer.schedule(new SaveFavTask(), 300000, 300000);
    }

    /**
     * Returns the Exoplayer in mode 2 and the StretchVideoView otherwise; the unchecked cast lets
     * callers use the result as whichever VideoVievInterface type they need.
     */
    private <T extends VideoVievInterface> T getVideoView() {
        if (activity.opermode == 2)
            return (T) videoView;
        return (T) videoViewMCast;
    }

    /**
     * Stores the downloaded installer's path under delfile so removeFileSheduler deletes it on the
     * next start.
     */
    private void saveToRemFile(String delfile) {
        SharedPreferences.Editor editor = activity.settings.edit();
        editor.putString("delfile", String.valueOf(delfile));
        editor.apply();
    }

    /**
     * Deletes the file recorded under delfile, if any, and clears the key; an absent or empty
     * value means there is nothing to remove.
     */
    private void removeFileSheduler() {
        String delfile = null;
        delfile = activity.settings.getString("delfile", delfile);
        if (delfile == null)
            return;
        if (delfile.isEmpty())
            return;
        File file = new File(delfile);
        file.delete();
        SharedPreferences.Editor editor = activity.settings.edit();
        editor.putString("delfile", String.valueOf(""));
        editor.apply();
    }

    /**
     * Phones pass closeDrawer true so a tap switches and closes; STB passes doDblClick true so
     * pressing the playing channel opens its menu.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            onDrawerPress(position, !activity.isStb, activity.isStb);
        }
    }

    /**
     * Runs on the Timer's thread every 300000 ms (five minutes), first run after the same delay.
     */
    class SaveFavTask extends TimerTask {
        public void run() {
            billConnection.saveFavs();
        }
    }

    /**
     * Every minute, finds channels whose current programme has ended and refreshes their guide
     * data.
     */
    class RefreshEpgTimerTask extends TimerTask {
        public void run() {
            if (billConnection.channelList.size() <= billConnection.currentChannel)
                return;
            // Converts phone time in seconds to server time: with phone now 1000, ettTimeByPhone
            // 990 and ettTimeByServer 5000, now is 5010.
            long now = System.currentTimeMillis() / 1000L - billConnection.ettTimeByPhone + billConnection.ettTimeByServer;
            String channels = "";
            // Iterates over a copy so changes to channelList during the loop cannot disturb it.
            for (TChannelList curchannel : new ArrayList<>(billConnection.channelList)) {
                // A channel counts as expired when epgStart is not the text "null" and epgEnd, in
                // seconds, is before now. The current channel reloads its full guide directly; the
                // others are joined into an id list such as "12,45" and flagged epgToRefresh.
                if (!curchannel.epgStart.equals("null") && (Long.valueOf(curchannel.epgEnd) < now)) {
                    if (curchannel.channelId == billConnection.channelList.get(billConnection.currentChannel).channelId) {
                        curchannel.loadFullEpg();
                        continue;
                    }
                    if (!channels.equals(""))
                        channels = channels + ",";
                    channels = channels + curchannel.channelId;
                    curchannel.epgToRefresh = true;
                }
            }
            if (!channels.equals("")) {
                // Only one refresh request runs at a time; while one is pending, this minute's
                // expired channels are skipped.
                if (epgRefreshTask != null)
                    return;
                epgRefreshTask = new EpgRefreshTask(activity.leftDrawer);
                String[] params = {channels};
                epgRefreshTask.execute(params);
            }
        }
    }

    /**
     * Two-phase update. Phase 1 asks billConnection for the update address and returns its result
     * code in ret[0]. Phase 2 downloads the package, launches the system installer, records the
     * file for later deletion and closes the app.
     */
    public static class UpdateApkTask extends AsyncTask<Integer, Void, Integer[]> {

        TLeftDrawer drawer = null;

        UpdateApkTask(TLeftDrawer leftDrawer) {
            drawer = leftDrawer;
        }

        @Override
        protected Integer[] doInBackground(Integer... type1) {
            // ret[0] is the result code (0 success) and ret[1] the phase that produced it; phase 1
            // leaves ret[1] at 1, any other path sets it to 2.
            Integer[] ret = {1, 1};
            if (drawer == null)
                return ret;
            if (type1[0] == 1) {
                ret[0] = drawer.billConnection.getupdateurl();
                return ret;
            } else if (type1[0] == 2) {
                ret[1] = 2;
                try {
                    String cacheDir = null;
                    // Uses the external cache when storage is mounted or not removable, else the
                    // internal cache; a missing external cache directory ends the phase with
                    // ret[0] still 1.
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                            !Environment.isExternalStorageRemovable()) {
                        File externalCacheDir = drawer.activity.getExternalCacheDir();
                        if (externalCacheDir != null)
                            cacheDir = externalCacheDir.getPath();
                    } else {
                        cacheDir = drawer.activity.getCacheDir().getPath();
                    }
                    if (cacheDir == null)
                        return ret;
                    String rootDir = cacheDir + "/";
                    // A random number names the file, e.g. "123456789.apk", and any file with that
                    // name is deleted first.
                    String fName = String.valueOf(new Random().nextInt(2000000000)) + ".apk";
                    File f1 = new File(rootDir + fName);
                    f1.delete();
                    URL url = new URL(drawer.billConnection.updateurl);
                    File file = new File(rootDir, fName);
                    HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
                    c.setRequestMethod("GET");
                    c.connect();
                    FileOutputStream fos = new FileOutputStream(file);
                    InputStream is = c.getInputStream();
                    byte[] buffer = new byte[1024];
                    int len1;
                    while ((len1 = is.read(buffer)) != -1)
                        fos.write(buffer, 0, len1);
                    fos.flush();
                    fos.close();
                    is.close();
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    Uri uri;
                    // Below API 24 a file URI is passed; from 24 on a FileProvider URI with a read
                    // grant, since the installer cannot open another app's file URI there.
                    if (Build.VERSION.SDK_INT < 24)
                        uri = Uri.parse("file://" + rootDir + fName);
                    else {
                        uri = FileProvider.getUriForFile(drawer.activity, "ua.cyvetra.sweet.maxnet_ott.provider", new File(rootDir + fName));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    drawer.activity.startActivity(intent);
                    drawer.saveToRemFile(rootDir + fName);
                    drawer.closeApp();
                    ret[0] = 0;
                    return ret;
                } catch (Exception e) {
                    return ret;
                }
            }
            ret[1] = 2;
            return ret;
        }

        @Override
        protected void onPostExecute(final Integer[] success) {
            if (drawer == null)
                return;
            drawer.updateApkTask = null;
            if (success[0] == 0) {
                if ((success[1] == 1) && (!drawer.billConnection.updateurl.isEmpty())) {
                    drawer.updateApkTask = new UpdateApkTask(drawer);
                    Integer[] params = {2};
                    drawer.updateApkTask.execute(params);
                }
            } else {
                drawer.billConnection.raiseError(drawer.activity, success[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if (drawer == null)
                return;
            drawer.updateApkTask = null;
        }
    }

    /**
     * Fetches current guide data for the comma-separated channel ids built by RefreshEpgTimerTask.
     */
    public static class EpgRefreshTask extends AsyncTask<String, Void, Integer> {

        TLeftDrawer drawer = null;

        EpgRefreshTask(TLeftDrawer leftDrawer) {
            drawer = leftDrawer;
        }

        @Override
        protected Integer doInBackground(String... channels) {
            if (drawer == null)
                return 1;
            return drawer.billConnection.getcurepg(channels[0], 0L);
        }

        @Override
        protected void onPostExecute(final Integer success) {
            if (drawer == null)
                return;
            drawer.epgRefreshTask = null;
            if (success == 0) {
                if ((drawer.mDrawerLayout.videoView != null) || (drawer.videoViewMCast != null)) {
                    if (drawer.billConnection.channelList.get(drawer.billConnection.currentChannel).epgToRefresh) {
                        if (drawer.activity.opermode == 2)
                            drawer.videoView.drawtopbar(true);
                        else
                            drawer.videoViewMCast.drawtopbar(true);
                    }
                    for (TChannelList curchannel : new ArrayList<>(drawer.billConnection.channelList))
                        curchannel.epgToRefresh = false;
                    try {
                        ((ChannsAdapter) drawer.mDrawerList.getAdapter()).notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                }
            } else {
                drawer.billConnection.raiseError(drawer.activity, success);
            }
        }

        @Override
        protected void onCancelled() {
            if (drawer == null)
                return;
            drawer.epgRefreshTask = null;
        }
    }

    /**
     * Loads account data in the background and, on success, sizes the info panel like the manual
     * (half width, full height) and fills the user fields and device table.
     */
    public static class LoadInfoTask extends AsyncTask<Void, Void, Integer> {

        TLeftDrawer drawer = null;

        LoadInfoTask(TLeftDrawer leftDrawer) {
            drawer = leftDrawer;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (drawer == null)
                return 1;
            return drawer.billConnection.getAccountInfo();
        }

        @Override
        protected void onPostExecute(final Integer success) {
            if (drawer == null)
                return;
            // Clearing the slot lets openInfo start a new load later; a failed load leaves the
            // panel hidden.
            drawer.loadInfoTask = null;
            if (success == 0) {
                LayoutParams paramsl = (LayoutParams) drawer.infoMenuLayout.getLayoutParams();
                Display display = drawer.activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                paramsl.width = size.x / 2;
                if (drawer.activity.fontSize == 1)
                    paramsl.width = (int) (paramsl.width * TBillConnection.fontscale);
                paramsl.height = size.y;
                drawer.infoMenuLayout.setLayoutParams(paramsl);
                drawer.tvMenuHolder.setVisibility(View.GONE);
                TextView iduser = (TextView) drawer.activity.findViewById(R.id.iduser);
                iduser.setTextSize(TypedValue.COMPLEX_UNIT_PX, drawer.activity.fontsize_20);
                TextView fiouser = (TextView) drawer.activity.findViewById(R.id.fiouser);
                fiouser.setTextSize(TypedValue.COMPLEX_UNIT_PX, drawer.activity.fontsize_20);
                TextView balansuser = (TextView) drawer.activity.findViewById(R.id.balansuser);
                balansuser.setTextSize(TypedValue.COMPLEX_UNIT_PX, drawer.activity.fontsize_20);
                iduser.setText(drawer.billConnection.id_user);
                fiouser.setText(drawer.billConnection.fio);
                balansuser.setText(drawer.billConnection.balans);
                TableLayout accountTable = (TableLayout) drawer.activity.findViewById(R.id.accounttable);
                // The table is rebuilt from scratch each time, with a header row followed by one
                // row per device in stbList.
                accountTable.removeAllViews();
                int padding = (int) (drawer.activity.getResources().getDimension(R.dimen.table_padding_size));
                int fontsize = (int) (drawer.activity.getResources().getDimension(R.dimen.fontsize_15));
                // Zero width with weight 0.25 in each cell splits every row into four equal
                // columns; the same params object is shared by all cells.
                TableRow.LayoutParams params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, (float) 0.25);
                TableRow rowHead = new TableRow(accountTable.getContext());
                rowHead.setBackgroundResource(R.drawable.tabledevshr);
                TextViewPlus headName1 = new TextViewPlus(rowHead.getContext());
                headName1.setPadding(padding, 0, padding, 0);
                headName1.setLayoutParams(params);
                headName1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
                headName1.setText(drawer.activity.getString(R.string.typestr));
                TextViewPlus headName2 = new TextViewPlus(rowHead.getContext());
                headName2.setPadding(padding, 0, padding, 0);
                headName2.setLayoutParams(params);
                headName2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
                headName2.setText(drawer.activity.getString(R.string.devstr));
                TextViewPlus headName3 = new TextViewPlus(rowHead.getContext());
                headName3.setPadding(padding, 0, padding, 0);
                headName3.setLayoutParams(params);
                headName3.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
                headName3.setText(drawer.activity.getString(R.string.ipstr));
                TextViewPlus headName4 = new TextViewPlus(rowHead.getContext());
                headName4.setPadding(padding, 0, padding, 0);
                headName4.setLayoutParams(params);
                headName4.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
                headName4.setText(drawer.activity.getString(R.string.macstr));
                rowHead.addView(headName1);
                rowHead.addView(headName2);
                rowHead.addView(headName3);
                rowHead.addView(headName4);
                accountTable.addView(rowHead);
                int stbCount = drawer.billConnection.stbList.size();
                for (int i = 0; i < stbCount; i++) {
                    TStbList curStb = drawer.billConnection.stbList.get(i);
                    TableRow row = new TableRow(accountTable.getContext());
                    TextViewPlus name1 = new TextViewPlus(row.getContext());
                    name1.setPadding(padding, 0, padding, 0);
                    name1.setLayoutParams(params);
                    name1.setText(curStb.devType);
                    TextViewPlus name2 = new TextViewPlus(row.getContext());
                    name2.setPadding(padding, 0, padding, 0);
                    name2.setLayoutParams(params);
                    name2.setText(curStb.devName);
                    TextViewPlus name3 = new TextViewPlus(row.getContext());
                    name3.setPadding(padding, 0, padding, 0);
                    name3.setLayoutParams(params);
                    name3.setText(curStb.devIp);
                    TextViewPlus name4 = new TextViewPlus(row.getContext());
                    name4.setPadding(padding, 0, padding, 0);
                    name4.setLayoutParams(params);
                    name4.setText(curStb.devMac);
                    row.addView(name1);
                    row.addView(name2);
                    row.addView(name3);
                    row.addView(name4);
                    accountTable.addView(row);
                }
                Animation fadeInAnimation = AnimationUtils.loadAnimation(drawer.activity, android.R.anim.fade_in);
                drawer.infoMenuLayout.setAnimation(fadeInAnimation);
                drawer.infoMenuLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onCancelled() {
            if (drawer == null)
                return;
            drawer.loadInfoTask = null;
        }
    }
}
