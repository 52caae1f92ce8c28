/*
 * Gesture listener that reports only mainly vertical moves. On a mainly horizontal move it lets
 * the parent of ProfilePortraitLayout intercept the touch again.
 */
package com.ixvoro.dating.apps.crush.ui.browse.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

    private ProfilePortraitLayout mPortraitLayout;

    MyGestureListener(ProfilePortraitLayout portraitLayout) {
        mPortraitLayout = portraitLayout;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // For example, distanceX 8 and distanceY 2 releases the parent and returns false; equal
        // distances return true.
        if (Math.abs(distanceY) < Math.abs(distanceX)) {
            mPortraitLayout.requestDisallowInterceptTouchEvent(false);
            return false;
        }

        return true;
    }
}
