/*
 * Shows a short toast through the given context's application context; a null context also shows
 * nothing.
 */
package com.quavimex.common.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtil {

    /**
     * A null or empty message shows nothing.
     */
    public static void showToast(Context context, String message) {
        if (context == null || TextUtils.isEmpty(message)) return;
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
