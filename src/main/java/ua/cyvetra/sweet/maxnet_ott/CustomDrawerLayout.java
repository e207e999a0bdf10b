/*
 * DrawerLayout that passes each touch event on to the player view, but only while the start drawer
 * is neither open nor visible. An Exoplayer set in videoView takes precedence over the
 * StretchVideoView; both fields are assigned from outside.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomDrawerLayout extends DrawerLayout {

    public Exoplayer videoView = null;
    public StretchVideoView videoViewMCast = null;
    public CustomDrawerLayout(Context context) {
        super(context);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // The drawer handles the event first, and its result is returned unchanged, so forwarding
        // to the player never changes whether the event counts as consumed.
        boolean result = super.dispatchTouchEvent(event);

        // forward touches to the player only while the drawer is hidden
        if (videoView != null && (!isDrawerOpen(GravityCompat.START) && !isDrawerVisible(GravityCompat.START)))
            videoView.onTouchListener(event);
        else
        if (videoViewMCast != null && (!isDrawerOpen(GravityCompat.START) && !isDrawerVisible(GravityCompat.START)))
            videoViewMCast.onTouchListener(event);

        return result;
    }

}
