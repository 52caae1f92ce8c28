/*
 * Connects a RecyclerView, and optionally a SwipeRefreshLayout, to a MultiItemTypeAdapter and one
 * onRecyclerEventListener. The constructor installs a vertical LinearLayoutManager and the refresh
 * listener. setAdapter wires load-more and the empty view, then remembers the adapter. The caller
 * reports load-more results back through hasLoadMore or loadMoreError. Pull-to-refresh and
 * load-more requests are forwarded to the listener, using the adapter stored by the last
 * successful setAdapter.
 */
package com.quavimex.common.ui.recycler;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quavimex.common.R;
import com.quavimex.common.ui.adapter.MultiItemTypeAdapter;
import com.quavimex.common.ui.adapter.listener.OnLoadMoreListener;
import com.qmuiteam.qmui.util.QMUIResHelper;

public class RecyclerHelper {

    private Context                 context;
    private SwipeRefreshLayout      mSwipeRefreshLayout;
    private RecyclerView            mRecyclerView;
    private MultiItemTypeAdapter    mAdapter;
    private onRecyclerEventListener mListener;

    public RecyclerHelper(Context context, RecyclerView recyclerView, onRecyclerEventListener listener) {
        // Without a refresh layout, refresh is never triggered, and only load-more reaches the
        // listener.
        this(context, null, recyclerView, listener);
    }

    public RecyclerHelper(Context context,
                          SwipeRefreshLayout refreshLayout,
                          RecyclerView recyclerView,
                          onRecyclerEventListener listener) {
        this.context = context;
        mSwipeRefreshLayout = refreshLayout;
        mRecyclerView = recyclerView;
        mListener = listener;
        init();
    }

    private void init() {
        // This replaces any layout manager set on the RecyclerView earlier.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new RecyclerRefreshListener());
            // The spinner uses the theme's colorPrimary, resolved through QMUIResHelper.
            mSwipeRefreshLayout.setColorSchemeColors(QMUIResHelper.getAttrColor(context, R.attr.colorPrimary));
        }
    }

    /**
     * The load-more variant turns paging on. The empty-view variant leaves the adapter's load-more
     * setting as it is.
     */
    public void setLoadMoreAdapter(MultiItemTypeAdapter adapter, View emptyview) {
        setAdapter(adapter, true, emptyview);
    }

    public void setEmptyViewAdapter(MultiItemTypeAdapter adapter, View emptyview) {
        setAdapter(adapter, false, emptyview);
    }

    /**
     * Ends the current load-more; without more data the load-more row goes, so no further page
     * is asked for. The second argument is ignored.
     */
    public void hasLoadMore(boolean hasmore, boolean aboolean) {
        if (mAdapter != null) {
            // Both calls do nothing before an adapter is set.
            mAdapter.loadMoreComplete();
            mAdapter.setEnableLoadMore(hasmore);
        }

    }

    /**
     * Marks the current load-more as failed on the adapter. Nothing happens if no adapter has been
     * set.
     */
    public void loadMoreError() {
        if (mAdapter != null) {
            mAdapter.loadMoreFail();
        }
    }

    public void setAdapter(MultiItemTypeAdapter adapter, boolean loadMoreEnable, View emptyView) {
        // When this returns early, mAdapter stays unchanged, so later hasLoadMore and refresh
        // calls act on the previous adapter, if any.
        if (mRecyclerView == null) {
            return;
        }
        // Passing false never disables load-more on an adapter that already had it on.
        if (loadMoreEnable) {
            adapter.setEnableLoadMore(loadMoreEnable);
            adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    if (mListener != null) {
                        mListener.onLoadMore();
                    }
                }
            });
        }
        if (emptyView != null) {
            adapter.setEmptyView(emptyView);
        }
        mRecyclerView.setAdapter(adapter);
        // Stored only after attaching, so the other methods always see the adapter currently
        // shown.
        mAdapter = adapter;
    }

    private class RecyclerRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // A pull before any adapter is set is dropped and its spinner stopped. Otherwise
            // nothing here stops the refresh spinner, so the listener's side must.
            if (mAdapter == null) {
                mSwipeRefreshLayout.setRefreshing(false);
            } else {
                // A pending load-more is closed first so the adapter is not left waiting for that
                // page during a refresh.
                if (mAdapter.isLoadMoreEnable()) {
                    mAdapter.loadMoreComplete();
                }
                if (mListener != null) {
                    mListener.onRefresh();
                }
            }
        }
    }
}
