// Stand-in for QMUI's QMUILinearLayout: a LinearLayout whose content can be clipped to rounded corners (qmui_radius).
package com.qmuiteam.qmui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import com.qmuiteam.qmui.R;

public class QMUILinearLayout extends LinearLayout {
    public QMUILinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.QMUILinearLayout, defStyleAttr, 0);
        final int radius = a.getDimensionPixelSize(R.styleable.QMUILinearLayout_qmui_radius, 0);
        a.recycle();
        // Only qmui_radius is applied here, while QMUI's layout also offers borders, shadows and
        // setRadius.
        if (radius > 0 && Build.VERSION.SDK_INT >= 21) {
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            setClipToOutline(true);
        }
    }
}
