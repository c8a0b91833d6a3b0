/*
 * Button that shrinks its text until it fits the content area. Changes to size or text set
 * pendingResize, and onLayout then calls resizeText with the area inside the compound padding.
 * resizeText starts from originalTextSize, capped by maxTextSize, and steps down 2 px at a time,
 * measuring each trial with a StaticLayout. It stops when the text fits or minTextSize is reached,
 * and may then cut the text with "...". The setTextSize overrides keep originalTextSize as the
 * baseline, while resizing writes through super.
 */
package com.zalletia.hisenseshare.tvremote.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

public class AutoResizeTextButton extends Button {
    public interface OnResizeListener {
        public void onResize(Button button, float oldSize, float newSize);
    }

    private boolean addEllipsis = true;
    private float lineSpacingExtra = 0.0f;
    private float lineSpacingMultiplier = 1.0f;
    /**
     * Zero means no cap below originalTextSize; resetTextSize sets it equal to originalTextSize.
     */
    private float maxTextSize = 0.0f;
    private float minTextSize = 10.0f;
    /**
     * Pixel baseline for every resize, refreshed by the setTextSize overrides.
     */
    private float originalTextSize;
    /**
     * Raised by onSizeChanged and onTextChanged, acted on in onLayout, cleared when resizeText
     * completes.
     */
    private boolean pendingResize = false;
    private OnResizeListener resizeListener;

    public AutoResizeTextButton(Context context) {
        this(context, null);
    }

    public AutoResizeTextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextButton(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        originalTextSize = getTextSize();

    }

    /**
     * Works on a copy of the paint so trial sizes never touch the view's own paint; wraps at
     * targetWidth with the view's current line spacing.
     */
    private int measureTextHeight(CharSequence text, final TextPaint textPaint,
            final int targetWidth, final float textSize) {
        TextPaint paintCopy = new TextPaint(textPaint);
        paintCopy.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(text, paintCopy, targetWidth,
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                lineSpacingExtra, true);
        return layout.getHeight();
    }

    public void resetTextSize() {
        // A zero baseline is skipped. Otherwise the cap is raised back to the baseline, which
        // replaces any smaller value from setMaxTextSize.
        if (originalTextSize > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            maxTextSize = originalTextSize;
        }
    }

    public void resizeText(int width, int height) {
        CharSequence text = getText();
        // Empty text, a zero baseline or a non-positive area leaves size and text as they are, and
        // pendingResize stays set.
        if (text == null || text.length() == 0 || height <= 0 || width <= 0
                || originalTextSize == 0) {
            return;
        }
        final TextPaint textPaint = getPaint();
        float minTs = this.minTextSize;
        float oldTextSize = textPaint.getTextSize();
        float maxTs = 0;
        // Example: baseline 40 and cap 30 start at 30; with cap 0 the search starts at 40.
        if (maxTextSize > 0) {
            maxTs = Math.min(originalTextSize, maxTextSize);
        } else {
            maxTs = originalTextSize;
        }
        float targetTs = maxTs;
        int textHeight = measureTextHeight(text, textPaint, width, targetTs);
        // Example: starting at 40 with minimum 10, tries run 40, 38, 36, and so on; a step that
        // would go below the minimum is clamped, so 11 becomes 10.
        while (textHeight > height && targetTs > minTs) {
            targetTs = Math.max(targetTs - 2, minTs);
            textHeight = measureTextHeight(text, textPaint, width, targetTs);
        }
        if (addEllipsis && targetTs == minTs && textHeight > height) {
            TextPaint paintCopy = new TextPaint(textPaint);
            StaticLayout layout = new StaticLayout(text, paintCopy, width,
                    Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                    lineSpacingExtra, false);
            if (layout.getLineCount() > 0) {
                // Takes the line just above the one that crosses the bottom edge, so the kept
                // lines are fully visible; if even the first line is cut, the result is empty
                // text.
                int lastLine = layout.getLineForVertical(height) - 1;
                String newText = "";
                if (lastLine < 0) {
                    newText = "";
                } else {
                    int start = layout.getLineStart(lastLine);
                    int end = layout.getLineEnd(lastLine);
                    float lineWidth = layout.getLineWidth(lastLine);
                    float ellipseWidth = textPaint.measureText("...");
                    // Drops one character at a time from the end of that line until the line plus
                    // "..." fits the width.
                    while (width < lineWidth + ellipseWidth) {
                        lineWidth = textPaint.measureText(text
                                .subSequence(start, --end + 1).toString());
                    }
                    newText = text.subSequence(0, end) + "...";
                }
                // setText goes back through onTextChanged, which restores the baseline size and
                // flags a resize; the lines below override both, so the cut text stays at
                // targetTs.
                setText(newText);

            }
        }
        // Bypasses the overridden setTextSize, so originalTextSize stays the baseline and later
        // resizes start from it.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTs);
        this.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
        if (resizeListener != null) {
            // Both sizes are in pixels: the paint size before this pass and the size chosen.
            resizeListener.onResize(this, oldTextSize, targetTs);
        }
        pendingResize = false;
    }

    public void resizeToFit() {
        // Uses plain padding, unlike onLayout, which also subtracts compound drawables.
        int targetHeight = getHeight() - getPaddingBottom() - getPaddingTop();
        int targetWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        resizeText(targetWidth, targetHeight);
    }

    /**
     * 文本较多的时候是否添加省略号
     */
    public boolean getAddEllipsis() {
        return this.addEllipsis;
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {

        if (changed || pendingResize) {
            int targetWidth = right - left - getCompoundPaddingLeft()
                    - getCompoundPaddingRight();
            int targetHeight = bottom - top - getCompoundPaddingBottom()
                    - getCompoundPaddingTop();
            resizeText(targetWidth, targetHeight);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only marks the need; the resize itself happens in the next onLayout.
        if (w != oldw || h != oldh) {
            pendingResize = true;
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
            final int before, final int after) {
        pendingResize = true;
        // New text is measured from the baseline size again, not from the last shrunken size.
        resetTextSize();
    }

    public void setAddEllipsis(boolean addEllipsis) {
        this.addEllipsis = addEllipsis;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        lineSpacingMultiplier = mult;
        lineSpacingExtra = add;
    }

    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        requestLayout();
        invalidate();
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        requestLayout();
        invalidate();
    }

    public void setOnResizeListener(OnResizeListener onResizeListener) {
        resizeListener = onResizeListener;
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        // Stores the result in pixels whatever unit was passed in.
        originalTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        originalTextSize = getTextSize();
    }
}
