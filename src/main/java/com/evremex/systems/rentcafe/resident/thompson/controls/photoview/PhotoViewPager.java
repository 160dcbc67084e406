/*
 * A ViewPager whose touch interception catches any Throwable raised by the base class, prints its
 * stack trace and carries on instead of letting the error escape.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that swallows errors thrown while intercepting touch events.
 */
public class PhotoViewPager extends ViewPager {

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (Throwable e) {
            e.printStackTrace();
            // Returning false means the pager does not intercept, so the event goes on to the
            // child view.
            return false;
        }
    }
}
