package pelvara.com.apppoweredby_android;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Watches every touch an activity dispatches (the activity calls onTouchEvent from
 * dispatchTouchEvent) and reports swipes, double taps, horizontal pans and left-edge swipes to
 * its SimpleGestureListener. It only observes: it never consumes an event, so the activity's
 * views keep getting the touches as usual.
 *
 * Swipe directions passed to onSwipe: 1 right, 2 down, 3 left, 4 up. The screens close their
 * module menu on 4: the menu drops down from the top (AppConfig.animateMenuState), so an upward
 * swipe pushes it back. A right swipe that starts at the left screen edge is reported as
 * onLeftEdgeSwipe instead of a swipe.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

    private static final String TAG = "SimpleGestureFilter";

    public final static int SWIPE_RIGHT = 1;
    public final static int SWIPE_DOWN = 2;
    public final static int SWIPE_LEFT = 3;
    public final static int SWIPE_UP = 4;

    // Minimum travel of a swipe, in dp, along its main axis.
    private final static int SWIPE_MIN_DISTANCE_DP = 60;
    // A right swipe that starts this close to the left screen edge, in dp, is an edge swipe.
    private final static int LEFT_EDGE_WIDTH_DP = 24;

    private final GestureDetector detector;
    private final SimpleGestureListener listener;

    private final float swipeMinDistance;
    private final float leftEdgeWidth;
    private final float swipeMinVelocity;

    public SimpleGestureFilter(Activity context, SimpleGestureListener sgl) {
        this.listener = sgl;
        this.detector = new GestureDetector(context, this);
        this.detector.setOnDoubleTapListener(this);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this.swipeMinDistance = SWIPE_MIN_DISTANCE_DP * dm.density;
        this.leftEdgeWidth = LEFT_EDGE_WIDTH_DP * dm.density;
        this.swipeMinVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 2;
    }

    /**
     * Feeds one dispatched event to the detector. The result is for information only: callers
     * still pass the event on with super.dispatchTouchEvent.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        return this.detector.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // e1 can be null when the down event went to another window (e.g. a dialog closed mid
        // gesture).
        if (e1 == null || e2 == null) {
            return false;
        }

        float xDistance = e2.getX() - e1.getX();
        float yDistance = e2.getY() - e1.getY();

        if (Math.abs(xDistance) >= Math.abs(yDistance)) {
            // Horizontal swipe
            if (Math.abs(xDistance) < swipeMinDistance || Math.abs(velocityX) < swipeMinVelocity) {
                return false;
            }
            if (xDistance > 0) {
                // A right swipe that starts on the left edge means "back", not a menu swipe.
                if (e1.getRawX() <= leftEdgeWidth) {
                    Log.d(TAG, "left edge swipe");
                    this.listener.onLeftEdgeSwipe();
                } else {
                    this.listener.onSwipe(SWIPE_RIGHT);
                }
            } else {
                this.listener.onSwipe(SWIPE_LEFT);
            }
        } else {
            // Vertical swipe
            if (Math.abs(yDistance) < swipeMinDistance || Math.abs(velocityY) < swipeMinVelocity) {
                return false;
            }
            if (yDistance > 0) {
                this.listener.onSwipe(SWIPE_DOWN);
            } else {
                this.listener.onSwipe(SWIPE_UP);
            }
        }
        return true;
    }

    /**
     * Reports a pan while the finger has moved more sideways than up or down since it went down.
     * distanceX and distanceY are those of GestureDetector.onScroll: the change since the last
     * call, positive when the finger moved left (or up).
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        float totalX = Math.abs(e2.getX() - e1.getX());
        float totalY = Math.abs(e2.getY() - e1.getY());
        if (totalX > totalY) {
            this.listener.onPan(e1, e2, distanceX, distanceY);
            return true;
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        this.listener.onDoubleTap();
        return true;
    }

    /**
     * Callbacks of the filter; the activities implement all four.
     */
    public interface SimpleGestureListener {
        void onSwipe(int direction);

        void onDoubleTap();

        void onPan(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onLeftEdgeSwipe();
    }
}
