// Stand-in for QMUI's QMUIViewHelper: unique view ids for views made in code.
package com.qmuiteam.qmui.util;

import android.support.v4.view.ViewCompat;

public class QMUIViewHelper {
    public static int generateViewId() {
        return ViewCompat.generateViewId();
    }
}
