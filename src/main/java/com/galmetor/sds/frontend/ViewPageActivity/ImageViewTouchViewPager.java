/*
 * Lets the viewer pager's swiping be turned off, so touches reach the page view; DetailsPage turns
 * it off when annotation mode starts.
 */
package com.galmetor.sds.frontend.ViewPageActivity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off, so that touches reach the page (annotation mode).
 */
public class ImageViewTouchViewPager extends ViewPager {

    /**
     * True unless setScrollEnabled(false) was called; nothing here turns it back on by itself.
     */
    private boolean scrollEnabled = true;

    public ImageViewTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With scrolling off, the && skips super entirely, so the pager never takes a drag away
        // from its child.
        return scrollEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the pager itself are refused, so no swipe can start.
        return scrollEnabled && super.onTouchEvent(event);
    }
}
