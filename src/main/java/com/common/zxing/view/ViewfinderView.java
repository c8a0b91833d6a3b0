package com.common.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.common.zxing.DrawableResources;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawn over the camera preview: darkens all but the square frame the code is to be held in,
 * runs the laser line down the frame, and marks the points the decoder has seen.
 */
public final class ViewfinderView extends View {
    private static final long ANIMATION_DELAY = 40L;
    private static final int LASER_STEP = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable laser;
    private final List<ResultPoint> possibleResultPoints = new ArrayList<>();
    private final Rect frame = new Rect();
    private int previewWidth;
    private int previewHeight;
    private int laserTop;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        laser = context.getResources().getDrawable(DrawableResources.scan_laser, null);
    }

    /** Size of the camera frames the points are found in, so they can be placed on the view. */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /** Called from the decoding thread for each point of a code seen in the frame. */
    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (possibleResultPoints) {
            possibleResultPoints.add(point);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int side = Math.min(width, height) * 5 / 8;
        frame.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(frame, paint);

        laserTop = laserTop + LASER_STEP >= side ? 0 : laserTop + LASER_STEP;
        laser.setBounds(frame.left, frame.top + laserTop, frame.right, frame.top + laserTop + LASER_STEP);
        laser.draw(canvas);

        if (previewWidth > 0 && previewHeight > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFEB3B);
            synchronized (possibleResultPoints) {
                for (ResultPoint point : possibleResultPoints) {
                    canvas.drawCircle(point.getX() * width / previewWidth, point.getY() * height / previewHeight, 8, paint);
                }
                possibleResultPoints.clear();
            }
        }
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
}
