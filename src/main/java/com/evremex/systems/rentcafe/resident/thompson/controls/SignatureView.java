package com.evremex.systems.rentcafe.resident.thompson.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad the resident signs on with a finger: each touch stroke is kept as a path and drawn in
 * black on a white, bordered background.
 */
public class SignatureView extends View
{
    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mHasDrawing = false;

    public SignatureView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);

        // A GradientDrawable, so the border can be recoloured through its stroke.
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setStroke(2, Color.LTGRAY);
        setBackground(background);
    }

    /**
     * @return whether anything has been drawn since the pad was created or cleared
     */
    public boolean hasDrawing()
    {
        return mHasDrawing;
    }

    /**
     * @return the signature as an opaque bitmap (white ground), the size of the pad
     */
    public Bitmap capture()
    {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(mPath, mPaint);
        return bitmap;
    }

    /**
     * Removes every stroke.
     */
    public void clear()
    {
        mPath.reset();
        mHasDrawing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                mPath.moveTo(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++)
                {
                    mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                mPath.lineTo(x, y);
                mHasDrawing = true;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A tap leaves a dot.
                mPath.lineTo(x + 1, y + 1);
                mHasDrawing = true;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
