// Stand-in for QMUI's QMUIDialogView: the white rounded panel of a built dialog, with id R.id.dialog.
package com.qmuiteam.qmui.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

import com.qmuiteam.qmui.R;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class QMUIDialogView extends LinearLayout {
    public QMUIDialogView(Context context) {
        super(context);
        setId(R.id.dialog);
        setOrientation(VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(QMUIDisplayHelper.dp2px(context, 12));
        setBackground(background);
        int pad = QMUIDisplayHelper.dp2px(context, 24);
        setPadding(0, pad, 0, pad / 3);
    }
}
