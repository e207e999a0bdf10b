/*
 * Builds the rows of the drawer's channel list from TChannelList entries and handles taps on each
 * row's right-hand icon. The first billconnection.favcount entries form a favourites block, and
 * the other entries are numbered channels grouped by chanGroupName. getView uses favcount to
 * decide the numbering, the group headers and which rows get a bottom border. A tap either asks to
 * confirm a favourites add or remove, which rewrites billconnection.channelList, favcount and the
 * channel indexes, or opens a PIN dialog for parent channels that saves on a worker thread and
 * applies the result via runOnUiThread. After any change, this adapter and channelmenuadapter are
 * both notified, and the drawer list height is recomputed unless the list is scrolling.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ChannsAdapter extends ArrayAdapter<TBillConnection.TChannelList> {

    private final Context context;
    /**
     * Indexed by position in getView and iterated by getItemsHeight; this is the reference passed
     * to the constructor, so row count and order follow whatever is done to that list before
     * notifyDataSetChanged.
     */
    private ArrayList<TBillConnection.TChannelList> values;
    private TBillConnection billconnection;
    /**
     * End margin given to the row holder and group label while the drawer list is scrolling;
     * getView resets it to zero otherwise.
     */
    private int marginend;
    /**
     * Y coordinate in pixels where both border drawables draw their line: the row height, scaled
     * for large font, minus one dp. For example, a 48px height with fontscale 1.5 gives 72 (the
     * int compound assignment truncates), then 71 after subtracting a 1px onedp.
     */
    private int mheight;
    /**
     * Background for the last row of a block; bottomLineSelected draws the same line over a full
     * selection-coloured fill.
     */
    private Drawable bottomLine;
    private Drawable bottomLineSelected;


    /**
     * Caches a row's child views so lookups happen once per inflated row; the holder rides in the
     * row's tag. defaultTypeface keeps the layout's own typeface so bold and normal can be
     * switched without stacking styles.
     */
    public class ViewHolder {
        TextViewPlus textView1;
        TextViewPlus textView2;
        public TextViewPlus epgname;
        public TextViewPlus epgprogressstart;
        public TextViewPlus epgprogressend;
        public View epgprogressline;
        public RelativeLayout epgholder;
        RelativeLayout channholder;
        public LinearLayout epgprogress;
        public View leftlineepg;
        public View rightlineepg;
        View leftline;
        View rightline;
        public AppCompatImageView icon;
        AppCompatImageView favicon;
        Typeface defaultTypeface;
    }

    /**
     * Reads leftDrawer.activity.fontSize from billCon, so the drawer and its activity must already
     * exist when the adapter is built.
     */
    ChannsAdapter(final Context context, ArrayList<TBillConnection.TChannelList> values, TBillConnection billCon) {
        super(context, R.layout.left_menu_item, values);
        this.context = context;
        this.values = values;
        billconnection = billCon;
        int h = (int) context.getResources().getDimension(R.dimen.onedp);
        marginend = (int)context.getResources().getDimension(R.dimen.menu_right_margin);
        mheight =(int)context.getResources().getDimension(R.dimen.left_menu_item_height);
        // Large font (fontSize 1) scales the height by the same fontscale that getView applies to
        // inflated rows, so the border lands at the row's real bottom.
        if(billCon.leftDrawer.activity.fontSize == 1)mheight *=TBillConnection.fontscale;
        mheight -= h;

        // A new Paint is built on every draw, and the line runs across the full canvas width at
        // mheight. setAlpha and setColorFilter do nothing, so alpha or tint requests leave the
        // line unchanged.
        bottomLine = new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                final Paint p1 = new Paint();
                p1.setColor(context.getResources().getColor(R.color.bordercolor));
                p1.setStrokeWidth(context.getResources().getDimension(R.dimen.onedp));
                p1.setStyle(Paint.Style.FILL);
                canvas.drawLine(0, mheight , canvas.getWidth(), mheight, p1);
            }

            @Override
            public void setAlpha(int i) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.UNKNOWN;
            }

        };
        // The fill must be drawn before the line, or the full-rect fill would paint over the
        // border.
        bottomLineSelected = new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                final Paint p1 = new Paint();
                p1.setColor(context.getResources().getColor(R.color.itemselectedleft));
                p1.setStrokeWidth(context.getResources().getDimension(R.dimen.onedp));
                p1.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), p1);
                p1.setColor(context.getResources().getColor(R.color.bordercolor));
                canvas.drawLine(0, mheight , canvas.getWidth(), mheight, p1);
            }

            @Override
            public void setAlpha(int i) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSPARENT;
            }

        };
    }

    /**
     * Inflated rows get their fonts and large-font scaling once, when created. Recycled rows keep
     * their already scaled sizes and only rebind data, because scaling again on every bind would
     * multiply the text and row sizes each time.
     */
    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
        LinearLayout rowelement1;
        ViewHolder vh = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowelement1 = (LinearLayout) inflater.inflate(R.layout.left_menu_item, null);
            vh = new ViewHolder();
            vh.textView1 = (TextViewPlus)rowelement1.findViewById(R.id.channelname);
            // Sizes are set in pixels from the activity's precomputed fontsize_22.
            vh.textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX,billconnection.mainActivity.fontsize_22);
            vh.textView2 = (TextViewPlus)rowelement1.findViewById(R.id.chgroup);
            vh.textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX,billconnection.mainActivity.fontsize_22);

            vh.leftline = rowelement1.findViewById(R.id.leftline);
            vh.rightline = rowelement1.findViewById(R.id.rightline);
            vh.channholder = (RelativeLayout) rowelement1.findViewById(R.id.channholder);

            vh.icon = (AppCompatImageView) rowelement1.findViewById(R.id.channelicon);
            vh.favicon = (AppCompatImageView) rowelement1.findViewById(R.id.favicon);
            // Read right after inflation, before any bold is applied, so this is the layout's own
            // typeface.
            vh.defaultTypeface = vh.textView1.getTypeface();
            rowelement1.setTag(vh);

            // Scales the row height, icon size and both text sizes by fontscale. For example, a
            // 22px text with fontscale 1.5 becomes 33px, and a 48px row becomes 72px, which
            // matches mheight in the constructor.
            if(billconnection.leftDrawer.activity.fontSize == 1) {
                int h = (int) (TBillConnection.fontscale * context.getResources().getDimension(R.dimen.left_menu_item_height));
                int im = (int) (TBillConnection.fontscale * context.getResources().getDimension(R.dimen.left_menu_image_dimen));
                RelativeLayout.LayoutParams ivp = (RelativeLayout.LayoutParams) vh.icon.getLayoutParams();
                ivp.width = im;
                ivp.height = im;
                vh.icon.setLayoutParams(ivp);
                vh.leftline.getLayoutParams().height = h;
                vh.rightline.getLayoutParams().height = h;
                vh.channholder.getLayoutParams().height = h;
                // getTextSize returns pixels, so the product is set back in COMPLEX_UNIT_PX to
                // avoid a second density conversion.
                vh.textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int) (vh.textView2.getTextSize() * TBillConnection.fontscale));
                vh.textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int) (vh.textView1.getTextSize() * TBillConnection.fontscale));
            }
        } else {
            rowelement1 = (LinearLayout) convertView;
            vh = (ViewHolder) rowelement1.getTag();
        }

        // Both branches run on every bind because a recycled row still carries the margin from its
        // last state.
        if (!billconnection.leftDrawer.chListIsScrolling) {
            LinearLayout.LayoutParams channholderParam = (LinearLayout.LayoutParams) vh.channholder.getLayoutParams();
            channholderParam.setMarginEnd(0);
            LinearLayout.LayoutParams chgroupParam = (LinearLayout.LayoutParams) vh.textView2.getLayoutParams();
            chgroupParam.setMarginEnd(0);
        } else {
            LinearLayout.LayoutParams channholderParam = (LinearLayout.LayoutParams) vh.channholder.getLayoutParams();
            channholderParam.setMarginEnd(marginend);
            LinearLayout.LayoutParams chgroupParam = (LinearLayout.LayoutParams) vh.textView2.getLayoutParams();
            chgroupParam.setMarginEnd(marginend);
        }

        // Worked example with favcount 3: position 1 shows the bare name, and position 5 shows "3.
        // Name" because 5 - 3 + 1 = 3.
        TBillConnection.TChannelList crow1 = values.get(position);
        int favcount = billconnection.favcount;
        // Favourites are listed first without a number; the rest are numbered from 1
        String r = favcount >position ? crow1.channelName: (position-favcount+1) + ". " + crow1.channelName;
        vh.textView1.setText(r);

        // Only on STB is the row whose list index equals the video view's last played channel
        // shown bold; every other row is set back to normal, which also clears bold left on a
        // recycled row.
        if(billconnection.mainActivity.isStb && billconnection.getVideoView().getLastPlayedChannel() == position){
            vh.textView1.setTypeface(vh.defaultTypeface,Typeface.BOLD);
        } else {
            vh.textView1.setTypeface(vh.defaultTypeface,Typeface.NORMAL);
        }


        // Icons are only shown once loaded; otherwise the default bitmap is decoded from resources
        // again on each bind.
        if (crow1.iconLoaded ) {
            vh.icon.setImageBitmap(crow1.chanIcon);
        } else {
            vh.icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.tv_tab_small));
        }

        // A fresh listener is bound on every bind so a recycled row's icon acts on the entry it
        // now shows, not the one it showed before.
        vh.favicon.setOnClickListener(new FavIconClickListener(crow1));

        // Loading starts only from rows in the numbered block, while retries remain. After an add,
        // the head favourites are the same objects as their lower entries, so an icon loaded
        // through the lower row also appears in the favourites row.
        if (!crow1.iconLoaded && favcount <= position && crow1.imgUrlTrys > 0) crow1.loadicon();

        // Icon precedence is a red lock for blocked entries, then the parent icons, then the
        // yellow or grey star. With company >= 100, a non-favourite parent shows green or red by
        // pinsetted. This icon is also the tap target that onFavTap handles.
        if(crow1.blocked)
            vh.favicon.setImageResource(R.drawable.lock_red);
        else
        if(crow1.isParent){
            if(crow1.isFav)
                vh.favicon.setImageResource(R.drawable.parent16fav);
            else {
                if(billconnection.mainActivity.company >= 100) {
                    if (crow1.pinsetted)
                        vh.favicon.setImageResource(R.drawable.parent16green);
                    else vh.favicon.setImageResource(R.drawable.parent16red);
                } else vh.favicon.setImageResource(R.drawable.parent16);
            }
        } else
        if(crow1.isFav) vh.favicon.setImageResource(R.drawable.staryellow);
        else vh.favicon.setImageResource(R.drawable.stargrey);

        // Position 0 carries the favourites heading whenever any favourites exist. In the numbered
        // block, only rows flagged firstGroup show their group name. GONE removes the label's
        // space entirely.
        if(favcount > 0 && position == 0) {
            vh.textView2.setText(context.getResources().getString(R.string.favstr).toUpperCase());
            vh.textView2.setVisibility(View.VISIBLE);
        } else if((crow1.firstGroup) && (favcount<=position)){
            vh.textView2.setText(crow1.chanGroupName);
            vh.textView2.setVisibility(View.VISIBLE);
        } else vh.textView2.setVisibility(View.GONE);

        // The last favourites row (favcount - 1; for example position 2 when favcount is 3) and
        // the last row of each group get the border drawable, in its selected variant when this
        // row is currentChannel.
        if(((favcount > 0) && (position==favcount-1)) || ((crow1.lastGroup)&&(favcount<=position))){
            if(billconnection.currentChannel == position)
            vh.channholder.setBackground(bottomLineSelected);
            else vh.channholder.setBackground(bottomLine);
        } else {
            if(billconnection.currentChannel == position) {
                if(billconnection.mainActivity.isStb)
                    vh.channholder.setBackgroundResource(R.color.itemselectedlefttv);
                else
                    vh.channholder.setBackgroundResource(R.color.itemselectedleft);
            } else {
                // Resource 0 clears any selection colour or border left on a recycled row.
                vh.channholder.setBackgroundResource(0);
            }
        }

        return rowelement1;
    }

    /**
     * Holds the entry bound at the time the listener was made, so the tap acts on that entry.
     */
    private class FavIconClickListener implements View.OnClickListener{
        TBillConnection.TChannelList crow;
        FavIconClickListener(TBillConnection.TChannelList cr){
            crow = cr;
        }

        @Override
        public void onClick(View view) {
            onFavTap(view,crow);
        }
    }

    /**
     * Blocked entries ignore taps. With company >= 100, a parent entry opens the PIN dialog,
     * setting a PIN when none is set and removing it otherwise. Every other case opens a
     * favourites confirmation. v must be an AppCompatImageView, because it is cast to one to
     * change the star after confirming.
     */
    void onFavTap(View v, final TBillConnection.TChannelList crow){
        if(crow.blocked) return;
        if(billconnection.mainActivity.company >= 100 && crow.isParent) {
            serRemParentPin(crow,!crow.pinsetted);
            return;
        }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(inflater==null) return;
            View title = inflater.inflate(R.layout.alert_general_title, null);
            final View message = inflater.inflate(R.layout.alert_general, null);
            TextView tv2 = (TextView) title.findViewById(R.id.title);
            TextView tv1 = (TextView) message.findViewById(R.id.message);
            tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX,billconnection.mainActivity.fontsize_17);
            tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX,billconnection.mainActivity.fontsize_15);
            tv2.setText(R.string.confirmation);
        // The cast requires the adapter's context to be a MainActivity.
        if(((MainActivity) context).fontSize == 1){
            tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX,billconnection.mainActivity.fontsize_26);
            tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX,billconnection.mainActivity.fontsize_24);
        }

            builder.setCustomTitle(title);
            builder.setCancelable(true);
        String s;
        final AppCompatImageView icon = (AppCompatImageView) v;
        // Removal scans only the head block for a matching channelId and deletes that copy, so the
        // channel stays in the numbered block. The loop breaks after the first match, so one
        // confirm removes at most one entry.
        if(crow.isFav){
            s = context.getString(R.string.removechannel) +crow.channelName+context.getString(R.string.fromfav);
            builder.setPositiveButton(R.string.removestr, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    icon.setImageResource(R.drawable.stargrey);
                    for(int i=0; i< billconnection.favcount; i++){
                        if(crow.channelId == billconnection.channelList.get(i).channelId){
                            billconnection.channelList.remove(i);
                            crow.isFav = false;
                            billconnection.favcount--;
                            // Both indexes move down one to follow the one-slot shrink of the head
                            // block; the > 0 guards stop them going negative.
                            if (billconnection.currentChannel > 0) billconnection.currentChannel--;
                            if (billconnection.lastchannel > 0) {
                                billconnection.lastchannel--;
                                billconnection.getVideoView().decrementLastPlayedChannel();
                            }
                            billconnection.favlistChanged = true;
                            billconnection.getVideoView().handleUpDownMargins();
                            billconnection.leftDrawer.checkistrackpresent();
                            notifyDataSetChanged();
                            billconnection.leftDrawer.channelmenuadapter.notifyDataSetChanged();
                            // A non-scrolling list is sized to fit all rows, so the height must be
                            // recomputed after a row disappears.
                            if(!billconnection.leftDrawer.chListIsScrolling)billconnection.leftDrawer.mDrawerList.getLayoutParams().height = getItemsHeight();
                            break;
                        }
                    }
                }
            });
        } else {
            // isFav is set before rebuilding so the scan below includes the new channel.
            s = context.getString(R.string.addchannel) +crow.channelName+context.getString(R.string.intofav);
            builder.setPositiveButton(R.string.addstr, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    icon.setImageResource(R.drawable.staryellow);
                    crow.isFav = true;
                    // Drop the favourites block from the head of the list and rebuild it
                    for(int i=0;i< billconnection.favcount;i++){
                        // Always removes index 0, favcount times, which strips the whole head
                        // block and leaves only the numbered block.
                        billconnection.channelList.remove(0);
                    }
                    // favlist is rebuilt in list order, so favourites end up in channel-list order
                    // rather than in the order they were added. For example, with A already a
                    // favourite, adding C yields A, C.
                    billconnection.favlist.clear();
                    for(TBillConnection.TChannelList crow1:billconnection.channelList){
                        if(crow1.isFav) billconnection.favlist.add(crow1);
                    }
                    // The block grows by one, so every list index below it, current and last
                    // played alike, shifts up by one.
                    billconnection.favcount++;
                    billconnection.currentChannel++;
                    billconnection.lastchannel++;
                    billconnection.getVideoView().incrementLastPlayedChannel();
                    // Reads favcount entries from favlist, so this relies on the numbered block
                    // holding exactly favcount entries with isFav set. favPos records each entry's
                    // slot, 0 to favcount - 1.
                    int n = 0;
                    for(int i=0;i< billconnection.favcount;i++){
                        TBillConnection.TChannelList fav = billconnection.favlist.get(i);
                        fav.favPos = n;
                        billconnection.channelList.add(i,fav);
                        n++;
                    }
                    billconnection.favlistChanged = true;
                    billconnection.getVideoView().handleUpDownMargins();
                    billconnection.leftDrawer.checkistrackpresent();
                    notifyDataSetChanged();
                    billconnection.leftDrawer.channelmenuadapter.notifyDataSetChanged();
                    if(!billconnection.leftDrawer.chListIsScrolling)billconnection.leftDrawer.mDrawerList.getLayoutParams().height = getItemsHeight();
                }
            });
        }
        // Cancelling only dismisses the dialog; icon, list and counters are untouched.
        builder.setNegativeButton(R.string.cancelstr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        tv1.setText(s);
        builder.setView(message);

        final AlertDialog ad = builder.create();
        // Setting dimAmount to 0 when the window appears keeps the channel list behind the dialog
        // undimmed.
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                WindowManager.LayoutParams lp = ad.getWindow().getAttributes();
                lp.dimAmount = 0.0f;
                ad.getWindow().setAttributes(lp);
            }
        });

        // The buttons only exist after show(), so the getButton calls and styling below must
        // follow it.
        ad.show();
        final Button button = ad.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button negbutton = ad.getButton(DialogInterface.BUTTON_NEGATIVE);
        final int margin = (int)context.getResources().getDimension(R.dimen.alertdialog_margin);
        LinearLayout.LayoutParams negbuttonParam = (LinearLayout.LayoutParams) negbutton.getLayoutParams();
        negbuttonParam.setMarginEnd(margin);
        negbutton.setPadding(margin,0,margin,0);
        button.setPadding(margin,0,margin,0);
        // Whichever button loses focus turns white and the other gets the highlight, so with two
        // buttons the highlight follows focus. The positive button starts focused and highlighted.
        negbutton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    negbutton.setBackgroundResource(android.R.color.white);
                    button.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    button.setBackgroundResource(android.R.color.white);
                    negbutton.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        button.requestFocus();
        button.setBackgroundResource(R.color.itemselectedleftlight);
    }

    /**
     * Inflates a fresh row for every entry (null convertView), measures it with an unspecified
     * spec (0 encodes UNSPECIFIED with size 0) and sums the heights. For example, ten 48px rows
     * give 480. The cost grows with list size, and the getView calls can also start icon loads.
     */
    int getItemsHeight() {
        int r = 0;
        View m;
        for (int ii = 0; ii < this.values.size(); ii++) {
            m = getView(ii,null, billconnection.leftDrawer.mDrawerList);
            m.measure(0,0);
            r += m.getMeasuredHeight();
        }
        return r;
    }

    /**
     * In set mode the dialog shows two fields, the PIN and its repeat; in remove mode input1 is
     * hidden and one field is checked against the stored pincode. The dialog is not cancelable, so
     * it closes through a button or a successful save.
     */
    void serRemParentPin(final TBillConnection.TChannelList crow, final boolean isSetPin){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater==null) return;
        View title = inflater.inflate(R.layout.alert_general_title, null);
        TextView tv2 = (TextView) title.findViewById(R.id.title);
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX,billconnection.mainActivity.fontsize_17);
        builder.setCustomTitle(title);
        LinearLayout message;
        message = (LinearLayout) inflater.inflate(R.layout.splash_dialog_pin, null);
        final EditText input = (EditText) message.findViewById(R.id.input);
        final EditText input1 = (EditText) message.findViewById(R.id.input1);
        if(isSetPin) tv2.setText(R.string.koddostupaset); else {
            tv2.setText(R.string.koddostuparem);
            input1.setVisibility(View.GONE);
        }
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX,billconnection.mainActivity.fontsize_15);
        input1.setTextSize(TypedValue.COMPLEX_UNIT_PX,billconnection.mainActivity.fontsize_15);
        if(((MainActivity) context).fontSize == 1){
            tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX,billconnection.mainActivity.fontsize_26);
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX,billconnection.mainActivity.fontsize_24);
            input1.setTextSize(TypedValue.COMPLEX_UNIT_PX,billconnection.mainActivity.fontsize_24);
        }
        builder.setView(message);
        builder.setCancelable(false);
        // The positive listener is left null here and attached to the button after show(), because
        // a builder listener would dismiss the dialog even when the PIN check fails.
        builder.setPositiveButton(R.string.profolgit, null);
        builder.setNegativeButton(R.string.cancelstr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog ad = builder.create();
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Window window = ad.getWindow();
                if(window == null) return;
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.dimAmount = 0.0f;
                window.setAttributes(lp);
            }
        });

        ad.show();
        final Button button = ad.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serRemParentPinAction(isSetPin,crow,input,input1,ad);
            }
        });
        final Button negbutton = ad.getButton(DialogInterface.BUTTON_NEGATIVE);
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    button.requestFocus();
                }
            }
        });
        // The keyboard action moves from the first field to the repeat field when setting a PIN;
        // when removing one, it submits directly.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(isSetPin)
                    input1.requestFocus();
                else
                    serRemParentPinAction(false,crow,input,input1,ad);
                return true;
            }
        });
        input1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                serRemParentPinAction(isSetPin,crow,input,input1,ad);
                return true;
            }
        });
        final int margin = (int)billconnection.customApp.getResources().getDimension(R.dimen.alertdialog_margin);
        LinearLayout.LayoutParams negbuttonParam = (LinearLayout.LayoutParams) negbutton.getLayoutParams();
        negbuttonParam.setMarginEnd(margin);
        negbutton.setPadding(margin,0,margin,0);
        button.setPadding(margin,0,margin,0);
        // A view keeps one focus-change listener, so this one replaces the earlier listener on
        // input. Losing focus passes it to input1, and gaining focus clears both button
        // highlights.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    input1.requestFocus();
                } else {
                    negbutton.setBackgroundResource(android.R.color.white);
                    button.setBackgroundResource(android.R.color.white);
                }
            }
        });
        input1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    button.requestFocus();
                } else {
                    negbutton.setBackgroundResource(android.R.color.white);
                    button.setBackgroundResource(android.R.color.white);
                }
            }
        });
        negbutton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    negbutton.setBackgroundResource(android.R.color.white);
                    button.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    button.setBackgroundResource(android.R.color.white);
                    negbutton.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        // Show the soft keyboard when the D-pad centre key is released on a PIN field
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            // Returns false so the key still reaches the field's normal handling after the
            // keyboard is requested.
            @Override
            public boolean onKey(View v, int i, KeyEvent keyEvent) {
                if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm!= null)imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
                return false;
            }
        };
        input.setOnKeyListener(keyListener);
        input1.setOnKeyListener(keyListener);

    }

    /**
     * Setting a PIN checks that both entries match, then that both are exactly 4 characters. For
     * example, "12"/"1234" gives the mismatch toast and "12"/"12" gives the length toast. Removing
     * checks length 4, then equality with crow.pincode. Any failure shows a toast and leaves the
     * dialog open.
     */
    private void serRemParentPinAction(boolean isSetPin, final TBillConnection.TChannelList crow, final EditText input, final EditText input1, final AlertDialog ad){
            final String p = input.getText().toString();
            String p1 = input1.getText().toString();
            if (isSetPin) {
                if(!p.equals(p1)){
                    Toast.makeText(context, R.string.koddostupapinsame, Toast.LENGTH_LONG).show();
                } else if((p.length() != 4) || (p1.length() != 4)){
                    Toast.makeText(context, R.string.koddostupapin4s, Toast.LENGTH_LONG).show();
                } else {
                    new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // saveremparentpin runs off the UI thread. Only a 0 result updates the
                        // entry, refreshes both adapters and closes the dialog; any other result
                        // leaves everything as it was, with the dialog still open.
                        if (billconnection.saveremparentpin(crow.channelId,billconnection.mainActivity.id_user, p) == 0) billconnection.mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                crow.pinsetted=true;
                                crow.pincode = p;
                                notifyDataSetChanged();
                                billconnection.leftDrawer.channelmenuadapter.notifyDataSetChanged();
                                ad.dismiss();
                                // After a save, the channels menu is closed if it is open.
                                if(billconnection.leftDrawer.channelsMenuOpened)billconnection.leftDrawer.closeChannelsMenu();
                            }
                        });
                    }
                }).start();
                }
            } else if(p.length() != 4){
                Toast.makeText(context,R.string.kodvvedenneverno,Toast.LENGTH_LONG).show();
                return;
            } else if(!p.equals(crow.pincode)){
                Toast.makeText(context,R.string.kodvvedenneverno,Toast.LENGTH_LONG).show();
                return;
            } else  {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Removal is saved by sending an empty PIN, and the entry's local pincode
                        // is cleared to match.
                        if(billconnection.saveremparentpin(crow.channelId,billconnection.mainActivity.id_user,"") == 0) billconnection.mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                crow.pinsetted=false;
                                crow.pincode = "";
                                notifyDataSetChanged();
                                billconnection.leftDrawer.channelmenuadapter.notifyDataSetChanged();
                                ad.dismiss();
                                if(billconnection.leftDrawer.channelsMenuOpened)billconnection.leftDrawer.closeChannelsMenu();
                            }
                        });
                    }
                }).start();
        }
    }
}
