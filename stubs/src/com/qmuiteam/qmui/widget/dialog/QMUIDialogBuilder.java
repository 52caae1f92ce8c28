// Stand-in for QMUI's QMUIDialogBuilder: builds a QMUIDialog whose QMUIDialogView holds title, content and action buttons.
package com.qmuiteam.qmui.widget.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class QMUIDialogBuilder<T extends QMUIDialogBuilder<T>> {
    private final Context mContext;
    private String mTitle;
    private final List<QMUIDialogAction> mActions = new ArrayList<>();

    public QMUIDialogBuilder(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @SuppressWarnings("unchecked")
    public T setTitle(String title) {
        mTitle = title;
        return (T) this;
    }

    public T setTitle(int resId) {
        return setTitle(mContext.getString(resId));
    }

    @SuppressWarnings("unchecked")
    public T addAction(CharSequence text, QMUIDialogAction.ActionListener listener) {
        mActions.add(new QMUIDialogAction(text, listener));
        return (T) this;
    }

    public T addAction(int resId, QMUIDialogAction.ActionListener listener) {
        return addAction(mContext.getText(resId), listener);
    }

    /** The part between title and actions; null for none. */
    protected abstract View onCreateContent(QMUIDialog dialog, Context context);

    protected QMUIDialog create() {
        QMUIDialog dialog = new QMUIDialog(mContext);
        Context context = dialog.getContext();
        int pad = QMUIDisplayHelper.dp2px(context, 24);
        QMUIDialogView dialogView = new QMUIDialogView(context);
        if (mTitle != null && mTitle.length() > 0) {
            // The title's colours and sizes are fixed in code here, while QMUI reads them from the
            // dialog theme's attributes, so theme overrides change nothing with this stub.
            TextView title = new TextView(context);
            title.setText(mTitle);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            title.setTextColor(0xFF333333);
            title.setPadding(pad, 0, pad, pad / 2);
            dialogView.addView(title);
        }
        View content = onCreateContent(dialog, context);
        if (content != null) {
            content.setPadding(pad, 0, pad, pad / 2);
            dialogView.addView(content);
        }
        if (!mActions.isEmpty()) {
            LinearLayout actions = new LinearLayout(context);
            actions.setGravity(Gravity.END);
            actions.setPadding(pad / 3, 0, pad / 3, 0);
            for (int i = 0; i < mActions.size(); i++) actions.addView(mActions.get(i).buildActionView(dialog, i));
            dialogView.addView(actions);
        }
        int margin = QMUIDisplayHelper.dp2px(context, 40);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = margin;
        dialog.setContentView(dialogView, lp);
        return dialog;
    }

    public QMUIDialog show() {
        QMUIDialog dialog = create();
        dialog.show();
        return dialog;
    }
}
