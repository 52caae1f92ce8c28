/*
 * Image view that draws a CircularProgressDrawable with round caps and a 3 dp stroke. The ring
 * takes the theme's colorPrimary when that attribute resolves, and otherwise keeps the drawable's
 * default colors until setColorSchemeColors replaces them. start and stop pass straight to the
 * drawable, so the ring animates only after start and halts at stop.
 */
package com.quavimex.common.ui.dialog;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.quavimex.common.R;

/**
 * Spinning progress ring; it turns only between start() and stop().
 */
public class LoadingView extends AppCompatImageView {
    private final CircularProgressDrawable mProgress;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgress = new CircularProgressDrawable(context);
        mProgress.setStrokeCap(Paint.Cap.ROUND);
        // 3 dp in pixels: 6 px at density 2.
        mProgress.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        TypedValue value = new TypedValue();
        // resolveAttribute with resolveRefs true follows references, so value.data holds the final
        // color.
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            mProgress.setColorSchemeColors(value.data);
        }
        setImageDrawable(mProgress);
    }

    public void setColorSchemeColors(int... colors) {
        mProgress.setColorSchemeColors(colors);
    }

    public void start() {
        mProgress.start();
    }

    public void stop() {
        mProgress.stop();
    }
}
