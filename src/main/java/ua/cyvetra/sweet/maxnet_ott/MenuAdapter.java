/*
 * Adapter for the navigation menu's text rows, inflated through the application context held by
 * the connection. Font size is applied once per inflated row, and a ViewHolder in the tag lets
 * recycled rows skip lookup and sizing. Rows 0 and 1 turn grey when there is no channel to step
 * to, judged from currentChannel against the start of the list and against favcount. All other
 * rows are black.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

public class MenuAdapter extends ArrayAdapter<String>
{

    private final Context context;
    private String[] values;
    TBillConnection billconnection;

    MenuAdapter(TBillConnection billconnection, String[] values)
    {
        // Uses the Application rather than an activity as context for inflation and resource
        // lookups.
        super(billconnection.customApp, R.layout.list_item, values);
        this.context = billconnection.customApp;

        this.values = values;
        this.billconnection = billconnection;
    }

    public class ViewHolder
    {
        TextView textView1;
    }

    @NonNull
    @Override
    public View getView(int position, View v, @NonNull ViewGroup parent)
    {
        ViewHolder vh;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Size is set only on new views, so a recycled row keeps the size it was created with.
        if (v == null)
        {
            v = inflater.inflate(R.layout.list_item, null);
            vh = new ViewHolder();
            vh.textView1 = (TextView) v.findViewById(R.id.title);
            vh.textView1.setTextSize(COMPLEX_UNIT_PX, billconnection.mainActivity.fontsize_12);

            if (billconnection.mainActivity.fontSize == 1)
                vh.textView1.setTextSize(COMPLEX_UNIT_PX, (int)(vh.textView1.getTextSize()* TBillConnection.fontscale));

            v.setTag(vh);
        }
        else
        {
            vh = (ViewHolder) v.getTag();
        }

        // Text is set for every position before the colour, so the early returns below still show
        // the right label.
        vh.textView1.setText(values[position]);

        // grey out "previous" on the first channel and "next" on the last favourite
        if (position == 0) {
            // When currentChannel is past the end of channelList, the row keeps its current
            // colour, which for a recycled view may come from another position.
            if (billconnection.channelList.size() <= billconnection.currentChannel)
                return v;

            if (billconnection.currentChannel == 0)
                vh.textView1.setTextColor(context.getResources().getColor(R.color.bordercolor));
            else
                vh.textView1.setTextColor(context.getResources().getColor(android.R.color.black));
        }
        else
            if (position == 1) {
                if (billconnection.channelList.size() <= billconnection.currentChannel)
                    return v;

                // For example, with favcount 5 the next row is grey at currentChannel 4 and black
                // at 5, even when channel 5 exists further down the list.
                if (billconnection.currentChannel == billconnection.favcount-1)
                    vh.textView1.setTextColor(context.getResources().getColor(R.color.bordercolor));
                else
                    vh.textView1.setTextColor(context.getResources().getColor(android.R.color.black));
            }
        else
                vh.textView1.setTextColor(context.getResources().getColor(android.R.color.black));

        return v;
    }
}
