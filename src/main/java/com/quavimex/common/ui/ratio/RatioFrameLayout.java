/*
 * A FrameLayout that keeps a horizontal-to-vertical aspect ratio. The ratios and fixed side come
 * from XML attributes or from setRatio. onMeasure takes the size the parent offers for the fixed
 * side and forces the other side to an exact size derived from the ratio. setRatio changes all
 * three values, then asks for a new layout so the next measure pass uses them.
 */
package com.quavimex.common.ui.ratio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.quavimex.common.R;

public class RatioFrameLayout extends FrameLayout implements RatioBase {

    /**
     * The defaults give a square, 1:1, with the width kept.
     */
    private float                   verticalRatio   = 1.0f;
    private float                   horizontalRatio = 1.0f;
    private FixedAttribute          fixedAttribute  = FixedAttribute.WIDTH;

    /**
     * With no attribute set, init is not run and the field defaults stay in place.
     */
    public RatioFrameLayout(final Context context) {
        super(context);
    }

    public RatioFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RatioFrameLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(final AttributeSet attrs) {
        final TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RatioLayout);

        // A missing fixed_attribute is read as id 1 and handed to FixedAttribute.fromId. The
        // ratios default to 1.0, and the TypedArray is recycled once all three are read.
        this.fixedAttribute = FixedAttribute.fromId(ta.getInt(R.styleable.RatioLayout_fixed_attribute, 1));
        this.horizontalRatio = ta.getFloat(R.styleable.RatioLayout_horizontal_ratio, 1.0f);
        this.verticalRatio = ta.getFloat(R.styleable.RatioLayout_vertical_ratio, 1.0f);
        ta.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Only the sizes are read, so the derived side ignores the parent's mode for that side.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // Keep the fixed side and derive the other one from the ratio
        if (fixedAttribute == FixedAttribute.WIDTH) {
            // Example: width 300 with horizontal 4 and vertical 3 gives 300 × 0.75 = 225, passed
            // as EXACTLY 225. The cast truncates any fraction.
            super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (width * (verticalRatio / horizontalRatio)),
                                                        MeasureSpec.EXACTLY));
        } else {
            // Height fixed: height 200 with horizontal 16 and vertical 9 gives 200 × 16/9 ≈ 355.6,
            // truncated to an exact width of 355.
            super.onMeasure(MeasureSpec.makeMeasureSpec((int) (height * (horizontalRatio / verticalRatio)),
                                                        MeasureSpec.EXACTLY),
                            heightMeasureSpec);
        }
    }

    @Override
    public void setRatio(final float horizontalRatio, final float verticalRatio) {
        // Keeps the current fixed side and only replaces the ratios.
        this.setRatio(fixedAttribute, horizontalRatio, verticalRatio);
    }

    @Override
    public void setRatio(final FixedAttribute attribute, final float horizontalRatio, final float verticalRatio) {
        this.fixedAttribute = attribute;
        this.horizontalRatio = horizontalRatio;
        this.verticalRatio = verticalRatio;

        invalidate();
        // requestLayout makes onMeasure run again with the new values. Without it the view keeps
        // its old size until something else triggers a layout.
        requestLayout();
    }

    @Override
    public float getHorizontalRatio() {
        return horizontalRatio;
    }

    @Override
    public float getVerticalRatio() {
        return verticalRatio;
    }

    @Override
    public FixedAttribute getFixedAttribute() {
        return this.fixedAttribute;
    }
}
