/*
 * Keeps one optional rectangle and redraws whenever it changes: setTouchFocusRect centres a
 * fixed-size square on the tap, clearTouchFocusRect removes it, and onDraw strokes it when one is
 * present.
 */
package com.wellenor.office.docs.view.camera2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: a square around the point tapped for focus, until it is cleared.
 */
public class CameraFocusView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float half;
    private RectF focusRect;

    public CameraFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Half the side, 36 dp; at density 3 the square is 216 pixels wide.
        half = 36 * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.parseColor("#3FA87E"));
    }

    public void setTouchFocusRect(float x, float y) {
        focusRect = new RectF(x - half, y - half, x + half, y + half);
        // Schedules onDraw, so the new square shows.
        invalidate();
    }

    public void clearTouchFocusRect() {
        focusRect = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn after clearing.
        if (focusRect != null) {
            canvas.drawRect(focusRect, paint);
        }
    }
}
