/*
 * LinearLayoutManager that settles scrolls on one page through a PagerSnapHelper, attached once a
 * RecyclerView is attached to the window. It tracks the current page by reading the snap view
 * whenever scrolling goes idle. It reports the first layout with children once per adapter, and
 * reports each page change as a release of the old page followed by selection of the new one.
 */
package com.quavimex.common.ui.recycler.viewpager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * LinearLayoutManager that shows one page per screen: a PagerSnapHelper settles every scroll on a
 * page, and page changes go to the OnViewPagerListener.
 */
public class ViewPagerLayoutManager extends LinearLayoutManager {
    private final PagerSnapHelper mSnapHelper = new PagerSnapHelper();
    private OnViewPagerListener mListener;
    private int mCurrentPosition;
    private boolean mInitDone;

    public ViewPagerLayoutManager(Context context, int orientation) {
        super(context, orientation, false);
    }

    public void setOnViewPagerListener(OnViewPagerListener listener) {
        mListener = listener;
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Installs the helper's fling and scroll handling on the RecyclerView.
        mSnapHelper.attachToRecyclerView(view);
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        // An adapter swap resets the page to 0 without a callback, and lets the next layout report
        // init again.
        mCurrentPosition = 0;
        mInitDone = false;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        if (!mInitDone && getChildCount() > 0) {
            mInitDone = true;
            if (mListener != null) {
                mListener.onInitComplete();
            }
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }
        // The child the helper would settle on; null when there are no children.
        View snapView = mSnapHelper.findSnapView(this);
        if (snapView == null) {
            return;
        }
        int position = getPosition(snapView);
        if (position != mCurrentPosition) {
            int old = mCurrentPosition;
            mCurrentPosition = position;
            if (mListener != null) {
                // isNext is true when moving to a higher position; the second selection argument
                // is true on the last item.
                mListener.onPageRelease(position > old, old);
                mListener.onPageSelected(position, position == getItemCount() - 1);
            }
        }
    }
}
