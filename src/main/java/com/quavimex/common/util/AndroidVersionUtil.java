/*
 * Flags computed once at class load that tell whether the device's API level is at least 16, 17,
 * 19 or 21.
 */
package com.quavimex.common.util;

import android.os.Build;

public class AndroidVersionUtil {
    public static final boolean HAS_SDKVERSION_16 = Build.VERSION.SDK_INT >= 16;
    public static final boolean HAS_SDKVERSION_17 = Build.VERSION.SDK_INT >= 17;
    public static final boolean HAS_SDKVERSION_19 = Build.VERSION.SDK_INT >= 19;
    public static final boolean HAS_SDKVERSION_21 = Build.VERSION.SDK_INT >= 21;
}
