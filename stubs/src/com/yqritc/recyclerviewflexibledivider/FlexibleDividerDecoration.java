// Stand-in for recyclerview-flexibledivider's FlexibleDividerDecoration: per-position colour and size of the dividers.
package com.yqritc.recyclerviewflexibledivider;

import android.support.v7.widget.RecyclerView;

public abstract class FlexibleDividerDecoration extends RecyclerView.ItemDecoration {
    public interface ColorProvider {
        int dividerColor(int position, RecyclerView parent);
    }

    public interface SizeProvider {
        int dividerSize(int position, RecyclerView parent);
    }

    protected final ColorProvider mColorProvider;
    protected final SizeProvider mSizeProvider;
    protected final boolean mShowLastDivider;

    protected FlexibleDividerDecoration(ColorProvider colorProvider, SizeProvider sizeProvider, boolean showLastDivider) {
        mColorProvider = colorProvider;
        mSizeProvider = sizeProvider;
        mShowLastDivider = showLastDivider;
    }

    /** Every item but the last has a divider below it; the last one too with showLastDivider. */
    protected boolean hasDivider(int position, RecyclerView parent) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        return position != RecyclerView.NO_POSITION && adapter != null
                && (mShowLastDivider || position < adapter.getItemCount() - 1);
    }
}
