/*
 * Displays a bitmap through one Matrix. Setting a bitmap or a layout change fits the bitmap to the
 * view and centres it, which discards earlier zoom, rotation and panning; rotate, translate,
 * zoomTo and center then post their changes onto that same matrix.
 */
package com.zalletia.hisenseshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * 图片浏览的缩放视图：图片先按比例适应视图并居中，之后旋转、缩放、平移都作用在同一个矩阵上。
 */
public class ZoomImageView extends ImageView {
	private final Matrix matrix = new Matrix();
	private final float[] values = new float[9];
	private int imageWidth;
	private int imageHeight;

	public ZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		imageWidth = bm == null ? 0 : bm.getWidth();
		imageHeight = bm == null ? 0 : bm.getHeight();
		fit();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			fit();
		}
	}

	// 适应视图并居中
	private void fit() {
		matrix.reset();
		if (imageWidth > 0 && imageHeight > 0 && getWidth() > 0 && getHeight() > 0) {
			// Example: a 4000x3000 image in a 1080x1920 view gives s = min(0.27, 0.64) = 0.27, a
			// 1080x810 picture moved down by 555 pixels.
			float s = Math.min((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
			matrix.postScale(s, s);
			matrix.postTranslate((getWidth() - imageWidth * s) / 2, (getHeight() - imageHeight * s) / 2);
		}
		setImageMatrix(matrix);
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	/** 当前缩放倍数（相对原图），旋转不影响。 */
	public float getScale() {
		matrix.getValues(values);
		// Rotating by angle a turns scale s into s·cos a and s·sin a, so their length is s again:
		// at 2x rotated 90 degrees, the values 0 and 2 give 2.
		return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
	}

	/** 图片左上角在视图中的位置。 */
	public float[] getImagePosition() {
		matrix.getValues(values);
		return new float[] { values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y] };
	}

	public void rotate(int degrees) {
		matrix.postRotate(degrees, getWidth() / 2f, getHeight() / 2f);
		setImageMatrix(matrix);
	}

	public void translate(float dx, float dy) {
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	public void zoomTo(float scale, float centerX, float centerY) {
		float current = getScale();
		if (current > 0) {
			// Scales by the ratio, so zoomTo(2) from 0.5 multiplies by 4 around the given point.
			matrix.postScale(scale / current, scale / current, centerX, centerY);
			setImageMatrix(matrix);
		}
	}

	/** 图片比视图小的方向居中，比视图大的方向不留空边。 */
	public void center(boolean horizontal, boolean vertical) {
		RectF rect = new RectF(0, 0, imageWidth, imageHeight);
		matrix.mapRect(rect);
		float dx = 0, dy = 0;
		if (horizontal) {
			dx = offset(rect.left, rect.right, getWidth());
		}
		if (vertical) {
			dy = offset(rect.top, rect.bottom, getHeight());
		}
		translate(dx, dy);
	}

	private static float offset(float start, float end, int size) {
		if (end - start < size) {
			// Example: an image spanning 100..500 in a 1080-wide view moves by 240, to span
			// 340..740.
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}
}
