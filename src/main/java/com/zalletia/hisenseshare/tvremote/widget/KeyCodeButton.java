/*
 * ImageButton linked to a ButtonEvent named by the RemoteButton buttonEvent attribute. When that
 * attribute is set, touches report down and up with the constant to the hosting Context, provided
 * the Context implements KeyCodeListener. A single-line label sits in a private LinearLayout that
 * is not part of the view tree. onDraw lays this layout out over the canvas and paints it on top
 * of the image, and setText redraws it.
 */
package com.zalletia.hisenseshare.tvremote.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.h3c.android.MagicShare.R;

/**
 * 和ButtonEvent联动
 */
public class KeyCodeButton extends ImageButton {
    /**
     * Null when the attribute is absent; no touch listener is installed in that case.
     */
    private final ButtonEvent keyCode;
    private TextView label;
    private LinearLayout container;

    public KeyCodeButton(Context context) {
        this(context, null);
    }

    public KeyCodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.RemoteButton);
        ButtonEvent code = null;
        try {
            CharSequence eventName = a.getString(R.styleable.RemoteButton_buttonEvent);
            if (eventName != null) {
                // valueOf throws for a name that is not a constant; the finally block still
                // recycles the array.
                code = ButtonEvent.valueOf(eventName.toString());
                // The listener reads keyCode only when touched, after the constructor has assigned
                // it.
                this.setupTouchListener();
            }
        } finally {
            a.recycle();
        }
        keyCode = code;
        this.initScaleType();
        container = new LinearLayout(context);

        container.setGravity(Gravity.CENTER);

        label = new TextView(context);

        label.setSingleLine();
        label.setVisibility(View.VISIBLE);

        // Pixel padding keeps the label 30 px from the left and right edges.
        container.setPadding(30, 0, 30, 0);
        container.addView(label);

    }

    private void setupTouchListener() {
        this.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Context context = KeyCodeButton.this.getContext();
                // Only a Context that is itself the listener qualifies; a wrapper around an
                // activity fails this check, and the event is then ignored.
                if (context instanceof KeyCodeListener) {
                    KeyCodeListener listener = (KeyCodeListener) context;
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        listener.onKeyDown(keyCode);
                        break;
                    case MotionEvent.ACTION_UP:
                        listener.onKeyUp(keyCode);
                        break;
                    }
                }
                // Returning false lets ImageButton still handle pressed state and clicks.
                return false;
            }

        });
    }

    /**
     * 缩放类型优化
     */
    private void initScaleType() {
        this.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Laid out again on each draw so the label stays centred in the current canvas size.
        container.measure(canvas.getWidth(), canvas.getHeight());
        container.layout(0, 0, canvas.getWidth(), canvas.getHeight());
        container.draw(canvas);

    }

    public void setText(int resid) {
        label.setText(resid);
        invalidate();
    }

    public void setText(String text) {
        label.setText(text);
        invalidate();
    }

    public interface KeyCodeListener {
        public void onKeyDown(ButtonEvent keyCode);

        public void onKeyUp(ButtonEvent keyCode);
    }

}
