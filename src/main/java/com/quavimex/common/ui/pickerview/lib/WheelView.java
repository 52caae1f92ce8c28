/*
 * Draws the adapter's items stacked vertically around a fractional scroll position mPos, counted
 * in items, with the middle row drawn in the centre paint between two dividers. A drag moves mPos
 * directly. On release the gesture either flings through the OverScroller, which works in pixels
 * (mPos times item height), or calls settle. computeScroll turns the scroller's pixel Y back into
 * items each frame and calls settle once the animation ends. settle snaps to the nearest whole
 * item with a short scroll, and when already there, it reports the selection to the listener if it
 * differs from mLastSelected.
 */
package com.quavimex.common.ui.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import com.quavimex.common.ui.pickerview.adapter.NumericWheelAdapter;

/**
 * Vertical wheel of adapter items: drag or fling to scroll, it settles on the item in the middle
 * band, which is drawn in the center colour between two dividers.
 */
public class WheelView extends View {
    /**
     * Number of rows the measured height makes room for.
     */
    private static final int VISIBLE_ITEMS = 5;

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    private NumericWheelAdapter mAdapter;
    private OnItemSelectedListener mListener;
    private boolean mCyclic;
    private float mTextSize;
    /**
     * Row height is text size times this, e.g. the default 18dp text gives 28.8dp per row.
     */
    private float mLineSpacingMultiplier = 1.6f;
    private int mTextXOffset;
    private int mGravity = Gravity.CENTER;
    /**
     * 0 draws dividers across the full width; any other value sizes them to the text, see onDraw.
     */
    private int mDividerType;
    private final Paint mOutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Scroll position in items: the item at index mPos sits in the middle band. */
    private float mPos;
    /**
     * The selection last reported or set in code; settle only calls the listener when the settled
     * index differs from it, so programmatic changes are not reported back.
     */
    private int mLastSelected = -1;
    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private float mLastY;
    /**
     * True while the scroller drives a fling or settle animation; computeScroll does nothing
     * otherwise.
     */
    private boolean mScrolling;
    /**
     * Fling velocity limits in pixels per second, scaled for the screen.
     */
    private final int mMinFling, mMaxFling;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mMinFling = vc.getScaledMinimumFlingVelocity();
        mMaxFling = vc.getScaledMaximumFlingVelocity();
        // Default text size of 18dp converted to pixels.
        mTextSize = 18 * getResources().getDisplayMetrics().density;
        mOutPaint.setColor(0xffa8a8a8);
        mCenterPaint.setColor(0xff2a2a2a);
        mDividerPaint.setColor(0xffd5d5d5);
        // Divider stroke is one dp, but never thinner than one pixel.
        mDividerPaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
        applyTextSize();
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        mAdapter = adapter;
        // Stops any running animation so it cannot move the position past the new item range.
        mScroller.forceFinished(true);
        mScrolling = false;
        // Rounds to a whole item and clamps to the new count; with zero items and no cycling this
        // gives 0.
        mPos = clampPos(Math.round(mPos));
        // Records the current selection so the next settle reports only a real change.
        mLastSelected = getSelectedItemPosition();
        requestLayout();
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Jumps without animation and without calling the listener; the index is clamped unless the
     * wheel is cyclic.
     */
    public void setCurrentItem(int index) {
        mScroller.forceFinished(true);
        mScrolling = false;
        mPos = clampPos(index);
        mLastSelected = getSelectedItemPosition();
        invalidate();
    }

    public int getSelectedItemPosition() {
        int count = getCount();
        if (count == 0) {
            return 0;
        }
        // Rounds the fractional position, e.g. 3.6 selects item 4.
        int index = Math.round(mPos);
        // The double modulo wraps negative positions in cyclic mode, e.g. with 12 items mPos -1.4
        // rounds to -1 and maps to 11; otherwise the index is clamped to 0..count-1.
        return mCyclic ? ((index % count) + count) % count : Math.max(0, Math.min(count - 1, index));
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        // Rebuilds the position from the wrapped index, so turning cycling off cannot leave mPos
        // outside 0..count-1.
        mPos = clampPos(getSelectedItemPosition());
        invalidate();
    }

    /**
     * Size in dp.
     */
    public void setTextSize(float size) {
        // The argument is in dp and is stored in pixels.
        mTextSize = size * getResources().getDisplayMetrics().density;
        applyTextSize();
        requestLayout();
        invalidate();
    }

    public void setLineSpacingMultiplier(float multiplier) {
        mLineSpacingMultiplier = multiplier;
        requestLayout();
        invalidate();
    }

    public void setTextColorOut(int color) {
        mOutPaint.setColor(color);
        invalidate();
    }

    public void setTextColorCenter(int color) {
        mCenterPaint.setColor(color);
        invalidate();
    }

    public void setDividerColor(int color) {
        mDividerPaint.setColor(color);
        invalidate();
    }

    /**
     * 0: dividers across the whole width; otherwise only as wide as the text.
     */
    public void setDividerType(int dividerType) {
        mDividerType = dividerType;
        invalidate();
    }

    public void setTextXOffset(int textXOffset) {
        mTextXOffset = textXOffset;
        invalidate();
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
        invalidate();
    }

    private void applyTextSize() {
        mOutPaint.setTextSize(mTextSize);
        mCenterPaint.setTextSize(mTextSize);
    }

    private int getCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    private float getItemHeight() {
        return mTextSize * mLineSpacingMultiplier;
    }

    /**
     * Cyclic positions are unbounded; otherwise they are kept in 0..count-1, which gives 0 when
     * there are no items.
     */
    private float clampPos(float pos) {
        return mCyclic ? pos : Math.max(0, Math.min(getCount() - 1, pos));
    }

    /**
     * Needs a non-null adapter; callers reach it only when getCount() is above zero.
     */
    private String getText(int index) {
        return String.valueOf(mAdapter.getItem(index));
    }

    /**
     * Measures every item with the centre paint, so the cost grows with the item count; onMeasure
     * calls it, and onDraw does too for narrow dividers.
     */
    private float getMaxTextWidth() {
        float max = 0;
        for (int i = 0; i < getCount(); i++) {
            max = Math.max(max, mCenterPaint.measureText(getText(i)));
        }
        return max;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Widest text plus the text offset on both sides, so shifted text still fits.
        int width = (int) getMaxTextWidth() + 2 * Math.abs(mTextXOffset) + getPaddingLeft() + getPaddingRight();
        // Five rows tall, e.g. 5 × 28.8dp = 144dp plus padding.
        int height = (int) (getItemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        int width = getWidth();
        float itemHeight = getItemHeight();
        float centerY = getHeight() / 2f;
        // The selection band is one row high, centred vertically.
        float bandTop = centerY - itemHeight / 2, bandBottom = centerY + itemHeight / 2;
        float left = 0, right = width;
        if (mDividerType != 0) {
            // Narrow dividers span the widest text plus a quarter row on each side, and move with
            // the text offset.
            float half = getMaxTextWidth() / 2 + itemHeight / 4;
            left = width / 2f + mTextXOffset - half;
            right = width / 2f + mTextXOffset + half;
        }
        canvas.drawLine(left, bandTop, right, bandTop, mDividerPaint);
        canvas.drawLine(left, bandBottom, right, bandBottom, mDividerPaint);

        // Rows from the centre to an edge plus one spare, e.g. centreY 72 and row 28.8 give
        // ceil(2.5) + 1 = 4.
        int reach = (int) Math.ceil(centerY / itemHeight) + 1;
        Paint.FontMetrics fm = mCenterPaint.getFontMetrics();
        // Ascent is negative, so this shift puts the middle of the glyphs on the row centre
        // instead of the baseline.
        float baselineShift = -(fm.ascent + fm.descent) / 2;
        // Covers every row that can be visible, e.g. mPos 3.4 with reach 4 draws indices -1
        // through 8.
        int first = (int) Math.floor(mPos) - reach, last = (int) Math.ceil(mPos) + reach;
        for (int i = first; i <= last; i++) {
            if (!mCyclic && (i < 0 || i >= count)) {
                continue;
            }
            // Wraps indices into 0..count-1 for cyclic wheels; indices already in range are
            // unchanged.
            String text = getText(((i % count) + count) % count);
            float distance = i - mPos;
            // Each row sits distance × row height from the centre, so fractional mPos scrolls
            // smoothly.
            float baseline = centerY + distance * itemHeight + baselineShift;
            // Both paints get the same text size in applyTextSize, so one width serves all three
            // draws.
            float textWidth = mCenterPaint.measureText(text);
            float x;
            // Resolves START/END for the layout direction into LEFT/RIGHT; any other horizontal
            // gravity centres the text.
            switch (Gravity.getAbsoluteGravity(mGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.LEFT:
                    x = getPaddingLeft();
                    break;
                case Gravity.RIGHT:
                    x = width - getPaddingRight() - textWidth;
                    break;
                default:
                    x = (width - textWidth) / 2;
            }
            x += mTextXOffset;
            // Draws the text three times under different clips: inside the band with the centre
            // paint, and above and below it with the out paint, so a row crossing a divider shows
            // two colours.
            canvas.save();
            canvas.clipRect(0, bandTop, width, bandBottom);
            canvas.drawText(text, x, baseline, mCenterPaint);
            canvas.restore();
            int color = mOutPaint.getColor();
            // Fades rows with distance, never below a quarter of the alpha, e.g. distance 2 with
            // reach 4 gives half alpha.
            mOutPaint.setAlpha((int) (Color.alpha(color) * Math.max(0.25f, 1 - Math.abs(distance) / reach)));
            canvas.save();
            canvas.clipRect(0, 0, width, bandTop);
            canvas.drawText(text, x, baseline, mOutPaint);
            canvas.restore();
            canvas.save();
            canvas.clipRect(0, bandBottom, width, getHeight());
            canvas.drawText(text, x, baseline, mOutPaint);
            canvas.restore();
            // setAlpha overwrote the colour's alpha, so the original colour is put back before the
            // next row scales it again.
            mOutPaint.setColor(color);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no items the touch is not consumed.
        if (getCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            // Created lazily for each gesture and recycled on up or cancel.
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mScrolling = false;
                mLastY = event.getY();
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving down (positive dy) lowers mPos and shows earlier items; without
                // cycling the clamp stops at the ends.
                mPos = clampPos(mPos - (event.getY() - mLastY) / getItemHeight());
                mLastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second, capped at the system maximum.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFling);
                float velocity = mVelocityTracker.getYVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                if (Math.abs(velocity) > mMinFling) {
                    float itemHeight = getItemHeight();
                    // Cyclic wheels get half the int range each way, so pixel positions have room
                    // without overflow; otherwise the fling stops at the first and last item.
                    int min = mCyclic ? Integer.MIN_VALUE / 2 : 0;
                    int max = mCyclic ? Integer.MAX_VALUE / 2 : (int) ((getCount() - 1) * itemHeight);
                    // Velocity is negated because finger-down motion lowers the position.
                    mScroller.fling(0, (int) (mPos * itemHeight), 0, (int) -velocity, 0, 0, min, max);
                    mScrolling = true;
                    postInvalidateOnAnimation();
                } else {
                    settle();
                }
                break;
        }
        return true;
    }

    private void settle() {
        float itemHeight = getItemHeight();
        // Compares the current pixel offset with that of the nearest whole item, e.g. row 50 and
        // mPos 2.3 give 115 against 100, so a 15px scroll back starts.
        int from = Math.round(mPos * itemHeight);
        int to = Math.round(clampPos(Math.round(mPos)) * itemHeight);
        if (from == to) {
            mScrolling = false;
            // Normalises a cyclic position back into 0..count-1 so it does not grow without bound.
            mPos = getSelectedItemPosition();
            invalidate();
            int selected = getSelectedItemPosition();
            if (selected != mLastSelected) {
                mLastSelected = selected;
                if (mListener != null) {
                    mListener.onItemSelected(selected);
                }
            }
        } else {
            // computeScroll calls settle again when this 200 ms scroll ends, and that call finds
            // from equal to to and reports the selection.
            mScroller.startScroll(0, from, 0, to - from, 200);
            mScrolling = true;
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void computeScroll() {
        // The framework calls this during drawing; it acts only while this view started an
        // animation.
        if (!mScrolling) {
            return;
        }
        if (mScroller.computeScrollOffset()) {
            // Converts the scroller's pixel Y back into items.
            mPos = clampPos(mScroller.getCurrY() / getItemHeight());
            postInvalidateOnAnimation();
        } else {
            // Reached when a fling or settle animation finishes.
            settle();
        }
    }
}
