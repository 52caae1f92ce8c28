package com.quavimex.common.ui.adapter.listener;

import android.view.View;

import com.quavimex.common.ui.adapter.base.ViewHolder;

public interface OnItemClickListener {
    /**
     * position is the data index, header rows not counted.
     */
    void onItemClick(View view, ViewHolder holder, int position);
}
