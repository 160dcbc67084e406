/*
 * A BitmapDrawable whose drawing is handed to an inner drawable supplied later through
 * setDrawable; until then draw paints nothing, and the inner drawable can be replaced at any time.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class URLDrawable extends BitmapDrawable {
    private Drawable mDrawable;

    @Override
    public void draw(Canvas canvas) {
        // Draws the wrapped drawable, if one has been set
        if (mDrawable != null) {
            mDrawable.draw(canvas);
        }
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

}
