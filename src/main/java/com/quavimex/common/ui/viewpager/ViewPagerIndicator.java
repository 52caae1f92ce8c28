/*
 * Draws one dot per item of a ViewPagerLayoutManager in a row along its orientation, with the
 * current page's dot opaque and the rest at 40% alpha. setupWithViewPagerLayoutManager installs
 * the manager's only listener: init completion re-measures, since the item count may have been
 * zero before, and page selection redraws. The dot row is centred in the area inside the padding.
 */
package com.quavimex.common.ui.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;

import com.quavimex.common.ui.recycler.viewpager.OnViewPagerListener;
import com.quavimex.common.ui.recycler.viewpager.ViewPagerLayoutManager;

/**
 * One dot per page of a ViewPagerLayoutManager, laid out along its orientation; the current page's
 * dot is opaque.
 */
public class ViewPagerIndicator extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 3dp dot radius and a 6dp gap between dot edges.
     */
    private final float mRadius, mGap;
    private ViewPagerLayoutManager mLayoutManager;

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 3 * density;
        mGap = 6 * density;
        mPaint.setColor(Color.WHITE);
    }

    public void setupWithViewPagerLayoutManager(ViewPagerLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        // The manager holds one listener, so this replaces any set earlier.
        layoutManager.setOnViewPagerListener(new OnViewPagerListener() {
            @Override
            public void onInitComplete() {
                // The item count is known after the first layout, so size and dots are recomputed.
                requestLayout();
                invalidate();
            }

            @Override
            public void onPageRelease(boolean isNext, int position) {
            }

            @Override
            public void onPageSelected(int position, boolean isBottom) {
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    private int getCount() {
        return mLayoutManager == null ? 0 : mLayoutManager.getItemCount();
    }

    private boolean isVertical() {
        // Without a manager the view counts as vertical; it has no dots then anyway.
        return mLayoutManager == null || mLayoutManager.getOrientation() == LinearLayoutManager.VERTICAL;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // E.g. 4 dots with radius 3 and gap 6 at density 1 give 4 × 6 + 3 × 6 = 42px.
        int along = (int) Math.ceil(count * 2 * mRadius + Math.max(0, count - 1) * mGap);
        int across = (int) Math.ceil(2 * mRadius);
        int w = (isVertical() ? across : along) + getPaddingLeft() + getPaddingRight();
        int h = (isVertical() ? along : across) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        int current = mLayoutManager.getCurrentPosition();
        float length = count * 2 * mRadius + (count - 1) * mGap;
        // Centre of the area inside the padding.
        float cx = (getWidth() + getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = (getHeight() + getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // Dot i's offset from that centre, e.g. the 42px row gives -18, -6, 6 and 18.
            float offset = -length / 2 + mRadius + i * (2 * mRadius + mGap);
            // 102 of 255 is 40% opacity.
            mPaint.setAlpha(i == current ? 255 : 102);
            if (isVertical()) {
                canvas.drawCircle(cx, cy + offset, mRadius, mPaint);
            } else {
                canvas.drawCircle(cx + offset, cy, mRadius, mPaint);
            }
        }
    }
}
