/*
 * Recognises one fling direction from a gesture's start and end events. onFling returns true only
 * for a right-to-left swipe longer than SWIPE_MIN_DISTANCE pixels and faster than
 * SWIPE_THRESHOLD_VELOCITY horizontally, and every other fling returns false.
 */
package nz.co.zenteto.ui.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class FlingGestureListener extends GestureDetector.SimpleOnGestureListener{


    // distance required to constitute a fling
    private static final int SWIPE_MIN_DISTANCE = 120;

    // velocity required to constitute a fling
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        super.onFling(e1, e2, velocityX, velocityY);

        // required for rightToLeft
        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            return true;
        }

        // required for leftToRight
        if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            return false;
        }
        // required for bottomToTop
        if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
            return false;
        }
        // topToBottom
        if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
        }

        return false;
    }


}
