// Stand-in for QMUI's QMUIWindowInsetLayout: a FrameLayout that hands the window insets to every child, not just the first.
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class QMUIWindowInsetLayout extends FrameLayout {
    public QMUIWindowInsetLayout(Context context) {
        super(context);
    }

    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).dispatchApplyWindowInsets(insets);
        return insets;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        ViewCompat.requestApplyInsets(this);
    }
}
