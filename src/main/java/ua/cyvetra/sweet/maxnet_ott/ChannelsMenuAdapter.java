/*
 * Builds the rows of the left drawer's per-channel menu, hiding rows that do not apply to the
 * current channel and working out a menu width from the widest label. The constructor measures
 * every label once with the paint of an inflated text view, using the same font sizing that
 * getView later applies, and stores the result in maxWidth. getView reads the current channel from
 * leftDrawer.billConnection on each call. For a hidden position it returns an empty nullitem
 * layout; otherwise it inflates a fresh row and chooses the text, icon and colour by position.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

public class ChannelsMenuAdapter extends ArrayAdapter<String> {

    private final Context context;
    private String[] values;
    private TLeftDrawer leftDrawer;
    /**
     * Widest label in pixels plus the extra menu width and the row and text paddings, computed
     * once in the constructor. For example, a widest text of 180 px with menu_add_width 40, item
     * padding 10 + 10 and text padding 8 + 8 gives 256.
     */
    int maxWidth = 0;

    ChannelsMenuAdapter(final TLeftDrawer leftDrawer, String[] values)
    {
        super(leftDrawer.activity, R.layout.channel_menu_item, values);
        context = leftDrawer.activity;

        int menu_add_width = (int)context.getResources().getDimension(R.dimen.menu_add_width);
        this.leftDrawer = leftDrawer;
        this.values = values;
        context.getResources().getDimension(R.dimen.actionBarSize);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater == null)
            return;

        // measure the widest item text to size the menu
        LinearLayout item = (LinearLayout) inflater.inflate(R.layout.tv_menu_item, null);
        TextViewPlus text1 = (TextViewPlus) item.getChildAt(0);
        // The size is set before measuring so that the bounds match the text size the rows get in
        // getView.
        text1.setTextSize(COMPLEX_UNIT_PX, leftDrawer.activity.fontsize_22);

        if (leftDrawer.activity.fontSize == 1)
            text1.setTextSize(COMPLEX_UNIT_PX, (int)(text1.getTextSize()* TBillConnection.fontscale));

        // Every string in values is measured, including positions 2 and 5, whose displayed text
        // getView takes from string resources instead.
        for (String res : values)
        {
            Rect bounds = new Rect();
            TextPaint textPaint = text1.getPaint();
            textPaint.getTextBounds(res, 0, res.length(), bounds);
            if(maxWidth < bounds.width())
                maxWidth = bounds.width();
        }

        if (text1 != null)
        {
            maxWidth += menu_add_width + item.getPaddingLeft() + item.getPaddingRight() + text1.getPaddingStart() + text1.getPaddingEnd();
        }

    }

    @NonNull
    @Override
    public View getView(int position, View v, @NonNull ViewGroup parent)
    {
        RelativeLayout view = (RelativeLayout) v;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Looked up again on every call, so currentChannel must be a valid index into channelList
        // whenever the list is drawn.
        boolean isParent = leftDrawer.billConnection.channelList.get(leftDrawer.billConnection.currentChannel).isParent;

        // Position 2 is hidden for a parent channel when company >= 100. Position 3 is hidden
        // unless showSelTrack is set. Position 4 is hidden when currentChannel >= favcount.
        // Position 5 is shown only for a parent channel with company >= 100, so for such a channel
        // row 5 takes the place of row 2.
        if ((position == 2 && (leftDrawer.activity.company >= 100 && isParent)) || (position == 3 && !leftDrawer.showSelTrack) || (position == 4 && leftDrawer.billConnection.favcount <= leftDrawer.billConnection.currentChannel) || (position == 5 && (leftDrawer.activity.company < 100 || !isParent)))//убираем доб в избранное для родительского канала
        {
            return inflater.inflate(R.layout.nullitem, null);
        }

        // A new row is inflated on every call, so colours and backgrounds set for one position
        // never carry over to another.
        view = (RelativeLayout) inflater.inflate(R.layout.channel_menu_item, null);
        TextViewPlus text1 = (TextViewPlus) view.findViewById(R.id.text1);
        text1.setTextSize(COMPLEX_UNIT_PX, leftDrawer.activity.fontsize_22);
        ImageView image1 = (ImageView) view.findViewById(R.id.favimage);

        if (leftDrawer.activity.fontSize == 1)
            text1.setTextSize(COMPLEX_UNIT_PX, (int)(text1.getTextSize()* TBillConnection.fontscale));

        if (position == 0)
            image1.setVisibility(View.GONE);

        if (position == 1) {
            image1.setImageResource(R.drawable.bluecircle);
            image1.setVisibility(View.VISIBLE);
        }

        String str = "";

        // The label toggles with the channel's isFav flag: remove when already a favourite, add
        // otherwise.
        if (position == 2) {
            boolean f1 = leftDrawer.billConnection.channelList.get(leftDrawer.billConnection.currentChannel).isFav;
            if (f1)
                str = context.getString(R.string.removefromfav);
            else
                str = context.getString(R.string.dobavitvizbr);

            image1.setImageResource(R.drawable.yellowcircle);
            image1.setVisibility(View.VISIBLE);
        }
        else
            str = values[position];

        // Row 3 stays visible but is greyed out when enableSelTrack is false.
        if (position == 3) {
            image1.setVisibility(View.GONE);
            if (!leftDrawer.enableSelTrack)
                text1.setTextColor(context.getResources().getColor(R.color.bordercolor));
        }

        if (position == 4) {
            image1.setVisibility(View.GONE);
            // Row 4 is greyed out when favcount is below 2.
            if (leftDrawer.billConnection.favcount < 2)
                text1.setTextColor(context.getResources().getColor(R.color.bordercolor));
        }

        if (position == 5 && leftDrawer.activity.company >= 100) {

            // The label depends on whether a PIN is already set for the channel: change the code
            // if pinsetted is true, set it otherwise.
            if (leftDrawer.billConnection.channelList.get(leftDrawer.billConnection.currentChannel).pinsetted )
                str = context.getString(R.string.koddostuparem);
            else
                str = context.getString(R.string.koddostupaset);
            image1.setVisibility(View.GONE);
        }

        text1.setText(str);

        // Only the selected row gets a highlight background, with a separate colour on STB
        // devices.
        if(position == leftDrawer.channelsMenuListSelPos) {
            if(leftDrawer.activity.isStb)
                view.setBackgroundResource(R.color.itemselectedlefttv);
            else
                view.setBackgroundResource(R.color.itemselectedleft);
        }

        return view;
    }
}
