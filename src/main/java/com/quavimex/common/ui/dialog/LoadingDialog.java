/*
 * Non-cancelable dialog showing a LoadingView whose animation runs only while the dialog is up:
 * show starts it and dismiss stops it.
 */
package com.quavimex.common.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;

import com.quavimex.common.R;

public class LoadingDialog extends Dialog {
    private LoadingView loadingView;

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialogStyle);
        setContentView(R.layout.dialog_loading);
        // Neither the Back key nor a tap outside can cancel it; only dismiss() closes it.
        setCancelable(false);
        loadingView = findViewById(R.id.iv_progress);
    }
    /**
     * 设置动画颜色
     *
     * @param colors 动画颜色
     */
    public void setColorSchemeColors(@NonNull int... colors) {
        loadingView.setColorSchemeColors(colors);
    }

    @Override
    public void show() {
        super.show();
        loadingView.start();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        loadingView.stop();
    }
}
