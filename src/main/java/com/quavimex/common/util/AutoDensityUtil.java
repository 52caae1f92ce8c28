package com.quavimex.common.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Scales the density so that the shorter screen side is always DESIGN_WIDTH_DP wide in dp.
 */
public class AutoDensityUtil {

    private static final float DESIGN_WIDTH_DP = 360f;

    public static void setDefault(Activity activity) {
        DisplayMetrics appMetrics = activity.getApplication().getResources().getDisplayMetrics();
        // The user's font scale is kept as the ratio of scaledDensity to density.
        float fontScale = appMetrics.scaledDensity / appMetrics.density;
        float density = Math.min(appMetrics.widthPixels, appMetrics.heightPixels) / DESIGN_WIDTH_DP;
        apply(appMetrics, density, fontScale);
        apply(activity.getResources().getDisplayMetrics(), density, fontScale);
    }

    private static void apply(DisplayMetrics metrics, float density, float fontScale) {
        metrics.density = density;
        metrics.scaledDensity = density * fontScale;
        metrics.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
    }
}
