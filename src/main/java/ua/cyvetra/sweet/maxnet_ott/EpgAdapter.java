/*
 * Renders the programme guide list, where each TEpgList entry becomes either a programme row
 * (start time and short title) or a date header row when firstRecord is set. A ViewHolder stored
 * in the view tag lets font sizes and the time column width be applied only when a row is first
 * inflated. Recycled rows only get new text, visibility and gravity.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ua.cyvetra.sweet.maxnet_ott.TBillConnection.TChannelList.TEpgList;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

public class EpgAdapter extends ArrayAdapter<TEpgList>
{
    private final MainActivity context;
    /**
     * Same list handed to ArrayAdapter, so positions in getView index the adapter's own items.
     */
    private ArrayList<TEpgList> values;

    EpgAdapter(MainActivity context, ArrayList<TEpgList> values)
    {
        super(context, R.layout.epg_menu_item, values);
        this.context = context;
        this.values = values;
    }

    @NonNull
    @Override
    public View getView(int position, View v, @NonNull ViewGroup parent)
    {
        ViewHolder vh;

        LinearLayout view = (LinearLayout)v;

        // Sizing happens only at inflation, so a later change to fontSize or isStb does not reach
        // rows that are being recycled.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (LinearLayout) inflater.inflate(R.layout.epg_menu_item, null);
            vh = new ViewHolder();
            vh.textView1 = (TextViewPlus) view.findViewById(R.id.epgtime);
            vh.textView2 = (TextViewPlus) view.findViewById(R.id.epgname);
            vh.textView3 = (TextViewPlus) view.findViewById(R.id.epgdateheader);
            vh.textView3.setTextSize(COMPLEX_UNIT_PX, context.fontsize_22);
            vh.textView2.setTextSize(COMPLEX_UNIT_PX, context.fontsize_20);
            vh.textView1.setTextSize(COMPLEX_UNIT_PX, context.fontsize_20);

            if (context.isStb)
            {
                // On STB devices the time column gets a fixed width from a dimension resource
                // instead of its layout width.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)vh.textView1.getLayoutParams();
                params.width = (int)context.getResources().getDimension(R.dimen.epgtime_stb_width);
                vh.textView1.setLayoutParams(params);
            }

            // With fontSize 1, sizes and the time column width are multiplied by fontscale and
            // truncated to int. This runs after the STB width is set, so on STB that width is the
            // one scaled. For example, 100 px × 1.25 gives 125.
            if (context.fontSize == 1)
            {
                vh.textView1.setTextSize(COMPLEX_UNIT_PX, (int)(vh.textView1.getTextSize()* TBillConnection.fontscale));
                vh.textView2.setTextSize(COMPLEX_UNIT_PX, (int)(vh.textView2.getTextSize()* TBillConnection.fontscale));
                vh.textView3.setTextSize(COMPLEX_UNIT_PX, (int)(vh.textView3.getTextSize()* TBillConnection.fontscale));

                LinearLayout.LayoutParams wl = (LinearLayout.LayoutParams)vh.textView1.getLayoutParams();
                wl.width = (int)(wl.width*TBillConnection.fontscale);
                vh.textView1.setLayoutParams(wl);
            }

            // The holder is read back in the else branch, so any view passed in as v must have
            // been created by this adapter.
            view.setTag(vh);
        }
        else
        {
            vh = (ViewHolder) view.getTag();
        }

        TEpgList epgList = values.get(position);
        // Both branches set all three visibilities because a recycled view may last have shown the
        // other kind of row.
        if (!epgList.firstRecord)
        {
            vh.textView1.setText(epgList.epgStartStr);
            vh.textView2.setText(epgList.epgShort);

            vh.textView1.setVisibility(View.VISIBLE);
            vh.textView2.setVisibility(View.VISIBLE);
            vh.textView3.setVisibility(View.GONE);
            view.setGravity(Gravity.CENTER_VERTICAL);
        }
        else
        {
            // epgStartDate must not be null here. An empty date shows the "no EPG available" text;
            // any other value X is shown as "(X)".
            if (epgList.epgStartDate.equals(""))
                vh.textView3.setText(context.getString(R.string.epgnoavaible));
            else {
                String str = "(" + epgList.epgStartDate + ")";
                vh.textView3.setText(str);
            }
            vh.textView1.setVisibility(View.GONE);
            vh.textView2.setVisibility(View.GONE);
            vh.textView3.setVisibility(View.VISIBLE);
            // Header rows are centred both ways, while programme rows are only centred vertically.
            view.setGravity(Gravity.CENTER);
        }

        return view;
    }

    public class ViewHolder
    {
        TextViewPlus textView1;
        TextViewPlus textView2;
        TextViewPlus textView3;
    }
}
