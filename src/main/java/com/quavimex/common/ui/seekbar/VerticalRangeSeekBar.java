/*
 * Turns RangeSeekBar upright. It swaps width and height before the base class sees the size,
 * rotates the canvas before drawing, and maps touch points back into the base's horizontal
 * coordinates. The orientation value, read once from XML, selects the rotation direction. Drawing
 * and touch mapping must use the same orientation so a touch lands on the thumb drawn under it.
 */
package com.quavimex.common.ui.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.quavimex.common.R;

/**
 * RangeSeekBar drawn vertically by rotating the canvas
 */

public class VerticalRangeSeekBar extends RangeSeekBar {
    /**
     * The orientation values read from the rsb_orientation attribute. Left is the default.
     */
    public static final int DICTION_LEFT = -1;
    public static final int DICTION_RIGHT = 1;
    private int             orientation;

    public VerticalRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
        orientation = ta.getInt(R.styleable.RangeSeekBar_rsb_orientation, DICTION_LEFT);
        ta.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base lays out along the view's height, since after rotation that is its track
        // length.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (orientation == DICTION_LEFT) {
            canvas.rotate(-90);
            // Rotating by -90 and then shifting by -height maps base point (x, y) to screen (y,
            // height − x), so the track runs bottom to top.
            canvas.translate(-getHeight(), 0);
        } else {
            canvas.rotate(90);
            // Rotating by 90 and then shifting by -width maps base (x, y) to screen (width − y,
            // x), so the track runs top to bottom.
            canvas.translate(0, -getWidth());
        }

        super.onDraw(canvas);
    }

    @Override
    protected float getEventX(MotionEvent ev) {
        if (orientation == DICTION_LEFT) {
            // This inverts the left mapping. With height 400, a touch at y = 100 becomes track
            // position 300.
            return getHeight() - ev.getY();
        } else {
            return ev.getY();
        }
    }

    @Override
    protected float getEventY(MotionEvent ev) {
        if (orientation == DICTION_LEFT) {
            return ev.getX();
        } else {
            // This inverts the right mapping. With width 50, a touch at x = 10 becomes base y =
            // 40.
            return -ev.getX() + getWidth();
        }
    }

}
