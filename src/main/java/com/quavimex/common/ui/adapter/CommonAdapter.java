/*
 * Turns MultiItemTypeAdapter into a one-layout list: the constructor installs a single delegate
 * that inflates layoutId for every item and forwards binding to the subclass's convert.
 */
package com.quavimex.common.ui.adapter;

import android.content.Context;

import com.quavimex.common.ui.adapter.base.ItemViewDelegate;
import com.quavimex.common.ui.adapter.base.ViewHolder;

import java.util.List;

/**
 * A MultiItemTypeAdapter with a single item layout.
 */
public abstract class CommonAdapter<T> extends MultiItemTypeAdapter<T> {

    public CommonAdapter(Context context, final int layoutId, List<T> datas) {
        super(context, datas);
        addItemViewDelegate(new ItemViewDelegate<T>() {
            @Override
            public int getItemViewLayoutId() {
                return layoutId;
            }

            @Override
            public boolean isForViewType(T item, int position) {
                // Matching every item makes this delegate, added first, win for all rows;
                // delegates added later are never chosen.
                return true;
            }

            @Override
            public void convert(ViewHolder holder, T t, int position) {
                CommonAdapter.this.convert(holder, t, position);
            }
        });
    }

    /**
     * position is the index in the data list, with the header row already subtracted.
     */
    protected abstract void convert(ViewHolder holder, T t, int position);
}
