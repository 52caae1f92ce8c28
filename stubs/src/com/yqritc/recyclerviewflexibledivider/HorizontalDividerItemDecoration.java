// Stand-in for recyclerview-flexibledivider's HorizontalDividerItemDecoration: draws a line below each item of a vertical list.
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HorizontalDividerItemDecoration extends FlexibleDividerDecoration {
    private final int mMargin;
    private final Paint mPaint = new Paint();

    private HorizontalDividerItemDecoration(Builder builder) {
        super(builder.mColorProvider, builder.mSizeProvider, builder.mShowLastDivider);
        mMargin = builder.mMargin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.set(0, 0, 0, hasDivider(position, parent) ? mSizeProvider.dividerSize(position, parent) : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + mMargin;
        int right = parent.getWidth() - parent.getPaddingRight() - mMargin;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (!hasDivider(position, parent)) continue;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + lp.bottomMargin + Math.round(child.getTranslationY());
            mPaint.setColor(mColorProvider.dividerColor(position, parent));
            c.drawRect(left, top, right, top + mSizeProvider.dividerSize(position, parent), mPaint);
        }
    }

    public static class Builder {
        private ColorProvider mColorProvider;
        private SizeProvider mSizeProvider;
        private int mMargin;
        private boolean mShowLastDivider;

        /**
         * The context is ignored and the default divider is a fixed colour one pixel high, where
         * the library defaults to the theme's list divider drawable.
         */
        public Builder(Context context) {
            final int separator = 0xFFDEDFE0;
            mColorProvider = new ColorProvider() {
                @Override
                public int dividerColor(int position, RecyclerView parent) {
                    return separator;
                }
            };
            size(1);
        }

        public Builder color(final int color) {
            return colorProvider(new ColorProvider() {
                @Override
                public int dividerColor(int position, RecyclerView parent) {
                    return color;
                }
            });
        }

        public Builder colorProvider(ColorProvider provider) {
            mColorProvider = provider;
            return this;
        }

        /** In pixels. */
        public Builder size(final int size) {
            return sizeProvider(new SizeProvider() {
                @Override
                public int dividerSize(int position, RecyclerView parent) {
                    return size;
                }
            });
        }

        public Builder sizeProvider(SizeProvider provider) {
            mSizeProvider = provider;
            return this;
        }

        /** Left and right inset of the line, in pixels. */
        public Builder margin(int margin) {
            mMargin = margin;
            return this;
        }

        public Builder showLastDivider() {
            mShowLastDivider = true;
            return this;
        }

        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(this);
        }
    }
}
