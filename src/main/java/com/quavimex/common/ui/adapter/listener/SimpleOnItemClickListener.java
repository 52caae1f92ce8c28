/*
 * Abstract base whose onItemClick does nothing, so subclasses override only the events they need.
 */
package com.quavimex.common.ui.adapter.listener;

import android.view.View;

import com.quavimex.common.ui.adapter.base.ViewHolder;

public abstract class SimpleOnItemClickListener implements OnItemClickListener {
    @Override
    public void onItemClick(View view, ViewHolder holder, int position) {
    }
}
