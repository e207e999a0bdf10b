/*
 * Builds the rows of a side-drawer menu list from an array of strings, and measures in the
 * constructor the pixel width the widest entry needs, stored in maxWidth. The constructor inflates
 * one throwaway row, sets the drawer's font size on it, and measures every string with that row's
 * paint. getView reads the drawer's selected position and activity flags on each call, so a redraw
 * is needed after they change.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

public class TvMenuAdapter extends ArrayAdapter<String> {
    /**
     * This our main context.
     */
    private final Context context;
    private TLeftDrawer leftDrawer;
    /**
     * An array of strings to populate dropdown list
     */
    private String[] values;
    /**
     * Widest item text in pixels plus padding. It stays 0 when no layout inflater is available.
     */
    int maxWidth=0;

    /**
     * Default constructor - populates parent variables and measures the widest item
     */
    TvMenuAdapter(TLeftDrawer aLeftDrawer, String[] lvalues)
    {
        super(aLeftDrawer.activity, R.layout.tv_menu_item, lvalues);
        this.context = aLeftDrawer.activity;
        this.leftDrawer = aLeftDrawer;
        this.values = lvalues;

        // Inflate the Android layout file using LayoutInflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        View rowView = inflater.inflate(R.layout.tv_menu_item, null);
        LinearLayout linearLayout = (LinearLayout) rowView;
        TextViewPlus textView = (TextViewPlus) linearLayout.getChildAt(0);
        // The font size must be set before measuring, because getTextBounds uses the paint's
        // current text size.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftDrawer.activity.fontsize_22);
        for(String item : lvalues) {
            Rect bounds = new Rect();
            Paint textPaint = textView.getPaint();
            textPaint.getTextBounds(item, 0, item.length(), bounds);
            if (maxWidth < bounds.width())
                maxWidth = bounds.width();
        }

        if (textView != null) {
            // Adds a 10-pixel margin plus the horizontal padding of the row and of its text. For
            // example, a 200 px widest text with paddings 8, 8, 4 and 4 gives 234.
            maxWidth+=10+linearLayout.getPaddingLeft()+linearLayout.getPaddingRight()+textView.getPaddingStart()+textView.getPaddingEnd();
        }
    }

    /**
     * Caches the row's text view in the row's tag, so recycled rows skip findViewById.
     */
    public class ViewHolder {
        TextViewPlus textView1;
    }
    /**
     * A {@link View} for an item in the Dropdown List
     *
     * @return an inflated {@link View}
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout rowView;

        // Unless company is 2, position 8 is drawn with the nullitem layout instead of its string.
        if(leftDrawer.activity.company != 2){
            if(position == 8){
                View nullView = inflater.inflate(R.layout.nullitem, null);
                return nullView;
            }
        }

        // Reuse the recycled row unless it is a different kind of layout
        if (convertView != null && !convertView.getClass().getName().endsWith("RelativeLayout") )
            rowView = (LinearLayout) convertView;
        else {
            // The holder is created only for freshly inflated rows. Recycled rows must already
            // carry one, or holder below is null.
            rowView = (LinearLayout) inflater.inflate(R.layout.tv_menu_item, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textView1 = (TextViewPlus) rowView.findViewById(R.id.text1);
            viewHolder.textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftDrawer.activity.fontsize_22);
            rowView.setTag(viewHolder);
        }
        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.textView1.setText(values[position]);
        // Every row's background is set on every call, because a recycled row may still carry the
        // selection colour from its previous position.
        if (position == leftDrawer.tvMenuListSelPos) {
            if(leftDrawer.activity.isStb)
                rowView.setBackgroundResource(R.color.itemselectedlefttv);
            else
                rowView.setBackgroundResource(R.color.itemselectedleft);
        } else rowView.setBackgroundResource(android.R.color.white);

        return rowView;
    }
}
