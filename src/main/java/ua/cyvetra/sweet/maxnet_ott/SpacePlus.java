/*
 * Empty View whose measured height can be capped by the maxheight attribute. onMeasure rewrites
 * the height spec before View's default measuring runs. The default of 0 means no cap, and the
 * one-argument constructor reads no attributes, so it never caps.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

public class SpacePlus extends View {

    private int maxheight = 0;

    public SpacePlus(Context context) {
        super(context);
    }

    public SpacePlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        readMaxHeight(context, attrs);
    }

    public SpacePlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readMaxHeight(context, attrs);
    }

    private void readMaxHeight(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpacePlus);

        // If the attribute is absent, the current value 0 is kept and no cap applies.
        maxheight = a.getDimensionPixelSize(R.styleable.SpacePlus_maxheight, maxheight);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // cap the height at maxheight
        if (maxheight > 0)
        {
            final int specSize = MeasureSpec.getSize(heightMeasureSpec);
            final int specMode = MeasureSpec.getMode(heightMeasureSpec);

            switch(specMode) {
                case MeasureSpec.AT_MOST:
                    // Example: a parent limit of 500 with maxheight 300 becomes AT_MOST 300.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(specSize, maxheight), MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.UNSPECIFIED:
                    // View's default measuring takes the spec size for AT_MOST, so an unbounded
                    // parent yields exactly maxheight.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxheight, MeasureSpec.AT_MOST);
                    break;
                // Parent has imposed an exact size on us
                case MeasureSpec.EXACTLY:
                    // Even a fixed parent height larger than maxheight is cut down to it.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(specSize, maxheight), MeasureSpec.EXACTLY);
                    break;
                default:
                    break;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
