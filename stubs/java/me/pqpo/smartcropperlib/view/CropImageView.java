// Replaces SmartCropper's me.pqpo.smartcropperlib.view.CropImageView (not served on Maven Central):
// an ImageView showing the bitmap to crop with its four crop points joined as a frame (on the
// picture's corners at first), optional guide lines; a finger drags the nearest point, and crop()
// returns the four-sided area straightened into a rectangle.
package me.pqpo.smartcropperlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private final Paint guidePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private Point[] cropPoints;
    private boolean showGuideLine = true;
    private int dragged = -1;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Colors and stroke widths are fixed here, and attrs goes only to ImageView.
        // SmartCropper's own view reads its XML attributes for these.
        setScaleType(ScaleType.FIT_CENTER);
        guidePaint.setColor(Color.WHITE);
        guidePaint.setStrokeWidth(2f);
        framePaint.setColor(Color.parseColor("#3FA87E"));
        framePaint.setStrokeWidth(4f);
    }

    public void setImageToCrop(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The points always start on the bitmap's corners. SmartCropper's setImageToCrop instead
        // places them on edges found by its native scan while auto scan is on.
        cropPoints = new Point[]{new Point(0, 0), new Point(bitmap.getWidth(), 0),
                new Point(bitmap.getWidth(), bitmap.getHeight()), new Point(0, bitmap.getHeight())};
        setImageBitmap(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setShowGuideLine(boolean showGuideLine) {
        this.showGuideLine = showGuideLine;
        invalidate();
    }

    /**
     * The perspective warp is done here with a Matrix, while SmartCropper's crop runs through its
     * native code.
     */
    public Bitmap crop() {
        float[] src = cropPointsXY();
        // The longer of each pair of opposite sides
        int width = Math.max(1, Math.round(Math.max(distance(src, 0, 1), distance(src, 3, 2))));
        int height = Math.max(1, Math.round(Math.max(distance(src, 0, 3), distance(src, 1, 2))));
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(src, 0, new float[]{0, 0, width, 0, width, height, 0, height}, 0, 4);
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(cropped).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return cropped;
    }

    /** The crop points as x, y pairs, in bitmap coordinates. */
    private float[] cropPointsXY() {
        float[] xy = new float[8];
        for (int i = 0; i < 4; i++) {
            xy[2 * i] = cropPoints[i].x;
            xy[2 * i + 1] = cropPoints[i].y;
        }
        return xy;
    }

    private static float distance(float[] points, int a, int b) {
        return (float) Math.hypot(points[2 * a] - points[2 * b], points[2 * a + 1] - points[2 * b + 1]);
    }

    /** Bitmap coordinates to this view's, or back with the inverted matrix. */
    private Matrix viewMatrix() {
        Matrix matrix = new Matrix(getImageMatrix());
        matrix.postTranslate(getPaddingLeft(), getPaddingTop());
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        if (showGuideLine) {
            // Lines at the thirds of the shown image.
            RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            viewMatrix().mapRect(r);
            for (int i = 1; i < 3; i++) {
                float x = r.left + r.width() * i / 3, y = r.top + r.height() * i / 3;
                canvas.drawLine(x, r.top, x, r.bottom, guidePaint);
                canvas.drawLine(r.left, y, r.right, y, guidePaint);
            }
        }
        float[] points = cropPointsXY();
        viewMatrix().mapPoints(points);
        Path frame = new Path();
        frame.moveTo(points[0], points[1]);
        for (int i = 1; i < 4; i++) {
            frame.lineTo(points[2 * i], points[2 * i + 1]);
        }
        frame.close();
        framePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(frame, framePaint);
        framePaint.setStyle(Paint.Style.FILL);
        float radius = 12 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < 4; i++) {
            canvas.drawCircle(points[2 * i], points[2 * i + 1], radius, framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        Matrix toBitmap = new Matrix();
        viewMatrix().invert(toBitmap);
        float[] touch = {event.getX(), event.getY()};
        toBitmap.mapPoints(touch);
        int x = Math.round(Math.max(0, Math.min(bitmap.getWidth(), touch[0])));
        int y = Math.round(Math.max(0, Math.min(bitmap.getHeight(), touch[1])));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragged = 0;
            for (int i = 1; i < 4; i++) {
                if (Math.hypot(cropPoints[i].x - x, cropPoints[i].y - y) < Math.hypot(cropPoints[dragged].x - x, cropPoints[dragged].y - y)) {
                    dragged = i;
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragged >= 0) {
            cropPoints[dragged].set(x, y);
            invalidate();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragged = -1;
        }
        return true;
    }
}
