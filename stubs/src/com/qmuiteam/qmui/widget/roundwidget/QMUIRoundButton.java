// Stand-in for QMUI's QMUIRoundButton: a button on a rounded fill with an optional border, dimmed while pressed or disabled.
package com.qmuiteam.qmui.widget.roundwidget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.qmuiteam.qmui.R;

public class QMUIRoundButton extends Button {
    private final GradientDrawable mBackground = new GradientDrawable();
    private final int mRadius;

    public QMUIRoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.QMUIRoundButton);
        ColorStateList fill = a.getColorStateList(R.styleable.QMUIRoundButton_qmui_backgroundColor);
        ColorStateList border = a.getColorStateList(R.styleable.QMUIRoundButton_qmui_borderColor);
        int borderWidth = a.getDimensionPixelSize(R.styleable.QMUIRoundButton_qmui_borderWidth, 0);
        // Without a radius the corners are half the height, so the ends are fully round.
        mRadius = a.getDimensionPixelSize(R.styleable.QMUIRoundButton_qmui_radius, -1);
        a.recycle();
        // Only the default colour of each list is used here, so pressed or disabled colours are
        // dropped; QMUI's own round button keeps the whole colour state list.
        if (fill != null) mBackground.setColor(fill.getDefaultColor());
        if (border != null && borderWidth > 0) mBackground.setStroke(borderWidth, border.getDefaultColor());
        if (mRadius >= 0) mBackground.setCornerRadius(mRadius);
        setBackground(mBackground);
        if (Build.VERSION.SDK_INT >= 21) setStateListAnimator(null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mRadius < 0) mBackground.setCornerRadius(Math.min(w, h) / 2f);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isEnabled() && !isPressed() ? 1f : 0.5f);
    }
}
