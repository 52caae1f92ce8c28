/*
 * A single no-argument callback, onLoadMore, for listeners that load further data.
 */
package com.quavimex.common.ui.adapter.listener;

public interface OnLoadMoreListener {
    void onLoadMore();
}
