/*
 * Shows up to three adapter views as a card stack and turns sideways drags on the top one into
 * throws. refill rebuilds the children from mTop whenever the adapter, the data or the top
 * position changes, reusing old children as convert views. Touch events move the top child through
 * drag and end in release, which either springs it back or calls flingOut, whose end action
 * advances mTop and refills. mDragging and mAnimating are shared by the touch path and the data
 * observer, so rebuilds wait until the top card is still.
 */
package com.quavimex.common.ui.cardstack;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * A stack of cards from an Adapter, the card at mTop on top. Dragging the top card sideways past a
 * quarter of the width (or flinging it) throws it out to that side; the exit callbacks get the
 * card's 1-based adapter position. The adapter's list may only grow: the stack keeps its own top
 * position and starts over when the data is invalidated.
 */
public class SwipeFlingView extends AdapterView<Adapter> {
    /**
     * At most this many cards get views; deeper adapter items get one only when the cards above
     * leave.
     */
    private static final int MAX_VISIBLE = 3;
    /**
     * Tilt in degrees at a drag of one full view width, and the tilt a thrown card leaves with.
     */
    private static final float MAX_ROTATION = 15f;
    /**
     * Each level down shrinks by this fraction: depth 1 draws at 0.96, depth 2 at 0.92.
     */
    private static final float SCALE_STEP = 0.04f;

    /**
     * Empty methods so callers override only the events they need; also installed when null is
     * passed to setOnSwipeFlingListener, so calls need no null check.
     */
    public static class SimpleOnSwipeListener {
        public void onAdapterEmpty() {
        }

        /**
         * scrollProgressPercent runs from -1 (left) to 1 (right); 0 when the card is back in place.
         */
        public void onScroll(View selectedView, float scrollProgressPercent) {
        }

        /**
         * dataObject is the card's 1-based adapter position boxed as an Integer; flingOut passes
         * true for triggerByTouchMove on every exit.
         */
        public void onLeftCardExit(View view, Object dataObject, boolean triggerByTouchMove) {
        }

        public void onRightCardExit(View view, Object dataObject, boolean triggerByTouchMove) {
        }
    }

    private Adapter mAdapter;
    private SimpleOnSwipeListener mListener = new SimpleOnSwipeListener();
    /**
     * Adapter position of the top card; equals the count once every card has been thrown.
     */
    private int mTop;
    /**
     * Position of the last card thrown left, or -1 when there is none to bring back; a right throw
     * or an adapter reset clears it.
     */
    private int mLastLeft = -1;
    /**
     * The last child in drawing order, the one that moves; null when the stack is empty.
     */
    private View mTopView;
    /**
     * Detached children handed back to the adapter as convert views; emptied at the end of each
     * rebuild.
     */
    private final ArrayList<View> mRecycled = new ArrayList<>();
    private final int mTouchSlop;
    /**
     * Minimum release speed in px/s for a throw: 800 dp/s, so 1600 px/s at density 2.
     */
    private final float mFlingVelocity;
    /**
     * Touch origin; shifted by the slop when a drag starts so the card does not jump.
     */
    private float mDownX, mDownY;
    /**
     * mDragging: the top card follows the finger. mAnimating: a spring-back, throw or come-back
     * runs. mPendingRefill: a data change waits for mAnimationEnd or the next refill.
     */
    private boolean mDragging, mAnimating, mPendingRefill;
    private VelocityTracker mVelocityTracker;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A grown list keeps the current top card; the rebuild adds any new cards under it.
            refillWhenIdle();
        }

        @Override
        public void onInvalidated() {
            // Invalidated data restarts at the first card and forgets the card to bring back.
            mTop = 0;
            mLastLeft = -1;
            refillWhenIdle();
        }
    };

    public SwipeFlingView(Context context) {
        this(context, null);
    }

    public SwipeFlingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mFlingVelocity = 800 * getResources().getDisplayMetrics().density;
    }

    public void setOnSwipeFlingListener(SimpleOnSwipeListener listener) {
        mListener = listener != null ? listener : new SimpleOnSwipeListener();
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Detach from the old adapter so its later changes no longer rebuild this stack.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        // A new adapter starts from its first card; refill runs at once here rather than through
        // refillWhenIdle.
        mTop = 0;
        mLastLeft = -1;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        refill();
    }

    @Override
    public View getSelectedView() {
        return mTopView;
    }

    @Override
    public void setSelection(int position) {
        // Cards change only by being thrown or by selectComeBackCard.
        throw new UnsupportedOperationException("setSelection is not supported");
    }

    /**
     * Brings back the last card swiped left (none after a right swipe), sliding it in from the left
     * when animate is set.
     */
    public void selectComeBackCard(boolean animate) {
        // Nothing is restored while a card moves, or when the remembered position lies past the
        // adapter's current end.
        if (mLastLeft < 0 || mAnimating || mDragging || mAdapter == null || mLastLeft >= mAdapter.getCount()) {
            return;
        }
        // Steps back to the remembered card; clearing mLastLeft allows one restore per left throw.
        mTop = mLastLeft;
        mLastLeft = -1;
        refill();
        if (animate && mTopView != null) {
            // Blocks touches and defers rebuilds until mAnimationEnd clears the flag.
            mAnimating = true;
            mTopView.setTranslationX(-getWidth());
            mTopView.setRotation(-MAX_ROTATION);
            mTopView.animate().translationX(0).rotation(0).setDuration(250).withEndAction(mAnimationEnd).start();
        }
    }

    /**
     * End action for spring-back and come-back: re-enables touch and runs any refill that
     * refillWhenIdle deferred.
     */
    private final Runnable mAnimationEnd = new Runnable() {
        @Override
        public void run() {
            mAnimating = false;
            if (mPendingRefill) {
                refill();
            }
        }
    };

    /**
     * Rebuilding mid-drag or mid-animation would replace the moving card, so the request is parked
     * in mPendingRefill.
     */
    private void refillWhenIdle() {
        if (mDragging || mAnimating) {
            mPendingRefill = true;
        } else {
            refill();
        }
    }

    /**
     * Builds views from mTop deepest first, so the top card is added last and drawn above the
     * rest: with 10 items and mTop 8, visible is 2, position 9 goes in at depth 1, then position 8
     * at depth 0.
     */
    private void refill() {
        mPendingRefill = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Old children may still carry a drag or throw transform; clearing it keeps reused
            // convert views upright and in place.
            child.animate().cancel();
            child.setTranslationX(0);
            child.setTranslationY(0);
            child.setRotation(0);
            mRecycled.add(child);
        }
        removeAllViewsInLayout();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        // The list may have shrunk or emptied; clamping keeps mTop + depth inside the adapter and
        // visible at zero or more.
        mTop = Math.min(mTop, count);
        int visible = Math.min(MAX_VISIBLE, count - mTop);
        for (int depth = visible - 1; depth >= 0; depth--) {
            // Each card takes one recycled view, or null once the list runs out.
            View convert = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
            View child = mAdapter.getView(mTop + depth, convert, this);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Adapter views may have no params or another ViewGroup's; converting them keeps the
            // MarginLayoutParams casts in onMeasure and onLayout valid.
            if (!checkLayoutParams(lp)) {
                lp = lp == null ? generateDefaultLayoutParams() : generateLayoutParams(lp);
            }
            // addViewInLayout skips a layout request per child; the requestLayout below covers
            // them all.
            addViewInLayout(child, -1, lp, true);
            pose(child, depth, 0);
        }
        // Recycled views left over beyond the new card count are dropped, not kept.
        mRecycled.clear();
        mTopView = visible > 0 ? getChildAt(getChildCount() - 1) : null;
        requestLayout();
        invalidate();
    }

    /**
     * Cards under the top one are a little smaller and grow as the top card is dragged away.
     */
    private void pose(View child, int depth, float progress) {
        // Scale is 1 - 0.04 * (depth - progress): depth 1 grows from 0.96 at progress 0 to 1.0 at
        // progress 1, the size of the card above it.
        float scale = depth == 0 ? 1 : 1 - SCALE_STEP * (depth - progress);
        child.setScaleX(scale);
        child.setScaleY(scale);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent offers (the suggested minimum only when unspecified), then
        // measures each card against it minus padding and the card's margins.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int ws = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int hs = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Safe cast because refill gives every child MarginLayoutParams.
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            child.measure(getChildMeasureSpec(ws, getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width),
                    getChildMeasureSpec(hs, getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int space = getWidth() - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin;
            // Centres each card horizontally and pins it to the top: width 1080, no padding,
            // margins of 20 and a 1000-wide card give space 1040 and left 40.
            int left = getPaddingLeft() + lp.leftMargin + (space - child.getMeasuredWidth()) / 2;
            int top = getPaddingTop() + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Cards without params of their own fill the stack.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    // ---- touch ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepts only when a card can move and no animation runs; taps and vertical moves stay
        // with the card's children.
        if (mTopView == null || mAnimating) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Takes the gesture from the children once the move turns sideways past the slop.
                return startDragIfSideways(ev);
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // New touches are refused during an animation; a drag already under way keeps its events.
        if (mTopView == null || (mAnimating && !mDragging)) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                // Claims the gesture from its start when no child took the down event.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Short or mostly vertical moves do nothing; once sideways, every move places the
                // card at the finger's offset.
                if (mDragging || startDragIfSideways(ev)) {
                    drag(ev.getX() - mDownX, ev.getY() - mDownY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float velocity = 0;
                if (mVelocityTracker != null) {
                    // Pixels per second, the unit mFlingVelocity uses.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    // A cancelled gesture releases with no speed, so only distance can throw the
                    // card.
                    velocity = ev.getActionMasked() == MotionEvent.ACTION_UP ? mVelocityTracker.getXVelocity() : 0;
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                if (mDragging) {
                    mDragging = false;
                    release(velocity);
                }
                return true;
            default:
                return true;
        }
    }

    private void trackVelocity(MotionEvent ev) {
        // A new gesture starts a fresh speed history.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mVelocityTracker != null) {
            mVelocityTracker.clear();
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private boolean startDragIfSideways(MotionEvent ev) {
        float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            // With slop 8, down at x 100 and a first sideways move to 120, mDownX becomes 108 and
            // the drag starts at dx 12 instead of 20.
            mDownX += dx > 0 ? mTouchSlop : -mTouchSlop;
            if (getParent() != null) {
                // Stops scrolling parents from taking over the sideways drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }

    private float threshold() {
        // A quarter of the width, at least 1 so divisions by it stay finite: 270 for a width of
        // 1080.
        return Math.max(1, getWidth() / 4f);
    }

    private void drag(float dx, float dy) {
        // Pivot at the bottom centre, so the card swings about its lower edge.
        mTopView.setPivotX(mTopView.getWidth() / 2f);
        mTopView.setPivotY(mTopView.getHeight());
        mTopView.setTranslationX(dx);
        mTopView.setTranslationY(dy);
        // A drag of half the width to the right tilts the card 7.5 degrees.
        mTopView.setRotation(MAX_ROTATION * dx / Math.max(1, getWidth()));
        // progress is the drag in thresholds, clamped to -1..1; its size scales the lower cards,
        // its sign goes to onScroll.
        float progress = Math.max(-1, Math.min(1, dx / threshold()));
        // Walks the children below the top in drawing order, from depth 1 down.
        for (int i = getChildCount() - 2, depth = 1; i >= 0; i--, depth++) {
            pose(getChildAt(i), depth, Math.abs(progress));
        }
        mListener.onScroll(mTopView, progress);
    }

    private void release(float velocity) {
        final View view = mTopView;
        float dx = view.getTranslationX();
        // A fast release throws only the way the card already moved; a fast swipe back towards the
        // centre springs back. At density 2, 2000 px/s with dx 100 throws.
        boolean fling = Math.abs(velocity) > mFlingVelocity && Math.signum(velocity) == Math.signum(dx);
        // dx must pass the threshold strictly: at width 1080, exactly 270 springs back.
        if (Math.abs(dx) > threshold() || fling) {
            flingOut(view, dx > 0);
            return;
        }
        // Lower cards snap back to resting scale at once while the top card animates home.
        for (int i = getChildCount() - 2, depth = 1; i >= 0; i--, depth++) {
            pose(getChildAt(i), depth, 0);
        }
        mListener.onScroll(view, 0);
        mAnimating = true;
        view.animate().translationX(0).translationY(0).rotation(0).setDuration(200).withEndAction(mAnimationEnd).start();
    }

    private void flingOut(final View view, final boolean right) {
        // The position is taken now because the end action runs after the animation.
        final int index = mTop;
        mAnimating = true;
        // Width of the stack plus the card's own width carries the card wholly past that side.
        float distance = getWidth() + view.getWidth();
        // Doubling the vertical offset keeps the throw on roughly the drag's slope.
        view.animate().translationX(right ? distance : -distance).translationY(view.getTranslationY() * 2)
                .rotation(right ? MAX_ROTATION : -MAX_ROTATION).setDuration(250)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Advances the top and tells the listener before refill drops the thrown
                        // view, then reports an empty stack.
                        mAnimating = false;
                        mTop = index + 1;
                        if (right) {
                            mLastLeft = -1;
                            mListener.onRightCardExit(view, index + 1, true);
                        } else {
                            // Only a left throw leaves a card to bring back.
                            mLastLeft = index;
                            mListener.onLeftCardExit(view, index + 1, true);
                        }
                        refill();
                        // Fires once the last card is gone; if the list grows later, onChanged
                        // brings new cards in.
                        if (mAdapter == null || mTop >= mAdapter.getCount()) {
                            mListener.onAdapterEmpty();
                        }
                    }
                }).start();
    }
}
