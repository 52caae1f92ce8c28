/*
 * Adapts a list to a RecyclerView and adds extra rows around it: one header row, a full-size empty
 * row and a load-more footer. A data row's view type is the index of the first ItemViewDelegate
 * that accepts its item. The extra-row counts are derived anew on every call from the data, header
 * children, empty view and load-more settings, so each structural change is followed by the
 * matching notify call. The footer asks the OnLoadMoreListener for more when it is bound, and
 * loadMoreComplete or loadMoreFail ends that load.
 */
package com.quavimex.common.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavimex.common.ui.adapter.base.ItemViewDelegate;
import com.quavimex.common.ui.adapter.base.ViewHolder;
import com.quavimex.common.ui.adapter.listener.OnItemClickListener;
import com.quavimex.common.ui.adapter.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter positions: one header row (all header views stacked in one layout), then the data, then
 * the load-more row. While isNullOrEmpty() and an empty view is set, the empty view is the only
 * row. Positions handed to delegates and click listeners are data indexes.
 */
public class MultiItemTypeAdapter<T> extends RecyclerView.Adapter<ViewHolder> {
    /**
     * Large values, so they never clash with data-row view types, which are delegate indexes from
     * 0.
     */
    private static final int TYPE_HEADER = 0x10000111;
    private static final int TYPE_EMPTY = 0x10000222;
    private static final int TYPE_LOAD_MORE = 0x10000333;
    /**
     * DEFAULT lets the next bind of the footer start a load; LOADING shows the progress bar; FAIL
     * shows the retry text and waits for a tap.
     */
    private static final int LOAD_DEFAULT = 0, LOAD_LOADING = 1, LOAD_FAIL = 2;
    /** openLoadAnimation type: rows slide in from the bottom. */
    public static final int SLIDEIN_BOTTOM = 3;

    protected Context mContext;
    protected List<T> mDatas;
    private final List<ItemViewDelegate<T>> mDelegates = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;
    private LinearLayout mHeaderLayout;
    private FrameLayout mEmptyLayout;
    /**
     * Set when the adapter is attached; without it requestLoadMore changes the footer but never
     * calls the listener.
     */
    private RecyclerView mRecyclerView;

    private boolean mLoadMoreEnable;
    private OnLoadMoreListener mLoadMoreListener;
    private int mLoadStatus = LOAD_DEFAULT;
    private FrameLayout mLoadMoreView;
    private ProgressBar mLoadProgress;
    private TextView mLoadFailText;

    private int mAnimationType;
    /**
     * The highest layout position already animated, so rows scrolled back into view are not
     * animated twice.
     */
    private int mLastAnimatedPosition = -1;

    public MultiItemTypeAdapter(Context context, List<T> datas) {
        mContext = context;
        mDatas = datas;
    }

    public MultiItemTypeAdapter<T> addItemViewDelegate(ItemViewDelegate<T> delegate) {
        mDelegates.add(delegate);
        return this;
    }

    public List<T> getDatas() {
        return mDatas;
    }

    /**
     * Returns null for an index outside the data.
     */
    public T getItem(int position) {
        return mDatas != null && position >= 0 && position < mDatas.size() ? mDatas.get(position) : null;
    }

    private int getDataCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    public boolean isNullOrEmpty() {
        return mDatas == null || mDatas.isEmpty();
    }

    public void updateData(List<T> datas) {
        // A null list becomes an empty one, so addData and remove still have a list to work on.
        mDatas = datas != null ? datas : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public void replaceData(List<T> datas) {
        // Clearing first would empty the source too if both were the same list, so that case only
        // refreshes.
        if (datas != mDatas) {
            mDatas.clear();
            mDatas.addAll(datas);
        }
        notifyDataSetChanged();
    }

    public void addData(int position, T item) {
        mDatas.add(position, item);
        // Data index to adapter position: with a header row, data index 2 is position 3.
        notifyItemInserted(position + getHeaderLayoutCount());
    }

    public void remove(int position) {
        mDatas.remove(position);
        notifyItemRemoved(position + getHeaderLayoutCount());
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void bindToRecyclerView(RecyclerView recyclerView) {
        recyclerView.setAdapter(this);
    }

    public void openLoadAnimation(int animationType) {
        mAnimationType = animationType;
    }

    // ---- headers ----

    public void addHeaderView(View header) {
        addHeaderView(header, -1);
    }

    public void addHeaderView(View header, int index) {
        if (mHeaderLayout == null) {
            mHeaderLayout = new LinearLayout(mContext);
            mHeaderLayout.setOrientation(LinearLayout.VERTICAL);
            mHeaderLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        int count = mHeaderLayout.getChildCount();
        // Out-of-range indexes append: with 2 children, index 5 or -1 becomes 2.
        mHeaderLayout.addView(header, index < 0 || index > count ? count : index);
        // Only the first header view creates the row; while the empty view is the only row,
        // nothing shifts.
        if (mHeaderLayout.getChildCount() == 1 && getEmptyViewCount() == 0) {
            notifyItemInserted(0);
        }
    }

    public void removeHeaderView(View header) {
        if (mHeaderLayout == null || header.getParent() != mHeaderLayout) {
            return;
        }
        mHeaderLayout.removeView(header);
        // The row disappears only when its last view goes.
        if (mHeaderLayout.getChildCount() == 0 && getEmptyViewCount() == 0) {
            notifyItemRemoved(0);
        }
    }

    public void removeAllHeaderView() {
        if (getHeaderLayoutCount() == 0) {
            return;
        }
        mHeaderLayout.removeAllViews();
        if (getEmptyViewCount() == 0) {
            notifyItemRemoved(0);
        }
    }

    public int getHeaderLayoutCount() {
        // All header views share one row, so this is 0 or 1 whatever the child count.
        return mHeaderLayout == null || mHeaderLayout.getChildCount() == 0 ? 0 : 1;
    }

    // ---- empty view ----

    public void setEmptyView(View emptyView) {
        if (mEmptyLayout == null) {
            mEmptyLayout = new FrameLayout(mContext);
            mEmptyLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Keeps at most one empty view, replacing any earlier one.
        mEmptyLayout.removeAllViews();
        if (emptyView.getLayoutParams() == null) {
            emptyView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mEmptyLayout.addView(emptyView);
        // A full refresh, since the row count may jump between 1 and the data size.
        notifyDataSetChanged();
    }

    public int getEmptyViewCount() {
        // Counts 1 only while an empty view is set and the data is null or empty.
        return mEmptyLayout == null || mEmptyLayout.getChildCount() == 0 || !isNullOrEmpty() ? 0 : 1;
    }

    // ---- load more ----

    public void setEnableLoadMore(boolean enable) {
        int old = getLoadMoreViewCount();
        mLoadMoreEnable = enable;
        int now = getLoadMoreViewCount();
        if (old != now) {
            // The footer sits right after the data: with a header and 5 items it is at position 6.
            int position = getHeaderLayoutCount() + getDataCount();
            if (now == 1) {
                notifyItemInserted(position);
            } else {
                notifyItemRemoved(position);
            }
        }
    }

    public boolean isLoadMoreEnable() {
        return mLoadMoreEnable;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    public void loadMoreComplete() {
        mLoadStatus = LOAD_DEFAULT;
        showLoadStatus();
    }

    public void loadMoreFail() {
        mLoadStatus = LOAD_FAIL;
        showLoadStatus();
    }

    private int getLoadMoreViewCount() {
        // Shown only with load-more enabled, a listener set, no empty view and at least one item.
        return mLoadMoreEnable && mLoadMoreListener != null && getEmptyViewCount() == 0 && getDataCount() > 0 ? 1 : 0;
    }

    private void showLoadStatus() {
        if (mLoadMoreView != null) {
            // INVISIBLE keeps the footer's space while idle; the retry text is GONE unless the
            // load failed.
            mLoadProgress.setVisibility(mLoadStatus == LOAD_LOADING ? View.VISIBLE : View.INVISIBLE);
            mLoadFailText.setVisibility(mLoadStatus == LOAD_FAIL ? View.VISIBLE : View.GONE);
        }
    }

    private View getLoadMoreView() {
        if (mLoadMoreView == null) {
            // 48 dp in pixels: at density 2 the footer is 96 px high and the progress bar 48 px
            // square.
            int height = (int) (48 * mContext.getResources().getDisplayMetrics().density);
            mLoadMoreView = new FrameLayout(mContext);
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            mLoadProgress = new ProgressBar(mContext);
            mLoadMoreView.addView(mLoadProgress, new FrameLayout.LayoutParams(height / 2, height / 2, Gravity.CENTER));
            mLoadFailText = new TextView(mContext);
            mLoadFailText.setText("Tap to retry");
            mLoadFailText.setTextColor(Color.GRAY);
            mLoadMoreView.addView(mLoadFailText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            mLoadMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps only retry after a failure; while loading or idle they do nothing.
                    if (mLoadStatus == LOAD_FAIL) {
                        requestLoadMore();
                    }
                }
            });
        }
        // A view can have one parent only, so it is taken off any earlier holder before a new one
        // wraps it.
        return detach(mLoadMoreView);
    }

    private void requestLoadMore() {
        // Set before posting, so later binds of the footer show status instead of asking again.
        mLoadStatus = LOAD_LOADING;
        showLoadStatus();
        if (mRecyclerView != null) {
            // Posted, as the row is bound while the RecyclerView computes its layout.
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // Rechecked because loadMoreComplete, loadMoreFail or a cleared listener may
                    // have come in before the task runs.
                    if (mLoadStatus == LOAD_LOADING && mLoadMoreListener != null) {
                        mLoadMoreListener.onLoadMore();
                    }
                }
            });
        }
    }

    // ---- RecyclerView.Adapter ----

    private static View detach(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        return view;
    }

    @Override
    public int getItemCount() {
        // The empty view replaces the header and footer rows as well as the data.
        if (getEmptyViewCount() == 1) {
            return 1;
        }
        return getHeaderLayoutCount() + getDataCount() + getLoadMoreViewCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (getEmptyViewCount() == 1) {
            return TYPE_EMPTY;
        }
        int headers = getHeaderLayoutCount();
        if (position < headers) {
            return TYPE_HEADER;
        }
        int index = position - headers;
        if (index >= getDataCount()) {
            return TYPE_LOAD_MORE;
        }
        T item = getItem(index);
        // First match wins, and its index is the view type that onCreateViewHolder uses to find
        // the layout.
        for (int i = 0; i < mDelegates.size(); i++) {
            if (mDelegates.get(i).isForViewType(item, index)) {
                return i;
            }
        }
        // Every item must be accepted by some delegate.
        throw new IllegalArgumentException("No ItemViewDelegate matches the item at data position " + index);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                return new ViewHolder(mContext, detach(mHeaderLayout));
            case TYPE_EMPTY:
                return new ViewHolder(mContext, detach(mEmptyLayout));
            case TYPE_LOAD_MORE:
                return new ViewHolder(mContext, getLoadMoreView());
            default:
                View itemView = LayoutInflater.from(mContext).inflate(mDelegates.get(viewType).getItemViewLayoutId(), parent, false);
                final ViewHolder holder = new ViewHolder(mContext, itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Read at click time, so inserts and removals since binding are taken into
                        // account; NO_POSITION while the row is being removed is ignored.
                        int position = holder.getAdapterPosition();
                        if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                            // The listener gets the data index: adapter position 3 under a header
                            // is index 2.
                            mOnItemClickListener.onItemClick(v, holder, position - getHeaderLayoutCount());
                        }
                    }
                });
                return holder;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        if (viewType == TYPE_LOAD_MORE) {
            // Binding the footer in DEFAULT means the list reached its end, so a load starts.
            if (mLoadStatus == LOAD_DEFAULT) {
                requestLoadMore();
            } else {
                showLoadStatus();
            }
        } else if (viewType != TYPE_HEADER && viewType != TYPE_EMPTY) {
            int index = position - getHeaderLayoutCount();
            // Delegates receive the data index, not the adapter position.
            mDelegates.get(viewType).convert(holder, getItem(index), index);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        int type = holder.getItemViewType();
        int position = holder.getLayoutPosition();
        // Only data rows animate, and only at positions beyond the furthest one animated so far.
        if (mAnimationType == SLIDEIN_BOTTOM && type != TYPE_HEADER && type != TYPE_EMPTY && type != TYPE_LOAD_MORE
                && position > mLastAnimatedPosition) {
            mLastAnimatedPosition = position;
            View view = holder.itemView;
            // The row starts one own height lower and slides up into place over 300 ms.
            view.setTranslationY(view.getMeasuredHeight());
            view.animate().translationY(0).setDuration(300).start();
        }
    }
}
