// Stand-in for QMUI's QMUIDialog: a floating, full-width dialog; MessageDialogBuilder builds title, message and actions.
package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.qmuiteam.qmui.R;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class QMUIDialog extends Dialog {
    private boolean mCancelable = true;
    private boolean mCanceledOnTouchOutside = true;

    public QMUIDialog(Context context) {
        this(context, R.style.QMUI_Dialog);
    }

    public QMUIDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, window.getAttributes().height);
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        mCancelable = flag;
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        if (cancel) mCancelable = true;
        mCanceledOnTouchOutside = cancel;
    }

    /** For content that fills the window: a tap on its outer part counts as a tap outside the dialog. */
    public void cancelOutSide() {
        if (mCancelable && mCanceledOnTouchOutside && isShowing()) cancel();
    }

    public static class MessageDialogBuilder extends QMUIDialogBuilder<MessageDialogBuilder> {
        private CharSequence mMessage;

        public MessageDialogBuilder(Context context) {
            super(context);
        }

        public MessageDialogBuilder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public MessageDialogBuilder setMessage(int resId) {
            return setMessage(getContext().getText(resId));
        }

        @Override
        protected View onCreateContent(QMUIDialog dialog, Context context) {
            if (mMessage == null || mMessage.length() == 0) return null;
            TextView message = new TextView(context);
            message.setText(mMessage);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            message.setTextColor(0xFF666666);
            message.setLineSpacing(QMUIDisplayHelper.dp2px(context, 3), 1f);
            return message;
        }
    }
}
