/*
 * A TextView whose marquee keeps scrolling whether or not it really has focus.
 */
package com.zalletia.hisenseshare;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 始终水平滚动文条
 */
public class AlwaysMarqueeTextView extends TextView {
	public AlwaysMarqueeTextView(Context context) {
		super(context);

	}

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

	}

	/**
	 * TextView runs its marquee only while focused, so always reporting focus keeps the text
	 * moving.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}

	
}
