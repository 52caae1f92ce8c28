package com.quavimex.common.ui.seekbar;

/**
 * On Range Changed listener
 */

public interface OnRangeChangedListener {
    /**
     * range changed.
     */
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    /**
     * start tracking
     */
    void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

    /**
     * stop tracking
     */
    void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
}
