package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener for a drag handle (the location list slider). It consumes every touch on the
 * handle and reports a tap, four-way swipes, and while dragging the finger's raw screen Y
 * through onScrollYAxis, so the caller can size the panel to follow the finger. Gestures are
 * measured in screen coordinates because the handle moves under the finger while it is dragged.
 * Callers subclass it anonymously.
 */
public abstract class OnHandleSwipeTouchListener implements View.OnTouchListener {

    // Minimum travel of a swipe, in dp, along its main axis.
    private static final int SWIPE_MIN_DISTANCE_DP = 30;

    private final GestureDetector gestureDetector;
    private final float swipeMinDistance;
    private final float swipeMinVelocity;

    public OnHandleSwipeTouchListener(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        swipeMinDistance = SWIPE_MIN_DISTANCE_DP * dm.density;
        swipeMinVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 2;
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * Feeds the detector a copy of the event moved to screen coordinates and keeps the touch, so
     * the handle gets the whole gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        MotionEvent screenEvent = MotionEvent.obtain(event);
        screenEvent.offsetLocation(event.getRawX() - event.getX(), event.getRawY() - event.getY());
        gestureDetector.onTouchEvent(screenEvent);
        screenEvent.recycle();
        return true;
    }

    /** A single tap on the handle with no movement. */
    public abstract void onTap();

    /**
     * Called for each move while the handle is dragged, with the finger's raw screen Y in px
     * (0 at the top of the screen).
     */
    public abstract void onScrollYAxis(float y);

    public abstract void onSwipeRight();

    public abstract void onSwipeLeft();

    public abstract void onSwipeTop();

    public abstract void onSwipeBottom();

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Must return true, or the detector ignores the rest of the gesture.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onTap();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // e2 is in screen coordinates (see onTouch), so getY() is the raw screen Y.
            onScrollYAxis(e2.getY());
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();

            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) < swipeMinDistance || Math.abs(velocityX) < swipeMinVelocity) {
                    return false;
                }
                if (diffX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
            } else {
                if (Math.abs(diffY) < swipeMinDistance || Math.abs(velocityY) < swipeMinVelocity) {
                    return false;
                }
                if (diffY > 0) {
                    onSwipeBottom();
                } else {
                    onSwipeTop();
                }
            }
            return true;
        }
    }
}
