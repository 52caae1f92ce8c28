/*
 * RecyclerView that takes over a touch sequence only when the finger moves mainly along the list's
 * own axis, and otherwise lets the touch reach its children. A MoveDetector fed through a
 * GestureDetectorCompat makes that decision. setLayoutManager passes a LinearLayoutManager's
 * orientation to the detector so the axis test matches the list.
 */
package com.ixvoro.dating.apps.crush.ui.browse.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class CardRecyclerView extends RecyclerView {

    private GestureDetectorCompat gestureDetector;
    private MoveDetector mMoveDetector;
    private boolean mIsBeingDragged = false;

    public CardRecyclerView(Context context) {
        this(context, null);
    }

    public CardRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Returning false on down means the touch is never taken at its start, so children still
        // get taps.
        mMoveDetector = new MoveDetector() {
            @Override
            boolean onDownInterceptTouchEvent(MotionEvent e) {
                return false;
            }
        };
        gestureDetector = new GestureDetectorCompat(context, mMoveDetector);
        // Long press is off so that a finger held still does not stop later move events from
        // reaching onScroll.
        gestureDetector.setIsLongpressEnabled(false);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        if (layout instanceof LinearLayoutManager) {
            int orientation = ((LinearLayoutManager) layout).getOrientation();
            mMoveDetector.setOrientation(orientation);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // The parent's result is only logged, but calling it still lets RecyclerView see every
        // event it may need for its own scrolling.
        boolean intercept = super.onInterceptTouchEvent(e);
        boolean touch = gestureDetector.onTouchEvent(e);
        Log.d("Test", this.getClass().getSimpleName() + "onInterceptTouchEvent" + e.getAction() + "/" +
                intercept + "/" + touch);
        // The detector's value decides interception: false on down, then the onScroll axis test on
        // each move.
        return touch;
    }

    public boolean isIsBeingDragged() {
        return mIsBeingDragged;
    }


}
