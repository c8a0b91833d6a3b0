/*
 * Extends Gallery so that a zoomed ZoomImageView can be panned and pinched, and reports those
 * gestures to a ScaleOrTranslateListener. Touch callbacks post codes to an internal handler: 0
 * with a new scale, 1 after a pan, 2 on each two-finger move and 3 on a long press. The handler
 * turns these codes into onScale, onTranslate, onScaling and onDesktopClick. The public scaling
 * and scrolled flags are read by ImageControl, which also clears them.
 */
package com.zalletia.hisenseshare;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.zalletia.escreen.util.LogUtil;

public class MyGallery extends Gallery implements View.OnTouchListener {
	private ScaleOrTranslateListener scaleListener;
	private ZoomImageView touchedView;
	public Boolean scaling = false;
	public Boolean scrolled = false;
	private float startDistance;
	private float startScale;

	public MyGallery(Context context) {
		super(context);
		this.setOnTouchListener(this);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnTouchListener(this);
	}

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnTouchListener(this);
	}

	private boolean isRightward(MotionEvent e1, MotionEvent e2) {
		if (e2.getX() > e1.getX()) {
			return true;
		} else {
			return false;
		}
	}
	
	public ScaleOrTranslateListener getScaleOrTranslateListener() {
		return this.scaleListener;
	}
	
	/**
	 * A fling moves one item by acting as a D-pad key: a rightward fling shows the previous image,
	 * a leftward one the next.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		if (isRightward(e1, e2)) {
			this.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		} else {
			this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		// Message 3 makes the listener open its desktop dialog.
		handler.sendEmptyMessage(3);
		super.onLongPress(e);
	}
	
	/**
	 * Sets scrolled, then pans the image itself only when it is larger than the gallery and not
	 * yet at its edge in the drag direction; otherwise the drag goes to Gallery and moves between
	 * images.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		scrolled = true;
		View selectedView = this.getSelectedView();
		if (selectedView instanceof ZoomImageView) {
			touchedView = (ZoomImageView) selectedView;
			float[] matrixValues = new float[9]; 
			touchedView.getImageMatrix().getValues(matrixValues);
			
			int galleryWidth = getWidth();
			int galleryHeight = getHeight();
			float imageRight;
			float scaledWidth = touchedView.getImageWidth() * touchedView.getScale();
			float scaledHeight = touchedView.getImageHeight() * touchedView.getScale();
			
			
			// The casts truncate, so an image 1080.7 px wide in a 1080 px gallery counts as
			// fitting and the drag goes to Gallery.
			if((int)scaledWidth>galleryWidth || (int)scaledHeight > galleryHeight){
				imageRight = matrixValues[Matrix.MTRANS_X] + scaledWidth;
			}else{
				super.onScroll(e1, e2, distanceX, distanceY);
				return false;
			}
			
			Rect rect = new Rect();
			touchedView.getGlobalVisibleRect(rect);
			
			// Dragging left (distanceX > 0) passes to Gallery once the image's right edge is
			// inside the gallery or the view is shifted right; dragging right passes once the
			// view's right edge falls short or the image's left edge moves past 0. A purely
			// vertical drag is ignored.
			if (distanceX > 0) {
				//水平右滚动(左边框)
				if(rect.left>0||imageRight<this.getWidth()){
					super.onScroll(e1, e2, distanceX, distanceY);
					return false;
				}
			} else if (distanceX < 0) {
				//水平左滚动(右边框)
				if(rect.right<this.getWidth()||matrixValues[Matrix.MTRANS_X]>0){
					super.onScroll(e1, e2, distanceX, distanceY);
					return false;
				}
			}else{
				return false;
			}
			
			// Scroll distance is old minus new position, so it is negated to move the image with
			// the finger; message 1 then reports the pan.
			touchedView.translate(-distanceX, -distanceY);
			handler.sendEmptyMessage(1);
			return false;	
		}
		super.onScroll(e1, e2, distanceX, distanceY);
		return false;
	}
	
	/**
	 * Handles pinches: ACTION_DOWN records the start scale, the first two-finger move records the
	 * finger spacing, and later moves zoom to the start scale times the spacing ratio, e.g. start
	 * 1.5 with spacing from 200 to 300 px gives 2.25. Returning false lets Gallery still handle
	 * the event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		View selectedView = this.getSelectedView();
		Message message = new Message();
		if (selectedView instanceof ZoomImageView) {
			touchedView = (ZoomImageView) selectedView;
			
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				startDistance = 0;
				startScale = touchedView.getScale();
			}
			
			if (event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 2){
				float x = event.getX(0) - event.getX(1);  
				float y = event.getY(0) - event.getY(1);  
				float distance = (float) Math.sqrt(x * x + y * y);
				this.scaling = true;
				handler.sendEmptyMessage(2);
				if(startDistance == 0){
					startDistance = distance;
					
				}else{
					float scale = distance / startDistance;
					LogUtil.debug("value== "+distance+"  ,scale== "+scale+" ,originalScale== "+startScale+"value== "+distance);
					if(scale != 1){
						// getX(1) + x equals getX(0), so the zoom centres on the first pointer.
						touchedView.zoomTo(startScale * scale ,event.getX(1) + x,event.getY(1) + y);	
						message.what = 0;
						// The raw scale is applied locally; only the copy sent to the listener is
						// limited by the handler.
						message.obj = (startScale * scale);
						handler.sendMessage(message);
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On finger lift, re-centres the selected image on both axes before Gallery handles the
		// event.
		if(event.getAction() == MotionEvent.ACTION_UP){
			View selectedView = this.getSelectedView();
			if (selectedView instanceof ZoomImageView) {
				touchedView = (ZoomImageView) selectedView;
				touchedView.center(true,true);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Runs on the UI thread; cases 0 and 1 read touchedView, which onTouch or onScroll set before
	 * posting.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 0:
				if (scaleListener != null) {
					float[] pos = touchedView.getImagePosition();
					float scale = (Float)msg.obj;
					// Limits the reported scale to 0.8–8, e.g. 9.5 is sent as 8 and 0.5 as 0.8.
					if(scale>8f){
						scale = 8f;
					}
					if(scale<0.8f){
						scale = 0.8f;
					}
					scaleListener.onScale(scale,pos[0],pos[1]);
				}
				break;
			case 1:
				if(scaleListener != null){
					float[] pos = touchedView.getImagePosition();
					scaleListener.onTranslate(touchedView.getScale(),pos[0],pos[1]);
				}
				break;
			case 2:
				if(scaleListener!=null){
					scaleListener.onScaling(scaling);
				}
				break;
			case 3:
				if(scaleListener != null){
					scaleListener.onDesktopClick();
				}
				break;
			}
		}
	};
	
	public void setScaleOrTranslateListener(ScaleOrTranslateListener scaleListener) {
		this.scaleListener = scaleListener;
	}

	/**
	 * Implemented by ImageControl to forward scale, pan, pinch and long-press events to the remote
	 * screen.
	 */
	public interface ScaleOrTranslateListener {
		void onScale(float scale, float x, float y);

		void onTranslate(float scale, float x, float y);
		
		void onScaling(Boolean scaling);
		
		void onDesktopClick();
	}
}
