/*
 * Eases animation progress along a fixed cubic Bézier curve, with one static interpolator shared
 * by every instance because the mapping keeps no state.
 */
package com.ixvoro.dating.apps.crush.ui.perfect.view;

import android.support.annotation.FloatRange;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.animation.Interpolator;

final class BezierEaseInterpolator implements Interpolator{
    private static final Interpolator sBezierInterpolator;
    static {
        // Control points (0.25, 0.1) and (0.25, 1) give the CSS ease curve.
        sBezierInterpolator = PathInterpolatorCompat.create( .25f, .1f, .25f, 1f);
    }
    @Override
    public float getInterpolation(@FloatRange(from = 0.0, to = 1.0) float input) {
        return sBezierInterpolator.getInterpolation(input);
    }
}
