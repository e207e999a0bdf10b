/*
 * AppCompatTextView that can load a font from app assets and draw its text with an outline, both
 * set through XML attributes. When strokelen is nonzero, onDraw draws the text twice: first as a
 * stroke in strokecolor, then as a fill in the view's own colours.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;

public class TextViewPlus extends AppCompatTextView {

    private int strokelen = 0;
    private int strokecolor = 0;
    private int textcolor = 0;

    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCustomFont(context, attrs);
    }

    /**
     * Only the constructors that take attributes call this. A view built from code alone has no
     * custom font and a stroke length of 0, so it draws normally.
     */
    private void setCustomFont(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);

        String customFont = a.getString(R.styleable.TextViewPlus_customFont);
        strokelen = a.getDimensionPixelSize(R.styleable.TextViewPlus_strokeLengthPlus, strokelen);
        strokecolor = a.getColor(R.styleable.TextViewPlus_strokeColorPlus, strokecolor);
        textcolor = a.getColor(R.styleable.TextViewPlus_textColorPlus, textcolor);

        setCustomFont(context, customFont);
        a.recycle();
    }

    /**
     * Any exception while loading the asset, such as a missing file, leaves the current typeface
     * unchanged.
     */
    public void setCustomFont(Context context, String asset) {
        Typeface tf;
        try {
            tf = Typeface.createFromAsset(context.getAssets(), asset);
        } catch (Exception e) {
            return;
        }

        setTypeface(tf);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A zero stroke length keeps the ordinary single drawing pass.
        if (strokelen == 0) {
            super.onDraw(canvas);
            return;
        }

        // draw the outline pass, then the fill pass on top
        ColorStateList tempColors = this.getTextColors();

        {
            TextPaint paint = this.getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeMiter(10);
            // The stroke colour has to be in place before the first super.onDraw, because that
            // pass paints with the current text colour.
            this.setTextColor(strokecolor);
            paint.setStrokeWidth(strokelen);
            super.onDraw(canvas);

            // The paint belongs to the view, so its style goes back to FILL for the second pass
            // and for later draws. The stroke width left set has no effect in FILL style.
            paint.setStyle(Paint.Style.FILL);
            // The saved ColorStateList is restored whole, so colours that depend on state, such as
            // pressed or focused, still apply to the fill.
            this.setTextColor(tempColors);
            super.onDraw(canvas);
        }
    }

}
