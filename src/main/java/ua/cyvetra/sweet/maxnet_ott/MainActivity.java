/*
 * Starts the TV client: it reads saved settings, decides whether the device is a set-top box or a
 * phone, sizes fonts and menus, builds either an Exoplayer or a StretchVideoView player next to a
 * TLeftDrawer, and then loads the channel list through the shared TBillConnection. The counter
 * norefreshchannels holds back that first load. Each pending dialog or auth step adds one, and the
 * agreement dialog and a successful AuthTask each subtract one and call loadChannels once it
 * reaches zero or below. The two static AsyncTasks hold the activity only weakly and null out
 * their field on it when they finish, so the next call can start. Lifecycle callbacks go to
 * whichever player exists, and the current channel and mode are saved on pause.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class MainActivity extends Activity {



    /**
     * Application object, cast to CustomApp; it supplies the user agent and the bill connection,
     * and its Release is called before the activity finishes on a declined dialog.
     */
    CustomApp customApp;
    /**
     * Taken from CustomApp in onCreate, which also sets its mainActivity back-reference before any
     * setting touches it.
     */
    private TBillConnection billConnection;


    public SimpleExoPlayer exoplayer;
    public TLeftDrawer leftDrawer=null;
    public StretchVideoView videoView = null;
    public boolean firstStart=true;
    /**
     * Locale index used by setlocale: 1 and 2 pick the two named languages and 0 picks the empty
     * language tag.
     */
    public int currentLocale=0;
    /**
     * Read from "operMode": 0, 1 or 2. Phones are forced to 2. Value 2 builds the Exoplayer path
     * and any other value builds the StretchVideoView path, and 0 on a box also opens the mode
     * prompt.
     */
    public int opermode=0;
    /**
     * When 1, the dialogs use fontsize_26 and fontsize_24 instead of fontsize_17 and fontsize_15.
     */
    public int fontSize=0;
    public int autoStart=0;
    public int udpProxyUsed=0;
    /**
     * Level 0, 1 or 2, passed to settransparency; any unknown stored value falls back to 1.
     */
    public int transparency=1;
    public int showBlockedChannels=1;
    /**
     * Chosen from the build's application id: 1, 2, 100 or 0 by default. Only code 2 changes
     * behaviour here, by running AuthTask before the channel list loads.
     */
    public int company=0;
    public int id_user = 1;
    /**
     * Parsed from the "refreshdate" string; an unparsable value gives 0.
     */
    public long dateToRefreshImages=0;


    public View toolbarheader;
    public String userAgent;
    public String udpProxyUrl="";
    public String formatuserid="";

    /**
     * Non-null while a channel load runs. loadChannels refuses to start another, and the task
     * clears this field when it ends or is cancelled.
     */
    private ChannelListTask channelListTask = null;
    /**
     * Non-null while an auth request runs; onCreate will not start a second one while it is set.
     */
    AuthTask authTask = null;

    /**
     * True on a set-top box. Set from the UI mode type or the saved "isstb" value, and it chooses
     * between resource fonts and fonts scaled to the screen.
     */
    boolean isStb = false;
    public Exoplayer player=null;

    /**
     * Number of start-up steps still blocking the first loadChannels call. Steps raise it; the
     * agreement dialog and AuthTask status "0" lower it.
     */
    private int  norefreshchannels=0;


    /**
     * Private preferences store; every value in it is saved and read back as a string.
     */
    SharedPreferences settings = null;

    /**
     * Text sizes in pixels. On phones they come from dimension resources and on boxes they are
     * scaled to the screen's longer side.
     */
    int fontsize_32;
    int fontsize_28;
    int fontsize_26;
    int fontsize_24;
    int fontsize_22;
    int fontsize_20;
    int fontsize_17;
    int fontsize_15;
    int fontsize_14;
    int fontsize_12;

    /**
     * Menu widths in pixels, sized the same way as the fonts.
     */
    int menu_width_tv;
    int menu_width_tv_big;
    int menu_width_smalltv;
    int left_drawer_width;

    /**
     * Holds the last device-type picker that raisedialogstb showed.
     */
    AlertDialog selDevDialog = null;

    /**
     * Builds the whole screen. Settings are read first, then the layout is inflated, the device
     * type decides sizes and the player, and finally the gating dialogs and the auth or load
     * request run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);



                // The bill connection is wired back to this activity before any saved channel is
                // applied to it.
                customApp = (CustomApp) getApplicationContext();
                userAgent = customApp.userAgent;
                billConnection = customApp.getBillConnection();
                billConnection.mainActivity = this;

                String thePackageName = BuildConfig.APPLICATION_ID;
                // Maps the build's application id to a company code; any id not listed gives 0.
                switch (thePackageName) {
                    case "ua.cyvetra.sweet.format_ott" :
                        company = 1;
                        break;
                    case "ua.cyvetra.sweet.columbus" :
                        company = 2;
                        break;
                    case "ua.cyvetra.sweet.romsat" :
                        company = 100;
                        break;
                    default://"ua.cyvetra.sweet.maxnet_ott"
                        company = 0;
                }

                settings = getSharedPreferences("Maxnet_ott", MODE_PRIVATE);

                // A missing key leaves the default 0, and a value that will not parse as a long
                // also yields 0.
                String tmp = settings.getString("refreshdate", null);
                if(tmp!=null) {
                    try{
                        dateToRefreshImages = Long.valueOf(tmp);
                    }catch (Exception ex){
                        dateToRefreshImages = 0;
                    }

                }

                // A saved locale is applied before setContentView so the layout inflates with that
                // language's resources. Without a saved value the index is only derived from the
                // system locale and nothing is changed.
                tmp = settings.getString("curLocale", null);
                if(tmp!=null) {
                    switch (tmp) {
                        case "1":
                            currentLocale = 1;
                            break;
                        case "2":
                            currentLocale = 2;
                            break;
                        default:
                            currentLocale = 0;
                            break;
                    }
                    setlocale(currentLocale);
                }else{
                    currentLocale = getCurrentLocale();
                }



                setContentView(R.layout.activity_main);

                // Each flag below moves off its default only on its exact string; any other stored
                // value keeps the default.
                tmp = settings.getString("autoStart", null);
                if(tmp!=null) {
                    if(tmp.equals("1"))autoStart = 1;
                }

                tmp = settings.getString("showBlockedChannels", null);
                if(tmp!=null) {
                    if(tmp.equals("0"))showBlockedChannels = 0;
                }

                tmp = settings.getString("transparency", null);
                if(tmp!=null) {
                    switch (tmp) {
                        case "0":
                            transparency=0;
                            break;
                        case "1":
                            transparency = 1;
                            break;
                        case "2":
                            transparency = 2;
                            break;
                        default:
                            transparency = 1;
                            break;
                    }
                }

                tmp = settings.getString("udpProxyUsed", null);
                if(tmp!=null) {
                    if(tmp.equals("1"))udpProxyUsed = 1;
                }

                tmp = settings.getString("udpProxyUrl", null);
                if(tmp!=null) {
                    udpProxyUrl = tmp;
                }


                tmp = settings.getString("fontSize", null);
                if(tmp!=null) {
                    if(tmp.equals("1"))fontSize = 1;
                }

                tmp = settings.getString("notFirstStart", null);
                if(tmp!=null) {
                    if(tmp.equals("1"))firstStart = false;
                }


                // "1" and "2" are taken as they are; anything else keeps mode 0.
                tmp = settings.getString("operMode", null);
                if(tmp!=null) {
                    if(tmp.equals("1"))opermode = 1;
                    else if(tmp.equals("2"))opermode = 2;
                }

                // An empty string is skipped. A negative index is clamped to 0, and lastchannel is
                // synced so both start on the same channel.
                tmp = settings.getString("curChannel", null);
                if(tmp!=null) {
                    if(tmp.length()>0) {
                        billConnection.currentChannel = Integer.valueOf(tmp);
                        if(billConnection.currentChannel<0)billConnection.currentChannel=0;
                        billConnection.lastchannel=billConnection.currentChannel;
                        billConnection.checkChannelIsNoParent(true);
                    }
                }


                toolbarheader=findViewById(R.id.toolbarheader);

                // Only the UI mode type bits are kept, so TV hardware is always treated as a box,
                // whatever "isstb" says.
                int screenLayout = getResources().getConfiguration().uiMode;
                screenLayout &= Configuration.UI_MODE_TYPE_MASK;
                if (screenLayout == Configuration.UI_MODE_TYPE_TELEVISION) isStb = true;
                norefreshchannels=0;
                // Phones consult the saved "isstb". "2" treats the device as a box. "0" or a
                // missing key shows the device picker, adds a blocker, and clears firstStart so
                // the agreement dialog is not shown as well. "1" stays a phone.
                if (!isStb) {
                    // У нас телефон или планшет
                    tmp = settings.getString("isstb", null);
                    if (tmp != null) {
                        // Смартфон или ТВ приставка?
                        if (tmp.equals("2")) isStb = true;
                        else if(tmp.equals("0")){
                            firstStart=false;
                            norefreshchannels++;//Предлож. ввода кода и спис. телеканалов об€зательно!
                            raisedialogstb();
                        }
                    }else{
                        firstStart=false;
                        norefreshchannels++;//Предлож. ввода кода и спис. телеканалов об€зательно!
                        raisedialogstb();
                    }
                }

                // Phones always use mode 2, the Exoplayer path, whatever was saved. Their sizes
                // come from resources, except menu_width_tv_big, which is a fixed 750 px.
                if (!isStb){
                    opermode = 2;
                    //Все шрифты
                    fontsize_22 = (int) getResources().getDimension(R.dimen.fontsize_22);
                    fontsize_32 = (int) getResources().getDimension(R.dimen.fontsize_32);
                    fontsize_28 = (int) getResources().getDimension(R.dimen.fontsize_28);
                    fontsize_15 = (int) getResources().getDimension(R.dimen.fontsize_15);
                    fontsize_17 = (int) getResources().getDimension(R.dimen.fontsize_17);
                    fontsize_14 = (int) getResources().getDimension(R.dimen.fontsize_14);
                    fontsize_12 = (int) getResources().getDimension(R.dimen.fontsize_12);
                    fontsize_20 = (int) getResources().getDimension(R.dimen.fontsize_20);
                    fontsize_26 = (int) getResources().getDimension(R.dimen.fontsize_26);
                    fontsize_24 = (int) getResources().getDimension(R.dimen.fontsize_24);

                    menu_width_tv = (int) getResources().getDimension(R.dimen.menu_width_tv);
                    menu_width_smalltv = (int) getResources().getDimension(R.dimen.menu_width_smalltv);
                    left_drawer_width = (int) getResources().getDimension(R.dimen.left_drawer_width);
                    menu_width_tv_big = 750;

                }else{//Рассчитываем шрифты согласно разрешени€ экрана телевизора
                    //разрешение экрана
                    Display display = this.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int screenw = size.x;
                    int screenh = size.y;
                    // Each size is a fixed fraction of the longer side. For a 1920x1080 screen,
                    // maxside = 1920, so fontsize_32 = 48, fontsize_22 = (int)33.0048 = 33 and
                    // menu_width_tv = (int)518.4 = 518.
                    double maxside = Math.max(screenw, screenh);
                    //зависимость Ўирина канала в меню телевизора от ширины экрана
                    //все шрифты
                    fontsize_22 = (int)(0.01719 * maxside);
                    fontsize_32 = (int)(0.025 * maxside);
                    fontsize_28 = (int)(0.02188 * maxside);
                    fontsize_15 = (int)(0.01172 * maxside);
                    fontsize_17 = (int)(0.01328 * maxside);
                    fontsize_14 = (int)(0.01094 * maxside);
                    fontsize_12 = (int)(0.00938 * maxside);
                    fontsize_20 = (int)(0.01563 * maxside);
                    fontsize_26 = (int)(0.02031 * maxside);
                    fontsize_24 = (int)(0.01875 * maxside);

                    menu_width_tv = (int)(0.27 * maxside);
                    menu_width_smalltv = (int)(0.25781 * maxside);
                    left_drawer_width = (int)(0.23438 * maxside);
                    menu_width_tv_big = (int)(maxside * 0.33);
                }

                // Mode 2 creates the Exoplayer and hands it to the drawer's layout. Other modes
                // take the StretchVideoView from the layout, make it visible and register it as
                // videoViewMCast on both the bill connection and the drawer layout.
                if(opermode==2){

                    player = new Exoplayer(this,billConnection);
                    leftDrawer = new TLeftDrawer(this);
                    leftDrawer.mDrawerLayout.videoView = player;
                    // The current configuration is passed on once at creation; later changes
                    // arrive through onConfigurationChanged.
                    player.orientationChange(getResources().getConfiguration());
                }else{
                    RelativeLayout videocabvas=(RelativeLayout) findViewById(R.id.videocabvas);
                    videoView = (StretchVideoView) findViewById(R.id.videoView);
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setParentActivity(videocabvas, this,billConnection);
                    leftDrawer = new TLeftDrawer(this);
                    billConnection.videoViewMCast = videoView;
                    leftDrawer.mDrawerLayout.videoViewMCast = videoView;
                    videoView.orientationChange(getResources().getConfiguration());
                }


                // A box with no chosen mode asks the drawer to prompt for one and blocks the
                // channel load meanwhile.
                if((opermode == 0)&&(isStb)){
                    //предложить выбрать режим работы
                    norefreshchannels++;//Предлож. ввода кода и спис. телеканалов об€зательно!
                    leftDrawer.raisedialog();
                }



                // For company 2 the load waits on authentication: a blocker is added, and AuthTask
                // step "1" lowers it only when the server answers "0".
                if(company==2){
                    norefreshchannels++;
                    if (authTask != null) {
                        return;
                    }
                    authTask = new AuthTask(MainActivity.this);
                    authTask.execute("1");
                }


                // The agreement dialog cannot be cancelled. Accepting persists "notFirstStart" and
                // lowers the counter, loading channels once nothing else blocks. Declining
                // releases the application object and finishes the activity.
                if(firstStart){
                    norefreshchannels++;
                    //предлагаем соглашение
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(R.string.soglashenie);
                    alertDialogBuilder.setMessage(R.string.servispred);


                    alertDialogBuilder.setCancelable(false);

                    alertDialogBuilder.setPositiveButton(R.string.profolgit,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.dismiss();
                            firstStart=false;

                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("notFirstStart", "1");
                            editor.apply();

                            norefreshchannels--;
                            if((norefreshchannels<=0)){
                                loadChannels();
                            }


                        }
                    });

                    alertDialogBuilder.setNegativeButton(R.string.cancelstr,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {

                            CustomApp customApp = (CustomApp)getApplicationContext();
                            try{
                                customApp.Release();
                            }catch (Exception exOnStop){

                            }

                            MainActivity.this.finish();
                            dialog.dismiss();

                       }
                    });


                    alertDialogBuilder.create().show();
                }else{
                    // Company 2 never loads here, because its AuthTask success path calls
                    // loadChannels.
                    if((company!=2)&&(norefreshchannels<=0)){
                        loadChannels();
                    }

                }

                // This runs after leftDrawer and the player views exist, because settransparency
                // changes their alpha. It has no effect on phones.
                settransparency(transparency);
    }

    /**
     * Device-type picker with two items, box at index 0 (preselected) and phone at index 1.
     * Picking phone saves "1" and relaunches. Picking box opens a confirmation and leaves this
     * dialog open. Cancel and the back key release the application object and finish.
     */
    private void raisedialogstb() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater mInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null)return;

        View layout = mInflater.inflate(R.layout.alert_general_title, null);
        final TextView tv = (TextView) layout.findViewById(R.id.title);
        tv.setText(R.string.vibtipustrstr);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize_17);
        if (fontSize == 1) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize_26);
        alertDialogBuilder.setCustomTitle(layout);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setSingleChoiceItems(
                new CharSequence[]{getString(R.string.tvpristavkastr), getString(R.string.phoneplstr)},
                0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Index 1 is the phone item; saving and relaunching lets onCreate rerun
                        // with the new "isstb" value.
                        if(which==1){//Выбрали смартфон или планшет
                            saveIsStb(1);
                            dialog.dismiss();
                            restartMainActivity();
                            return;
                        }
                        //Спросим подтверждение
                        raisedialogstbconfirm();
                    }
                });


        final AlertDialog alertDialog = alertDialogBuilder.create();

        // Turns off the background dim so the screen behind the dialog keeps its brightness.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Window window = alertDialog.getWindow();
                if (window == null) return;
                WindowManager.LayoutParams lp = window.getAttributes();
                //dimAmount is the level of the background dim.
                lp.dimAmount = 0.0f;
                window.setAttributes(lp);
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CustomApp customApp = (CustomApp)getApplicationContext();
                try{
                    customApp.Release();
                }catch (Exception exOnStop){

                }
                MainActivity.this.finish();
            }
        });

        // Only key-down events are handled. The listener returns false, so the key still goes on
        // to the dialog's own handling.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if(event.getAction()== KeyEvent.ACTION_DOWN) {

                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        arg0.dismiss();
                        CustomApp customApp = (CustomApp)getApplicationContext();
                        try{
                            customApp.Release();
                        }catch (Exception exOnStop){

                        }
                        MainActivity.this.finish();

                    }
                }
                return false;
            }
        });


        alertDialog.show();

        // The selector colour is set on the dialog's list after show, and the dialog is kept in
        // selDevDialog.
        final ListView listView = alertDialog.getListView();
        listView.setSelector(R.color.itemselectedleftlight);
        selDevDialog = alertDialog;

    }

    /**
     * Confirmation for the box choice. It has no buttons, so only the DPAD_CENTER key confirms,
     * saving "2" and relaunching. Back or cancel just closes this dialog, leaving the device
     * picker under it open.
     */
    private void raisedialogstbconfirm() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater mInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null)return;

        View layout = mInflater.inflate(R.layout.alert_general_title, null);
        View layout2 = mInflater.inflate(R.layout.alert_general, null);
        final TextView tv = (TextView) layout.findViewById(R.id.title);

        final TextView tv2 = (TextView) layout2.findViewById(R.id.message);

        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize_17);
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize_15);

        tv2.setText(R.string.tonfirmstr);
        tv.setText(R.string.confirmation);

        if (fontSize == 1){
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize_26);
            tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize_24);
        }

        alertDialogBuilder.setCustomTitle(layout);
        alertDialogBuilder.setView(layout2);
        alertDialogBuilder.setCancelable(false);


        final AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Window window = alertDialog.getWindow();
                if (window == null) return;
                WindowManager.LayoutParams lp = window.getAttributes();
                //dimAmount is the level of the background dim.
                lp.dimAmount = 0.0f;
                window.setAttributes(lp);
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER){

                        saveIsStb(2);
                        arg0.dismiss();
                        restartMainActivity();

                    }else if (keyCode == KeyEvent.KEYCODE_BACK){
                        arg0.dismiss();

                    }

                }
                return false;
            }
        });



        alertDialog.show();

    }

    /**
     * Stores 1 for phone and 2 for box as a string. onCreate reads a missing key or "0" as not yet
     * chosen.
     */
    private void saveIsStb(int val_isstb) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("isstb", String.valueOf(val_isstb));
        editor.apply();
    }

    /**
     * Maps the default locale to the locale index used by setlocale: country UA gives 1, the
     * English language 2, anything else 0.
     */
    private int getCurrentLocale() {

        // The language check runs after the country read, so English overrides the country. For
        // example, language "en" with country "UA" returns 2, not 1.
        int returnval = 0;
        String curr=Locale.getDefault().getCountry();
        if (Locale.getDefault().getLanguage().equals("en")) curr = "en";
        switch (curr.toLowerCase()) {
            case "ua":
                returnval = 1;
                break;
            case "en":
                returnval = 2;
                break;

        }
        return returnval;
    }

    /**
     * Every key-down goes to the drawer, and its result is returned as whether the key was
     * handled. Key-ups, and any key while the drawer is null, return false without calling super,
     * so the activity's default key handling never runs.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {


            if (leftDrawer != null) {
                return leftDrawer.onButtonDown(event.getKeyCode());
            }
        }
        return false;


    }


    /**
     * Applies a transparency level to the drawer and player overlays, on boxes only. Level 0 gives
     * alpha 0xE5 and 0.9, level 2 gives 0xB2 and 0.7, and 1 or any other value gives 0xCC and 0.8.
     * The first value is the drawable's 0–255 alpha and the second is the views' 0–1 alpha.
     */
    public void settransparency(int param) {

            if (!isStb) return;
            int alpha=0xCC;
            float transparency2=0.8f;
            switch (param) {
            case 0:
                alpha=0xE5;
                transparency2=0.9f;
                break;
            case 1:
                break;
            case 2:
                alpha=0xB2;
                transparency2=0.7f;
                break;
            default:

                break;
        }
                // Any exception here ends the remaining alpha updates silently; views set before
                // it keep their new alpha.
                try {
                    leftDrawer.leftDrawerHolder.getBackground().setAlpha(alpha);
                    leftDrawer.channelsMenu.setAlpha(transparency2);
                    leftDrawer.channelsMenuList.setAlpha(transparency2);
                    leftDrawer.tvMenuHolder.setAlpha(transparency2);
                    leftDrawer.tvMenuList.setAlpha(transparency2);
                    leftDrawer.epgMenuLayout.setAlpha(transparency2);
                    if(videoView!=null) {
                        videoView.contentLayout.setAlpha(transparency2);
                        videoView.epgshortmenuholder.setAlpha(transparency2);
                        videoView.findViewById(R.id.epgshortmenull).setAlpha(transparency2);
                    }
                    if(player!=null){
                        player.contentLayout.setAlpha(transparency2);
                        player.epgshortmenuholder.setAlpha(transparency2);
                        player.surfaceView.findViewById(R.id.epgshortmenull).setAlpha(transparency2);
                    }
                }catch(Exception ex) {

                }

    }

    /**
     * Index 1 selects "uk" and 2 selects "en"; 0 and any other value give an empty language tag.
     * The result becomes both the JVM default locale and the base context's resource
     * configuration.
     */
    public void setlocale(int localefromset) {
        String lang="";
        switch (localefromset) {
            case 1:
                lang="uk";
                break;
            case 2:
                lang="en";
                break;
            case 0:
                lang="";
                break;
            default:

                break;
        }
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config,null);
    }

    /**
     * Starts at most one channel load at a time. A call while a load is running does nothing and
     * is not queued.
     */
    public void loadChannels() {

        if (this.channelListTask != null) {
            return;
        }
        this.channelListTask = new ChannelListTask(this);
        this.channelListTask.execute((Void) null);
    }


    /**
     * Pauses whichever player exists, persists the channel and mode, and then tells the drawer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(player!=null)player.onPause();
        if(videoView!=null)videoView.onPause();
        savecurch();
        leftDrawer.onPauseListener();
    }

    /**
     * Writes the values that onCreate reads back on the next start: the current channel index and
     * the operating mode.
     */
    private void savecurch() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("curChannel", String.valueOf(billConnection.currentChannel));
        editor.putString("operMode", String.valueOf(opermode));
        editor.apply();
    }

    /**
     * The drawer's resume listener runs only on the StretchVideoView path.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(player!=null)player.onResume();
        if(videoView!=null) {
            videoView.onResume();
            leftDrawer.onResumeListener();
        }
    }

    /**
     * Resets the favourites count and list on the shared bill connection before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {

        billConnection.favcount=0;
        billConnection.favlist.clear();
        super.onDestroy();
    }

    /**
     * Only the Exoplayer path gets start and stop calls.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(player!=null)player.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        if(player!=null)player.onStop();
    }




    /**
     * Passes the new configuration to whichever player was built, the same call onCreate made at
     * creation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(videoView!=null)videoView.orientationChange(newConfig);
        if(player!=null)player.orientationChange(newConfig);
    }

    /**
     * Runs one authentication step on the bill connection off the UI thread. params[0] is the
     * step: "1" starts auth, "2" sends a code, "3" sends a code and a second value. The result
     * array is {step, status, extra}.
     */
    public static class AuthTask extends AsyncTask<String, Void, String[]> {

        private WeakReference<MainActivity> activityRef;

        AuthTask(MainActivity context) {
            activityRef = new WeakReference<>(context);
        }


        @Override
        protected String[] doInBackground(String... params) {//1 - start auth, 2 - code entry, 3 - code check

            MainActivity activity = activityRef.get();

            // The status defaults to "1", which onPostExecute shows as a load error. An unknown
            // step or a missing activity keeps that default.
            String[] returnparams = new String[]{params[0], "1", ""};

            if (activity == null) {
                return returnparams;
            }



            switch (params[0]) {
                case "1":

                    String[] paramsdoauth =  activity.billConnection.doAuth("","");

                    returnparams[1] = paramsdoauth[0];
                    returnparams[2] = paramsdoauth[1];


                    break;
                case "2":

                    paramsdoauth =  activity.billConnection.doAuth(params[1],"");

                    returnparams[1] = paramsdoauth[0];
                    returnparams[2] = paramsdoauth[1];
                    break;
                case "3":

                    // Step 3 keeps the caller's second value as the extra instead of the one
                    // doAuth returns.
                    paramsdoauth =  activity.billConnection.doAuth(params[1],params[2]);

                    returnparams[1] = paramsdoauth[0];
                    returnparams[2] = params[2];
                    break;

            }


            return returnparams;
        }

        /**
         * Handles the auth result on the UI thread. authTask is cleared first so a retry can start
         * from any dialog shown below.
         */
        @Override
        protected void onPostExecute(String[] returnparams) {
            MainActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }

            activity.authTask = null;


            switch (returnparams[1]) {
                // Success lowers the counter. The load starts here only if the agreement has
                // already been accepted; otherwise the agreement's accept button starts it.
                case "0"://auth ok
                    activity.norefreshchannels--;
                    if ((activity.norefreshchannels<=0)&&(!activity.firstStart)) {
                        activity.loadChannels();
                    }

                    break;

                case "1":
                    activity.leftDrawer.showAlertDialog(activity.getString(R.string.oshibkazagruzkispiska));

                    break;

                // The wrong-code dialog gets the step and the extra so the entry can be retried.
                case "4"://Entered code is not correct

                    activity.leftDrawer.showAlertDialog(activity.getString(R.string.kodvvedenneverno),returnparams[0],returnparams[2]);
                    break;

                // Other statuses act only for step "1". "2", "3", "5" and "6" map to cases 0–3,
                // any other status stays -1 and shows nothing. For example, status "5" with extra
                // X gives i = 2 and calls raiseMacRemDialog(X).
                default:
                    //Handled only for the start auth request
                    if(returnparams[0].equals("1")) {
                        int i=-1;
                        switch (returnparams[1]) {
                            case "3"://Nujna avtorizacia
                                i=1;
                                break;

                            case "2"://IP not found
                                i=0;
                                break;

                            case "5"://Limit otkleyuchenia
                                i=2;
                                break;

                            case "6"://Temporarily disabled
                                i=3;
                                break;

                        }

                        switch (i){

                            case 0:

                                activity.leftDrawer.showAlertDialog(activity.getString(R.string.nofoundedip));
                                break;

                            case 1:
                                activity.leftDrawer.raiseAuthDialog("");
                                break;

                            case 2:

                                activity.leftDrawer.raiseMacRemDialog(returnparams[2]);
                                break;

                            case 3:
                                activity.leftDrawer.showAlertDialog(activity.getString(R.string.temporarydisabled));
                                break;
                        }
                        break;

                    }

            }
        }

        @Override
        protected void onCancelled() {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.authTask = null;
        }
    }

    /**
     * Loads the channel list for the current operating mode off the UI thread. Result 0 means
     * success, 666 is skipped silently and any other code shows the load error.
     */
    public static class ChannelListTask extends AsyncTask<Void, Void, Integer> {

        private WeakReference<MainActivity> activityRef;
        ChannelListTask(MainActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Void... params) {

            MainActivity activity = activityRef.get();

            if (activity == null) {
                return 1;
            }

                // The code-entry attempt counter is reset before each channel-list request.
                activity.billConnection.inputCodeTrys = 0;
                return activity.billConnection.getchannellist(activity.opermode,false);
        }




        @Override
        protected void onPostExecute(final Integer success) {
            MainActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }

            activity.channelListTask = null;


            // On success the bill connection finishes its load handling before the drawer's
            // shutdown timer is set.
            if (success == 0) {
                activity.billConnection.channelsLoadfinished();

                        activity.leftDrawer.setShutdownTimer();



            }else if(success!=666){//666 - Nujena avtorizaciya
                activity.leftDrawer.showAlertDialog(activity.getString(R.string.oshibkazagruzkispiska));
            }
        }

        @Override
        protected void onCancelled() {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.channelListTask = null;

        }
    }



    /**
     * Relaunches the app through its own launch intent so onCreate reruns and reads the newly
     * saved "isstb". FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance of
     * the launch activity. If the package has no launch intent, nothing happens.
     */
    void restartMainActivity(){

        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        if (mStartActivity == null) {
            return;
        }
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mStartActivity);
    }




}
