/*
 * Palette views for the remote's drawing overlay. BackColorButton fills itself with the
 * ColorButton backColor attribute, which defaults to opaque white. On release it marks its id as
 * the selected option in RemoteMainActivity and makes its color the pen color. The nested
 * BackSizeButton draws a black circle whose radius comes from the SizeButton backSize attribute.
 * Both play a click on down, consume only down and up, and draw a 3 px yellow outline while
 * pressed or selected.
 */
package com.zalletia.hisenseshare.tvremote.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.h3c.android.MagicShare.R;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivity;

public class BackColorButton extends View {
    private int backColor;
    private Paint paint;

    public BackColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BackColorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setSoundEffectsEnabled(true);
        paint = new Paint();
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ColorButton);

        backColor = a.getColor(R.styleable.ColorButton_backColor, 0xFFFFFFFF);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(backColor);
        // Selection persists after the press ends, so the chosen swatch stays outlined.
        if (isPressed() || isSelected()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(0xFFFFFF00);
            // An inset of half the 3 px stroke keeps the whole outline inside the view's bounds.
            canvas.drawRect(1.5f, 1.5f, getWidth() - 1.5f, getHeight() - 1.5f,
                    paint);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any other action, such as move or cancel, returns false without a redraw.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            setPressed(true);
            playSoundEffect(SoundEffectConstants.CLICK);
            break;
        case MotionEvent.ACTION_UP:
            setPressed(false);
            // The view id serves as the option key the activity selects.
            RemoteMainActivity.getInstance().setSelectedOption(getId(), true);
            RemoteMainActivity.getInstance().setPenColor(backColor);
            break;
        default:
            return false;
        }
        invalidate();
        return true;
    }

    /**
     * 圆形按钮，半径来自 SizeButton 属性
     */
    public static class BackSizeButton extends View {
        private int radius;
        private Paint paint;

        public BackSizeButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context, attrs);
        }

        public BackSizeButton(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context, attrs);
        }

        public void init(Context context, AttributeSet attrs) {
            setSoundEffectsEnabled(true);
            paint = new Paint();
            paint.setColor(Color.BLACK); // 设置圆的颜色
            paint.setAntiAlias(true); // 消除锯齿
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.SizeButton);
            // getDimension gives pixels and the cast drops the fraction, so 4.7 px becomes 4; the
            // default is 1.
            radius = (int) a.getDimension(R.styleable.SizeButton_backSize, 1);
            a.recycle();
        }

        @SuppressLint("DrawAllocation")
        @Override
        protected void onDraw(Canvas canvas) {
            // Integer division puts the centre on a whole pixel: a 45 px wide view gives 22.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint); // 画实心圆
            if (isPressed() || isSelected()) {
                Paint outlinePaint = new Paint();
                outlinePaint.setStyle(Paint.Style.STROKE);
                outlinePaint.setAntiAlias(true); // 消除锯齿
                outlinePaint.setStrokeWidth(3);
                outlinePaint.setColor(0xFFFFFF00); // 设置边框的颜色
                // The stroke is centred on the path, so radius plus half the 3 px width puts its
                // inner edge on the filled circle's edge.
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius + 1.5f,
                        outlinePaint); // 画空心圆
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                playSoundEffect(SoundEffectConstants.CLICK);
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                break;
            default:
                return false;
            }
            invalidate();
            return true;
        }

    }
}
