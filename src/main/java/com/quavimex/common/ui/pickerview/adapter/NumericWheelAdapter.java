package com.quavimex.common.ui.pickerview.adapter;

/**
 * Wheel items for the whole numbers minValue..maxValue.
 */
public class NumericWheelAdapter {
    protected int minValue;
    protected int maxValue;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    /**
     * The value at index, or 0 outside the range.
     */
    public Object getItem(int index) {
        return index >= 0 && index < getItemsCount() ? minValue + index : 0;
    }
}
