/*
 * Builds a KBottomSheet from a layout with header, content and bottom containers, and leaves the
 * content to subclasses. build() creates the dialog and runs onBeforeCreateView. It then inflates
 * the layout in buildViews, which fills the header, content and bottom in that order through the
 * onCrete hooks, runs onCreateView and sets the result as the dialog's content. The setters return
 * this cast to T, so a subclass that declares itself as T keeps its own type through chained
 * calls.
 */
package com.quavimex.common.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavimex.common.R;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public abstract class BaseKBottomSheetBuilder<T extends BaseKBottomSheetBuilder> {
    public Context getContext(){
        return mContext;
    }

    /**
     * These view fields point into the layout inflated by the latest build(); each build replaces
     * them and mDialog.
     */
    protected Context mContext;
    protected KBottomSheet mDialog;
    protected LinearLayout mRootView;
    protected FrameLayout mHeaderLayout;
    protected FrameLayout mContentLayout;
    protected FrameLayout mBottomLayout;

    private String mTitle;
    private String mSubtitle;
    private DialogInterface.OnDismissListener mOnBottomDialogDismissListener;

    public BaseKBottomSheetBuilder(Context context) {
        this.mContext = context;
    }

    /**
     * Must be set before build(), which attaches it to the dialog only when it is non-null.
     */
    public T setOnBottomDialogDismissListener(DialogInterface.OnDismissListener dismissListener) {
        mOnBottomDialogDismissListener = dismissListener;
        return (T) this;
    }

    /**
     * Sets the title of the Bottom Dialog.
     */
    public T setTitle(String title) {
        mTitle = title;
        return (T) this;
    }

    /**
     * Sets the title of the Bottom Dialog.
     */
    public T setTitle(int resId) {
        mTitle = mContext.getResources().getString(resId);
        return (T) this;
    }

    /**
     * Sets the subtitle of the Bottom Dialog.
     */
    public T setSubtitle(String subtitle) {
        mSubtitle = subtitle;
        return (T) this;
    }

    /**
     * Sets the subtitle of the Bottom Dialog.
     */
    public T setSubtitle(int resId) {
        mSubtitle = mContext.getResources().getString(resId);
        return (T) this;
    }

    /**
     * mDialog is assigned before buildViews so the hooks it calls receive the new dialog. The
     * content view is added full width with content height.
     */
    public KBottomSheet build() {
        mDialog = new KBottomSheet(mContext);
        onBeforeCreateView(mDialog);
        View contentView = buildViews();
        onCreateView(mDialog, contentView);
        mDialog.setContentView(contentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (mOnBottomDialogDismissListener != null) {
            mDialog.setOnDismissListener(mOnBottomDialogDismissListener);
        }
        return mDialog;
    }

    protected void onBeforeCreateView(KBottomSheet dialog){}

    protected void onCreateView(KBottomSheet dialog, final View contentView){}

    public abstract void onCreteContentView(KBottomSheet dialog, View contentView);

    /**
     * Adds a title, a subtitle or both to the header and makes the header visible; null or empty
     * strings count as absent. The padding depends on the pair: the title keeps 20 dp below when
     * it stands alone but only 2 dp when a subtitle follows, and the subtitle's top padding drops
     * to 0 under a title.
     */
    protected void onCreteTitleView(KBottomSheet dialog, View contentView){
        final boolean hasTitle = !TextUtils.isEmpty(mTitle);
        final boolean hasSubtitle = !TextUtils.isEmpty(mSubtitle);
        if(hasTitle) {
            int horizontalPadding = QMUIDisplayHelper.dp2px(mContext, 20);
            TextView textView = creatTitleView(mTitle, 18,
                    ContextCompat.getColor(mContext, R.color.bottom_sheet_title),
                    true, horizontalPadding, horizontalPadding,
                    hasSubtitle ? QMUIDisplayHelper.dp2px(mContext, 2) : horizontalPadding);
            mHeaderLayout.addView(textView);
            mHeaderLayout.setVisibility(View.VISIBLE);
        }

        if(hasSubtitle){
            int horizontalPadding = QMUIDisplayHelper.dp2px(mContext, 20);
            TextView subtitleTextView = creatTitleView(mSubtitle, 14,
                    ContextCompat.getColor(mContext, R.color.bottom_sheet_subtitle),
                    false, horizontalPadding, hasTitle ? 0 : horizontalPadding, horizontalPadding);
            mHeaderLayout.addView(subtitleTextView);
            mHeaderLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void onCreteBottomView(KBottomSheet dialog, View contentView){

    }
    /**
     * Looks up the four containers by id, so a layout from getContentViewLayoutId must define
     * bs_rootView, bs_headerLayout, bs_contentLayout and bs_bottomLayout. The hooks run after the
     * lookups because they add views into these containers.
     */
    private View buildViews() {
        View rootView = View.inflate(mContext, getContentViewLayoutId(), null);
        mRootView = rootView.findViewById(R.id.bs_rootView);
        mHeaderLayout = rootView.findViewById(R.id.bs_headerLayout);
        mContentLayout = rootView.findViewById(R.id.bs_contentLayout);
        mBottomLayout = rootView.findViewById(R.id.bs_bottomLayout);
        onCreteTitleView(mDialog,rootView);
        onCreteContentView(mDialog,rootView);
        onCreteBottomView(mDialog,rootView);
        return rootView;
    }


    /**
     * Text size is in sp, since setTextSize takes one argument here; the 1.2 line spacing
     * multiplier spaces out wrapped lines.
     */
    private TextView creatTitleView(String text, int textSize, @ColorInt int textColor, boolean isBold,
                                    int horizontalPadding, int paddingTop, int paddingBottom) {
        TextView textView = new TextView(mContext);
        textView.setTextSize(textSize);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(textColor);
        if (isBold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        textView.setLineSpacing(0f, 1.2f);
        textView.setText(text);
        textView.setPadding(horizontalPadding, paddingTop, horizontalPadding, paddingBottom);
        return textView;
    }

    /**
     * Subclasses may override this to supply their own layout, which must keep the same container
     * ids.
     */
    @LayoutRes
    protected int getContentViewLayoutId() {
        return R.layout.bottomsheet_base_layout;
    }
}
