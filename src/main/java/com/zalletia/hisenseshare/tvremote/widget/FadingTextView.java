package com.zalletia.hisenseshare.tvremote.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;

import com.h3c.android.MagicShare.R;

/**
 * Text field whose content fades away after a short amount of time.
 */
public final class FadingTextView extends EditText {
    /**
     * Receives key events and faded text from a {@link FadingTextView}.
     */
    public interface TextInterceptor {
        /**
         * @param keyCode
         *            The key code from the event.
         * @param event
         *            The {@link KeyEvent}.
         */
        public boolean onKeyEvent(int keyCode, KeyEvent event);

        /**
         * Called when the fade animation of this view has ended.
         *
         * @param text
         *            The text that faded away.
         */
        public boolean onTextFaded(final CharSequence text);
    }

    private final AlphaAnimation fadeAnimation;

    private TextInterceptor interceptor;

    public FadingTextView(Context context) {
        super(context);
        // Each constructor creates the animation before init because the field is final and init
        // configures it.
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        init();
    }

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        init();
    }

    public FadingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        init();
    }

    private void init() {
        // Set up the fade animation
        fadeAnimation.setDuration(getContext().getResources().getInteger(
                R.integer.fading_text_timeout));
        // fillAfter keeps the view transparent after the fade until new text restarts it at full
        // opacity.
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (interceptor != null) {
                    // The interceptor gets the text before it is cleared; its return value is
                    // ignored.
                    interceptor.onTextFaded(getText());
                }
                // Re-enters onTextChanged, which returns early on empty text, so the fade does not
                // restart.
                setText("");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        // Set the animation
        setAnimation(fadeAnimation);
    }

    private void startFade() {
        // Resetting first makes each new character restart the full timeout instead of continuing
        // the current fade.
        fadeAnimation.reset();
        fadeAnimation.start();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (interceptor != null) {
            // The interceptor sees every key before the IME, but its result is ignored and the
            // event still goes to super.
            interceptor.onKeyEvent(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        if (TextUtils.isEmpty(text)) {
            return;
        }

        // Start the fade away timer
        startFade();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are never consumed, so a tap cannot focus the field or move the cursor.
        return false;
    }

    public void setInterceptor(TextInterceptor interceptor) {
        this.interceptor = interceptor;
    }
}
