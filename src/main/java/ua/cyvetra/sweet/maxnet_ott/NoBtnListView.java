package ua.cyvetra.sweet.maxnet_ott;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that sizes the drawer holder to its content and turns on always-visible fast scroll
 * once the list fills the space under the drawer header.
 */
public class NoBtnListView extends ListView{

    public TLeftDrawer leftdraver = null;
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

        // Without leftdraver this behaves as a plain ListView.
        if (leftdraver != null)
        {
            int hh = leftdraver.leftDrawerHeader.getHeight();

            // space left for the list below the drawer header
            int ww = leftdraver.activity.getWindow().getDecorView().getHeight()-hh;

            // For example, a 1080 px window with a 200 px header leaves 880, so h = 900 switches
            // to scrolling. chListIsScrolling makes the toggle run only on a change.
            if (ww <= h)
            {
                if (!leftdraver.chListIsScrolling) {
                    leftdraver.chListIsScrolling = true;
                    setFastScrollAlwaysVisible(true);
                }
            }
            else {
                // h == 0 is skipped so the holder is not shrunk to just the header.
                if (h > 0)
                    leftdraver.leftDrawerHolder.getLayoutParams().height = hh + h;

                setMinimumHeight(ww-1);

                if (leftdraver.chListIsScrolling) {
                    leftdraver.chListIsScrolling = false;
                    setFastScrollAlwaysVisible(false);
                }
            }
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }
}
