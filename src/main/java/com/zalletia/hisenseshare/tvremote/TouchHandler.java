/*
 * Forwards touches on a view to RemoteCommands and turns long presses into a separate command. For
 * each event, onTouch first reports the first-finger down and last-finger up to an optional
 * TouchStateListener. It then feeds the event to a gesture detector and to an optional
 * TouchEventListener. Last, it sends the raw event unless RemoteMainActivity reports its paint
 * overlay as visible. onTouch returns true on every path, so the view never passes a touch on.
 */
package com.zalletia.hisenseshare.tvremote;

import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class TouchHandler implements View.OnTouchListener {
    private GestureDetectorCompat gestureDetector;
    /**
     * Of these callbacks only onLongPress acts; the rest return false and leave detection to the
     * detector's defaults.
     */
    private  GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Sent on top of the raw events that onTouch already forwards for the same gesture.
            remoteCommands.sendTouchLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    };
    private RemoteCommands remoteCommands;
    private TouchEventListener touchListener;

    private TouchStateListener stateListener;

    public interface TouchEventListener {
        public void onEvent(MotionEvent event);
    }

    public TouchHandler(View view, RemoteCommands remoteCommands) {
        this.remoteCommands = remoteCommands;
        // A null view is accepted, but then onTouch only runs if the caller attaches this handler
        // itself.
        if (view != null)
            view.setOnTouchListener(this);
    }

    public void setTouchListener(TouchEventListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        if (stateListener != null) {
            // Only plain down and up are matched; move, cancel and pointer actions reach no state
            // callback.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stateListener.onPress();
                break;
            case MotionEvent.ACTION_UP:
                stateListener.onRelease();
                break;
            }
        }

        // Built on first use because it needs a Context, which is taken from the touched view.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetectorCompat(view
                    .getContext(), gestureListener);
            gestureDetector.setIsLongpressEnabled(true);
        }

        gestureDetector.onTouchEvent(event);
        if (touchListener != null) {
            touchListener.onEvent(event);
        }
        // While the overlay is shown, the detector and listener above still see the event, so long
        // presses are still sent but raw touches are not.
        if (RemoteMainActivity.getInstance() != null && RemoteMainActivity.getInstance().paintVisible == true) {
            return true;
        }
        remoteCommands.sendTouchEvent(event);

        // return true when the touch is handled to stop propagation of the
        // event

        return true;
    }

    public interface TouchStateListener {
        public void onPress();

        public void onRelease();
    }
}
