/*
 * A RecyclerView whose height is capped. Its onMeasure rewrites the height spec as AT_MOST the
 * smaller of the cap and the parent's offer, then lets RecyclerView measure. The cap comes from
 * the two-argument constructor or from setMaxHeight.
 */
package com.quavimex.common.ui.recycler;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 最大高度
 */
public class KMaxHeightRecyletView extends RecyclerView {
    /**
     * A quarter of Integer.MAX_VALUE still fits in the size bits of a MeasureSpec, so by default
     * the view is effectively unbounded.
     */
    private int mMaxHeight = Integer.MAX_VALUE / 4;

    public KMaxHeightRecyletView(Context context) {
        super(context);
    }

    public KMaxHeightRecyletView(Context context, int maxHeight) {
        super(context);
        mMaxHeight = maxHeight;
    }

    public KMaxHeightRecyletView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public KMaxHeightRecyletView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置最大高度
     */
    public void setMaxHeight(int maxHeight) {
        // Setting the same value again does not trigger a layout pass.
        if (mMaxHeight != maxHeight) {
            mMaxHeight = maxHeight;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // At most mMaxHeight, and at most what the parent offers unless it sets no bound.
        int bound = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED ? mMaxHeight
                : Math.min(mMaxHeight, MeasureSpec.getSize(heightSpec));
        // The mode is always AT_MOST, so short content can be shorter than a parent's EXACTLY
        // size. For example, EXACTLY 800 with a cap of 500 becomes AT_MOST 500.
        heightSpec = MeasureSpec.makeMeasureSpec(bound, MeasureSpec.AT_MOST);

        super.onMeasure(widthSpec, heightSpec);
    }
}
