/*
 * NestedScrollView that keeps a child with id headerview pinned to its top edge while the rest
 * scrolls. It also starts at the top whenever it is attached to a window.
 */
package com.ixvoro.dating.apps.crush.ui.browse.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

import com.ixvoro.dating.apps.crush.R;

public class ProfilePortraitLayout extends NestedScrollView {

    private View mStickyHeaderView;
    private int mTouchSlop = 5;

    public ProfilePortraitLayout(Context context) {
        this (context, null);
    }

    public ProfilePortraitLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfilePortraitLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up after inflation, when the children exist; without a view of that id the header
        // stays null and the pinning in onScrollChanged is skipped.
        mStickyHeaderView = findViewById(R.id.headerview);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching resets any earlier scroll, so the content and header begin at offset 0.
        scrollTo(0, 0);
        postInvalidate();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mStickyHeaderView != null) {
            // Shifting the header down by the scroll offset cancels the scroll: at t 120 it moves
            // 120 pixels down and stays in view.
            mStickyHeaderView.setTranslationY(t);
        }
    }
}
