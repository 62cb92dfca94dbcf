/*
 * Feeds every touch into a GestureDetector and turns its callbacks into four hooks. A clearly
 * horizontal, long and fast fling becomes onSwipeLeft or onSwipeRight, and mostly vertical scroll
 * steps become onHideControls or onShowControls. The hooks are empty here, so subclasses override
 * the ones they need.
 */
package util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Swipe detection for lists and grids. Touches are only watched, never consumed, so the view
 * keeps its taps, long presses and scrolling.
 */
public class GestureListener implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE = 120;
    private static final int SWIPE_VELOCITY = 200;

    private final GestureDetector detector;

    public GestureListener(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // GestureDetector may pass a null first event when it missed the down event;
                // without this check e1.getX would throw.
                if (e1 == null)
                    return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Thresholds are raw pixels. For example, dx = -150, dy = 40 and velocityX = -300
                // pass all three tests and call onSwipeLeft, while dx = 100 fails the distance
                // test.
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
                    if (dx > 0)
                        onSwipeRight();
                    else
                        onSwipeLeft();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scrolling down the text hides the controls, scrolling back up shows them
                if (Math.abs(distanceY) > Math.abs(distanceX)) {
                    // distanceY is the previous y minus the current y, so a positive value means
                    // the finger moved up. This runs on every scroll step, so a single drag can
                    // fire the hook many times.
                    if (distanceY > 0)
                        onHideControls();
                    else
                        onShowControls();
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        detector.onTouchEvent(event);
        return false;
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onHideControls() {
    }

    public void onShowControls() {
    }
}
