/*
 * A ScrollView whose height can be capped by the maxHeight XML attribute. It grows with its
 * content up to that limit and scrolls beyond it.
 */
package com.belnenex.update;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.h3c.android.MagicShare.R;

public class SmartScrollView extends ScrollView {
    /**
     * The cap in pixels. 0 is the default, and also the value when the view is built from code; it
     * means no cap.
     */
    private int maxHeight;

    public SmartScrollView(Context context) {
        super(context);
    }

    public SmartScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public SmartScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray typedArray = getResources().obtainAttributes(attrs, R.styleable.SmartScrollView);
        for (int i = 0; i < typedArray.getIndexCount(); i++) {
            int attr = typedArray.getIndex(i);
            if (attr == R.styleable.SmartScrollView_maxHeight) {
                maxHeight = typedArray.getDimensionPixelSize(attr, 0);
            }
        }

        // Returns the TypedArray to the system, so it must not be read after this.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the parent's height spec with AT_MOST maxHeight, and the parent's own height
        // limit is then ignored. For example, with a 300px cap, 500px of content is measured at
        // 300px and scrolls, while 200px of content stays 200px.
        if (maxHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
