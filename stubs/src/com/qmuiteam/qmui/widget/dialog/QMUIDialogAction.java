// Stand-in for QMUI's QMUIDialogAction: one text button of a dialog; a click runs the listener, then closes the dialog.
package com.qmuiteam.qmui.widget.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.qmuiteam.qmui.R;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.util.QMUIResHelper;

public class QMUIDialogAction {
    public interface ActionListener {
        void onClick(QMUIDialog dialog, int index);
    }

    private final CharSequence mText;
    private final ActionListener mListener;

    public QMUIDialogAction(CharSequence text, ActionListener listener) {
        mText = text;
        mListener = listener;
    }

    Button buildActionView(final QMUIDialog dialog, final int index) {
        Context context = dialog.getContext();
        Button button = new Button(context);
        button.setText(mText);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        int color = QMUIResHelper.getAttrColor(context, R.attr.colorAccent);
        if (color != 0) button.setTextColor(color);
        TypedValue bg = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, bg, true);
        button.setBackgroundResource(bg.resourceId);
        button.setMinWidth(QMUIDisplayHelper.dp2px(context, 64));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onClick(dialog, index);
                // This stub always closes the dialog after the listener runs; in QMUI a click
                // leaves the dialog open until the listener itself calls dismiss().
                dialog.dismiss();
            }
        });
        return button;
    }
}
