/*
 * Shows an indeterminate circular spinner as the view's image, starts it as soon as the view is
 * built, and stops it whenever the view is hidden or detached, so a spinner nobody can see does
 * not keep animating.
 */
package com.ixvoro.dating.apps.crush.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.ixvoro.dating.apps.crush.R;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class LoaddingView extends AppCompatImageView {
    private CircularProgressDrawable mProgress;

    public LoaddingView(Context context) {
        this(context, null);
    }

    public LoaddingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors delegate here, so init runs exactly once per view.
     */
    public LoaddingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mProgress = new CircularProgressDrawable(context);
        mProgress.setStrokeCap(Paint.Cap.ROUND);
        // The 3dp stroke width is converted to pixels for the screen density first.
        mProgress.setStrokeWidth(QMUIDisplayHelper.dp2px(context, 3));
        // The spinner cycles between these two colors.
        mProgress.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorPrimary),
                ContextCompat.getColor(context, R.color.swipe_dislike_red));
        setImageDrawable(mProgress);
        mProgress.start();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only VISIBLE restarts the spinner; INVISIBLE and GONE both stop it.
        if (visibility == VISIBLE) {
            mProgress.start();
        } else {
            mProgress.stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mProgress.stop();
    }
}
