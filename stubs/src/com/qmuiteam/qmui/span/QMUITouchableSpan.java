// Stand-in for QMUI's QMUITouchableSpan: a clickable span with normal and pressed text/background colours.
package com.qmuiteam.qmui.span;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public abstract class QMUITouchableSpan extends ClickableSpan {
    private final int mNormalTextColor, mPressedTextColor, mNormalBgColor, mPressedBgColor;
    private boolean mPressed;
    private boolean mIsNeedUnderline;

    public QMUITouchableSpan(int normalTextColor, int pressedTextColor, int normalBgColor, int pressedBgColor) {
        mNormalTextColor = normalTextColor;
        mPressedTextColor = pressedTextColor;
        mNormalBgColor = normalBgColor;
        mPressedBgColor = pressedBgColor;
    }

    public abstract void onSpanClick(View widget);

    @Override
    public final void onClick(View widget) {
        onSpanClick(widget);
    }

    public void setPressed(boolean pressed) {
        mPressed = pressed;
    }

    public void setIsNeedUnderline(boolean isNeedUnderline) {
        mIsNeedUnderline = isNeedUnderline;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mPressed ? mPressedTextColor : mNormalTextColor);
        ds.bgColor = mPressed ? mPressedBgColor : mNormalBgColor;
        ds.setUnderlineText(mIsNeedUnderline);
    }
}
