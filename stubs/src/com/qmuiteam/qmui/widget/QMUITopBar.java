// Stand-in for QMUI's QMUITopBar: a bar with left and right button rows and a centred title or custom view.
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qmuiteam.qmui.R;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.util.QMUIResHelper;
import com.qmuiteam.qmui.util.QMUIViewHelper;

public class QMUITopBar extends FrameLayout {
    private final LinearLayout mLeftLayout, mRightLayout;
    private TextView mTitleView;
    private View mCenterView;

    public QMUITopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This stub reads no qmui_topbar_* attributes and uses a fixed 56dp minimum height,
        // whereas QMUI's bar takes its height and colours from those attributes.
        setMinimumHeight(dp(56));
        mLeftLayout = addSide(Gravity.START);
        mRightLayout = addSide(Gravity.END);
    }

    private LinearLayout addSide(int gravity) {
        LinearLayout side = new LinearLayout(getContext());
        side.setGravity(Gravity.CENTER_VERTICAL);
        addView(side, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity | Gravity.CENTER_VERTICAL));
        return side;
    }

    private int dp(int dp) {
        return QMUIDisplayHelper.dp2px(getContext(), dp);
    }

    public QMUIAlphaImageButton addLeftBackImageButton() {
        // This uses AppCompat's back arrow rather than QMUI's own topbar back icon.
        return addLeftImageButton(R.drawable.abc_ic_ab_back_material, QMUIViewHelper.generateViewId());
    }

    public QMUIAlphaImageButton addLeftImageButton(int drawableResId, int viewId) {
        QMUIAlphaImageButton button = imageButton(drawableResId, viewId);
        mLeftLayout.addView(button);
        return button;
    }

    /** Right buttons are placed from the right edge inwards, in the order they are added. */
    public QMUIAlphaImageButton addRightImageButton(int drawableResId, int viewId) {
        QMUIAlphaImageButton button = imageButton(drawableResId, viewId);
        mRightLayout.addView(button, 0);
        return button;
    }

    public Button addRightTextButton(int stringResId, int viewId) {
        Button button = new Button(getContext());
        button.setId(viewId);
        button.setText(stringResId);
        button.setAllCaps(false);
        button.setBackground(null);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int color = QMUIResHelper.getAttrColor(getContext(), R.attr.colorAccent);
        if (color != 0) button.setTextColor(color);
        mRightLayout.addView(button, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return button;
    }

    private QMUIAlphaImageButton imageButton(int drawableResId, int viewId) {
        QMUIAlphaImageButton button = new QMUIAlphaImageButton(getContext());
        button.setId(viewId);
        button.setBackground(null);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setImageDrawable(AppCompatResources.getDrawable(getContext(), drawableResId));
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.MATCH_PARENT));
        return button;
    }

    public TextView setTitle(String title) {
        if (mTitleView == null) {
            mTitleView = new TextView(getContext());
            mTitleView.setSingleLine(true);
            mTitleView.setEllipsize(TextUtils.TruncateAt.END);
            mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            // The title's colour and size are fixed here, whereas QMUI takes them from its topbar
            // title attributes.
            mTitleView.setTextColor(0xFF333333);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            lp.leftMargin = lp.rightMargin = dp(64);
            addView(mTitleView, lp);
        }
        mTitleView.setText(title);
        mTitleView.setVisibility(mCenterView == null ? VISIBLE : GONE);
        return mTitleView;
    }

    public void setCenterView(View view) {
        if (mCenterView != null) removeView(mCenterView);
        mCenterView = view;
        if (mTitleView != null) mTitleView.setVisibility(GONE);
        addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
