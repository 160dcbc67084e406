/*
 * Receives drag deltas, fling start point and velocity, and scale factor with focus point.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls.photoview.gestures;

public interface OnGestureListener {

    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX, float velocityY);

    void onScale(float scale, float focusX, float focusY);

}
