/*
 * Small helpers over Context and Build. checkFastClick keeps one static last-accepted time that
 * all callers share, so a guarded click from any caller within 500 ms of the last accepted one is
 * refused.
 */
package com.quavimex.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class AndroidUtils {

    private static final long FAST_CLICK_INTERVAL = 500;
    private static long lastClickTime;

    /**
     * Returns true when the click may proceed, false when it repeats within the interval.
     */
    public static synchronized boolean checkFastClick() {
        long now = System.currentTimeMillis();
        // A refused click leaves lastClickTime alone: last accepted at 1000, a click at 1400 gives
        // 400 < 500 and is refused, and one at 1500 is accepted.
        if (now - lastClickTime < FAST_CLICK_INTERVAL) return false;
        lastClickTime = now;
        return true;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
