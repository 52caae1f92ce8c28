/*
 * Dialog with no title and a transparent window background, pinned to the bottom edge.
 * setContentView records the content view so show can animate it. After super.show has created the
 * window, show removes the decor padding, stretches the window to full width with height wrapping
 * the content, and slides the recorded view up from one screen height below over 250 ms.
 */
package com.quavimex.common.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Full-width dialog anchored at the bottom of the screen; its content slides up when shown.
 */
public class KBottomSheet extends Dialog {
    private View mContentView;

    public KBottomSheet(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // Transparent so only the content view's own background shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mContentView = view;
        super.setContentView(view, params);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        // Done after super.show, once the decor view exists; its default padding would otherwise
        // inset the sheet from the screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (mContentView != null) {
            // Starting a full screen height down keeps the content out of sight before it slides
            // in.
            mContentView.setTranslationY(getContext().getResources().getDisplayMetrics().heightPixels);
            mContentView.animate().translationY(0).setDuration(250).start();
        }
    }
}
