package com.zalletia.hisenseshare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * An image button that writes its content description across its art, so a button whose art is a
 * plain shape still reads as what it does; the word shows and hides with the button. Without the
 * platform's button style, it keeps only the background the layout or the code gives it.
 */
public class LabeledImageButton extends ImageButton {
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float textSize;

	public LabeledImageButton(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics());
		textPaint.setColor(Color.WHITE);
		textPaint.setShadowLayer(3, 0, 0, Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CharSequence word = getContentDescription();
		if (word == null) {
			return;
		}
		// A word wider than the button is made smaller until it fits.
		textPaint.setTextSize(textSize);
		float width = textPaint.measureText(word.toString());
		if (width > getWidth() - 4) {
			textPaint.setTextSize(textSize * (getWidth() - 4) / width);
		}
		canvas.drawText(word.toString(), getWidth() / 2f,
				(getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
	}
}
