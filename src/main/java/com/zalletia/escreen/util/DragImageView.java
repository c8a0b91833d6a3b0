/*
 * A LinearLayout that the user can drag inside a RelativeLayout parent and tap on either half.
 * Touch handling moves it by rewriting its RelativeLayout margins from the finger's raw screen
 * offset and keeps it away from the parent's edges. It reports left taps, right taps and each drag
 * step to an optional DragCallback.
 */
package com.zalletia.escreen.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

@SuppressLint("AppCompatCustomView")
public class DragImageView extends LinearLayout
{
  private int downX;
  private int downY;
  private int startLeft;
  private int startTop;
  private DragCallback callback;

  public DragImageView(Context context)
  {
    super(context);
  }

  public DragImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DragImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // The view must sit in a RelativeLayout, because its params are cast and its margins set the
    // position.
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();

    switch (event.getAction()) {
    // Down: remember the raw touch point and the starting position.
    case MotionEvent.ACTION_DOWN:
      // Raw coordinates are screen-based, so the offset stays correct while the view moves under
      // the finger.
      this.downX = ((int)event.getRawX());
      this.downY = ((int)event.getRawY());
      this.startLeft = getLeft();
      this.startTop = getTop();
      getBottom();
      getRight();
      break;
    // Up: a press shorter than 200 ms counts as a tap.
    case MotionEvent.ACTION_UP:
      long pressDuration = event.getEventTime() - event.getDownTime();
      if (pressDuration < 200L) {
        int width = getWidth();
        if (this.callback != null) {
          // Taps split at the midpoint: on a 200-pixel-wide view, x below 100 is a left tap.
          if (event.getX() < width / 2)
            this.callback.onLeftTap();
          else {
            this.callback.onRightTap();
          }
        }
      }
      if (params.leftMargin - this.startLeft == 0 && params.topMargin - this.startTop == 0)
      {
        return true;
      }
      break;
    // Move: the new margin is the start position plus how far the finger moved.
    case MotionEvent.ACTION_MOVE:
      int newLeft = this.startLeft + (int)event.getRawX() - this.downX;

      int newTop = this.startTop + (int)event.getRawY() - this.downY;

      // A position under 20 is set to 30, and one past the far edge is pulled 30 inside it; for
      // example, a 100-wide view dragged to 950 in a 1000-wide parent ends at 870.
      if (newLeft < 20) {
        newLeft = 30;
      }
      if (newTop < 20) {
        newTop = 30;
      }
      RelativeLayout parent = (RelativeLayout)getParent();
      if (newLeft > parent.getWidth() - getWidth()) {
    	  newLeft = parent.getWidth() - getWidth() - 30;
      }
      if (newTop > parent.getHeight() - getHeight()) {
        newTop = parent.getHeight() - getHeight() - 30;
      }

      params.leftMargin = newLeft;
      params.topMargin = newTop;
      if (this.callback != null) {
        this.callback.onDrag();
      }
      break;
    }

    // Every handled action reapplies the params, and returning true keeps later events of the
    // gesture coming here.
    setLayoutParams(params);

    return true;
  }

  public void setViewCallBack(DragCallback callback)
  {
    this.callback = callback;
  }

  public interface DragCallback
  {
    public void onLeftTap();

    public void onDrag();

    public void onRightTap();
  }
}
