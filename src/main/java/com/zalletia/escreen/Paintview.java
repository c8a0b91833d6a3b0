/*
 * Lets the user draw strokes with a finger and forwards every touch event to the TV through
 * RemoteMainActivity. The stroke in progress lives in path and is drawn live on top of an
 * offscreen bitmap. When the finger lifts, the stroke is painted into the bitmap through canvas.
 * That bitmap only exists after onSizeChanged has run, and each new nonzero size replaces it with
 * an empty one, dropping earlier strokes.
 */
package com.zalletia.escreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalletia.hisenseshare.tvremote.RemoteMainActivity;

/**
 * 批注画板：手指在本地画线，同时把笔迹发给电视
 */
public class Paintview extends View {
    /**
     * Stroke width in pixels, sent to the TV together with the pen color.
     */
    private static final int PEN_SIZE = 6;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas canvas;
    private int penColor = Color.RED;

    public Paintview(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(PEN_SIZE);
        paint.setColor(penColor);
    }

    /** 进入画笔模式：告诉电视当前的笔色和粗细 */
    public void prepare() {
        RemoteMainActivity.sendPenStyle(penColor, PEN_SIZE);
    }

    public void setPenColor(int color) {
        penColor = color;
        paint.setColor(color);
        RemoteMainActivity.sendPenStyle(penColor, PEN_SIZE);
    }

    public void setEraser(boolean eraser) {
        // With CLEAR, strokes committed to the bitmap wipe its pixels to transparent instead of
        // painting; null restores normal drawing.
        paint.setXfermode(eraser ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }

    public void clear() {
        if (bitmap != null) {
            // Keeps the same bitmap and only empties it, so canvas stays bound to it.
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        path.reset();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmap.createBitmap throws for a zero width or height, so a zero size keeps the old
        // bitmap.
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        if (bitmap != null) {
            c.drawBitmap(bitmap, 0, 0, null);
        }
        c.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Starting a new path drops any stroke that never got an ACTION_UP.
                path.reset();
                path.moveTo(e.getX(), e.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(e.getX(), e.getY());
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(e.getX(), e.getY());
                if (canvas != null) {
                    // If no size has been set yet, canvas is null and the stroke vanishes at the
                    // reset below.
                    canvas.drawPath(path, paint);
                }
                path.reset();
                break;
        }
        invalidate();
        // Every event is forwarded, including actions the switch ignores.
        if (RemoteMainActivity.getInstance() != null) {
            RemoteMainActivity.getInstance().sendPaintEvent(e);
        }
        // Returning true keeps the MOVE and UP events of this gesture coming to this view.
        return true;
    }
}
