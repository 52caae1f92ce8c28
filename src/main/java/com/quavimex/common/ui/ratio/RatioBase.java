/*
 * Contract for views that size one side from the other by a horizontal-to-vertical ratio while
 * keeping a chosen side fixed.
 */
package com.quavimex.common.ui.ratio;

public interface RatioBase {

    void setRatio(float horizontalRatio, float verticalRatio);

    void setRatio(FixedAttribute fixedAttribute, float horizontalRatio, float verticalRatio);

    float getHorizontalRatio();

    float getVerticalRatio();

    FixedAttribute getFixedAttribute();
}
