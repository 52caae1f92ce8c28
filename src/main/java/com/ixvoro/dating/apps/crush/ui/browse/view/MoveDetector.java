/*
 * Gesture listener that answers whether a list should take a touch. It leaves the down event to
 * subclasses and judges each move by its dominant axis.
 */
package com.ixvoro.dating.apps.crush.ui.browse.view;

import android.support.v7.widget.LinearLayoutManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public abstract class MoveDetector extends GestureDetector.SimpleOnGestureListener {

    /**
     * Horizontal until setOrientation says otherwise.
     */
    private int mOrientation = LinearLayout.HORIZONTAL;

    public void setOrientation(int orientation) {
        // Any value other than vertical falls back to horizontal.
        if (orientation == LinearLayoutManager.VERTICAL) {
            mOrientation = orientation;
        } else {
            mOrientation = LinearLayoutManager.HORIZONTAL;
        }
    }

    /**
     * The down decision is left to the subclass, so each list can choose whether to take a touch
     * at its very start.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return onDownInterceptTouchEvent(e);
    }

    /**
     * 只拦截沿列表方向的滑动
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mOrientation == LinearLayout.VERTICAL) {
            // For a vertical list, a move with distanceX 3 and distanceY 10 returns true; equal
            // distances return false.
            return Math.abs(distanceY) > Math.abs(distanceX);
        } else {
            return Math.abs(distanceX) > Math.abs(distanceY);
        }
    }

    abstract boolean onDownInterceptTouchEvent(MotionEvent e);
}
