/*
 * Drives an ImageView's image matrix from touch gestures. The shown matrix is the base matrix,
 * which fits the drawable centred in the padded view, followed by the supplementary matrix holding
 * the user's zoom and pan; applyMatrix combines them, shifts the result back into the view and
 * hands it to the ImageView. The inner Detector turns raw touches into onScale and onDrag calls on
 * this attacher. A bounds change, or a new drawable seen just before drawing, calls update, which
 * refits and resets the zoom to 1x.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls.photoview;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.evremex.systems.rentcafe.resident.thompson.controls.photoview.gestures.GestureDetector;
import com.evremex.systems.rentcafe.resident.thompson.controls.photoview.gestures.OnGestureListener;
import com.evremex.systems.rentcafe.resident.thompson.controls.photoview.log.LogManager;

/**
 * Makes an ImageView zoomable: pinch to zoom between 1x and 3x around the fingers, drag to move
 * the zoomed image. The picture is kept fitted inside the view and never dragged past its edges;
 * while not zoomed, drags are left to the parent (a ViewPager can still swipe).
 */
public class PhotoViewAttacher implements OnGestureListener, View.OnTouchListener, View.OnLayoutChangeListener,
        ViewTreeObserver.OnPreDrawListener {

    private static final String LOG_TAG = "PhotoViewAttacher";
    /**
     * Limits for getScale, which is zoom relative to the fitted size, not to the image's pixels.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 3.0f;

    private final ImageView mImageView;
    private final GestureDetector mGestureDetector;
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    /**
     * Scratch array for Matrix.getValues, reused so getScale allocates nothing.
     */
    private final float[] mValues = new float[9];
    /**
     * The drawable the base matrix was last computed for; onPreDraw compares against it to notice
     * a new image.
     */
    private Drawable mFittedDrawable;

    @SuppressLint("ClickableViewAccessibility")
    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        // The MATRIX scale type is what makes the ImageView draw with setImageMatrix.
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setOnTouchListener(this);
        mImageView.addOnLayoutChangeListener(this);
        mImageView.getViewTreeObserver().addOnPreDrawListener(this);
        mImageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                ViewTreeObserver observer = v.getViewTreeObserver();
                // Removing before adding keeps exactly one registration on the observer.
                observer.removeOnPreDrawListener(PhotoViewAttacher.this);
                observer.addOnPreDrawListener(PhotoViewAttacher.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnPreDrawListener(PhotoViewAttacher.this);
            }
        });
        // Its listener is set on the next line, before any touch can reach it.
        mGestureDetector = new Detector(imageView);
        mGestureDetector.setOnGestureListener(this);
        update();
    }

    /** Fits the drawable again (after a new image or a new size) and drops the zoom. */
    public void update() {
        mSuppMatrix.reset();
        updateBaseMatrix();
        applyMatrix();
    }

    /** An image loaded later (from the web) is fitted before it is drawn. */
    @Override
    public boolean onPreDraw() {
        // A reference check: any other drawable, even of the same picture, refits and resets the
        // zoom.
        if (mImageView.getDrawable() != mFittedDrawable) {
            update();
        }
        return true;
    }

    public float getScale() {
        mSuppMatrix.getValues(mValues);
        // The supplementary matrix only gets uniform scales and translations, so its X scale is
        // the zoom: 1 when fitted, 3 at most.
        return mValues[Matrix.MSCALE_X];
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a real bounds change refits, so a layout pass that keeps the bounds keeps the zoom.
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            update();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Drawable drawable = mImageView.getDrawable();
        if (drawable == null) {
            // With no drawable the touch is not consumed and goes on to other handlers.
            return false;
        }
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void onDrag(float dx, float dy) {
        // While pinching, movement is left to the scale path so the image does not move twice.
        if (mGestureDetector.isScaling()) {
            return;
        }
        mSuppMatrix.postTranslate(dx, dy);
        // applyMatrix may take back part of this shift to keep the picture in bounds.
        applyMatrix();
        ViewParent parent = mImageView.getParent();
        if (parent != null) {
            // At 1x the parent may take the drag, e.g. to swipe pages; while zoomed it may not.
            parent.requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE);
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        // A fling is only logged; the image does not move.
        LogManager.getLogger().d(LOG_TAG, "onFling " + velocityX + "," + velocityY);
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        // Skips the step when already at 3x and zooming in, or at 1x and zooming out.
        if ((scale < MAX_SCALE || scaleFactor < 1f) && (scale > MIN_SCALE || scaleFactor > 1f)) {
            // Example: scale 2.5 and factor 1.5 give 3.75, clamped to 3, so the matrix is scaled
            // by 3 / 2.5 = 1.2 about the focus.
            float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * scaleFactor));
            mSuppMatrix.postScale(target / scale, target / scale, focusX, focusY);
            applyMatrix();
        }
    }

    private void updateBaseMatrix() {
        Drawable drawable = mImageView.getDrawable();
        mFittedDrawable = drawable;
        mBaseMatrix.reset();
        int viewWidth = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
        int viewHeight = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
        // With no drawable, no room or no intrinsic size, the base stays identity, yet the
        // drawable is still recorded so onPreDraw does not retry; the next bounds change does.
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF target = new RectF(0, 0, viewWidth, viewHeight);
        // Example: a 1000x500 image in a 400x400 area is scaled by 0.4 to 400x200 and moved down
        // by 100.
        mBaseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
    }

    /** Keeps the picture inside the view, then shows base x zoom. */
    private void applyMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        RectF rect = getDisplayRect(mDrawMatrix);
        if (rect != null) {
            int viewWidth = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
            int viewHeight = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
            float dx = edgeShift(rect.left, rect.right, viewWidth);
            float dy = edgeShift(rect.top, rect.bottom, viewHeight);
            // The correction goes into the supplementary matrix, so the next drag or scale starts
            // from the clamped position.
            if (dx != 0 || dy != 0) {
                mSuppMatrix.postTranslate(dx, dy);
                mDrawMatrix.set(mBaseMatrix);
                mDrawMatrix.postConcat(mSuppMatrix);
            }
        }
        mImageView.setImageMatrix(mDrawMatrix);
    }

    private static float edgeShift(float start, float end, int viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            // Smaller than the view: centre it. Example: width 200 in 400 starting at 50 gives 50,
            // moving it to 100.
            return (viewSize - size) / 2 - start;
        }
        if (start > 0) {
            // Larger than the view with a gap at the start: e.g. left at 30 gives -30.
            return -start;
        }
        if (end < viewSize) {
            // Gap at the end: e.g. right at 380 in a 400 view gives 20.
            return viewSize - end;
        }
        return 0;
    }

    private RectF getDisplayRect(Matrix matrix) {
        Drawable drawable = mImageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The drawable's intrinsic bounds mapped through the matrix give where the picture lands.
        matrix.mapRect(rect);
        return rect;
    }

    /** Turns touches into pinch scale and one-finger drags. */
    private static class Detector implements GestureDetector {
        private final ScaleGestureDetector mScaleDetector;
        private final float mTouchSlop;
        private OnGestureListener mListener;
        private float mLastX;
        private float mLastY;
        private boolean mIsDragging;

        Detector(View view) {
            // Distance a finger must move before a move counts as a drag.
            mTouchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
            mScaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float factor = detector.getScaleFactor();
                    // Such factors are not passed on; returning false makes the scale detector
                    // keep measuring from its earlier span.
                    if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                        return false;
                    }
                    mListener.onScale(factor, detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Every event reaches the scale detector first, so pinches are tracked whatever the
            // switch does.
            mScaleDetector.onTouchEvent(ev);
            // The average of the fingers, so two fingers moving together drag by their midpoint.
            float x = averageX(ev);
            float y = averageY(ev);
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = x;
                    mLastY = y;
                    mIsDragging = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    // The average jumps when a finger lands or lifts; resetting the last point
                    // keeps that jump from becoming a drag.
                    mLastX = x;
                    mLastY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = x - mLastX;
                    float dy = y - mLastY;
                    if (!mIsDragging) {
                        // Until the slop is passed the last point stays at the down point, so
                        // small moves add up. Example: slop 16, two moves of 10 along x give a
                        // distance of 20, so the drag starts with dx 20.
                        mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
                    }
                    if (mIsDragging) {
                        mListener.onDrag(dx, dy);
                        mLastX = x;
                        mLastY = y;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mIsDragging = false;
                    break;
                default:
                    break;
            }
            // Always consumes the event so the view keeps receiving the rest of the gesture.
            return true;
        }

        private static float averageX(MotionEvent ev) {
            float sum = 0;
            // On ACTION_POINTER_UP the lifting finger is still in the event; leaving it out gives
            // the position after it lifts. Example: fingers at 100 and 300, the one at 300 lifts,
            // so the average is 100, not 200.
            int skip = ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
            int count = 0;
            for (int i = 0; i < ev.getPointerCount(); i++) {
                if (i != skip) {
                    sum += ev.getX(i);
                    count++;
                }
            }
            // Guards the division when no finger is counted.
            return count == 0 ? 0 : sum / count;
        }

        private static float averageY(MotionEvent ev) {
            float sum = 0;
            int skip = ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
            int count = 0;
            for (int i = 0; i < ev.getPointerCount(); i++) {
                if (i != skip) {
                    sum += ev.getY(i);
                    count++;
                }
            }
            return count == 0 ? 0 : sum / count;
        }

        @Override
        public boolean isScaling() {
            return mScaleDetector.isInProgress();
        }

        @Override
        public boolean isDragging() {
            return mIsDragging;
        }

        @Override
        public void setOnGestureListener(OnGestureListener listener) {
            mListener = listener;
        }
    }
}
