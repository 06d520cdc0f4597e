package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener for a scrolling view (the settings list) that turns its touches into taps,
 * vertical scroll steps and four-way swipes. A right swipe that starts at the left screen edge
 * is reported as onSideFlingRight instead of onSwipeRight. The listener never consumes a touch,
 * so the view still scrolls and handles its own item clicks. Callers subclass it anonymously.
 */
public abstract class OnSwipeTouchListener implements View.OnTouchListener {

    // Minimum travel of a swipe, in dp, along its main axis.
    private static final int SWIPE_MIN_DISTANCE_DP = 50;
    // A right swipe that starts this close to the left screen edge, in dp, is a side fling.
    private static final int SIDE_EDGE_WIDTH_DP = 24;

    private final GestureDetector gestureDetector;
    private final float swipeMinDistance;
    private final float sideEdgeWidth;
    private final float swipeMinVelocity;

    public OnSwipeTouchListener(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        swipeMinDistance = SWIPE_MIN_DISTANCE_DP * dm.density;
        sideEdgeWidth = SIDE_EDGE_WIDTH_DP * dm.density;
        swipeMinVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 2;
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * The detector works on a copy of the event moved to screen coordinates, so distances stay
     * right even when the view itself scrolls or moves. Always returns false: the view handles
     * the touch as usual.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        MotionEvent screenEvent = MotionEvent.obtain(event);
        screenEvent.offsetLocation(event.getRawX() - event.getX(), event.getRawY() - event.getY());
        gestureDetector.onTouchEvent(screenEvent);
        screenEvent.recycle();
        return false;
    }

    /** A single tap with no movement. */
    public abstract void onTap();

    /** A right swipe that started at the left screen edge ("back"). */
    public abstract void onSideFlingRight();

    /**
     * Called while the finger drags, with the vertical distance since the previous call in px:
     * positive when the finger moved up, negative when it moved down.
     */
    public abstract void onScrollYAxis(float distance);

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
            if (distanceY != 0) {
                onScrollYAxis(distanceY);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();

            if (Math.abs(diffX) >= Math.abs(diffY)) {
                if (Math.abs(diffX) < swipeMinDistance || Math.abs(velocityX) < swipeMinVelocity) {
                    return false;
                }
                if (diffX > 0) {
                    // e1 is in screen coordinates (see onTouch).
                    if (e1.getX() <= sideEdgeWidth) {
                        onSideFlingRight();
                    } else {
                        onSwipeRight();
                    }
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
