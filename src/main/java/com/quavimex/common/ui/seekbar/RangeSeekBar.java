/*
 * Seek bar over a single value (mLeftValue in single mode) or a range (mLeftValue..mRightValue),
 * both within mMin..mMax. valueToX and xToValue map between values and the track that
 * onSizeChanged places. A down event picks a thumb into mTouchLeft, moves update that thumb's
 * value, and up or cancel reports the end and clears it. Changes from setValue reach the listener
 * with fromUser false, drags with true.
 */
package com.quavimex.common.ui.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.quavimex.common.R;

/**
 * Horizontal seek bar in the theme's colorPrimary with one thumb (rsb_mode single) or two thumbs
 * (range, the default) over the values min..max. The layout runs along the width handed to
 * onSizeChanged and touches are read through getEventX/getEventY, so a subclass can turn it.
 */
public class RangeSeekBar extends View {
    private static final int MODE_SINGLE = 1;
    private static final int MODE_RANGE = 2;

    private final int mMode;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mProgressColor;
    /**
     * Grey used for the empty track and the thumb outlines.
     */
    private final int mProgressDefaultColor = 0xffd7d7d7;
    private final float mThumbRadius, mLineHeight;
    /**
     * mReserve is the minimum gap kept between thumbs, but only while dragging.
     */
    private float mMin = 0, mMax = 100, mReserve;
    /**
     * Step count; 0 or 1 leaves values continuous.
     */
    private int mCells;
    private float mLeftValue, mRightValue = 100;
    private float mLineLeft, mLineRight, mLineY;
    /**
     * Null when no drag is running; true for the left thumb, or the only thumb in single mode.
     */
    private Boolean mTouchLeft;
    private OnRangeChangedListener mListener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
        // rsb_mode from XML; range mode when unset.
        mMode = ta.getInt(R.styleable.RangeSeekBar_rsb_mode, MODE_RANGE);
        ta.recycle();
        TypedValue value = new TypedValue();
        // Falls back to dark grey when the theme does not define colorPrimary.
        mProgressColor = context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : Color.DKGRAY;
        // 13dp thumb radius and a 3dp track.
        mThumbRadius = 13 * density;
        mLineHeight = 3 * density;
    }

    /**
     * reserve is the smallest gap kept between the two thumbs; cells above 1 make the value step
     * in (max - min) / cells.
     */
    public void setRangeRules(int min, int max, float reserve, int cells) {
        mMin = min;
        mMax = max;
        mReserve = reserve;
        mCells = cells;
        // Re-clamps the current values into the new bounds; the reserve gap is not applied here.
        setValue(mLeftValue, mRightValue);
    }

    public void setValue(float value) {
        // Pins the right value to max; single mode draws only the left value.
        setValue(value, mMax);
    }

    public void setValue(float leftValue, float rightValue) {
        mRightValue = clamp(rightValue, mMin, mMax);
        // Single mode ignores mRightValue, so the value is limited only by max; range mode keeps
        // left at or below right.
        mLeftValue = clamp(leftValue, mMin, mMode == MODE_SINGLE ? mMax : mRightValue);
        invalidate();
        if (mListener != null) {
            mListener.onRangeChanged(this, mLeftValue, mRightValue, false);
        }
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        mListener = listener;
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private float valueToX(float value) {
        // Linear mapping, e.g. min 0, max 100 and track 20..220 put 25 at x 70; equal bounds map
        // everything to the left end to avoid dividing by zero.
        return mMax == mMin ? mLineLeft : mLineLeft + (value - mMin) / (mMax - mMin) * (mLineRight - mLineLeft);
    }

    private float xToValue(float x) {
        // Touches past either end give min or max; with cells the value snaps, e.g. 0..100 in 4
        // cells steps by 25, and 60 rounds 2.4 to 2, giving 50.
        float value = mMin + clamp((x - mLineLeft) / (mLineRight - mLineLeft), 0, 1) * (mMax - mMin);
        if (mCells > 1) {
            float step = (mMax - mMin) / mCells;
            value = mMin + Math.round((value - mMin) / step) * step;
        }
        return value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Thumb diameter, padding and one pixel on each side, the same margin onSizeChanged leaves
        // at the track ends.
        int height = (int) (mThumbRadius * 2 + getPaddingTop() + getPaddingBottom() + 2);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The track is inset by the thumb radius plus one pixel, so thumbs at the ends stay inside
        // the view.
        mLineLeft = getPaddingLeft() + mThumbRadius + 1;
        mLineRight = w - getPaddingRight() - mThumbRadius - 1;
        mLineY = h / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Single mode fills from the track start to its thumb; range mode fills between the
        // thumbs.
        float leftX = mMode == MODE_SINGLE ? mLineLeft : valueToX(mLeftValue);
        float rightX = valueToX(mMode == MODE_SINGLE ? mLeftValue : mRightValue);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mLineHeight);
        mPaint.setColor(mProgressDefaultColor);
        canvas.drawLine(mLineLeft, mLineY, mLineRight, mLineY, mPaint);
        mPaint.setColor(mProgressColor);
        canvas.drawLine(leftX, mLineY, rightX, mLineY, mPaint);
        if (mMode != MODE_SINGLE) {
            drawThumb(canvas, leftX);
        }
        // The right thumb is drawn last, so it covers the left one when they overlap.
        drawThumb(canvas, rightX);
    }

    private void drawThumb(Canvas canvas, float x) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, mLineY, mThumbRadius, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        // Each outline resets the stroke width because onDraw sets the track width on the shared
        // paint.
        mPaint.setStrokeWidth(1);
        mPaint.setColor(mProgressDefaultColor);
        canvas.drawCircle(x, mLineY, mThumbRadius, mPaint);
    }

    /**
     * Subclasses override these hooks to give coordinates along the bar's own axis.
     */
    protected float getEventX(MotionEvent event) {
        return event.getX();
    }

    protected float getEventY(MotionEvent event) {
        return event.getY();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = getEventX(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mMode == MODE_SINGLE) {
                    mTouchLeft = true;
                } else {
                    // The thumb nearest the touch; when both sit together, the side the touch is on
                    // (or the left one when they are at max).
                    float y = getEventY(event);
                    float dl = (float) Math.hypot(x - valueToX(mLeftValue), y - mLineY);
                    float dr = (float) Math.hypot(x - valueToX(mRightValue), y - mLineY);
                    // When both thumbs sit at max, the right one cannot move higher, so the left
                    // one is taken and can be dragged down.
                    mTouchLeft = dl < dr || (dl == dr && (x < valueToX(mLeftValue) || mRightValue >= mMax));
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this, mTouchLeft);
                }
                // The chosen thumb jumps to the touch point right away.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mTouchLeft != null) {
                    moveThumb(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchLeft != null) {
                    // Cancel ends the drag without applying the last position.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        moveThumb(x);
                    }
                    if (mListener != null) {
                        mListener.onStopTrackingTouch(this, mTouchLeft);
                    }
                    mTouchLeft = null;
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveThumb(float x) {
        float value = xToValue(x);
        if (mMode == MODE_SINGLE) {
            mLeftValue = value;
        } else if (mTouchLeft) {
            // The drag keeps the gap, e.g. with right at 60 and reserve 10 the left thumb stops at
            // 50, and never goes below min.
            mLeftValue = Math.max(mMin, Math.min(value, mRightValue - mReserve));
        } else {
            mRightValue = Math.min(mMax, Math.max(value, mLeftValue + mReserve));
        }
        invalidate();
        if (mListener != null) {
            mListener.onRangeChanged(this, mLeftValue, mRightValue, true);
        }
    }
}
