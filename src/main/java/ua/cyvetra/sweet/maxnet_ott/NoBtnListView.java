/*
 * ListView for the left drawer's channel list. On every size change it compares its height with
 * the window height left below the drawer header. From that it either turns on always-visible fast
 * scrolling, or fits the drawer holder to the list and turns fast scrolling off. The shared
 * chListIsScrolling flag on leftDrawer makes each switch happen only on a change of state.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NoBtnListView extends ListView{

    public TLeftDrawer leftDrawer = null;
    public NoBtnListView (Context context) {
        super(context);
        oncreate();
    }

    public NoBtnListView (Context context, AttributeSet attrs) {
        super(context, attrs);
        oncreate();
    }

    public NoBtnListView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        oncreate();
    }

    private void oncreate()
    {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Without leftDrawer this behaves as a plain ListView.
        if (leftDrawer != null)
        {
            int hh = leftDrawer.leftDrawerHeader.getHeight();

            // space left for the list below the drawer header
            int ww = leftDrawer.activity.getWindow().getDecorView().getHeight()-hh;

            // Example: decor height 1080 and header 200 give 880, so a list height of 900 counts
            // as scrolling.
            if (ww <= h)
            {
                if (!leftDrawer.chListIsScrolling) {
                    leftDrawer.chListIsScrolling = true;
                    setFastScrollAlwaysVisible(true);
                }
            }
            else {
                // A zero height, as during an early layout pass, does not shrink the holder to
                // just the header.
                if (h > 0)
                    leftDrawer.leftDrawerHolder.getLayoutParams().height = hh + h;

                // The minimum height stays one pixel below the free space, which keeps the list
                // under the scrolling threshold.
                setMinimumHeight(ww-1);

                if (leftDrawer.chListIsScrolling) {
                    leftDrawer.chListIsScrolling = false;
                    setFastScrollAlwaysVisible(false);
                }
            }
        }

        // The custom handling runs before the ListView's own size-change handling.
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
