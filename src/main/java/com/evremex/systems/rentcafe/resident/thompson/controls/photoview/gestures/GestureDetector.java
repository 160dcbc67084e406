/*
 * Contract for a touch handler that reports scale and drag state and notifies a listener.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    boolean isDragging();

    void setOnGestureListener(OnGestureListener listener);

}
