package com.zalletia.hisenseshare.tvremote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinner shown while the screen looks for or connects to the TV.
 */
public class LoadingView extends ProgressBar {

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIndeterminate(true);
	}
}
